/*
 * Serves thumbnail images over a local HTTP server: handle checks that the first path segment is
 * the thumbnail command and hands off to handleThumbnailRequest. That method reads the id from the
 * last path segment and flags from query parameters, builds a ThumbnailContentProducer for a
 * special id, a known folder or a known file, and wraps it in a lazily written entity. Unknown ids
 * get 404, and any exception during routing or setup is turned into a 422 response.
 */
package com.zalnelia.core.handlers.thumb;

import android.net.Uri;

import com.zalnelia.cache.CacheType;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.core.handlers.DLNAController;
import com.zalnelia.core.handlers.HandlerUtils;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class ThumbnailHandler implements HttpRequestHandler {
    private static final String TAG = "ThumbnailHandler";

    public static final String URL_THUMBNAIL_PATTERN = "/thumbnail/*";

    private static final String REQUEST_TYPE_THUMBNAIL = "thumbnail";

    private static final String TRANSFER_MODE_INTERACTIVE = "Interactive";
    private static final String DEFAULT_IMAGE_CONTENT_TYPE = "image/jpeg";

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        try {
            Uri uri = HandlerUtils.handlingRequest(request, response);
            // A null URI means HandlerUtils.handlingRequest has already dealt with the request, so
            // nothing more is done here.
            if (uri != null) {
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() == 0) {
                    throw new IllegalArgumentException("Bad request: " + uri.toString());
                }
                switch (pathSegments.get(0)) {// command
                    case REQUEST_TYPE_THUMBNAIL:
                        handleThumbnailRequest(request, response);
                        break;
                    default:
                        throw new IllegalArgumentException("Bad request: " + uri.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e);
            response.setStatusCode(HttpStatus.SC_UNPROCESSABLE_ENTITY);
            response.setReasonPhrase("Internal error.");
        }
    }

    private void handleThumbnailRequest(HttpRequest request, HttpResponse response) throws Exception {
        Uri uri = Uri.parse(request.getRequestLine().getUri());
        Log.d(TAG, "Request: " + uri.toString());
        String id = uri.getLastPathSegment();
        CacheType cacheType = CacheType.getCacheType(uri.getQueryParameter("cache_type"));
        String cacheFileType = uri.getQueryParameter("cache_file_type");
        // These flags only test that the parameter is present and non-empty, so def_icon=0 still
        // turns the default icon on.
        boolean defIcon = !StringUtils.isEmpty(uri.getQueryParameter("def_icon"));
        boolean dlna = !StringUtils.isEmpty(uri.getQueryParameter("dlna"));
        boolean isFolder = !StringUtils.isEmpty(uri.getQueryParameter("is_folder"));
        ThumbnailContentProducer contentProducer = null;
        if (isFolder) {
            // The id "folder" needs no lookup: the icon is chosen from the directory MIME type
            // with an empty name.
            if (StringUtils.equals(id, "folder")) {
                contentProducer = new ThumbnailContentProducer("inode/directory", "", cacheFileType, defIcon);
            } else {
                CloudFolder folder = FolderProcessor.getCloudFolder(id);
                if (folder != null) {
                    contentProducer = new ThumbnailContentProducer(folder, cacheType, cacheFileType, defIcon);
                }
            }
        } else {
            if (StringUtils.equals(id, "default_thumb_audio")) {
                // This special id is passed through as the source id with a USER cache type
                // instead of being looked up.
                contentProducer = new ThumbnailContentProducer("default_thumb_audio", CacheType.USER, cacheFileType, defIcon);
            } else {
                CloudFile data = FileProcessor.getCloudFile(id);
                if (data != null) {
                    contentProducer = new ThumbnailContentProducer(data, cacheType, cacheFileType, defIcon);
                }
            }
        }
        if (contentProducer != null) {
            // EntityTemplate calls writeTo only when the body is sent, so errors while loading the
            // image happen after the 200 status and headers are already set.
            HttpEntity entity = new EntityTemplate(contentProducer);
            response.setStatusCode(HttpStatus.SC_OK);
            // Always JPEG, since both producer paths send either re-encoded JPEG or cached
            // thumbnail bytes.
            response.setHeader("Content-Type", DEFAULT_IMAGE_CONTENT_TYPE);
            response.setHeader("Connection", "Close");
            if (dlna) {
                DLNAController.setDLNAHeaders(response, TRANSFER_MODE_INTERACTIVE);
            }
            response.setEntity(entity);
        } else {
            Log.w(TAG, "Thumbnail not found");
            // No entity is set, so the 404 has an empty body.
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        }
    }
}
