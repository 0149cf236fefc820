/*
 * Bound Android service that owns the download engine. On creation it publishes itself as a static
 * instance, builds the DownloadProvider and DownloadController, and registers a local broadcast
 * receiver. Each matching broadcast runs checkConnectionForDownloadTasks, which pauses or resumes
 * all tasks depending on whether the device is online and on the allowed connection type. Clients
 * reach the service through LocalBinder. Removing the app's task or destroying the service pauses
 * everything.
 */
package com.lanvilor.sdk.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvilor.sdk.ForsharedApi;
import com.lanvilor.sdk.client.ConnectivityUtils;
import com.lanvilor.sdk.download.core.DownloadController;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.IDownloadController;
import com.lanvilor.sdk.download.core.tasks.ErrorInfo;
import com.lanvilor.sdk.download.database.DownloadProvider;

public class DownloadService extends Service {
    private static final String TAG = "com.lanvilor.sdk.download.DownloadService";

    /**
     * Static handle for code without a binding, such as Config; null before onCreate and after
     * onDestroy.
     */
    private static DownloadService mInstance;
    private final IBinder mBinder = new LocalBinder();

    private DownloadProvider downloadProvider;
    private IDownloadController downloadController;

    private final InternetMonitorReceiver receiver = new InternetMonitorReceiver();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Create DownloadService");
        mInstance = this;
        downloadProvider = new DownloadProvider();
        downloadController = new DownloadController();

        // Connectivity checks run only after this registration, so nothing pauses or resumes tasks
        // on connection changes before it.
        registerConnectionReceiver();
    }

    public static DownloadService getInstance() {
        return mInstance;
    }

    public DownloadProvider getDownloadProvider() {
        return downloadProvider;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the app's task is removed, every task is paused as PAUSED, not WAIT_FOR_CONNECT.
        downloadController.pauseAll(DownloadState.PAUSED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops listening for connectivity broadcasts, pauses every task, then drops the
        // controller and clears the static instance. getDownloadController returns null
        // afterwards.
        unregisterConnectionReceiver();

        downloadController.pauseAll(DownloadState.PAUSED);
        downloadController = null;
        mInstance = null;
        Log.d(TAG, "Destroyed DownloadService");
    }

    public IDownloadController getDownloadController() {
        return downloadController;
    }

    private void registerConnectionReceiver() {
        // Only local broadcasts with exactly this action trigger a connection check.
        IntentFilter filter = new IntentFilter("connection_4shared_state_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterConnectionReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * When offline, all tasks are paused as WAIT_FOR_CONNECT with no extra info. When online on a
     * connection type the options disallow, they are paused with the waiting-for-Wi-Fi info. When
     * online on an allowed type, they are resumed.
     */
    public void checkConnectionForDownloadTasks() {
        if (ConnectivityUtils.isOnline(false)) {
            if (ConnectivityUtils.checkConnectionType(
                    ForsharedApi.getInstance(this).getOptions().getLoadConnectionType())) {
                // On an allowed connection with Wi-Fi enabled, tasks are first paused as
                // WAIT_FOR_CONNECT with the Wi-Fi info and then resumed right after, so both calls
                // run.
                if (ConnectivityUtils.isWiFiEnabled()) {
                    getDownloadController().pauseAll(DownloadState.WAIT_FOR_CONNECT, ErrorInfo.getWaitingForWiFiInfo());
                }
                getDownloadController().resumeAll();
            } else {
                getDownloadController().pauseAll(DownloadState.WAIT_FOR_CONNECT, ErrorInfo.getWaitingForWiFiInfo());
            }
        } else {
            getDownloadController().pauseAll(DownloadState.WAIT_FOR_CONNECT);
        }
    }

    /**
     * Runs on each matching local broadcast; the intent's contents are not read.
     */
    public class InternetMonitorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            checkConnectionForDownloadTasks();
        }
    }

    /**
     * In-process binder. DownloadManager casts to it to get the service object directly.
     */
    public class LocalBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
