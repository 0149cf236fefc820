/*
 * Hosts the upload machinery for bound clients. On creation it opens the upload store and config,
 * requeues uploads left eligible for restart, starts one worker thread and registers the receivers
 * that steer it; on destruction it undoes these steps. The worker reads the store and config
 * through this service, records finished files in a shared map and reports every change as a
 * broadcast. Clients reach the instance through the binder and call wakeUp after queueing work.
 */
package com.lanvilor.sdk.upload;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvilor.sdk.models.Sdk4File;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that runs the uploads stored in the upload database on its worker thread.
 * UploadManager binds it; "uploads.change" broadcasts pause, resume or cancel uploads, and status
 * and progress go out as broadcasts for {@link UploadStatusReceiver}.
 */
public class UploadService extends Service {

    private static final String TAG = "UploadService";

    public class LocalBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private UploadProvider mUploadProvider;
    private UploadConfig mUploadConfig;
    private UploadWorkerThread mUploadWorkerThread;
    private UploadCheckStatusReceiver mUploadCheckStatusReceiver;
    private ConnectionMonitorReceiver mConnectionMonitorReceiver;

    /**
     * Files created by finished uploads, by upload id.
     */
    private final Map<String, Sdk4File> mUploadedFiles = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Create UploadService");
        mUploadProvider = UploadDBHelper.getInstance(this);
        mUploadConfig = new UploadConfig(this);

        // Uploads cut off by the end of the previous process start again.
        mUploadProvider.updateStatus(null, UploadInfo.UploadStatus.ELIGIBLE_FOR_RESTART_STATUS,
                UploadInfo.UploadStatus.IN_QUEUE);

        // The store and config must exist before the worker starts, because its first scan reads
        // both; the requeue above also runs first, so that scan already sees those uploads.
        mUploadWorkerThread = new UploadWorkerThread(this);
        mUploadWorkerThread.start();

        mUploadCheckStatusReceiver = new UploadCheckStatusReceiver(mUploadWorkerThread);
        // This call reaches the ordinary context registration, not the local overload below,
        // because the receiver's static type is not ConnectionMonitorReceiver.
        registerReceiver(mUploadCheckStatusReceiver, new IntentFilter(UploadCheckStatusReceiver.ACTION));
        mConnectionMonitorReceiver = ConnectionMonitorReceiver.createAndRegister(this);
    }

    @Override
    public void onDestroy() {
        // Receivers go first so that no pause, cancel or connection change reaches a worker that
        // is shutting down; shutdown itself returns at once and puts any upload in progress back
        // in the queue.
        mConnectionMonitorReceiver.unregister();
        unregisterReceiver(mUploadCheckStatusReceiver);
        mUploadWorkerThread.shutdown();
        Log.d(TAG, "Destroyed UploadService");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public UploadProvider getUploadProvider() {
        return mUploadProvider;
    }

    public UploadConfig getUploadConfig() {
        return mUploadConfig;
    }

    /**
     * @param force wake the worker even when no upload is waiting
     */
    public void wakeUp(boolean force) {
        // Without force, the worker is woken only if at least one stored upload is in an active
        // status; when it is busy, the wake-up is cleared at the start of its next loop, which
        // scans anyway.
        if (force || mUploadProvider.queryCount(UploadInfo.UploadStatus.ACTIVE_STATUS, null) > 0) {
            mUploadWorkerThread.wakeUp();
        }
    }

    public Sdk4File getUploadedFile(String uploadId) {
        return mUploadedFiles.get(uploadId);
    }

    public void removeUploadedFile(String uploadId) {
        mUploadedFiles.remove(uploadId);
    }

    /**
     * Called from the worker thread while clients may read and remove from other threads, hence
     * the concurrent map.
     */
    void putUploadedFile(String uploadId, Sdk4File file) {
        mUploadedFiles.put(uploadId, file);
    }

    public void sendStatusEvent(UploadInfo uploadInfo) {
        // Limited to this app's package, so only its own receivers get the upload's state.
        sendBroadcast(new Intent(UploadStatusReceiver.ACTION_CHANGE_STATUS)
                .setPackage(getPackageName())
                .putExtra(UploadStatusReceiver.EXTRA_UPLOAD_INFO, uploadInfo));
    }

    void sendProgressEvent(UploadInfo uploadInfo) {
        sendBroadcast(new Intent(UploadStatusReceiver.ACTION_PROGRESS)
                .setPackage(getPackageName())
                .putExtra(UploadStatusReceiver.EXTRA_UPLOAD_INFO, uploadInfo));
    }

    /**
     * Statuses of several uploads changed at once.
     */
    void sendListChangedEvent() {
        sendBroadcast(new Intent(UploadStatusReceiver.ACTION_LIST_CHANGED));
    }

    /**
     * The connection state broadcast is local (LocalBroadcastManager), so the connection monitor
     * receiver is registered there.
     */
    public void registerReceiver(ConnectionMonitorReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(ConnectionMonitorReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
