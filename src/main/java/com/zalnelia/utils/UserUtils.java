/*
 * Keeps the signed-in user's profile, tokens and lock state as string user data on a system
 * Account; Authenticator handles adding and removing accounts and storing tokens. Most getters and
 * setters go through getAccount, which looks the account up by the name in sCurrentAccountName.
 * When no account is found they do nothing or return null, false or 0. setAccount hashes the
 * password and makes the given email the only remaining account. Token changes update a relogin
 * flag and broadcast an account-updated event on two channels, which
 * registerAccountUpdatedReceiver listens to. Booleans and numbers are stored as String.valueOf
 * text and parsed back on read, with an empty value meaning false or 0.
 */
package com.zalnelia.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanvilor.sdk.client.MD5Utils;
import com.lanvilor.sdk.models.Sdk4User;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.forshared.utils.Authenticator;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public class UserUtils {

    private static final String TAG = "UserUtils";
    /**
     * Keys under which each profile field is stored as account user data; the stored values are
     * always strings.
     */
    private static final String USER_ID = "id";
    private static final String USER_FIRST_NAME = "firstName";
    private static final String USER_LAST_NAME = "lastName";
    private static final String USER_EMAIL = "email";
    private static final String USER_PLAN = "plan";
    private static final String USER_LOCK = "lock";
    private static final String USER_LOCK_IN_SCREEN = "lock_in_screen";
    private static final String USER_HASH = "hash";
    private static final String USER_UNLOCK_ATTEMPT_COUNT = "unlock_attempt_count";
    private static final String USER_FREE_SPACE = "freeSpace";
    private static final String USER_TOTAL_SPACE = "totalSpace";
    private static final String USER_CREATED = "created";
    private static final String USER_MODIFIED = "modified";
    private static final String USER_LAST_LOGIN = "lastLogin";
    private static final String USER_EXPIRATION = "expiration";
    private static final String USER_STATUS = "status";
    private static final String USER_VERIFIED = "verified";
    private static final String USER_CROSSWISE_SENT = "crosswise_sent";
    private static final String USER_DESCRIPTION = "description";
    private static final String USER_ALLOW_SEARCH = "allow_search";
    private static final String USER_RELOGIN = "relogin";
    private static final String USER_ROOT_FOLDER_ID = "rootFolderId";
    private static final String USER_UPLOAD_SIZE_LIMIT = "uploadSizeLimit";
    private static final String USER_PROFILE_URL = "profileUrl";
    private static final String USER_PROFILE_IMAGE = "profileImage";
    private static final String USER_TIME_ZONE = "timeZone";
    private static final String USER_INFO_LAST_UPDATED = "info_last_updated";

    /**
     * Returned by getUserId whatever account is stored.
     */
    static final String fakeUserId = "lLQU7wJG";

    /**
     * Login of the account that createDefAccount creates; isLoggedIn reports false while this
     * account is current.
     */
    static final String fakeUserLogin = "demo.account@mail.example";
    static final String fakeUserPwd = "md5:FAKE_USER_PASSWORD_PLACEHOLDER";

    private static final String EVENT_ACCOUNT_UPDATED = "event.account.updated";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the threshold used by needUpdate.
     */
    static final long MIN_UPDATE_PERIOD = 86400000L;

    /**
     * getAccount finds the current account by this name, so every account-scoped helper depends on
     * it.
     */
    private static String sCurrentAccountName;

    private static final String EVENT_FILE_OWNER_UPDATED = "event.file.owner.updated";

    /**
     * Does nothing when there is no current account.
     */
    public static void saveToAccount(Sdk4User user) {
	Account account = getAccount();
	if (account != null) {
	    saveToAccount(account, user);
	}
    }

    /**
     * Overwrites each stored field from the user, converting numbers with String.valueOf, so
     * 1048576 free bytes is stored as "1048576". The modified and info-last-updated entries are
     * both stamped with the current time instead of values from the user; lastUpdated and
     * needUpdate read the latter.
     */
    public static void saveToAccount(Account account, Sdk4User user) {
	AccountManager am = getAccountManager();
	am.setUserData(account, USER_ID, user.getId());
	am.setUserData(account, USER_FIRST_NAME, user.getFirstName());
	am.setUserData(account, USER_LAST_NAME, user.getLastName());
	am.setUserData(account, USER_EMAIL, user.getEmail());
	am.setUserData(account, USER_PLAN, user.getPlan());
	am.setUserData(account, USER_FREE_SPACE, String.valueOf(user.getFreeSpace()));
	am.setUserData(account, USER_TOTAL_SPACE, String.valueOf(user.getTotalSpace()));
	am.setUserData(account, USER_UPLOAD_SIZE_LIMIT, String.valueOf(user.getUploadSizeLimit()));
	am.setUserData(account, USER_ROOT_FOLDER_ID, user.getRootFolderId());
	am.setUserData(account, USER_PROFILE_URL, user.getProfileUrl());
	am.setUserData(account, USER_STATUS, user.getStatus());
	am.setUserData(account, USER_VERIFIED, user.getVerified());
	am.setUserData(account, USER_TIME_ZONE, user.getTimeZone());
	am.setUserData(account, USER_CREATED, user.getCreated());
	am.setUserData(account, USER_MODIFIED, String.valueOf(System.currentTimeMillis()));
	am.setUserData(account, USER_LAST_LOGIN, user.getLastLogin());
	am.setUserData(account, USER_EXPIRATION, user.getExpiration());
	am.setUserData(account, USER_ALLOW_SEARCH, user.getAllowSearch());
	am.setUserData(account, USER_INFO_LAST_UPDATED, String.valueOf(System.currentTimeMillis()));
    }

    private static Account addAccount(String userId) {
	return Authenticator.addAccount(userId);
    }

    public static void getUser(boolean forceRefresh, boolean isAsync) {}

    /**
     * Creates the default account or reuses it; the password goes through MD5Utils.getPasswordMD5
     * in getUserPwd and then again inside setAccount.
     */
    public static Account createDefAccount() {
	return setAccount(fakeUserLogin, getUserPwd());
    }

    public static String getUserPwd() {
	return MD5Utils.getPasswordMD5(fakeUserPwd);
    }

    /**
     * The password is hashed before any comparison, so what the account manager stores and
     * compares is the hashed form. A newly added account gets its password only if
     * Authenticator.addAccount returned a non-null account.
     */
    public static Account setAccount(String email, String password) {
	password = MD5Utils.getPasswordMD5(password);
	Account account = getAccount(email);
	if (account == null) {
	    account = addAccount(email);
	    if (account != null) {
		getAccountManager().setPassword(account, password);
	    }
	} else {
	    if (!StringUtils.equals(getAccountManager().getPassword(account), password)) {
		getAccountManager().setPassword(account, password);
	    }
	    // Logging in again on an existing account invalidates its cached auth token, so the old
	    // token is not reused.
	    invalidateAuthToken(getAuthToken(account));
	}
	// remove other accounts
	Account[] accounts = Authenticator.getAccounts();
	if (accounts != null) {
	    for (Account acc : accounts) {
		if (!acc.name.equalsIgnoreCase(email)) {
		    removeAccount(acc);
		}
	    }
	}
	// Null when the account did not exist and could not be added.
	return account;
    }

    private static void removeAccount(Account account) {
	Authenticator.removeAccount(account);
    }

    public static Account getAccount() {
	return Authenticator.getAccountFromAccountManager(sCurrentAccountName);
    }

    public static Account getAccount(String userName) {
	return Authenticator.getAccountFromAccountManager(userName);
    }

    public static AccountManager getAccountManager() {
	return Authenticator.getAccountManager();
    }

    /**
     * Returns null when there is no current account; callers treat null and empty alike through
     * StringUtils.isEmpty.
     */
    private static String getUserData(String key) {
	String result = null;
	Account account = getAccount();
	if (account != null) {
	    result = getAccountManager().getUserData(account, key);
	}
	return result;
    }

    /**
     * A failed write is logged instead of thrown, so the public setters built on this do not fail
     * on account manager errors.
     */
    private static void setUserData(String key, String value) {
	final Account account = getAccount();
	if (account != null) {
	    try {
		getAccountManager().setUserData(account, key, value);
	    }
	    catch (Exception ex) {
		Log.e(TAG, ex.getMessage(), ex);
	    }
	}
    }

    /**
     * App-specific settings are kept as one JSON string under a key equal to the package name.
     * When nothing is stored, a new empty object is returned, so callers get an object before
     * anything is saved.
     */
    private static AppUserData getAppUserData() {
	String result = getUserData(PackageUtils.getPackageName());
	AppUserData res = null;
	if (!StringUtils.isEmpty(result)) {
	    res = ConvertUtils.getGson().fromJson(result, AppUserData.class);
	} else {
	    res = new AppUserData();
	}
	return res;
    }

    private static void setAppUserData(AppUserData data) {
	if (data != null) {
	    setUserData(PackageUtils.getPackageName(), ConvertUtils.getGson().toJson(data));
	}
    }

    /**
     * A non-empty token is stored and clears relogin; an empty or null one invalidates the current
     * token instead. In both cases listeners are notified, but only when a current account exists.
     */
    public static void setAuthToken(String authToken) {
	Account account = getAccount();
	if (account != null) {
	    if (!StringUtils.isEmpty(authToken)) {
		setAuthToken(account, authToken);
	    } else {
		invalidateAuthToken(getAuthToken());
	    }
	    sendAccountUpdatedEvent();
	}
    }

    public static void setAuthToken(Account account, String authToken) {
	Authenticator.setAuthToken(account, authToken);
	// Storing an empty token marks the account for relogin, and a non-empty one clears that flag.
	setRelogin(StringUtils.isEmpty(authToken));
    }

    /**
     * Same flow as setAuthToken, applied to the access token.
     */
    public static void setAccessToken(String accessToken) {
	Account account = getAccount();
	if (account != null) {
	    if (!StringUtils.isEmpty(accessToken)) {
		setAccessToken(account, accessToken);
	    } else {
		invalidateAccessToken(getAccessToken());
	    }
	    sendAccountUpdatedEvent();
	}
    }

    public static void setAccessToken(Account account, String accessToken) {
	Authenticator.setAccessToken(account, accessToken);
	setRelogin(StringUtils.isEmpty(accessToken));
    }

    public static String getAuthToken() {
	String authToken = null;
	Account account = getAccount();
	if (account != null) {
	    authToken = getAuthToken(account);
	}
	return authToken;
    }

    public static String getAccessToken() {
	String accessToken = null;
	Account account = getAccount();
	if (account != null) {
	    accessToken = getAccessToken(account);
	}
	return accessToken;
    }

    public static String getAuthToken(Account account) {
	return Authenticator.getAuthToken(account);
    }

    public static String getAccessToken(Account account) {
	return Authenticator.getAccessToken(account);
    }

    public static String getAuthTokenOrThrow(Account account) throws AuthenticatorException,
	    OperationCanceledException, IOException {
	return Authenticator.getAuthTokenOrThrow(account);
    }

    /**
     * Empty tokens are skipped, so invalidating when no token is stored does nothing.
     */
    private static void invalidateAuthToken(String authToken) {
	if (!StringUtils.isEmpty(authToken)) {
	    Authenticator.invalidateAuthToken(authToken);
	}
    }

    private static void invalidateAccessToken(String accessToken) {
	if (!StringUtils.isEmpty(accessToken)) {
	    Authenticator.invalidateAccessToken(accessToken);
	}
    }

    public static boolean hasUserData() {
	Account account = getAccount();
	if (account == null) {
	    return false;
	}
	String result = getAccountManager().getUserData(account, USER_ID);
	return !StringUtils.isEmpty(result);
    }

    /**
     * Logged in requires a current account that is not the default one, no pending relogin, and at
     * least one non-empty auth or access token.
     */
    public static boolean isLoggedIn() {
	Account account = getAccount();
	if (account != null) {
	    if (StringUtils.equals(account.name, fakeUserLogin)) {
		return false;
	    }
	    if (!isRelogin() && (!StringUtils.isEmpty(getAuthToken()) || !StringUtils.isEmpty(getAccessToken()))) {
		return true;
	    }
	}
	return false;
    }

    public static boolean isRelogin() {
	String val = getUserData(USER_RELOGIN);
	// Any non-empty value other than "true", ignoring case, reads as false, as Boolean.valueOf
	// does.
	return !StringUtils.isEmpty(val) ? Boolean.valueOf(val) : false;
    }

    private static void setRelogin(boolean val) {
	setUserData(USER_RELOGIN, String.valueOf(val));
    }

    public static boolean isFolderForUserPlaylists(String folderId) {
	String userPlaylists = getUserPlaylistsFolderId();
	return StringUtils.equals(userPlaylists, folderId);
    }

    public static boolean isLikedTracksPlaylist(String folderId) {
	String likedTracks = getLikedTracksFolderId();
	return StringUtils.equals(likedTracks, folderId);
    }

    public static boolean isLocalSearchFavouritesFolder(String folderId) {
	String favourites = getLikedTracksFolderId();
	// The local-search favourites id is derived by CloudFolder from the liked-tracks id, so the
	// two stay tied together.
	String localFavourites = CloudFolder.getSearchLocalPlaylistSourceId(favourites);
	return StringUtils.equals(localFavourites, folderId);
    }

    /**
     * A fixed id, not account data, so it is the same for every account.
     */
    public static String getLikedTracksFolderId() {
	return "fc954214-c657-4297-915a-3c85253741d3";
    }

    public static String getUserPlaylistsFolderId() {
	return "38d6fc03-814b-4fe5-98e5-ab6e21b9b052";
    }

    public static String getBackUpsFolderId() {
	return getAppUserData().getAppRootFolderId();
    }

    /**
     * Writes only when the id actually changes, which avoids rewriting the JSON blob needlessly.
     */
    public static void setBackUpsFolderId(String folderId) {
	AppUserData appUserData = getAppUserData();
	if (!StringUtils.equals(appUserData.getAppRootFolderId(), folderId)) {
	    appUserData.setAppRootFolderId(folderId);
	    setAppUserData(appUserData);
	}
    }

    public static String getAppMimeTypes() {
	return PackageUtils.getString(com.zalnelia.lib.core.R.string.app_mime_types);
    }

    public static boolean isFreeAccount() {
	String plan = getUserPlan();
	// No stored plan counts as free, as do the exact, case-sensitive plan strings FREE and Free
	// Trial.
	return StringUtils.isEmpty(plan) || "FREE".equals(plan)
		|| "Free Trial".equals(plan);
    }

    public static String getUserPlan() {
	return getUserData(USER_PLAN);
    }

    @Deprecated
    public static void setUserPlan(String plan) {
	setUserData(USER_PLAN, plan);
    }

    public static String getUserId() {
	return fakeUserId;
    }

    public static long getTotalSpace() {
	String val = getUserData(USER_TOTAL_SPACE);
	// Missing data gives 0; stored text that is not a number makes Long.valueOf throw
	// NumberFormatException.
	return !StringUtils.isEmpty(val) ? Long.valueOf(val) : 0;
    }

    public static long getFreeSpace() {
	String val = getUserData(USER_FREE_SPACE);
	return !StringUtils.isEmpty(val) ? Long.valueOf(val) : 0;
    }

    public static boolean isVerified() {
	String val = getUserData(USER_VERIFIED);
	return !StringUtils.isEmpty(val) ? Boolean.valueOf(val) : false;
    }

    public static Date getExpirationDate() {
	return CommonUtils.getDateFromString(getUserData(USER_EXPIRATION));
    }

    public static String getEmail() {
	return getUserData(USER_EMAIL);
    }

    public static String getFirstName() {
	return getUserData(USER_FIRST_NAME);
    }

    public static String getLastName() {
	return getUserData(USER_LAST_NAME);
    }

    public static long lastUpdated() {
	String lastUpdate = getUserData(USER_INFO_LAST_UPDATED);
	return !StringUtils.isEmpty(lastUpdate) ? Long.parseLong(lastUpdate) : 0;
    }

    /**
     * With no stored time, lastUpdated is 0, so the difference is the whole epoch time and an
     * update is due. Math.abs also makes an update due when the stored time is more than a day
     * ahead of the clock.
     */
    public static boolean needUpdate() {
	return Math.abs(System.currentTimeMillis() - lastUpdated()) > MIN_UPDATE_PERIOD;
    }

    public static boolean isLocked() {
	String val = getUserData(USER_LOCK);
	return !StringUtils.isEmpty(val) ? Boolean.valueOf(val) : false;
    }

    public static void setLock(boolean value) {
	setUserData(USER_LOCK, String.valueOf(value));
    }

    public static boolean isLockInScreen() {
	String val = getUserData(USER_LOCK_IN_SCREEN);
	return !StringUtils.isEmpty(val) ? Boolean.valueOf(val) : false;
    }

    public static void setLockInScreen(boolean value) {
	setUserData(USER_LOCK_IN_SCREEN, String.valueOf(value));
    }

    public static String getUserHash() {
	return getUserData(USER_HASH);
    }

    public static void setUserHash(String hash) {
	setUserData(USER_HASH, hash);
    }

    /**
     * An empty value means 0; the text is parsed with Integer.parseInt, which throws on
     * non-numeric data.
     */
    public static int getUnlockAttempCount() {
	String cnt = getUserData(USER_UNLOCK_ATTEMPT_COUNT);
	return !StringUtils.isEmpty(cnt) ? Integer.parseInt(cnt) : 0;
    }

    public static void setUnlockAttemptCount(int count) {
	setUserData(USER_UNLOCK_ATTEMPT_COUNT, String.valueOf(count));
    }

    public static boolean isCrosswiseSent() {
	String val = getUserData(USER_CROSSWISE_SENT);
	return !StringUtils.isEmpty(val) ? Boolean.valueOf(val) : false;
    }

    public static boolean isAllowSearch() {
	String value = getUserData(USER_ALLOW_SEARCH);
	// Only the exact value enabled turns search on; null or any other text means off.
	return "enabled".equals(value);
    }

    /**
     * This writes directly instead of through setUserData, so an account manager exception reaches
     * the caller.
     */
    public static void setCrosswiseSent() {
	final Account account = getAccount();
	if (account != null) {
	    getAccountManager().setUserData(account, USER_CROSSWISE_SENT, String.valueOf(true));
	}
    }

    /**
     * A fixed id; getUserWebRootFolderId instead returns the root folder id stored by
     * saveToAccount.
     */
    public static String getUserRootFolderId() {
	return "a0694d1f-957f-441a-951c-8e6302eeaec4";
    }

    public static String getUserWebRootFolderId() {
	return getUserData(USER_ROOT_FOLDER_ID);
    }

    public static String getProfileUrl() {
	return getUserData(USER_PROFILE_URL);
    }

    /**
     * Sends the system login-accounts-changed action through PackageUtils and a local event
     * through BroadcastManager, matching the two registrations in registerAccountUpdatedReceiver.
     */
    public static void sendAccountUpdatedEvent() {
	sendBroadcastEvent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
	BroadcastManager.sendLocalBroadcast(EVENT_ACCOUNT_UPDATED);
    }

    public static void registerAccountUpdatedReceiver(BroadcastReceiver receiver) {
	if (receiver != null) {
	    registerReceiver(receiver, AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
	    BroadcastManager.registerLocalReceiver(receiver, EVENT_ACCOUNT_UPDATED);
	}
    }

    /**
     * Pass the same receiver that was registered; Context.unregisterReceiver throws
     * IllegalArgumentException for one that was never registered.
     */
    public static void unregisterAccountUpdatedReceiver(BroadcastReceiver receiver) {
	if (receiver != null) {
	    unregisterReceiver(receiver);
	    BroadcastManager.unregisterLocalReceiver(receiver);
	}
    }

    public static void sendFileOwnerAddedEvent() {
	BroadcastManager.sendLocalBroadcast(EVENT_FILE_OWNER_UPDATED);
    }

    /**
     * Registers on the local channel only, with no system broadcast.
     */
    public static void registerFileOwnerAddedReceiver(BroadcastReceiver receiver) {
	BroadcastManager.registerLocalReceiver(receiver, EVENT_FILE_OWNER_UPDATED);
    }

    private static void sendBroadcastEvent(String event) {
	PackageUtils.sendBroadcast(new Intent(event));
    }

    /**
     * Registered on the application context rather than an activity, so unregisterReceiver must
     * use the same context.
     */
    private static void registerReceiver(BroadcastReceiver receiver, String action) {
	PackageUtils.getAppContext().registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
	PackageUtils.getAppContext().unregisterReceiver(receiver);
    }

    /**
     * Gson turns this into the JSON stored under the package-name key; each field added here is
     * persisted with it.
     */
    public static class AppUserData implements Serializable {
	private String appRootFolderId;

	public String getAppRootFolderId() {
	    return appRootFolderId;
	}

	public void setAppRootFolderId(String appRootFolderId) {
	    this.appRootFolderId = appRootFolderId;
	}
    }

    /**
     * When relogin is pending, the current account name is passed along, or null if no account is
     * found.
     */
    public static void showLoginForm(Activity activity) {
	if (isRelogin()) {
	    Account acc = getAccount();
	    showLoginForm(activity, true, acc != null ? acc.name : null);
	} else {
	    showLoginForm(activity, false, null);
	}
    }

    public static void showLoginForm(Activity activity, boolean isRelogin, String userName) {
    }

    /**
     * Logging out removes the whole account, and its stored user data goes with it.
     */
    public static void doLogout(Activity activity) {
	Account account = getAccount();
	if (account != null) {
	    removeAccount(account);
	}
    }

    /**
     * Relogin is set first. Each null token call then invalidates its stored token and sends an
     * account-updated event, so listeners get two events.
     */
    public static void doCheckLogin(Activity activity) {
	Account account = getAccount();
	if (account != null) {
	    setRelogin(true);
	    setAccessToken(null);
	    setAuthToken(null);
	}
    }
}
