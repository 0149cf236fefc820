/*
 * Gets an auth token from the "oauth/token" endpoint, either from a login and password or from a
 * token issued by Google or Facebook sign-in, and stores it in the shared authentication holder.
 * Both token and tokenSoc mark the holder as updating, clear the old token, send a GET through
 * executeAuthRequest, take the response body as the new token and store it. The updating flag is
 * cleared in a finally block, so it is reset even when the request or a check throws. The three
 * tokenBy methods only pick the service name and token type for tokenSoc.
 */
package com.lanvilor.sdk.apis;

import android.text.TextUtils;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.HttpUtils;
import com.lanvilor.sdk.client.MD5Utils;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.exceptions.BadResponseException;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;

import okhttp3.Response;

public class AuthRequestBuilder extends RequestBuilder {

    private static final String TOKEN = "oauth/token";

    private static final String REQUEST_PARAM_AUTH_USERNAME = "sauth_login";
    private static final String REQUEST_PARAM_AUTH_PASSWORD = "sauth_password";
    private static final String REQUEST_PARAM_AUTH_SERVICE_NAME = "sauth_service";
    private static final String REQUEST_PARAM_AUTH_TOKEN = "sauth_token";
    private static final String REQUEST_PARAM_AUTH_TOKEN_TYPE = "sauth_token_type";
    private static final String REQUEST_VALUE_AUTH_TOKEN_JWT = "JWT";

    private static final String SERVICE_NAME_GOOGLE = "Google";
    private static final String SERVICE_NAME_FACEBOOK = "Facebook";

    public AuthRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    /**
     * Marks the request as an auth request and sets the try count for an unauthorized reply to
     * zero, then hands it to the shared executor. Both token flows send their request through
     * here.
     */
    protected Response executeAuthRequest(String uri, RequestExecutor.Method method, HttpParameters params) throws ForsharedSdkException {
        Sdk4Request request = createRequest(getRequestApiUrl(uri), method, params);
        request.setAuthRequest(true);
        request.setTryCountOnUnauthorized(0);
        return getRequestExecutor().execute(request);
    }

    @Override
    protected boolean addApiVersionToUrl() {
        return true;
    }

    public String token(final String login, final String password) throws ForsharedSdkException {
        // The flag is raised before the old token is reset, and the finally block lowers it on
        // every exit path, including a thrown BadResponseException.
        getAuthenticationHolder().setAuthUpdating(true);
        try {
            getAuthenticationHolder().resetAuthToken();

            HttpParameters params = new HttpParameters();
            params.put(REQUEST_PARAM_AUTH_USERNAME, login);
            // The value returned by MD5Utils.getPasswordMD5 is sent in place of the raw password.
            params.put(REQUEST_PARAM_AUTH_PASSWORD, MD5Utils.getPasswordMD5(password));

            Response response = executeAuthRequest(TOKEN, RequestExecutor.Method.GET, params);
            String responseContentType = HttpUtils.getContentType(response);
            // A null or empty type is rejected, and so is any type that does not start with the
            // form-urlencoded prefix. Because this is a prefix test,
            // "application/x-www-form-urlencoded; charset=UTF-8" passes and "application/json"
            // throws.
            if (TextUtils.isEmpty(responseContentType) ||
                    !responseContentType.startsWith("application/x-www-form-urlencoded")) {
                throw new BadResponseException(new Exception("Bad response content type: " + responseContentType));
            }
            String authToken = getStringResponse(response);
            getAuthenticationHolder().setAuthToken(login, authToken);
            return authToken;
        } finally {
            getAuthenticationHolder().setAuthUpdating(false);
        }
    }

    /**
     * Unlike token, this flow makes no content-type check before it reads the body as the token.
     * The holder stores the new token under the external token rather than under a login.
     */
    public String tokenSoc(String serviceName, final String soctoken, String sauth_token_type) throws ForsharedSdkException {
        getAuthenticationHolder().setAuthUpdating(true);
        try {
            getAuthenticationHolder().resetAuthToken();

            HttpParameters params = new HttpParameters();
            params.put(REQUEST_PARAM_AUTH_SERVICE_NAME, serviceName);
            params.put(REQUEST_PARAM_AUTH_TOKEN, soctoken);
            // The type parameter is sent only when it is non-empty. The Google access-token and
            // Facebook calls pass null, so they omit it.
            if (!TextUtils.isEmpty(sauth_token_type)) {
                params.put(REQUEST_PARAM_AUTH_TOKEN_TYPE, sauth_token_type);
            }
            Response response = executeAuthRequest(TOKEN, RequestExecutor.Method.GET, params);
            String authToken = getStringResponse(response);
            getAuthenticationHolder().setAuthToken(soctoken, authToken);
            return authToken;
        } finally {
            getAuthenticationHolder().setAuthUpdating(false);
        }
    }

    /**
     * The Google ID-token variant below differs only in sending the type "JWT".
     */
    public String tokenByGoogleAccessToken(final String accessToken) throws ForsharedSdkException {
        return tokenSoc(SERVICE_NAME_GOOGLE, accessToken, null);
    }
    public String tokenByGoogleIdToken(final String accessToken) throws ForsharedSdkException {
        return tokenSoc(SERVICE_NAME_GOOGLE, accessToken, REQUEST_VALUE_AUTH_TOKEN_JWT);
    }
    public String tokenByFacebook(final String accessToken) throws ForsharedSdkException {
        return tokenSoc(SERVICE_NAME_FACEBOOK, accessToken, null);
    }
}
