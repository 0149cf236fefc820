/*
 * Static settings helpers. The server type is stored by name in a private preferences file and
 * turned into a ServerType by its position in the server_types string array, which also drives the
 * REST domain choice. SSL, gzip, proxy, log and offline flags are read from the SharedPreferences
 * the caller passes, or from the default ones. setAPIPrefs pushes SSL and gzip into an Api.
 */
package com.zalnelia.forshared;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.zalnelia.kernel.R;
import com.zalnelia.utils.PackageUtils;

public class Config {

    public static final String DISPLAY_LOGS = "is_display_logs";
    public static final String SERVER_TYPE_LIST = "server_type";

    public static final int UNLOCK_LIMIT = 10;
    public static final String SERVER_TYPE_KEY = "server_type_key";
    public static final String OFFLINE_MODE_FLAG = "offline_mode";

    /**
     * fromInt maps an index in server_types: 1 is DEV, 2 is TEST, and 0 or any other value is
     * PROD.
     */
    public enum ServerType {
        PROD, DEV, TEST;

        public static ServerType fromInt(int index) {
            switch (index) {
                case 1:
                    return DEV;
                case 2:
                    return TEST;
                default:
                    return PROD;
            }
        }
    }

    private static final String USE_SSL_FLAG = "use_ssl";

    private static final String USE_GZIP_FLAG = "use_gzip";

    private static final String USE_PROXY_FLAG = "use_proxy";
    private static final String PROXY_SERVER_FLAG = "proxy_server";
    private static final String PROXY_PORT_FLAG = "proxy_port";
    private static final String PROXY_USE_AUTH_FLAG = "use_auth";
    private static final String PROXY_USER_FLAG = "proxy_user";
    private static final String PROXY_PASS_FLAG = "proxy_password";

    private static final String STORE_LOGS_FLAG = "is_store_logs";
    private static final String STORAGE_FILE_NAME = "server_url";
    /**
     * Set once the debug toast is shown; for the rest of the process only forced calls show it
     * again.
     */
    private static boolean isDebugStateViewed;

    public static String getConsumerKey(SharedPreferences sharedPreferences) {
        return FactoryKeys.getForSharedMusicConsumerKey(sharedPreferences);
    }

    public static String getConsumerSecret(SharedPreferences sharedPreferences) {
        return FactoryKeys.getForSharedMusicConsumerSecret(sharedPreferences);
    }

    /**
     * Null unless PackageUtils.isApp_2 is true.
     */
    public static String getRefKey() {
        if (PackageUtils.isApp_2()) return FactoryKeys.getForSyncRefKey();

        return null;
    }

    /**
     * Chooses the rest_domain_test, rest_domain_dev or rest_domain_base string resource; PROD and
     * anything else use the base one.
     */
    public static String getDomainUrl() {
        String serverStringToUse;

        switch (getServerUsed()) {
            case TEST:
                serverStringToUse = PackageUtils.getAppContext().getString(R.string.rest_domain_test);
                break;
            case DEV:
                serverStringToUse = PackageUtils.getAppContext().getString(R.string.rest_domain_dev);
                break;
            default:
                serverStringToUse = PackageUtils.getAppContext().getString(R.string.rest_domain_base);
                break;
        }

        return serverStringToUse;
    }

