/*
 * Keeps the current user id and auth token in memory, backed by private shared preferences that
 * store each user's token under a prefixed key and the last user id under its own key. Getters
 * lazily load from preferences when the cached value is missing or belongs to another user, and
 * setters write through only on change. The REST consumer key pair and the client id live only in
 * memory.
 */
package com.lanvilor.sdk.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.text.TextUtils;

public class AuthenticationHolder {
    private static final String PREF_NAME = "auth_preferences";

    private static final String AUTH_TOKEN_PREFIX = "auth_token_";
    private static final String USER_ID = "user_id";

    private final SharedPreferences preferences;

    private String mClientID = null;
    private String mUserId = null;
    private String mAuthToken = null;
    private String mRestConsumerKey;
    private String mRestConsumerKeySecret;

    /**
     * Starts open, so checkAuthComplete does not block until setAuthUpdating(true) closes it.
     */
    private final ConditionVariable mAuthUpdating = new ConditionVariable(true);

    public AuthenticationHolder(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // verify current user's info
        getAuthToken();
    }

    public synchronized void resetAuthToken() {
        final String currentUserId = getUserId();
        if (!TextUtils.isEmpty(currentUserId)) {
            // A null token passed to putString removes that user's stored token, while the user id
            // stays stored.
            setAuthToken(currentUserId, null);
        }
    }

    public synchronized void setAuthToken(final String userId, final String authToken) {
        // Skips the preferences write when both user and token already match, for example when the
        // same pair is set twice.
        if (!(TextUtils.equals(mUserId, userId) && TextUtils.equals(mAuthToken, authToken))) {
            mUserId = userId;
            mAuthToken = authToken;

            preferences
                    .edit()
                    .putString(USER_ID, userId)
                    .putString(AUTH_TOKEN_PREFIX + userId, authToken)
                    .apply();
        }
    }

    public synchronized String getAuthToken(final String userId) {
        // Asking for a different user switches mUserId to that user as a side effect, so later
        // calls to getUserId return it.
        if (mAuthToken == null || !TextUtils.equals(mUserId, userId)) {
            mUserId = userId;
            mAuthToken = preferences.getString(AUTH_TOKEN_PREFIX + mUserId, null);
        }
        return mAuthToken;
    }

    public synchronized String getAuthToken() {
        final String userId = getUserId();
        return !TextUtils.isEmpty(userId) ? getAuthToken(userId) : null;
    }

    public synchronized String getUserId() {
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = preferences.getString(USER_ID, null);
        }
        return mUserId;
    }

    public synchronized void setRestConsumerKey(final String consumerKey,
                                                final String consumerKeySecret) {
        mRestConsumerKey = consumerKey;
        mRestConsumerKeySecret = consumerKeySecret;
    }
    
    public void setClientID (String clientID) {
        mClientID = clientID;
    }
    
    public String getRestConsumerKey() {
        return mRestConsumerKey;
    }

    public String getRestConsumerKeySecret() {
        return mRestConsumerKeySecret;
    }

    /**
     * Get cached clientId.
     *
     * @return the clientId
     */
    public String getClientID () {
        return mClientID;
    }

    public void setAuthUpdating(boolean is) {
        if (is) {
            mAuthUpdating.close();
        } else {
            mAuthUpdating.open();
        }
    }

    public boolean checkAuthComplete() {
        // Waits while setAuthUpdating(true) is in effect and returns only after
        // setAuthUpdating(false) reopens the condition.
        mAuthUpdating.block();

        // Reports complete only when the token and both consumer key parts are all non-empty.
        return !TextUtils.isEmpty(getAuthToken())
                && !TextUtils.isEmpty(getRestConsumerKey())
                && !TextUtils.isEmpty(getRestConsumerKeySecret())
                ;
    }
}
