/*
 * Writes the image bytes of an HTTP response body on demand, either a bundled default icon chosen
 * from a MIME type and name, or a cached thumbnail looked up by source id. The four constructors
 * only decide which of these fields are filled; writeTo picks the default icon when defIcon is set
 * and the cached thumbnail otherwise. Output goes through a 64 KiB buffer that is flushed and
 * closed even on failure.
 */
package com.zalnelia.core.handlers.thumb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.core.Utils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

class ThumbnailContentProducer implements ContentProducer {
    private static final String TAG = Log.getTag(ThumbnailContentProducer.class);

    private final String sourceId;
    private final CacheType cacheType;
    private final String mimeType;
    private final String name;
    private final String cacheFileType;
    private final boolean defIcon;

    ThumbnailContentProducer(CloudFile cloudFile, CacheType cacheType, String cacheFileType, boolean defIcon) {
        sourceId = cloudFile.getSourceId();
        // UNKNOWN means the request gave no cache type, so the file's own cache type is used
        // instead.
        this.cacheType = cacheType != CacheType.UNKNOWN ? cacheType : cloudFile.getCacheType();
        mimeType = cloudFile.getMimeType();
        name = cloudFile.getName();
        this.cacheFileType = cacheFileType;
        this.defIcon = defIcon;
    }

    ThumbnailContentProducer(CloudFolder cloudFolder, CacheType cacheType, String cacheFileType, boolean defIcon) {
        sourceId = cloudFolder.getSourceId();
        this.cacheType = cacheType != CacheType.UNKNOWN ? cacheType : cloudFolder.getCacheType();
        mimeType = null;
        name = cloudFolder.getName();
        this.cacheFileType = cacheFileType;
        this.defIcon = defIcon;
    }

    ThumbnailContentProducer(String sourceId, CacheType cacheType, String cacheFileType, boolean defIcon) {
        this.sourceId = sourceId;
        this.cacheType = cacheType;
        this.mimeType = null;
        this.name = null;
        this.cacheFileType = cacheFileType;
        this.defIcon = defIcon;
    }

    /**
     * Used for items with no source id, so only the default icon path makes sense; the cache type
     * is fixed to USER.
     */
    ThumbnailContentProducer(String mimeType, String name, String cacheFileType, boolean defIcon) {
        this.sourceId = null;
        this.cacheType = CacheType.USER;
        this.mimeType = mimeType;
        this.name = name;
        this.cacheFileType = cacheFileType;
        this.defIcon = defIcon;
    }

    /**
     * Decodes the bundled resource and re-encodes it as JPEG at quality 90, matching the
     * image/jpeg content type set by the handler. Any failure is logged and swallowed, leaving the
     * output empty rather than failing the response.
     */
    private void loadDefIcon(OutputStream output) {
        Log.d(TAG, "Loading default icon");
        try {
            int imageResourcesId = Utils.getImageForMimeType(mimeType, name);
            InputStream imageStream = PackageUtils.getAppContext().getResources().openRawResource(imageResourcesId);
            if (imageStream != null) {
                Bitmap bitmapDefault = BitmapFactory.decodeStream(imageStream);
                if (bitmapDefault != null) {
                    try {
                        bitmapDefault.compress(Bitmap.CompressFormat.JPEG, 90, output);
                    } finally {
                        // Recycling in finally frees the bitmap's pixel memory even if compression
                        // throws.
                        bitmapDefault.recycle();
                    }
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, exc);
        }
    }

    private void loadThumbnail(OutputStream output) throws IOException {
        Log.d(TAG, "Loading thumbnail from cache: ", sourceId);

        // An absent or unmatched cache file type string is passed with THUMBNAIL_SMALL as the
        // fallback.
        CacheFileType cacheFileType = CacheFileType.getValue(this.cacheFileType, CacheFileType.THUMBNAIL_SMALL);

        ThumbnailDownloader.ThumbnailInfo thumbnailInfo = ThumbnailDownloader.getInstance().getThumbnailDirect(sourceId, cacheType, cacheFileType);
        if (thumbnailInfo != null) {
            InputStream input = thumbnailInfo.getThumbnailStream();
            loadStream(input, output);
        } else {
            // Unlike the default icon path, a missing thumbnail propagates out of writeTo as an
            // IOException.
            throw new IOException("thumbnail not found");
        }
    }

    /**
     * Copies in 8 KiB chunks; a write failure, such as the client closing the connection, is
     * logged and ends the copy without rethrowing, while the input is always closed.
     */
    private static void loadStream(InputStream in, OutputStream out) throws IOException {
        in = new BufferedInputStream(in);
        try {
            byte[] buff = new byte[8192];
            int i;
            while ((i = in.read(buff)) != -1) {
                try {
                    out.write(buff, 0, i);
                } catch (Exception exc) {
                    Log.e(TAG, exc.getMessage());
                    break;
                }
            }
        } finally {
            in.close();
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Wrapping the stream means the close in finally also closes the caller's stream.
        out = new BufferedOutputStream(out, 65536);
        try {
            if (defIcon) {
                loadDefIcon(out);
            } else {
                loadThumbnail(out);
            }
        } finally {
            // Errors while flushing or closing are ignored so they cannot hide an exception from
            // the load step.
            try {
                out.flush();
                out.close();
            } catch (Exception exc) {
                // Do nothing;
            }
        }
    }
}
