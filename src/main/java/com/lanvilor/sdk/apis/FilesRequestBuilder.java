/*
 * Builds file API paths by formatting templates such as "files/%s/copy" with a file id, and sends
 * them through the inherited execute or the request executor. Each result is parsed into an
 * Sdk4File. Previews are returned as a URI after the executor resolves a redirect. Thumbnails are
 * fetched as raw bytes, checked for an image content type and copied into a caller's stream or a
 * file. getSourceIdByUri reads the id back out of such a path. The static setRequestParamAddFields
 * also builds the extra-fields parameter for FoldersRequestBuilder.getFiles.
 */
package com.lanvilor.sdk.apis;

import android.net.Uri;
import android.text.TextUtils;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.HttpUtils;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.exceptions.BadResponseException;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Response;

@SuppressWarnings("unused")
public class FilesRequestBuilder extends RequestBuilder {

    private static final String QUERY_PARAM_EMAIL = "email";
    private static final String QUERY_PARAM_THUMBNAIL = "thumbnail";

    private static final String REQUEST_PARAM_NAME = "name";
    private static final String REQUEST_PARAM_FOLDER_ID = "folderId";
    private static final String REQUEST_PARAM_ADDFIELDS = "addFields";

    private static final String URL_FILES_WITH_ID = "files/%s";

    private static final String URL_FILE_PREVIEW = "files/%s/preview";
    private static final String URL_FILE_DOWNLOAD = "files/%s/download";
    private static final String URL_FILE_THUMBNAIL = "files/%s/thumbnails/%s";

    private static final String URL_FILE_SHARE = "files/%s/send";
    private static final String URL_FILE_COPY = "files/%s/copy";
    private static final String URL_FILE_MOVE = "files/%s/move";
    private static final String URL_FILE_TRASH = "files/%s/trash";
    private static final String URL_FILE_UNTRASH = "files/%s/untrash";

    /**
     * The public path builders return paths relative to the API root, which getRequestApiUrl later
     * turns into full URIs.
     */
    public static String FILE_DOWNLOAD(final String fileId) {
        return String.format(URL_FILE_DOWNLOAD, fileId);
    }

    public static String FILE(final String fileId) {
        return String.format(URL_FILES_WITH_ID, fileId);
    }

    public static String FILE_PREVIEW(final String fileId) {
        return String.format(URL_FILE_PREVIEW, fileId);
    }

    public static String FILE_THUMBNAIL(final String fileId, ThumbnailSize thumnailSize) {
        return String.format(URL_FILE_THUMBNAIL, fileId, thumnailSize.getValue());
    }

    private static String COPY_FILE(final String fileId) {
        return String.format(URL_FILE_COPY, fileId);
    }

    private static String MOVE_FILE(final String fileId) {
        return String.format(URL_FILE_MOVE, fileId);
    }

    private static String TRASH_FILE(final String fileId) {
        return String.format(URL_FILE_TRASH, fileId);
    }

    private static String UNTRASH_FILE(final String fileId) {
        return String.format(URL_FILE_UNTRASH, fileId);
    }

    private static String SHARE_FILE(final String fileId) {
        return String.format(URL_FILE_SHARE, fileId);
    }

