package com.lanvilor.sdk.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connection state of the SDK: the device network, the API hosts found live by
 * {@link ConnectionMonitorService}, and the forced offline mode of the testing settings.
 * A host that has not been checked yet counts as online.
 */
public class ConnectivityUtils {

    private static final String TAG = "ConnectivityUtils";

    /**
     * Preference written by the testing settings screen ("offline_mode" checkbox).
     */
    private static final String PREF_OFFLINE_MODE = "offline_mode";

    /**
     * Longest wait for a running state update: one ping per host with the client's timeouts.
     */
    private static final long WAIT_CONNECTION_STATE_TIMEOUT = 60 * 1000;

    public interface ConnectivityCallback {
        void onServiceConnected();
    }

    private static class ApiHostState {
        final boolean required;
        /**
         * This is null until the host is first checked, and null counts as online.
         */
        Boolean online;

        ApiHostState(boolean required) {
            this.required = required;
        }
    }

    private static Context sContext;
    private static volatile ConnectionMonitorService sService;
    /**
     * Insertion order decides the order in which hosts are pinged. Access is guarded by this map's
     * own monitor.
     */
    private static final Map<String, ApiHostState> sApiHosts = new LinkedHashMap<>();
    /**
     * The variable starts open, so waitConnectionState returns at once while no update runs.
     */
    private static final ConditionVariable sStateReady = new ConditionVariable(true);
    /**
     * This is guarded by the class monitor through onUpdateStarted and onUpdateFinished, not by
     * sApiHosts.
     */
    private static int sRunningUpdates = 0;

    /**
     * Binds the monitor service; the callback runs once it is connected.
     */
    public static void initConnectionMonitorService(Context context, final ConnectivityCallback callback) {
        // The application context is stored, so the binding does not hold on to the context that
        // was passed in.
        sContext = context.getApplicationContext();
        final Intent intent = new Intent(sContext, ConnectionMonitorService.class);
        sContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A binder of any other type leaves sService null, and the callback never runs.
                if (!(service instanceof ConnectionMonitorService.LocalBinder)) {
                    return;
                }
                sService = ((ConnectionMonitorService.LocalBinder) service).getService();
                Log.d(TAG, "Connection monitor connected");
                callback.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until the service reconnects, updateConnectionState and setServiceCallback do
                // nothing.
                sService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static void setServiceCallback(ConnectionMonitorService.OnChangedConnectionStateCallback callback) {
        final ConnectionMonitorService service = sService;
        if (service != null) {
            // Before the service is bound, the callback is dropped, not kept for later.
            service.setCallback(callback);
        }
    }

    /**
     * Starts a re-check of the network and the API hosts. Requests wait for it in
     * {@link #waitConnectionState()}.
     */
    public static void updateConnectionState() {
        final ConnectionMonitorService service = sService;
        if (service != null) {
            service.updateConnectionState();
        }
    }

    /**
     * Blocks while a state update runs.
     */
    public static void waitConnectionState() {
        // This returns after at most 60 s even if the update still runs. The caller then goes on
        // with the state as it is.
        if (!sStateReady.block(WAIT_CONNECTION_STATE_TIMEOUT)) {
            Log.w(TAG, "Connection state is not updated in time");
        }
    }

    /**
     * Updates may queue up; the state is ready again when the last of them has finished.
     */
    static synchronized void onUpdateStarted() {
        sRunningUpdates++;
        // Two queued updates give a count of 2. Only the second finish opens the variable again.
        sStateReady.close();
    }

    static synchronized void onUpdateFinished() {
        if (--sRunningUpdates == 0) {
            sStateReady.open();
        }
    }

    public static void clearApiHosts() {
        synchronized (sApiHosts) {
            sApiHosts.clear();
        }
    }

    public static void addApiHost(ApiHostInfo hostInfo) {
        synchronized (sApiHosts) {
            // The map is keyed by host name. Adding the same host again replaces its state and
            // drops its last check result.
            sApiHosts.put(hostInfo.getHostInfo(), new ApiHostState(hostInfo.isRequired()));
        }
    }

    static String[] getApiHosts() {
        synchronized (sApiHosts) {
            // This returns a new array, so the caller can iterate over it while hosts change.
            return sApiHosts.keySet().toArray(new String[0]);
        }
    }

    static void setApiHostOnline(String host, boolean online) {
        synchronized (sApiHosts) {
            final ApiHostState state = sApiHosts.get(host);
            // Hosts that are not in the map are ignored.
            if (state != null) {
                state.online = online;
            }
        }
    }

    public static boolean isApiHostRequired(String host) {
        synchronized (sApiHosts) {
            final ApiHostState state = sApiHosts.get(host);
            // An unknown host counts as not required.
            return state != null && state.required;
        }
    }

    /**
     * Marks the host as not answering and re-checks all hosts.
     */
    public static void invalidateApiHost(String host) {
        // The host is marked offline at once, so requests see that before the re-check ends.
        setApiHostOnline(host, false);
        updateConnectionState();
    }

    /**
     * No alternate API host list exists in this SDK, so the base domain is always used.
     */
    public static boolean useAltApiHost() {
        return false;
    }

    public static String getAltApiHost() {
        return null;
    }

    /**
     * @param checkApiHosts also require every required API host to answer
     */
    public static boolean isOnline(boolean checkApiHosts) {
        if (!isNetworkConnected()) {
            return false;
        }
        if (checkApiHosts) {
            synchronized (sApiHosts) {
                for (ApiHostState state : sApiHosts.values()) {
                    // Only a result of false counts. Hosts not yet checked (null) and hosts that
                    // are not required never make this false.
                    if (state.required && Boolean.FALSE.equals(state.online)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * @param checkApiHost also require the host to answer
     */
    public static boolean isOnline(String host, boolean checkApiHost) {
        if (!isNetworkConnected()) {
            return false;
        }
        if (checkApiHost) {
            synchronized (sApiHosts) {
                final ApiHostState state = sApiHosts.get(host);
                // A host that is unknown or not yet checked counts as online.
                return state == null || !Boolean.FALSE.equals(state.online);
            }
        }
        return true;
    }

    public static boolean isWiFiEnabled() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean checkConnectionType(LoadConnectionType connectionType) {
        // ALL always passes, while WIFI_ONLY needs an active, connected Wi-Fi network.
        return connectionType != LoadConnectionType.WIFI_ONLY || isWiFiEnabled();
    }

    public static boolean isForcedOfflineMode() {
        // This is false until initConnectionMonitorService has set the context.
        return sContext != null
                && PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(PREF_OFFLINE_MODE, false);
    }

    static boolean isNetworkConnected() {
        // Forced offline mode wins over a real connection, so every isOnline check returns false.
        if (isForcedOfflineMode()) {
            return false;
        }
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static NetworkInfo getActiveNetworkInfo() {
        if (sContext == null) {
            // Before initialisation there is no context, so every check reports no network.
            return null;
        }
        final ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
