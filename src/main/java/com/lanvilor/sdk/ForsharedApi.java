/*
 * Central SDK entry point built around one AuthenticationHolder and one RequestExecutor, handing
 * out a request builder per API area plus upload and download managers. A shared instance is
 * created lazily by getInstance or installed with setInstance. Every builder gets the same
 * executor, so handlers set here reach all of them. A changed consumer key wakes uploads and
 * resumes downloads; a changed non-empty auth token initialises both services.
 */
package com.lanvilor.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.lanvilor.sdk.apis.AuthRequestBuilder;
import com.lanvilor.sdk.apis.FilesRequestBuilder;
import com.lanvilor.sdk.apis.FoldersRequestBuilder;
import com.lanvilor.sdk.apis.NotificationRequestBuilder;
import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.lanvilor.sdk.apis.SettingsRequestBuilder;
import com.lanvilor.sdk.apis.SuggestionsRequestBuilder;
import com.lanvilor.sdk.apis.UploadsRequestBuilder;
import com.lanvilor.sdk.apis.UserRequestBuilder;
import com.lanvilor.sdk.apis.UsersRequestBuilder;
import com.lanvilor.sdk.client.AuthenticationHolder;
import com.lanvilor.sdk.client.DebugLogConfig;
import com.lanvilor.sdk.client.IRestClient;
import com.lanvilor.sdk.client.Options;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.client.SpringTemplateRestClient;
import com.lanvilor.sdk.client.callbacks.IExecutionCallback;
import com.lanvilor.sdk.client.callbacks.IHttpRequestHandler;
import com.lanvilor.sdk.client.callbacks.IHttpResponseHandler;
import com.lanvilor.sdk.client.callbacks.ISocketErrorCallback;
import com.lanvilor.sdk.download.DownloadManager;
import com.lanvilor.sdk.exceptions.IExceptionHandler;
import com.lanvilor.sdk.upload.UploadManager;

public class ForsharedApi {

    /**
     * Public page-size constant of 100 for callers.
     */
    public static final int LIST_LIMIT = 100;

    /**
     * Shared instance returned by getInstance; null until first requested or installed through
     * setInstance.
     */
    private static ForsharedApi mInstance = null;

    /**
     * Holds consumer key, secret, client ID and auth tokens keyed by consumer; the same object is
     * passed to mRequestExecutor at construction.
     */
    private final AuthenticationHolder mAuthenticationHolder;
    private final RequestExecutor mRequestExecutor;
    private final AuthRequestBuilder mAuthRequestBuilder;
    private final UserRequestBuilder mUserRequestBuilder;
    private final UsersRequestBuilder mUsersRequestBuilder;
    private final FilesRequestBuilder mFilesRequestBuilder;
    private final FoldersRequestBuilder mFoldersRequestBuilder;
    private final NotificationRequestBuilder mNotificationRequestBuilder;
    private final SettingsRequestBuilder mSettingsRequestBuilder;
    private final UploadsRequestBuilder mUploadsRequestBuilder;
    private final SearchRequestBuilder mSearchRequestBuilder;
    private final SuggestionsRequestBuilder mSuggestionsRequestBuilder;
    private final UploadManager mUploadManager;
    private final DownloadManager downloadManager;