    /**
     * Returns the segment right after the first "files" segment that has a following segment. For
     * example, ".../files/abc/thumbnails/s" yields "abc". A path that ends in "files", or has no
     * "files" segment, yields null.
     */
    @Override
    public String getSourceIdByUri(Uri apiUri) {
        List<String> segments = apiUri.getPathSegments();
        for (int i = 0; i < segments.size(); i++) {
            if (TextUtils.equals(segments.get(i), "files")) {
                if (i < segments.size() - 1) {
                    return segments.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Only value is put into the thumbnail path or query. The width and height pairs, for example
     * 240 by 320 for SMALL, are reached only through the getters.
     */
    public enum ThumbnailSize {

        XSMALL("xs", 72, 72),
        SMALL("s", 240, 320),
        SMEDIUM("sm", 480, 854),
        MEDIUM("m", 750, 1334),
        LARGE("l", 1080, 1920),
        XLARGE("xl", 1600, 2560);

        private String value;
        private int width;
        private int height;

        ThumbnailSize(String value, int width, int height) {
            this.value = value;
            this.width = width;
            this.height = height;
        }

        public String getValue() {
            return value;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * toString returns the wire value, so TextUtils.join in setRequestParamAddFields produces, for
     * example, "exif,id3".
     */
    public enum AddField {
        EXIF("exif"),
        ID3("id3"),
        DESCRIPTION("description"),
        TAGS("tags"),
        APK_INFO("apkInfo");

        private String value;

        AddField(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public FilesRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    public Sdk4File get(String fileId) throws ForsharedSdkException {
        return get(fileId, false);
    }

    public Sdk4File get(String fileId, boolean isGalleryRequest) throws ForsharedSdkException {
        // The default asks for EXIF, ID3, APK_INFO and DESCRIPTION, giving
        // "exif,id3,apkInfo,description". TAGS is not requested.
        return get(fileId, isGalleryRequest, new AddField[] {AddField.EXIF, AddField.ID3, AddField.APK_INFO, AddField.DESCRIPTION});
    }

    public Sdk4File get(String fileId, AddField[] addFields) throws ForsharedSdkException {
        return get(fileId, false, addFields);
    }

    public Sdk4File get(String fileId, boolean isGalleryRequest, AddField[] addFields) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        setRequestParamAddFields(params, addFields);

        return execute(FILE(fileId), RequestExecutor.Method.GET, params, isGalleryRequest, Sdk4File.class);
    }

    /**
     * Only the name is sent, so a PUT from here can change nothing else on the file.
     */
    public Sdk4File update(Sdk4File file) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_NAME, file.getName());

        return execute(FILE(file.getId()), RequestExecutor.Method.PUT, params, Sdk4File.class);
    }

    public Uri getPreview(String fileId) throws ForsharedSdkException {
        return getPreview(fileId, false, null);
    }

    public Uri getPreview(String fileId, boolean isGalleryRequest, ThumbnailSize thumbnailSize) throws ForsharedSdkException {
        Uri apiUri = getPreviewUri(fileId, thumbnailSize);
        // The second argument is true only for a gallery request while the options'
        // isAuthPublicRequests is off. This is the same rule that getThumbnail uses for
        // setPublicRequest.
        return getRequestExecutor().resolveRedirect(apiUri, isGalleryRequest && !getRequestExecutor().getOptions().isAuthPublicRequests());
    }

    public Uri getPreviewUri(String fileId, ThumbnailSize thumbnailSize) {
        Uri apiUri = getRequestApiUrl(FILE_PREVIEW(fileId));
        // Without a size the preview URI has no query. With SMALL, it gets "?thumbnail=s".
        if (thumbnailSize != null) {
            apiUri = apiUri.buildUpon().appendQueryParameter(QUERY_PARAM_THUMBNAIL, thumbnailSize.getValue()).build();
        }

        return apiUri;
    }

    public Uri getDownloadUri(final String fileId) {
        return getRequestApiUrl(FILE_DOWNLOAD(fileId));
    }

    public void getThumbnail(String fileId, ThumbnailSize thumbnailSize, OutputStream destinationOutputStream) throws ForsharedSdkException, IOException {
        getThumbnail(fileId, false, thumbnailSize, destinationOutputStream);
    }

    /**
     * Builds the Sdk4Request directly rather than through execute, so that it can set the source
     * id taken from the URI, the public flag and the X4S header check. The response bytes are then
     * copied as they are into the destination.
     */
    public void getThumbnail(String fileId, boolean isGalleryThumbnails, ThumbnailSize thumbnailSize, OutputStream destinationOutputStream) throws ForsharedSdkException, IOException {
        Uri apiUri = getRequestApiUrl(FILE_THUMBNAIL(fileId, thumbnailSize));
        Sdk4Request request = new Sdk4Request(apiUri, RequestExecutor.Method.GET, getAuthenticationHolder());
        request.setSourceId(getSourceIdByUri(apiUri));
        request.setPublicRequest(isGalleryThumbnails && !getRequestExecutor().getOptions().isAuthPublicRequests());
        request.setCheckX4SHeader(true);

        Response response = getRequestExecutor().execute(request);

        String responseContentType = HttpUtils.getContentType(response);
        // Any content type that does not start with "image/" is rejected before any byte is
        // written. This includes a missing type.
        if (TextUtils.isEmpty(responseContentType) ||
                !responseContentType.startsWith("image/")) {
            throw new BadResponseException(new Exception("Bad response content type for image: " + responseContentType));
        }

        // Only the response input stream is closed here. The destination stream belongs to the
        // caller, and the File overload closes its own.
        InputStream fileInputStream = response.body().byteStream();
        try {
            Utils.copyStream(fileInputStream, destinationOutputStream);
        } finally {
            Utils.closeStream(fileInputStream);
        }
    }

    public void getThumbnail(String fileId, ThumbnailSize thumbnailSize, File destinationFile) throws ForsharedSdkException, IOException {
        getThumbnail(fileId, false, thumbnailSize, destinationFile);
    }

    /**
     * The parent folder must exist before the FileOutputStream is opened. A bare name such as
     * "a.jpg" has no parent file and throws FileNotFoundException. A parent that does not exist
     * also throws it.
     */
    public void getThumbnail(String fileId, boolean isGalleryThumbnails, ThumbnailSize thumbnailSize, File destinationFile) throws ForsharedSdkException, IOException {
        File destinationFolder = destinationFile.getParentFile();
        if (destinationFolder == null) {
            throw new FileNotFoundException(String.format("Destination folder for '%s' not exists", destinationFile.getPath()));
        }
        if (!destinationFolder.exists()) {
            throw new FileNotFoundException(String.format("Destination folder '%s' not exists", destinationFolder.getPath()));
        }

        FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
        try {
            getThumbnail(fileId, isGalleryThumbnails, thumbnailSize, fileOutputStream);
        } finally {
            Utils.closeStream(fileOutputStream);
        }
    }

    public Sdk4File copy(String fileId, String targetFolderId) throws ForsharedSdkException {
        return copy(fileId, targetFolderId, null);
    }

    /**
     * newName is put even when it is null, which is what the two-argument overload passes.
     * Whatever HttpParameters does with a null value decides what is sent.
     */
    public Sdk4File copy(String fileId, String targetFolderId, String newName) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_FOLDER_ID, targetFolderId);
        params.put(REQUEST_PARAM_NAME, newName);

        return execute(COPY_FILE(fileId), RequestExecutor.Method.POST, params, Sdk4File.class);
    }

    public Sdk4File move(String fileId, String targetFolderId) throws ForsharedSdkException {
        return move(fileId, targetFolderId, null);
    }

    public Sdk4File move(String fileId, String targetFolderId, String newName) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_FOLDER_ID, targetFolderId);
        params.put(REQUEST_PARAM_NAME, newName);

        return execute(MOVE_FILE(fileId), RequestExecutor.Method.POST, params, Sdk4File.class);
    }

    public Sdk4File trash(String fileId) throws ForsharedSdkException {
        // Trash takes no parameters, so null is passed in place of a parameter object.
        return execute(TRASH_FILE(fileId), RequestExecutor.Method.POST, null, Sdk4File.class);
    }

    public Sdk4File untrash(String fileId, String newName) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_NAME, newName);

        return execute(UNTRASH_FILE(fileId), RequestExecutor.Method.POST, params, Sdk4File.class);
    }

    public void delete(String fileId) throws ForsharedSdkException {
        // The three-argument execute is given no model class, and nothing is read from its result.
        execute(FILE(fileId), RequestExecutor.Method.DELETE, null);
    }

    public void getMd5(String fileId) throws ForsharedSdkException {
        throw new UnsupportedOperationException();
    }

    /**
     * A null or zero-length array leaves params untouched, so no addFields parameter is sent at
     * all.
     */
    public static void setRequestParamAddFields(HttpParameters params, AddField[] addFields) {
        if (addFields != null && addFields.length > 0) {
            params.put(REQUEST_PARAM_ADDFIELDS, TextUtils.join(",", addFields));
        }
    }

    /**
     * The email is sent as a request parameter in a POST to "files/{id}/send", and the updated
     * file is parsed from the reply.
     */
    public Sdk4File shareFile(String fileId, String email) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(QUERY_PARAM_EMAIL, email);
        return execute(SHARE_FILE(fileId), RequestExecutor.Method.POST, params, Sdk4File.class);
    }
}
