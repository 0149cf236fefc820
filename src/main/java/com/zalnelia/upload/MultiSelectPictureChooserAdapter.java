/*
 * Shows a multi-select grid of image and video rows with thumbnails. bindView decides image or
 * video from a flag column and tags the thumbnail view with a key such as image42. It then shows a
 * cached bitmap, or shows a placeholder while a BitmapWorkerTask loads the thumbnail off the main
 * thread. The LruCache passed in is shared by all rows, and the key tag on each view lets a task
 * detect that its view has been rebound to another row. Video rows also show side markers, and the
 * background view is visible only for checked IDs.
 */
package com.zalnelia.upload;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.zalnelia.adapters.MultiSelectCursorAdapter;
import com.zalnelia.lib.baseapp.R;

import java.util.concurrent.RejectedExecutionException;

@Deprecated
public class MultiSelectPictureChooserAdapter extends MultiSelectCursorAdapter {

    /**
     * Shared thumbnail cache keyed by getImageKey strings; it is supplied by the caller and only
     * added to here.
     */
    LruCache<String, Bitmap> mMemoryCache;

    public MultiSelectPictureChooserAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                                            Callback callback, LruCache<String, Bitmap> memoryCache) {
        super(context, layout, c, from, to, flags, callback);
        mMemoryCache = memoryCache;
    }

    private int IDX_ID;
    private int IDX_IS_IMAGE;

    public void bindView(View view, Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);

        ImageView imageView = (ImageView) view.findViewById(R.id.thumbnailImageView);
        imageView.setTag(view);

        // The flag counts as image only when it equals 1; any other value, including 0, is treated
        // as video.
        boolean isImage = cursor.getShort(IDX_IS_IMAGE) == 0x01;
        long id = cursor.getLong(IDX_ID);
        String imageKey = getImageKey(id, isImage);
        // Set before loadBitmap so that a task started now or earlier can compare this key with
        // its own and drop stale results.
        imageView.setTag(R.id.tag_picture_chooser_image_key, imageKey);


        loadBitmap(id, imageView, isImage);

        ImageView mImageViewVideoLeftImageView = (ImageView) view.findViewById(R.id.video_thumb_left);
        ImageView mImageViewVideoRightImageView = (ImageView) view.findViewById(R.id.video_thumb_right);

        mImageViewVideoLeftImageView.setVisibility(isImage ? View.INVISIBLE : View.VISIBLE);
        mImageViewVideoRightImageView.setVisibility(isImage ? View.INVISIBLE : View.VISIBLE);

        ImageView imageViewCheckmark = (ImageView) view.findViewById(R.id.checkmark);
        imageViewCheckmark.setTag(view);

        View background = view.findViewById(R.id.background);
        background.setTag(imageKey);
        background.setVisibility(getCheckedItems().contains(id) ? View.VISIBLE : View.INVISIBLE);
    }


    protected void updateColumnIndices(Cursor c) {
        if (c != null) {
            IDX_ID = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            IDX_IS_IMAGE = c.getColumnIndexOrThrow("image");
        }
    }


    /**
     * Loads one thumbnail for the row ID passed to execute, caches it, and hands it to the main
     * thread for display if the view still shows that row.
     */
    class BitmapWorkerTask extends AsyncTask<Long, Void, Bitmap> {
        private ImageView mImageView;

        private boolean mIsImage;

        public BitmapWorkerTask(ImageView imageView, boolean isImage) {
            mImageView = imageView;
            mIsImage = isImage;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            String imageKey = getImageKey(params[0], mIsImage);
            // Checked before the slow thumbnail query and again after it, because a recycled view
            // can be rebound while the query runs. For example, a task for image7 whose view now
            // carries image9 returns null.
            if (!isImageViewReused(imageKey)) {
                Bitmap thumbnail = null;
                // An out-of-memory failure leaves the thumbnail null, so nothing is cached or
                // shown.
                try {
                    if (mIsImage) {
                        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), params[0],
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                    } else {
                        thumbnail = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), params[0],
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                } catch (OutOfMemoryError e) {
                    // skip image
                }

                if (!isImageViewReused(imageKey)) {
                    if (thumbnail != null) {
                        addBitmapToMemoryCache(imageKey, thumbnail);
                    }
                    return thumbnail;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result means a stale view or a failed load; the placeholder set by loadBitmap
            // stays.
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        /**
         * Reports true when the view's key tag is missing or differs from this task's key.
         */
        private boolean isImageViewReused(String imageKey) {
            Object tag = mImageView.getTag(R.id.tag_picture_chooser_image_key);
            return tag == null || !tag.equals(imageKey);
        }
    }

    /**
     * Keeps the first bitmap stored for a key; a later load for the same key is discarded.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    /**
     * A cache hit is displayed at once with center-crop. A miss shows a type-specific placeholder
     * fitted to center until the task finishes.
     */
    private void loadBitmap(long id, ImageView imageView, boolean isImage) {
        final Bitmap bitmap = getBitmapFromMemCache(getImageKey(id, isImage));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {
            imageView.setImageResource(isImage ? R.drawable.file_image : R.drawable.file_video);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            BitmapWorkerTask task = new BitmapWorkerTask(imageView, isImage);

            // If the executor rejects the task, the placeholder stays and no thumbnail loads for
            // this bind.
            try {
                task.execute(id);

            } catch (RejectedExecutionException ignored) {
                /* executor rejected the task */
            }
        }
    }

    /**
     * The type prefix gives an image and a video with the same ID distinct keys, for example
     * image42 and video42.
     */
    private String getImageKey(long id, boolean isImage) {
        return (isImage ? "image" : "video") + String.valueOf(id);
    }
}
