/*
 * Wraps the platform AccountManager for this app's account type and also serves as its account
 * authenticator. Static helpers read, store and invalidate two tokens per account: an auth token
 * under a type taken from resources, and an access token under a fixed type. Access tokens that
 * arrive as query strings are normalized. Account lookup picks the named account or, without a
 * name, the first one holding an auth token. The authenticator callbacks answer the system only
 * with already stored auth tokens and create or confirm nothing.
 */
package com.zalnelia.forshared.utils;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zalnelia.kernel.R;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.IOException;

public class Authenticator extends AbstractAccountAuthenticator {
    private static final String TAG = "Authenticator";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_IS_RELOGIN = "isRelogin";

    /**
     * Fixed token type for access tokens, unlike the auth token type read from resources.
     */
    private static final String ACCESS_TOKEN_TYPE = "accesstokentype";

    private static String ACCOUNT_TYPE() {
        return PackageUtils.getString(R.string.account_type);
    }

    private static String AUTHTOKEN_TYPE() {
        return PackageUtils.getString(R.string.oauth_token_type);
    }

    private final Context mContext;

    private static final String AUTH_TOKEN_PARAM = "oauth_token";
    private static final String TOKEN_SCHEME = "scheme://domain?";

    private static AccountManager sAccountManager;

    /**
     * Lazily fetched once from the application context; synchronized so concurrent first calls
     * share one instance.
     */
    public static synchronized AccountManager getAccountManager() {
        if (sAccountManager == null) {
            sAccountManager = AccountManager.get(PackageUtils.getAppContext());
        }
        return sAccountManager;
    }

    private static String getOAuthToken(String token) {
        if (StringUtils.isEmpty(token)) {
            token = null;
        } else if (token.startsWith(AUTH_TOKEN_PARAM)) {
            token = Uri.parse(TOKEN_SCHEME + token).getQueryParameter(AUTH_TOKEN_PARAM);
        }
        return token;
    }

    public static String getAuthToken(Account account) {
        return getAccountManager().peekAuthToken(account, AUTHTOKEN_TYPE());
    }

    public static String getAccessToken(Account account) {
        // Peeks the cache only, never prompting or contacting the authenticator, so this returns
        // null when nothing is stored.
        final String peekAuthToken = getAccountManager().peekAuthToken(account,ACCESS_TOKEN_TYPE);
        return getOAuthToken(peekAuthToken);
    }

    @Deprecated
    public static String getAuthTokenOrThrow(Account account) throws AuthenticatorException,
            OperationCanceledException, IOException {
        if (account != null) {
            // Re-resolves the account by name, so one removed since it was passed in raises the
            // exception below instead of a request.
            account = getAccount(account.name);
            if (account != null) {
                // Blocks the calling thread, so it must not run on the main thread; passing true
                // makes AccountManager notify the user instead of prompting when authentication
                // fails.
                return getAccountManager().blockingGetAuthToken(account, AUTHTOKEN_TYPE(), true);
            }
        }
        throw new AuthenticatorException("Account removed");
    }

    @Deprecated
    public static String getAccessTokenOrThrow(Account account) throws AuthenticatorException,
            OperationCanceledException, IOException {
        if (account != null) {
            account = getAccount(account.name);
            if (account != null) {
                final String blockingGetAuthToken = getAccountManager().blockingGetAuthToken(account, ACCESS_TOKEN_TYPE, true);
                return getOAuthToken(blockingGetAuthToken);
            }
        }
        throw new AuthenticatorException("Account removed");
    }

    public static void setAuthToken(Account account, String authToken) {
        getAccountManager().setAuthToken(account, AUTHTOKEN_TYPE(), authToken);
    }

    public static void setAccessToken(Account account, String accessToken) {
        // Normalized before storing, so a query-string token is saved as its bare value and an
        // empty one as null.
        accessToken = getOAuthToken(accessToken);
        getAccountManager().setAuthToken(account, ACCESS_TOKEN_TYPE, accessToken);
    }

    public static void invalidateAuthToken(String authToken) {
        getAccountManager().invalidateAuthToken(ACCOUNT_TYPE(), authToken);
    }

    public static void invalidateAccessToken(String accessToken) {
        getAccountManager().invalidateAuthToken(ACCOUNT_TYPE(), accessToken);
    }

    public static void removeAccount(Account account) {
        // Asynchronous; with no callback or handler, completion and failures are not reported
        // here.
        getAccountManager().removeAccount(account, null, null);
    }

    public static Account[] getAccounts() {
        return getAccountManager().getAccountsByType(ACCOUNT_TYPE());
    }

    public static Account getAccountFromAccountManager(String username) {
        final Account[] accounts = getAccounts();

        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                // With no username, the loop returns the first account that has a stored auth
                // token; with one, it returns the first whose name matches ignoring case.
                if (StringUtils.isEmpty(username)) {
                    if (!StringUtils.isEmpty(Authenticator.getAuthToken(account))) {
                        return account;
                    }
                } else if (username.equalsIgnoreCase(account.name)) {
                    return account;
                }
            }
            // Отдаем первый попавшийся
            if (StringUtils.isEmpty(username)) {
                // Example: with accounts A and B, neither holding a token, and no username, A is
                // returned. A named lookup that finds no match gets null instead.
                return accounts[0];
            }
        }
        return null;
    }

    public static Account addAccount(String accountName) {
        final Account account = new Account(accountName, ACCOUNT_TYPE());

        // Added without password or user data; the result of the add is ignored and the new
        // Account object is returned regardless.
        getAccountManager().addAccountExplicitly(account, null, null);

        return account;
    }

    public static Account getAccount(String username) {
        return getAccountFromAccountManager(username);
    }

    public static Account getAccount() {
        return getAccountFromAccountManager(null);
    }

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Log.v(TAG, "addAccount()");

        // No account is created here; the static addAccount(String) is the shown path that
        // registers one.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        Log.v(TAG, "confirmCredentials()");

        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Log.v(TAG, "editProperties()");

        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        Log.v(TAG, "getAuthToken()");

        // Only the resource-defined auth token type is served; any other type gets an error bundle
        // instead of a token.
        if (!authTokenType.equals(AUTHTOKEN_TYPE())) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // Answers solely from the stored token; nothing is fetched, so with no stored token null
        // is returned below.
        final String authToken = getAccountManager().peekAuthToken(account, authTokenType);

        if (!StringUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE());
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        Log.v(TAG, "getAuthTokenLabel()");

        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Log.v(TAG, "hasFeatures()");

        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        Log.v(TAG, "updateCredentials()");

        return null;
    }
}