    /**
     * Reads the stored name, defaulting to the array's first entry, and returns the type for its
     * index. Example: a stored value equal to types[2] gives TEST, and a value matching no entry
     * gives PROD. The array must be non-empty, as types[0] is read.
     */
    public static ServerType getServerUsed() {
        final Context context = PackageUtils.getAppContext();
        final SharedPreferences preferences = context.getSharedPreferences(STORAGE_FILE_NAME, Context.MODE_PRIVATE);
        final String[] types = context.getResources().getStringArray(R.array.server_types);
        final String typeDefault = types[0];
        final String serverType = preferences.getString(SERVER_TYPE_KEY, typeDefault);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(serverType)) {
                return ServerType.fromInt(i);
            }
        }
        return ServerType.PROD;
    }

    public static String getServerUsedStr() {
        final Context context = PackageUtils.getAppContext();
        final SharedPreferences preferences = context.getSharedPreferences(STORAGE_FILE_NAME, Context.MODE_PRIVATE);
        final String[] types = context.getResources().getStringArray(R.array.server_types);
        final String typeDefault = types[0];
        return preferences.getString(SERVER_TYPE_KEY, typeDefault);
    }

    /**
     * Written with apply, so the save is asynchronous; a name that is not in server_types reads
     * back as PROD.
     */
    public static void setServerUsed(String server_type) {
        SharedPreferences.Editor editor = PackageUtils.getAppContext().getSharedPreferences(STORAGE_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SERVER_TYPE_KEY, server_type);
        editor.apply();
    }

    public static boolean isProductionServerUsed() {
        return getServerUsed() == ServerType.PROD;
    }

    public static boolean isStoreLogs(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(STORE_LOGS_FLAG, false);
    }

    /**
     * Returns early when logs are off, the production server is used and showAnyway is false, and
     * also on unforced calls after any toast has been shown. Example: an unforced call with logs
     * stored on PROD shows Debug mode: ON once; a non-production server adds its name on a second
     * line.
     */
    public static void checkDebugMode(Context context, boolean showAnyway) {
        SharedPreferences sharedPreferences = PackageUtils.getDefaultSharedPreferences();
        if (!isStoreLogs(sharedPreferences) && isProductionServerUsed() && !showAnyway)
            return;

        if (!showAnyway && isDebugStateViewed)
            return;

        String debugMode = "Debug mode: ";
        // ON whenever logs are stored or a non-production server is selected.
        if (!isStoreLogs(sharedPreferences) && isProductionServerUsed()) {
            debugMode += "OFF";
        } else {
            debugMode += "ON";
        }

        if (!isProductionServerUsed()) {
            debugMode += "\n" + getServerUsedStr();
        }

        Toast.makeText(context, debugMode, Toast.LENGTH_LONG).show();
        isDebugStateViewed = true;
    }

    /**
     * Both variants default to online when the flag is unset.
     */
    public static boolean isOfflineMode() {
        SharedPreferences sharedPreferences = PackageUtils.getDefaultSharedPreferences();

        return sharedPreferences.getBoolean(OFFLINE_MODE_FLAG, false);
    }

    public static boolean isOfflineMode(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(OFFLINE_MODE_FLAG, false);
    }

    /**
     * Unset SSL and gzip flags default to on; proxy flags default to off, with empty strings and
     * port 0.
     */
    public static boolean isSSLUsed(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(Config.USE_SSL_FLAG, true);
    }

    public static boolean isGzipUsed(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(Config.USE_GZIP_FLAG, true);
    }

    public static boolean isProxyUsed(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(Config.USE_PROXY_FLAG, false);
    }

    public static String getProxyServer(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(Config.PROXY_SERVER_FLAG, "");
    }

    public static int getProxyPort(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt(Config.PROXY_PORT_FLAG, 0);
    }

    public static boolean isProxyAuth(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(Config.PROXY_USE_AUTH_FLAG, false);
    }

    public static String getProxyUserName(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(Config.PROXY_USER_FLAG, "");
    }

    public static String getProxyPass(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(Config.PROXY_PASS_FLAG, "");
    }

    /**
     * A null Api is ignored; values come from the default preferences, not from the Api's
     * IConfigProvider.
     */
    public static void setAPIPrefs(Api api) {
        if (api != null) {
            SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
            boolean isUseSSL = isSSLUsed(preferences);
            api.setSSL(isUseSSL);
            boolean isUseGZIP = isGzipUsed(preferences);
            api.setGZip(isUseGZIP);
        }
    }
}
