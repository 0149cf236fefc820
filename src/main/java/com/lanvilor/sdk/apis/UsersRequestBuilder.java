/*
 * Wraps the API endpoints that address any user by id or email: registration, password reset,
 * existence check, profile lookup, referral, and downloading another user's profile picture.
 * Registration, reset and the existence check build Sdk4Request objects themselves, so they can
 * mark them public and set the retry count on unauthorized responses to zero. The other calls use
 * the inherited execute helpers. The static USER and USER_PICTURE helpers format ids into relative
 * paths.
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
import com.lanvilor.sdk.exceptions.UserNotFoundException;
import com.lanvilor.sdk.models.Sdk4User;
import com.lanvilor.sdk.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import okhttp3.Response;

public class UsersRequestBuilder extends RequestBuilder {

    /**
     * Formats the id into "users/%s" as given; for example "42" gives "users/42". The id is not
     * encoded here.
     */
    public static String USER(String userId) {
        return String.format(URL_USER_WITH_ID, userId);
    }

    private static final String USERS = "users";
    private static final String URL_RESET_PASSWORD = "users/%s/reset_password";
    private static final String URL_CHECK_EXISTS = "users/%s/exist";
    private static final String URL_USER_WITH_ID = "users/%s";
    private static final String URL_USERS_PICTURE = "users/%s/picture/%s";
    private static final String REFERRAL = "referral";
    private static final String REQUEST_PARAM_EMAIL = "email";
    private static final String REQUEST_PARAM_FIRST_NAME = "firstName";
    private static final String REQUEST_PARAM_LAST_NAME = "lastName";
    private static final String REQUEST_PARAM_PASSWORD = "password";

    /**
     * For example, userId "42" gives "users/42/picture/" followed by the size's value.
     */
    public static String USER_PICTURE(String userId, FilesRequestBuilder.ThumbnailSize size) {
        return String.format(URL_USERS_PICTURE, userId, size.getValue());
    }

    public UsersRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    public Sdk4User register(
            String email,
            String password,
            String firstName,
            String lastName)
            throws ForsharedSdkException {

        HttpParameters parameters = new HttpParameters();
        parameters.put(REQUEST_PARAM_EMAIL, email);
        parameters.put(REQUEST_PARAM_PASSWORD, password);
        parameters.put(REQUEST_PARAM_FIRST_NAME, firstName);
        parameters.put(REQUEST_PARAM_LAST_NAME, lastName);

        final Uri reqUri = getRequestApiUrl(USERS);
        final Sdk4Request request = new Sdk4Request(reqUri, RequestExecutor.Method.POST, getAuthenticationHolder());
        // The request is flagged as public, with zero tries on unauthorized responses, as in
        // resetPassword and checkExists.
        request.setPublicRequest(true);
        // The request is built by hand, so the parameters must be attached explicitly rather than
        // passed to execute.
        request.setHttpParameters(parameters);
        request.setTryCountOnUnauthorized(0);
        return execute(request, Sdk4User.class);
    }

    public void resetPassword(String userId)
            throws ForsharedSdkException {
        
        // The userId is inserted into the path unencoded, unlike in checkExists.
        final Uri reqUri = getRequestApiUrl(String.format(URL_RESET_PASSWORD, userId));
        final Sdk4Request request = new Sdk4Request(reqUri, RequestExecutor.Method.POST, getAuthenticationHolder());
        request.setPublicRequest(true);
        request.setTryCountOnUnauthorized(0);
        execute(request);
    }

    public boolean checkExists(String userId) throws ForsharedSdkException {

        // The id is encoded before it is placed in the path, since it may contain characters such
        // as '@' from an email.
        final Uri reqUri = getRequestApiUrl(String.format(URL_CHECK_EXISTS, Sdk4Request.getEncodedQueryParameter(userId)));
        final Sdk4Request request = new Sdk4Request(reqUri, RequestExecutor.Method.GET, getAuthenticationHolder());
        request.setPublicRequest(true);
        request.setTryCountOnUnauthorized(0);

        boolean result = false;
        // UserNotFoundException is caught and leaves the result false; any other
        // ForsharedSdkException still propagates to the caller.
        try {
            Response response = execute(request);
            // Only 204 No Content counts as existing; any other successful status code yields
            // false.
            result = (response.code() == HttpURLConnection.HTTP_NO_CONTENT);
        }
        catch (UserNotFoundException e) {
            // do nothing, will return 'false' if this exception will throw.
        }

        return result;
    }

    public Sdk4User get(String userId) throws ForsharedSdkException {
        return execute(USER(userId), RequestExecutor.Method.GET, null, Sdk4User.class);
    }

    public void referral(String senderEmail) throws ForsharedSdkException {
        HttpParameters parameters = new HttpParameters();
        parameters.put(REQUEST_PARAM_EMAIL, senderEmail);

        final Uri reqUri = getRequestApiUrl(REFERRAL);
        final Sdk4Request request = new Sdk4Request(reqUri, RequestExecutor.Method.POST, getAuthenticationHolder());
        // Unlike register, this request is neither marked public nor given a zero retry count, so
        // it runs with the request's defaults.
        request.setHttpParameters(parameters);
        execute(request);
    }

    /**
     * Read image data for user by id efficiently
     */
    public void getProfilePicture(String userId, FilesRequestBuilder.ThumbnailSize size, OutputStream os) throws ForsharedSdkException, IOException {
        Uri requestUri = getRequestApiUrl(USER_PICTURE(userId, size));
        Sdk4Request request = new Sdk4Request(requestUri, RequestExecutor.Method.GET, getAuthenticationHolder());
        // The raw Response is taken so the image body can be streamed into os rather than parsed.
        Response response = getRequestExecutor().execute(request);

        String contentType = HttpUtils.getContentType(response);
        // A missing content type, or one that does not start with "image/", is rejected before
        // anything is copied into os.
        if (TextUtils.isEmpty(contentType) || !contentType.startsWith("image/")) {
            throw new BadResponseException(new Exception("Bad response content type for image: " + contentType));
        }

        InputStream is = response.body().byteStream();
        try {
            Utils.copyStream(is, os);
        } finally {
            // Only the response stream is closed; the caller still owns os.
            Utils.closeStream(is);
        }
    }

    /**
     * Download image as file for user
     */
    public void getProfilePicture(String userId, FilesRequestBuilder.ThumbnailSize size, File dst) throws ForsharedSdkException, IOException {
        // A bare file name has no parent, and a missing folder is reported rather than created.
        File folder = dst.getParentFile();
        if (folder == null) {
            throw new FileNotFoundException(String.format("Destination folder for '%s' not exists", dst.getPath()));
        }
        if (!folder.exists()) {
            throw new FileNotFoundException(String.format("Destination folder '%s' not exists", folder.getPath()));
        }
        // dst is created or truncated before the request, so a failed download can leave an empty
        // or partial file.
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            getProfilePicture(userId, size, fos);
        } finally {
            Utils.closeStream(fos);
        }
    }
}
