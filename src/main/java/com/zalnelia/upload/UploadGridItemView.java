/*
 * Displays the thumbnail for one upload item in a grid cell. bind passes the item's local file
 * name to setThumbnail, which checks the file's MIME type. For a video it replaces the path with
 * the path of the stored thumbnail, found through the media content provider. It then loads the
 * resulting file with Picasso, scaled to fit inside the image view, and shows the two video
 * markers only for videos. UploadGridItemView_ assigns the child views, dimensions and holder
 * before use.
 */
package com.zalnelia.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvilor.sdk.upload.UploadInfo;
import com.squareup.picasso.Picasso;
import com.zalnelia.core.Utils;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ThumbnailsHolder;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import java.io.File;

@EViewGroup(R.layout.list_item_camera_upload)
@Deprecated
public class UploadGridItemView extends RelativeLayout {
    @ViewById(R.id.thumbnailImageView)
    ImageView thumbnailImageView;
    @ViewById(R.id.videoLeftImageView)
    View videoLeftImageView;
    @ViewById(R.id.videoRightImageView)
    View videoRightImageView;

    @DimensionPixelSizeRes(R.dimen.thumbnail_frame_width)
    int thumbnailFrameWidth;
    @DimensionPixelSizeRes(R.dimen.thumbnail_frame_height)
    int thumbnailFrameHeight;

    @Bean
    ThumbnailsHolder thumbnailsHolder;

    /**
     * Projection for the thumbnail query; the path is read from index 1.
     */
    private static final String[] VIDEOTHUMBNAIL_TABLE = {MediaStore.Video.Thumbnails._ID,
            MediaStore.Video.Thumbnails.DATA};

    public UploadGridItemView(Context context) {
        super(context);
    }

    public UploadGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UploadGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    String getVideoThumbnailPath(String origFile) {
        Uri video = MediaStore.Video.Thumbnails.getContentUri("external");
        // Matches thumbnails whose video ID belongs to a video row with the given file path; the
        // path is bound as a selection argument.
        String selection = MediaStore.Video.Thumbnails.VIDEO_ID + " in (select _id from video where " + MediaStore.Files.FileColumns.DATA + " =?)";
        String selectionArgs[] = {origFile};
        ContentResolver cr = PackageUtils.getContentResolver();
        Cursor cursor = cr.query(video, VIDEOTHUMBNAIL_TABLE, selection, selectionArgs, null);

        // A null cursor from the provider means no thumbnail path is available.
        if (cursor == null) {
            return null;
        }

        try {
            // Only the first matching thumbnail is used, and no match returns null; the cursor is
            // closed either way.
            if (cursor.moveToFirst()) {
                return cursor.getString(1);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    void setThumbnail(String filePath) {
        boolean isVideo = Utils.getMimeTypeForFile(filePath).startsWith("video");

        if (isVideo) {
            filePath = getVideoThumbnailPath(filePath);
        }

        // Loading is skipped when no path is available, such as a video with no stored thumbnail,
        // and the image view then keeps whatever it showed before.
        if (!StringUtils.isEmpty(filePath)) {
            Picasso.with(getContext())
                    .load(new File(filePath))
                    .fit()
                    .centerInside()
                    .into(thumbnailImageView);
        }

        // Marker visibility is set even when no thumbnail loads, so a reused cell does not keep
        // stale video markers.
        videoLeftImageView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        videoRightImageView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
    }

    public void bind(UploadInfo item) {
        setThumbnail(item.getLocalFileName());
    }
}
