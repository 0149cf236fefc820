/*
 * Produces thumbnail Bitmaps for media paths and keeps them in an LRU cache keyed by path, limited
 * by memory. initContentResolver must run after injection and before any getThumbnail call,
 * because it sizes the cache from the device memory class and creates it. getThumbnail serves
 * cache hits; otherwise it asks MediaStore by id or builds a thumbnail from the file. On
 * OutOfMemoryError it calls tryToFreeMemory to shrink the cache and, for MediaStore, retries at
 * larger sample sizes.
 */
package com.zalnelia.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import androidx.collection.LruCache;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

@EBean
public class ThumbnailsHolder {

    private static final int MIN_NEEDED_MEMORY = 500 * 1024;
    private static final float PART_OF_MEMORY_USE_FACTOR = 2.0f;

    private static final float TRIM_MEMORY_FACTOR = 0.5f;
    private static final int ONE_MB = 1024 * 1024;

    @RootContext
    protected Context context;

    @DimensionPixelSizeRes(resName = "thumbnail_frame_width")
    protected int thumbnailFrameWidth;

    @DimensionPixelSizeRes(resName = "thumbnail_frame_height")
    protected int thumbnailFrameHeight;

    /**
     * Sized in bytes through sizeOf; created only in initContentResolver.
     */
    private LruCache<String, Bitmap> bitmapLruCache;

    /**
     * The memory class is the per-app heap limit in megabytes, and half of it becomes the cache
     * limit: a memory class of 64 gives 32 * ONE_MB bytes. A memory class of zero or less falls
     * back to MIN_NEEDED_MEMORY.
     */
    @AfterInject
    protected void initContentResolver() {
        int cacheSize = 1;

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memoryClass = activityManager.getMemoryClass();
        if (memoryClass > 0) {
            cacheSize = (int)(memoryClass / PART_OF_MEMORY_USE_FACTOR);
        } else {
            cacheSize = MIN_NEEDED_MEMORY;
        }

        bitmapLruCache = new LruCache<String, Bitmap>(cacheSize * ONE_MB) {
            @SuppressLint("NewApi")
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    return bitmap.getByteCount();
                } else {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            }
        };
    }

    /**
     * A bounds-only pass reads outWidth and outHeight without allocating pixels; that stream is
     * then used up, so a second stream decodes at the chosen power-of-two inSampleSize. For
     * 1000x600 the loop stops at scale 8, because 1000/8/2 is 62, which gives about 125x75 pixels.
     * A missing file returns null.
     */
    private Bitmap decodeFile(final String filePath) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            final File f = new File(filePath);
            final FileInputStream boundsStream = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(boundsStream, null, options);
            } finally {
                IOUtils.close(boundsStream);
            }

            // halve the sample size while both sides stay at least 70 pixels
            int scale = 1;
            while (true) {
                if (options.outWidth/scale/2 >= 70
                        && options.outHeight/scale/2 >= 70) {
                    scale*=2;
                } else {
                    break;
                }
            }

            final BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            final FileInputStream decodeStream = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(decodeStream, null, options2);
            } finally {
                IOUtils.close(decodeStream);
            }
        } catch (final FileNotFoundException e) { // NOSONAR
            return null;
        }
    }

    /**
     * Keeps half the current cache size divided by mantiss, so 20 MB in use trims to 10 MB with
     * mantiss 1 and to 5 MB with mantiss 2; then asks the VM to collect garbage.
     */
    private void tryToFreeMemory(final float mantiss) {
        bitmapLruCache.trimToSize(Math.round(bitmapLruCache.size() * TRIM_MEMORY_FACTOR * (1.0f / mantiss)));
        System.gc();
    }

    /**
     * Cache hits return at once. The frame sizes matter only in the branch with no id, where
     * extractThumbnail fits the bitmap to them.
     */
    public synchronized Bitmap getThumbnail(final String path, final String mimeType, final long id, int frame_width, int frame_height) {
        Bitmap result = bitmapLruCache.get(path);
        if (result == null) {
            Bitmap baseMap = null;
            if (id > 0) { // thumbnail from media storage
                if (mimeType.startsWith("video")) {
                    try {
                        result = MediaStore.Video.Thumbnails.getThumbnail(PackageUtils.getContentResolver(), id,
                                MediaStore.Video.Thumbnails.MINI_KIND, null);
                    } catch (OutOfMemoryError outOfMemoryError) {
                        // After an OutOfMemoryError the cache is trimmed and the call is repeated
                        // with inSampleSize 2, 4 and so on up to 512 until a bitmap comes back.
                        // Each further OutOfMemoryError raises mantiss, so the next trim keeps
                        // less of the cache.
                        tryToFreeMemory(1.0f);
                        int sampleSize = 1;
                        float mantiss = 1.0f;
                        do {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                sampleSize <<= 1;
                                options.inSampleSize = sampleSize;
                                result = MediaStore.Video.Thumbnails.getThumbnail(PackageUtils.getContentResolver(), id,
                                        MediaStore.Video.Thumbnails.MINI_KIND, options);
                            } catch (OutOfMemoryError outOfMemoryError1) {
                                tryToFreeMemory(++mantiss);
                            }
                        } while (result == null && sampleSize <= 256);
                    }
                } else { // image
                    try {
                        result = MediaStore.Images.Thumbnails.getThumbnail(PackageUtils.getContentResolver(), id,
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                    } catch (OutOfMemoryError outOfMemoryError) {
                        // The same trim-and-retry fallback as the video branch, here for image
                        // thumbnails.
                        tryToFreeMemory(1.0f);

                        int sampleSize = 1;
                        float mantiss = 1.0f;
                        do {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                sampleSize <<= 1;
                                options.inSampleSize = sampleSize;
                                result = MediaStore.Images.Thumbnails.getThumbnail(PackageUtils.getContentResolver(), id,
                                        MediaStore.Images.Thumbnails.MINI_KIND, options);
                            } catch (OutOfMemoryError outOfMemoryError1) {
                                tryToFreeMemory(++mantiss);
                            }
                        } while (result == null && sampleSize <= 256);
                    }
                }
            } else { // generate thumbnail from system
                // Without a MediaStore id, videos get a micro thumbnail from the path and other
                // types go through decodeFile; after an OutOfMemoryError, baseMap reaches
                // extractThumbnail as null.
                try {
                    baseMap = mimeType.startsWith("video") ?
                            ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND) :
                            decodeFile(path);
                } catch (OutOfMemoryError outOfMemoryError) {
                    tryToFreeMemory(1.0f);
                }
                result = ThumbnailUtils.extractThumbnail(baseMap, frame_width, frame_height);
            }

            // Only non-null results are cached, and an entry already present for path is kept.
            if (result != null && bitmapLruCache.get(path) == null) {
                bitmapLruCache.put(path, result);
            }
        }
        return result;
    }
}
