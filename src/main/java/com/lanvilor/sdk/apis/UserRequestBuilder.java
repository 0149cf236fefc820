/*
 * Wraps the current user's account endpoints of the remote API: reading and updating the profile,
 * password and search opt-in, push subscription for this device, uploading, removing and
 * downloading the profile picture, and searching the user's files. Most methods fill an
 * HttpParameters map and pass a relative path, HTTP method and model class to the inherited
 * execute, which returns the parsed model. The avatar upload and picture download build an
 * Sdk4Request by hand instead, to send raw bytes or to stream the response body. The builder also
 * owns share and trash builders that run on the same RequestExecutor.
 */
package com.lanvilor.sdk.apis;

import android.net.Uri;
import android.text.TextUtils;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.HttpUtils;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.client.RequestExecutor.Method;
import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.exceptions.BadResponseException;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.models.Sdk4FileArray;
import com.lanvilor.sdk.models.Sdk4User;
import com.lanvilor.sdk.upload.exceptions.UploadEmptyDataException;
import com.lanvilor.sdk.upload.exceptions.UploadLargeDataException;
import com.lanvilor.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserRequestBuilder extends RequestBuilder {

    private static final String URL_USER = "user";
    private static final String URL_SEARCH = "user/files";
    private static final String URL_VERIFY = "user/verify";
    private static final String URL_PROFILE_IMAGE = "user/picture";
    private static final String URL_USER_PICTURE = "user/picture/%s";
    private static final String URL_PUSH_SUBSCRIPTION = "user/pushSubscription";
    private static final String URL_PUSH_SUBSCRIPTION_ON = "user/pushSubscription/on";
    private static final String URL_PUSH_SUBSCRIPTION_OFF = "user/pushSubscription/off";
    private static final String REQUEST_PARAM_EMAIL = "email";
    private static final String REQUEST_PARAM_QUERY = "query";
    private static final String REQUEST_PARAM_ALLOW_SEARCH = "allowSearch";
    private static final String REQUEST_PARAM_FIRST_NAME = "firstName";
    private static final String REQUEST_PARAM_LAST_NAME = "lastName";
    private static final String REQUEST_PARAM_PASSWORD = "password";
    private static final String REQUEST_PARAM_DEVICE_ID = "deviceId";
    private static final String REQUEST_PARAM_DEVICE_TYPE = "type";
    private static final String DEVICE_TYPE_ANDROID = "ANDROID";

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; the check below is strictly greater-than, so an image of
     * exactly this size is still accepted.
     */
    private static final int UPLOAD_AVATAR_LIMIT = 5 * 1024 * 1024; // 5Mb
    private static final String REQUEST_PARAM_DESCRIPTION = "description";

    /**
     * Parsed from the push subscription responses; both push methods read only this flag and
     * return it.
     */
    private static class Sdk4PushSubscription {
        boolean subscribed;
    }

    /**
     * Created once in the constructor with the same executor, so shares() and trash() hand out the
     * same instance on every call.
     */
    private final SharesRequestBuilder mSharesRequestBuilder;
    private final TrashRequestBuilder mTrashRequestBuilder;

    public UserRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);

        mSharesRequestBuilder = new SharesRequestBuilder(requestExecutor);
        mTrashRequestBuilder = new TrashRequestBuilder(requestExecutor);
    }

    /**
     * Returns information about the current user.
     * @return current user info
     * @throws ForsharedSdkException
     */
    public Sdk4User get() throws ForsharedSdkException {
        return execute(URL_USER, Method.GET, null, Sdk4User.class);
    }

    /**
     * Updates user's first name, last name and email
     * @param newUser current user info
     * @return updated user info
     * @throws ForsharedSdkException
     */
    public Sdk4User update(Sdk4User newUser) throws ForsharedSdkException {
        HttpParameters parameters = new HttpParameters();
        // Only first name, last name and email are sent; any other field set on newUser is not
        // transmitted by this call.
        parameters.put(REQUEST_PARAM_FIRST_NAME, newUser.getFirstName());
        parameters.put(REQUEST_PARAM_LAST_NAME, newUser.getLastName());
        parameters.put(REQUEST_PARAM_EMAIL, newUser.getEmail());

        return execute(URL_USER, Method.PUT, parameters, Sdk4User.class);
    }

    /**
     * Check the push subscription status for deviceId
     *
     * @param deviceId the unique ID of device
     * @return true if enable and false if disabled (unsubscribed)
     * @throws ForsharedSdkException
     */
    public boolean isSubscribedForPush(String deviceId) throws ForsharedSdkException {
        HttpParameters parameters = new HttpParameters();
        // The device type is fixed to ANDROID and sent together with the device id, both here and
        // when toggling the subscription.
        parameters.put(REQUEST_PARAM_DEVICE_TYPE, DEVICE_TYPE_ANDROID);
        parameters.put(REQUEST_PARAM_DEVICE_ID, deviceId);

        final Sdk4PushSubscription result = execute(URL_PUSH_SUBSCRIPTION, Method.GET, parameters, Sdk4PushSubscription.class);
        return result.subscribed;
    }

    /**
     * Subscribe or unsubscribe user for push notifications for deviceId
     *
     * @param deviceId the unique ID of device
     * @param isSubscribe true if enable and false if disable push notifications
     * @return true if enable and false if disabled (unsubscribed)
     * @throws ForsharedSdkException
     */
    public boolean subscribeForPush(String deviceId, boolean isSubscribe) throws ForsharedSdkException {

        HttpParameters parameters = new HttpParameters();
        parameters.put(REQUEST_PARAM_DEVICE_TYPE, DEVICE_TYPE_ANDROID);
        parameters.put(REQUEST_PARAM_DEVICE_ID, deviceId);

        final String url;
        // true selects the ".../on" path and false the ".../off" path; both are sent as PUT with
        // the same device parameters.
        if (isSubscribe) {
            url = URL_PUSH_SUBSCRIPTION_ON;
        } else {
            url = URL_PUSH_SUBSCRIPTION_OFF;
        }

        final Sdk4PushSubscription result = execute(url, Method.PUT, parameters, Sdk4PushSubscription.class);
        // Returns the state the server reports after the change, which the caller can compare with
        // isSubscribe.
        return result.subscribed;
    }

    public Sdk4User updateTimeZone(String timeZoneId) throws ForsharedSdkException {
        throw new UnsupportedOperationException();
    }

    /**
     * Updates user's profile image
     * @param os - outputstream with image source data
     * @return updated user info
     * @throws ForsharedSdkException
     */
    public Sdk4User updateProfileImage(ByteArrayOutputStream os) throws ForsharedSdkException, IOException {
        // toByteArray returns a copy of the buffered bytes, so the caller's stream is left as it
        // was.
        byte[] data = os.toByteArray();
        final int size = data.length;
        // Both limits are checked locally before any network call: 0 bytes gives
        // UploadEmptyDataException and 5,242,881 bytes or more gives UploadLargeDataException.
        if (size == 0) {
            throw new UploadEmptyDataException();
        }
        if (size > UPLOAD_AVATAR_LIMIT) {
            throw new UploadLargeDataException();
        }

        // The request is built by hand so the image bytes become the body with the octet-stream
        // type, rather than being sent as form parameters.
        Uri requestUri = getRequestApiUrl(URL_PROFILE_IMAGE, "upload");
        Sdk4Request request = new Sdk4Request(requestUri, Method.PUT, getAuthenticationHolder());
        MediaType mt = MediaType.parse("application/octet-stream");
        request.setRequestBody(RequestBody.create(mt, data));

        return getRequestExecutor().execute(request, Sdk4User.class);
    }

    /**
     * Removes user's profile image
     * @return updated user info
     * @throws ForsharedSdkException
     */
    public Sdk4User removeProfileImage() throws ForsharedSdkException {
        return execute(URL_PROFILE_IMAGE, Method.DELETE, null, Sdk4User.class);
    }

    public void verifyEmail() throws ForsharedSdkException {
        // Sends a POST with no parameters and discards the response, so success is signalled only
        // by the absence of an exception.
        execute(createRequest(getRequestApiUrl(URL_VERIFY), Method.POST, null));
    }

    public Sdk4User updatePassword(String password) throws ForsharedSdkException {
        HttpParameters parameters = new HttpParameters();
        parameters.put(REQUEST_PARAM_PASSWORD, password);
        // Uses the same PUT on the user endpoint as update, but with only the password parameter.
        return execute(URL_USER, Method.PUT, parameters, Sdk4User.class);
    }

    /**
     * If allowSearch is true then file search system will search for your files by query set in query parameter.
     * If allowSearch is false then file search system will skip search by your query.
     * @param allowSearch - flag to use file search system or not
     */
    public Sdk4User setAllowSearch(boolean allowSearch) throws ForsharedSdkException {
        HttpParameters parameters = new HttpParameters();
        // The flag is sent as the string "enabled" or "disabled", not as a boolean.
        parameters.put(REQUEST_PARAM_ALLOW_SEARCH, allowSearch ? "enabled" : "disabled");
        return execute(URL_USER, Method.PUT, parameters, Sdk4User.class);
    }

    public SharesRequestBuilder shares() {
        return mSharesRequestBuilder;
    }

    public TrashRequestBuilder trash() {
        return mTrashRequestBuilder;
    }

    public Sdk4File[] search(String query, int offset, int limit) throws ForsharedSdkException {
        // An invalid query or offset returns an empty array without contacting the server; the
        // limit is not checked here.
        if (!isValidQuery(query)) {
            return new Sdk4File[0];
        }
        if (!isValidOffset(offset)) {
            return new Sdk4File[0];
        }

        HttpParameters parameters = new HttpParameters();
        // Note the argument order: limit comes before offset in this helper, the reverse of this
        // method's signature.
        addLimitOffsetToParams(parameters, limit, offset);

        // Request extra file details in the search results
        FilesRequestBuilder.setRequestParamAddFields(parameters,
                new FilesRequestBuilder.AddField[]{
                FilesRequestBuilder.AddField.EXIF,
                FilesRequestBuilder.AddField.ID3,
                FilesRequestBuilder.AddField.APK_INFO,
                FilesRequestBuilder.AddField.DESCRIPTION});

        parameters.put(REQUEST_PARAM_QUERY, query);
        final Sdk4FileArray result = execute(URL_SEARCH, Method.GET, parameters, Sdk4FileArray.class);
        // Unwraps the file list from the response model.
        return result.getFiles();
    }


    /**
     * Fills the size's value into "user/picture/%s", giving the relative path used by
     * getProfilePicture.
     */
    public static String USER_PICTURE(FilesRequestBuilder.ThumbnailSize size) {
        return String.format(URL_USER_PICTURE, size.getValue());
    }

    /**
     * Read image data for current user efficiently
     */
    public void getProfilePicture(FilesRequestBuilder.ThumbnailSize size, OutputStream os) throws ForsharedSdkException, IOException {
        Uri requestUri = getRequestApiUrl(USER_PICTURE(size));
        Sdk4Request request = new Sdk4Request(requestUri, RequestExecutor.Method.GET, getAuthenticationHolder());
        // Uses the execute overload that returns the raw Response, so the body can be streamed
        // instead of parsed into a model.
        Response response = getRequestExecutor().execute(request);

        String contentType = HttpUtils.getContentType(response);
        // A null or empty content type, or one such as "application/json" for an error body,
        // throws BadResponseException before anything is written to os.
        if (TextUtils.isEmpty(contentType) || !contentType.startsWith("image/")) {
            throw new BadResponseException(new Exception("Bad response content type for image: " + contentType));
        }

        // Only the response input stream is closed here; os stays open and remains the caller's to
        // close.
        InputStream is = response.body().byteStream();
        try {
            Utils.copyStream(is, os);
        } finally {
            Utils.closeStream(is);
        }
    }

    /**
     * Download image as file for current user
     */
    public void getProfilePicture(FilesRequestBuilder.ThumbnailSize size, File dst) throws ForsharedSdkException, IOException {
        // getParentFile returns null for a bare name such as "pic.jpg", and missing folders are
        // reported rather than created.
        File folder = dst.getParentFile();
        if (folder == null) {
            throw new FileNotFoundException(String.format("Destination folder for '%s' not exists", dst.getPath()));
        }
        if (!folder.exists()) {
            throw new FileNotFoundException(String.format("Destination folder '%s' not exists", folder.getPath()));
        }
        // Opening the stream creates or truncates dst before the download starts, so a failed
        // download can leave an empty or partial file.
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            getProfilePicture(size, fos);
        } finally {
            Utils.closeStream(fos);
        }
    }
}
