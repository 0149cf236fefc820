/*
 * Lazily built singleton around the SDK's ForsharedApi client. init first configures the client
 * from an IConfigProvider (SSL, gzip, base domain, keep-alive) and an IAccountHolder, then
 * restores a saved login on a background thread. Callers reach the server through the
 * request-builder getters, which delegate to the current client. hasAuthToken is the login flag:
 * setAuthenticationToken sets it, and logout and the exception handler clear it on a 401.
 */
package com.zalnelia.forshared;

import android.accounts.Account;
import android.net.Uri;

import com.lanvilor.sdk.ForsharedApi;
import com.lanvilor.sdk.apis.FilesRequestBuilder;
import com.lanvilor.sdk.apis.FoldersRequestBuilder;
import com.lanvilor.sdk.apis.NotificationRequestBuilder;
import com.lanvilor.sdk.apis.RequestBuilder;
import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.lanvilor.sdk.apis.SettingsRequestBuilder;
import com.lanvilor.sdk.apis.SuggestionsRequestBuilder;
import com.lanvilor.sdk.apis.UploadsRequestBuilder;
import com.lanvilor.sdk.apis.UserRequestBuilder;
import com.lanvilor.sdk.apis.UsersRequestBuilder;
import com.lanvilor.sdk.client.Options;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.exceptions.IExceptionHandler;
import com.lanvilor.sdk.exceptions.ItemExistsException;
import com.lanvilor.sdk.exceptions.RestStatusCodeException;
import com.lanvilor.sdk.models.Sdk4Error;
import com.lanvilor.sdk.models.Sdk4Folder;
import com.lanvilor.sdk.upload.UploadManager;
import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.accounts.AccountManagerAccountHolder;
import com.zalnelia.forshared.accounts.IAccountHolder;
import com.zalnelia.forshared.utils.Authenticator;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.RequestBody;
import okhttp3.Response;

public class Api {
    private static final String TAG = "Api";
    private static final String ACCESS_TOKEN = "AccessToken";

    private static Api instance;

    private ForsharedApi api;

    /**
     * Tracks whether a non-empty auth token was last applied; read by isLoggedIn.
     */
    private final AtomicBoolean hasAuthToken = new AtomicBoolean(false);

    private IAccountHolder accountHolder;

    private IConfigProvider configProvider;

    private Api() {
        init();
    }

