package com.lanvilor.sdk.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that re-checks the connection whenever the device network changes: it pings every
 * API host (ApiPinger pins the address that answers in DnsAdapter) and reports the result to the
 * callback set by the RequestExecutor. Updates run one at a time off the main thread.
 */
public class ConnectionMonitorService extends Service {

    private static final String TAG = "ConnectionMonitorService";

    /**
     * Connection types reported when there is no usable connection; a real connection reports its
     * ConnectivityManager type (0 or more).
     */
    public static final int CONNECTION_TYPE_NONE = -1;
    /**
     * -2 means the device has a connection, but a required API host did not answer.
     */
    public static final int CONNECTION_TYPE_API_OFFLINE = -2;

    public interface OnChangedConnectionStateCallback {
        void OnBeforeUpdateConnectionState();

        void OnChangeLiveApiHost(String host, InetAddress inetAddress);

        void OnChangeConnectionState(int type, int subType);
    }

    public class LocalBinder extends Binder {
        public ConnectionMonitorService getService() {
            return ConnectionMonitorService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * setCallback writes this from any thread. Each update reads it once, so a single run reports
     * to a single callback.
     */
    private volatile OnChangedConnectionStateCallback mCallback;
    /**
     * Own queue: pings may take the client's whole timeout per host.
     */
    private final ExecutorService mUpdateExecutor = Executors.newSingleThreadExecutor();

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionState();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once. That starts an update right after creation.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        // Updates already queued still run after shutdown.
        mUpdateExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setCallback(OnChangedConnectionStateCallback callback) {
        mCallback = callback;
    }

    /**
     * Requests wait from this call until the update has run.
     */
    public void updateConnectionState() {
        // The update is counted before it is queued. A request that waits before the task starts
        // therefore already blocks.
        ConnectivityUtils.onUpdateStarted();
        mUpdateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doUpdateConnectionState();
                } catch (Exception e) {
                    Log.e(TAG, "Update connection state fail: " + e.getMessage(), e);
                } finally {
                    // This runs in finally, so a failed update still releases the waiting
                    // requests.
                    ConnectivityUtils.onUpdateFinished();
                }
            }
        });
    }

    private void doUpdateConnectionState() {
        // The callback is read once, so setCallback during this run does not mix two callbacks.
        final OnChangedConnectionStateCallback callback = mCallback;
        if (callback != null) {
            callback.OnBeforeUpdateConnectionState();
        }

        // With no network, or with forced offline mode on, the result is type -1 and subtype 0. In
        // that case no host is pinged.
        int type = CONNECTION_TYPE_NONE;
        int subType = 0;
        if (ConnectivityUtils.isNetworkConnected()) {
            final NetworkInfo info = ConnectivityUtils.getActiveNetworkInfo();
            type = info.getType();
            subType = info.getSubtype();
            for (String host : ConnectivityUtils.getApiHosts()) {
                final InetAddress liveIp = ApiPinger.getLiveIpByHost(host);
                // Every host gets a fresh result. A host with no answering address is marked
                // offline.
                ConnectivityUtils.setApiHostOnline(host, liveIp != null);
                if (liveIp != null && callback != null) {
                    callback.OnChangeLiveApiHost(host, liveIp);
                }
            }
            // If a required host is marked offline, type becomes -2 and the subtype of the network
            // is kept.
            if (!ConnectivityUtils.isOnline(true)) {
                type = CONNECTION_TYPE_API_OFFLINE;
            }
        }
        Log.d(TAG, "Connection state: type=" + type + " subType=" + subType);

        if (callback != null) {
            callback.OnChangeConnectionState(type, subType);
        }
    }
}