    /**
     * Builds a new instance without touching the shared one; a null restClient falls back to
     * SpringTemplateRestClient.getInstance(). Pass the result to setInstance to make getInstance
     * return it.
     */
    public static ForsharedApi createInstance(Context context, IRestClient restClient) {
        return new ForsharedApi(
            context,
            restClient != null ? restClient : SpringTemplateRestClient.getInstance());
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance call build a new one.
     */
    public static void setInstance(ForsharedApi instance) {
        mInstance = instance;
    }

    /**
     * Lazily creates the shared instance with the default REST client, rechecking for null inside
     * the class lock so concurrent first calls build one object. The context is used only on that
     * first creation and ignored afterwards.
     */
    public static ForsharedApi getInstance(final Context context) {
        if (mInstance == null) {
            synchronized(ForsharedApi.class) {
                if (mInstance == null)
                    mInstance = createInstance(context, null);
            }
        }

        return mInstance;
    }

    /**
     * Returns the shared instance after applying the key pair; repeating the same pair only does
     * the lookup, because setRestConsumerKey acts on a change only.
     */
    public static ForsharedApi getInstance(Context context, String restConsumerKey, String restConsumerKeySecret) {
        ForsharedApi instance = getInstance(context);

        instance.setRestConsumerKey(restConsumerKey, restConsumerKeySecret);

        return instance;
    }

    /**
     * Order matters: the holder must exist before the executor, and the executor before each
     * builder, since every builder receives it.
     */
    protected ForsharedApi(Context context, IRestClient restClient) {
        mAuthenticationHolder = new AuthenticationHolder(context);
        mRequestExecutor = new RequestExecutor(context, restClient, mAuthenticationHolder);
        mAuthRequestBuilder = new AuthRequestBuilder(mRequestExecutor);
        mUserRequestBuilder = new UserRequestBuilder(mRequestExecutor);
        mUsersRequestBuilder = new UsersRequestBuilder(mRequestExecutor);
        mFilesRequestBuilder = new FilesRequestBuilder(mRequestExecutor);
        mFoldersRequestBuilder = new FoldersRequestBuilder(mRequestExecutor);
        mNotificationRequestBuilder = new NotificationRequestBuilder(mRequestExecutor);
        mSettingsRequestBuilder = new SettingsRequestBuilder(mRequestExecutor);
        mUploadsRequestBuilder = new UploadsRequestBuilder(mRequestExecutor);
        mSearchRequestBuilder = new SearchRequestBuilder(mRequestExecutor);
        mSuggestionsRequestBuilder = new SuggestionsRequestBuilder(mRequestExecutor);

        // Search and suggestions builders are pointed at their own API subdomains, with different
        // boolean flags.
        search().setApiSubdomain("search", true);
        suggestions().setApiSubdomain("suggestions", false);

        // Both managers come from their own getInstance factories instead of being built here.
        mUploadManager = UploadManager.getInstance(context);

        downloadManager = DownloadManager.getInstance(context);
    }

    /**
     * Acts only when key or secret differs from the stored value (TextUtils.equals counts two
     * nulls as equal); it then stores the pair, wakes the upload manager with false and resumes
     * all downloads, so setting the same pair twice triggers these effects once.
     */
    public void setRestConsumerKey(String restConsumerKey, String restConsumerKeySecret) {
        if (!TextUtils.equals(mAuthenticationHolder.getRestConsumerKey(), restConsumerKey) ||
            !TextUtils.equals(mAuthenticationHolder.getRestConsumerKeySecret(), restConsumerKeySecret)) {

            mAuthenticationHolder.setRestConsumerKey(restConsumerKey, restConsumerKeySecret);

            mUploadManager.wakeUp(false);

            downloadManager.resumeAll();
        }
    }

    public AuthRequestBuilder auth() {
        return mAuthRequestBuilder;
    }

    public UserRequestBuilder user() {
        return mUserRequestBuilder;
    }

    public UsersRequestBuilder users() {
        return mUsersRequestBuilder;
    }

    public FilesRequestBuilder files() {
        return mFilesRequestBuilder;
    }

    public FoldersRequestBuilder folders() {
        return mFoldersRequestBuilder;
    }

    public NotificationRequestBuilder notifications() {
        return mNotificationRequestBuilder;
    }

    public SettingsRequestBuilder settings() {
        return mSettingsRequestBuilder;
    }

    /**
     * An unchanged token for this consumer key is ignored; a changed one is stored, and only a
     * non-empty one initialises the upload and download services, so clearing with null or an
     * empty string stores it without starting them.
     */
    public void setAuthenticationToken(String consumerKey, String authToken) {
        if (!TextUtils.equals(mAuthenticationHolder.getAuthToken(consumerKey), authToken)) {
            mAuthenticationHolder.setAuthToken(consumerKey, authToken);

            if (!TextUtils.isEmpty(authToken)) {
                mUploadManager.initUploadService();

                downloadManager.initDownloadService();
            }
        }
    }

    /**
     * Clears the token through the holder without notifying the upload or download managers.
     */
    public void resetAuthenticationToken() {
        mAuthenticationHolder.resetAuthToken();
    }

    public UploadsRequestBuilder uploads() {
        return mUploadsRequestBuilder;
    }

    public UploadManager uploadManager() {
        return mUploadManager;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public SearchRequestBuilder search() {
        return mSearchRequestBuilder;
    }

    public SuggestionsRequestBuilder suggestions() {
        return mSuggestionsRequestBuilder;
    }

    /**
     * Goes through the static DebugLogConfig.enable(), which is not tied to this instance.
     */
    public void enableDebugLogging() {
        DebugLogConfig.enable();
    }

    /**
     * This and the following handler setters forward to the shared executor, so they cover
     * requests from every builder.
     */
    public void setExceptionHandler(IExceptionHandler exceptionHandler) {
        mRequestExecutor.setExceptionHandler(exceptionHandler);
    }

    public void setExecutionCallback(IExecutionCallback executionCallback) {
        mRequestExecutor.setExecutionCallback(executionCallback);
    }

    public void setSocketErrorCallback(ISocketErrorCallback socketErrorCallback) {
        mRequestExecutor.setSocketErrorCallback(socketErrorCallback);
    }

    public void setHttpRequestHandler(IHttpRequestHandler httpRequestHandler) {
        mRequestExecutor.setHttpRequestHandler(httpRequestHandler);
    }

    public void setHttpResponseHandler(IHttpResponseHandler httpResponseHandler) {
        mRequestExecutor.setHttpResponseHandler(httpResponseHandler);
    }

    public Options getOptions() {
        return mRequestExecutor.getOptions();
    }

    public RequestExecutor getRequestExecutor() {
        return mRequestExecutor;
    }

    /**
     * Stores the client ID in the holder; unlike the key and token setters it has no manager side
     * effects.
     */
    public void setClientID(String clientID) {
        mAuthenticationHolder.setClientID(clientID);
    }
}