    /**
     * Double-checked creation; the first call runs init, so it builds the client and starts the
     * background login restore.
     */
    public static Api getInstance() {
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    /**
     * createApi must come first, because asyncInit's background work reads accountHolder and calls
     * api.
     */
    private void init() {
        createApi();
        asyncInit();
    }

    /**
     * configProvider must be assigned first, since the consumer key, secret, SSL, gzip and base
     * domain all come from it.
     */
    private void createApi() {
        configProvider = createConfigProvider();
        String consumerKey = configProvider.getConsumerKey();
        String consumerSecret = configProvider.getConsumerSecret();

        api = ForsharedApi.getInstance(PackageUtils.getAppContext(), consumerKey, consumerSecret);
        api.setExceptionHandler(new ApiExceptionHandler());

        api.getOptions().setClientVersion(PackageUtils.getVersionNumber());
        api.getOptions().setAuthPublicRequests(false);
        setSSL(configProvider.isSslEnabled());
        setGZip(configProvider.isGzipEnabled());
        accountHolder = createAccountHolder();
        setBaseDomain(configProvider.getBaseDomain());
        updateSettings();
    }

    /**
     * Reruns the whole init, then turns gzip off whatever the provider's setting is.
     */
    public void recreateApi() {
        init();
        api.getOptions().setUseGZip(false);
    }

    /**
     * Clears the upload manager, then drops the token from the client, the flag and the account
     * holder, and stops sending a client ID.
     */
    public void logout() {
        uploadManager().clearAll();
        api.resetAuthenticationToken();
        hasAuthToken.set(false);
        accountHolder.setAccessToken(null);
        accountHolder.setAuthToken(null);
        api.getOptions().setUseClientID(false);
        api.setClientID(null);
    }

    /**
     * A stored auth token is applied with the account name as login, but only when Authenticator
     * finds an account. With no stored token, or when reading it throws, checkAccessToken tries to
     * turn the stored access token into one. A stored token with no account does nothing.
     */
    public void asyncInit() {
        Executor.runInBackgroundAsync(() -> {
            try {
                String authToken = accountHolder.getAuthToken();
                if (StringUtils.isEmpty(authToken)) {
                    checkAccessToken();
                } else {
                    Account account = Authenticator.getAccount();
                    if (account != null) {
                        setAuthenticationToken(account.name, authToken);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot get auth token from accountHolder: " + e.getMessage());
                checkAccessToken();
            }
        });
    }

    /**
     * An empty access token, or any failure exchanging it via tokenSoc, resets the client's token
     * and clears the stored access token. A successful exchange only saves the auth token in the
     * holder; setAuthenticationToken is not called here, so hasAuthToken is unchanged.
     */
    private void checkAccessToken() {
        try {
            String accessToken = accountHolder.getAccessToken();
            if (StringUtils.isEmpty(accessToken)) {
                api.resetAuthenticationToken();
                accountHolder.setAccessToken(null);
                return;
            }

            String authToken = api.auth().tokenSoc(ACCESS_TOKEN, accessToken, null);
            accountHolder.setAuthToken(authToken);
        } catch (Exception e) {
            Log.w(TAG, "Cannot use access token: " + e.getMessage());
            api.resetAuthenticationToken();
            accountHolder.setAccessToken(null);
        }
    }

    protected IAccountHolder createAccountHolder() {
        return new AccountManagerAccountHolder();
    }

    protected IConfigProvider createConfigProvider() {
        return new CustomConfigProvider();
    }

    /**
     * Stores the token in the holder, applies it with the email as login, and also saves the same
     * token as the holder's access token.
     */
    public String authToken(String email, String password) throws ForsharedSdkException {
        String authToken = api.auth().token(email, password);
        accountHolder.setAuthToken(authToken);
        setAuthenticationToken(email, authToken);
        accountHolder.setAccessToken(authToken);

        return authToken;
    }

    /**
     * The Facebook access token doubles as the login name; no access token is stored.
     */
    public String authTokenFacebook(String accessToken) throws ForsharedSdkException {
        String authToken = api.auth().tokenByFacebook(accessToken);
        accountHolder.setAuthToken(authToken);
        setAuthenticationToken(accessToken, authToken);

        return authToken;
    }

    /**
     * Neither Google variant stores anything in the account holder; the passed token serves as the
     * login.
     */
    @Deprecated
    public String authTokenGoogleAccessToken(String accessToken) throws ForsharedSdkException {
        String authToken = api.auth().tokenByGoogleAccessToken(accessToken);
        setAuthenticationToken(accessToken, authToken);

        return authToken;
    }

    public String authTokenGoogleIdToken(String idToken) throws ForsharedSdkException {
        String authToken = api.auth().tokenByGoogleIdToken(idToken);
        setAuthenticationToken(idToken, authToken);

        return authToken;
    }

    /**
     * These getters delegate to api as it is at call time; recreateApi reassigns that field.
     */
    public UserRequestBuilder user() {
        return api.user();
    }

    public UsersRequestBuilder users() {
        return api.users();
    }

    public FilesRequestBuilder files() {
        return api.files();
    }

    public FoldersRequestBuilder folders() {
        return api.folders();
    }

    public SettingsRequestBuilder settings() {
        return api.settings();
    }

    public NotificationRequestBuilder notifications() {
        return api.notifications();
    }

    public SearchRequestBuilder search() {
        return api.search();
    }

    public SuggestionsRequestBuilder suggestions() {
        return api.suggestions();
    }

    public UploadsRequestBuilder uploads() {
        return api.uploads();
    }

    /**
     * The flag follows StringUtils.isEmpty on the token, so an empty token marks the user logged
     * out.
     */
    public void setAuthenticationToken(String login, String authToken) {
        api.setAuthenticationToken(login, authToken);
        hasAuthToken.set(!StringUtils.isEmpty(authToken));
    }

    public boolean isLoggedIn() {
        return hasAuthToken.get();
    }

    public UploadManager uploadManager() {
        return api.uploadManager();
    }

    public void setSSL(boolean useSSL) {
        api.getOptions().setUseSSL(useSSL);
    }

    public void setGZip(boolean useGZip) {
        api.getOptions().setUseGZip(useGZip);
    }

    /**
     * Set through the static Options.setBaseDomain, not through this client's options instance.
     */
    public void setBaseDomain(String baseDomain) {
        Options.setBaseDomain(baseDomain);
    }

    /**
     * Example: if initialName exists, ItemExistsException gives the next name from
     * FileInfoUtils.generateNextName. continue then jumps to the loop test, where successCreate is
     * false, so creation is retried. The loop ends when create returns. Any other Throwable is
     * logged, its cause (or itself when there is none) goes to analytics, and null is returned.
     */
    public Sdk4Folder createFolderWithRenameIfExists(String parentId, String initialName) {
        Sdk4Folder folder = null;
        boolean successCreate = true;
        String name = initialName;
        do {
            try {
                folder = api.folders().create(parentId, name, null);
            } catch (ItemExistsException e) {
                successCreate = false;
                name = FileInfoUtils.generateNextName(name);
                continue;
            } catch (Throwable t) {
                Log.d(TAG, t.getLocalizedMessage());
                Throwable throwable = t.getCause();
                if (throwable != null) {
                    GoogleAnalyticsUtils.getInstance().exception(throwable);
                } else {
                    GoogleAnalyticsUtils.getInstance().exception(t);
                }
                return null;
            }
            successCreate = true;
        } while (!successCreate);
        return folder;
    }

    /**
     * Pushes the app's keep-alive timeout property into the request executor; called at the end of
     * createApi.
     */
    public void updateSettings() {
        long keepAliveDuration = PackageUtils.getAppProperties().keepAliveTimeout().get();
        RequestExecutor requestExecutor = api.getRequestExecutor();
        requestExecutor.setKeepAliveDuration(keepAliveDuration);
    }

    /**
     * An empty ID is passed as null.
     */
    public void updateClientId(String clientId) {
        Log.d("ClientID", String.format("Update clientId: %s", clientId));
        if (!StringUtils.isEmpty(clientId)) {
            api.setClientID(clientId);
        } else {
            api.setClientID(null);
        }
    }

    public Response getHttpConnection(RequestExecutor.Method method, Uri uri, RequestBody body, Map<String, String> headers, boolean useSsl) throws IOException {
        return api.getRequestExecutor().executeCustomHttpRequest(method, uri, body, headers, useSsl);
    }

    /**
     * The url argument is used as a file ID to build the preview or download path whose redirect
     * is resolved.
     */
    public Uri getRedirectUrl(String url, boolean preview) throws ForsharedSdkException {
        return new RedirectResolver(api.getRequestExecutor()).getRedirectUrl(url, preview);
    }

    /**
     * Extends RequestBuilder to build the API URL through getRequestApiUrl.
     */
    private class RedirectResolver extends RequestBuilder {
        public RedirectResolver(RequestExecutor requestExecutor) {
            super(requestExecutor);
        }

        public Uri getRedirectUrl(String fId, boolean preview) throws ForsharedSdkException {
            String fileUrl = preview ? FilesRequestBuilder.FILE_PREVIEW(fId) : FilesRequestBuilder.FILE_DOWNLOAD(fId);
            return getRequestExecutor().resolveRedirect(getRequestApiUrl(fileUrl), false);
        }
    }

    /**
     * Pairs an ID with a file; the path constructor wraps the path in a File. id is
     * package-private.
     */
    public static class MediaInfo implements Serializable {
        long id;
        public File file;

        public MediaInfo(long id, File file) {
            this.id = id;
            this.file = file;
        }

        public MediaInfo(long id, String path) {
            this.id = id;
            this.file = new File(path);
        }
    }

    /**
     * Registered on the client in createApi. Every exception is logged first.
     */
    private class ApiExceptionHandler implements IExceptionHandler {
        @Override
        public void handle(Exception ex) {
            Log.e("ApiExceptionHandler", ex.getMessage(), ex);
            // For a REST error with a cloud error, 3xx codes (e.g. 302 / 100 == 3) are ignored. A
            // 401 resets the token and flag before being reported, and other codes such as 404 are
            // reported. A REST exception without a cloud error is not reported; other exceptions
            // are reported under their class name.
            if (ex instanceof RestStatusCodeException) {
                RestStatusCodeException restException = (RestStatusCodeException) ex;
                Sdk4Error error = restException.getCloudError();
                if (error != null) {
                    if (error.getStatusCode() / 100 == 3) {
                        return;
                    } else if (error.getStatusCode() == 401) {
                        api.resetAuthenticationToken();
                        hasAuthToken.set(false);
                    }
                    GoogleAnalyticsUtils.getInstance().eventException("RestStatusCodeException",
                            String.format("%s [%s]", restException.getReasonPhrase(), error.getCode()),
                            Log.getStackTraceString(restException));
                }
            } else {
                GoogleAnalyticsUtils.getInstance().eventException(
                        ex.getClass().getName(),
                        ex.getMessage(),
                        Log.getStackTraceString(ex));
            }
        }
    }
}
