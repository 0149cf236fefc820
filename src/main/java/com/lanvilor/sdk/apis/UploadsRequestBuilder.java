package com.lanvilor.sdk.apis;

import android.net.Uri;

import com.lanvilor.sdk.client.ApiHostInfo;
import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.RequestBodyInputStream;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4File;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.Response;

/**
 * Upload files and folders.
 *
 */
public class UploadsRequestBuilder extends RequestBuilder {

    @SuppressWarnings("unused")
    private static final String TAG = "UploadsRequestBuilder";

    private static final String URL_SIMPLE_UPLOAD = "files";
    /**
     * Placeholders are filled with the upload id string returned by init.
     */
    private static final String URL_UPLOAD_WITH_ID = "upload/%s";
    private static final String URL_UPLOAD = "upload";
    private static final String URL_UPLOAD_STATUS = "upload/%s/status";

    private static final String REQUEST_PARAM_NAME = "name";
    private static final String REQUEST_PARAM_FOLDER_ID = "folderId";
    private static final String REQUEST_PARAM_SIZE = "size";
    private static final String REQUEST_PARAM_FILE_NAME = "fileName";

    private static String UPLOAD_FILE(final String id) {
        return String.format(URL_UPLOAD_WITH_ID, id);
    }

    private static String UPLOAD_STATUS(final String id) {
        return String.format(URL_UPLOAD_STATUS, id);
    }

    public UploadsRequestBuilder(RequestExecutor requestExecutor) {
        // Registers the fixed upload host because getApiSubdomain is overridden; setApiSubdomain
        // does not affect this builder's URLs.
        super(requestExecutor);
        // Upload is a separate domain!
        requestExecutor.addSubDomain(new ApiHostInfo(getApiSubdomain(), false));
    }

    @Override
    protected String getApiSubdomain() {
        return "upload";
    }

    /**
     * Upload file by one request.
     *
     * @param file     - file for upload
     * @param fileName - name for uploaded file
     * @throws ForsharedSdkException
     * @deprecated
     */
    @Deprecated
    public Sdk4File simpleUpload(final File file, final String fileName) throws ForsharedSdkException {
        final Uri uri = getRequestApiUrl(URL_SIMPLE_UPLOAD);
        // Built directly, so no default locale parameter is added, and the file is not attached as
        // a body.
        final Sdk4Request request = new Sdk4Request(uri, RequestExecutor.Method.POST, getAuthenticationHolder());

        return getRequestExecutor().execute(request, Sdk4File.class);
    }

    /**
     * Init file for upload.
     *
     * @param name     - file name
     * @param folderId - id of parent folder
     * @param size     - size of uploaded file
     * @return - upload id
     * @throws ForsharedSdkException
     */
    public Sdk4File init(final String name, final String folderId, final long size) throws ForsharedSdkException {
        final Uri uri = getRequestApiUrl(URL_UPLOAD);
        // Goes through createRequest to get the locale default, then adds the upload fields to
        // that same map.
        final Sdk4Request request = createRequest(uri, RequestExecutor.Method.POST, new HttpParameters());

        final HttpParameters httpParameters = request.getHttpParameters();
        httpParameters.put(REQUEST_PARAM_NAME, name);
        httpParameters.put(REQUEST_PARAM_FOLDER_ID, folderId);
        // Size is sent as decimal text.
        httpParameters.put(REQUEST_PARAM_SIZE, String.valueOf(size));

        return getRequestExecutor().execute(request, Sdk4File.class);
    }

    /**
     * Upload file content.
     *
     * @param stream         - input stream with content
     * @param fileName       - name if uploaded file
     * @param offset         - offset from file start
     * @param contentLength  - amount of bytes should be read
     * @param totalLength    - total size of uploaded file
     * @throws ForsharedSdkException
     * @throws IOException
     */
    public void upload(final String fileName, final InputStream stream,
                       final long offset, final long contentLength, final long totalLength) throws ForsharedSdkException, IOException {
        final Uri uri = getRequestApiUrl(UPLOAD_FILE(fileName));
        final Sdk4Request request = new Sdk4Request(uri, RequestExecutor.Method.POST, getAuthenticationHolder());

        // Exactly contentLength bytes are read from the stream; the caller owns the stream and its
        // position.
        request.setRequestBody(new RequestBodyInputStream("application/octet-stream", stream, contentLength));

        // Sdk4File streaming upload can't be repeated, so, tryCount should be 0
        request.setTryCountOnSocketError(0);
        request.getHttpHeaders().set("Content-Type", "application/octet-stream");
        // End is inclusive, e.g. offset 0 and length 100 of 250 gives "bytes 0-99/250"; a zero
        // length yields an end below the start.
        request.getHttpHeaders().set("Content-Range",
                String.format(Locale.US, "bytes %d-%d/%d", offset, offset + contentLength - 1, totalLength));

        getRequestExecutor().execute(request).close();
    }

    /**
     * Check status of file upload.
     *
     * @param fileName - name of uploaded file
     * @return - next offset of uploading
     * @throws ForsharedSdkException
     */
    public String status(final String fileName) throws ForsharedSdkException {
        final Uri uri = getRequestApiUrl(UPLOAD_STATUS(fileName));
        final Sdk4Request request = new Sdk4Request(uri, RequestExecutor.Method.GET, getAuthenticationHolder());

        // Returns the server's Range header, or null when it is absent.
        try (Response response = execute(request)) {
            return response.header("Range");
        }
    }
}
