/*
 * Client-side entry point to the download engine. A lazily created singleton binds to
 * DownloadService and forwards download, query, pause, stop and resume calls to the service's
 * IDownloadController. Binding is asynchronous, so mDownloadService stays null until the
 * connection callback runs. Until then, forwarding calls throw IllegalStateException through
 * getDownloadService, while resumeAll does nothing. getDownloadTask and getActiveDownloadTask hand
 * back copies of the controller's tasks.
 */
package com.lanvilor.sdk.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.DownloadType;
import com.lanvilor.sdk.download.core.IDownloadController;

import java.io.File;
import java.util.List;

public class DownloadManager {
    private static final String TAG = "com.lanvilor.sdk.download.DownloadManager";

    /**
     * Single shared instance. It keeps the Context from the first call, and later getInstance
     * calls ignore their context argument.
     */
    private static DownloadManager mInstance;

    private final Context mContext;
    /**
     * Set by the connection callback and cleared on disconnect or unbind; null means not
     * connected.
     */
    private DownloadService mDownloadService = null;
    /**
     * The same connection object is used for every bind and unbind, because unbindService must
     * receive the connection that was bound.
     */
    private final DownloadServiceConnection mConnection = new DownloadServiceConnection();


    /**
     * Starts binding at once; the service reference only arrives later, in onServiceConnected.
     */
    DownloadManager(Context context) {
        mContext = context;
        bindDownloadService();
    }

    /**
     * The outer null check avoids locking once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static DownloadManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadManager(context);
                }
            }
        }

        return mInstance;
    }

    /**
     * Binds when no service reference is held; when one is held it resumes all tasks instead.
     */
    public void initDownloadService() {
        if (mDownloadService == null) {
            bindDownloadService();
        } else {
            resumeAll();
        }
    }

    @NonNull
    private DownloadService getDownloadService() {
        if (!isConnected()) {
            throw new IllegalStateException("Download service not connected");
        }
        return mDownloadService;
    }

    public Long download(@NonNull String sourceId, @NonNull String fileName,
                         @NonNull String destinationFolder,
                         @NonNull DownloadType type, @NonNull File targetFile) {
        return getDownloadController().download(sourceId, fileName, destinationFolder, type, targetFile);
    }

    public Long download(@NonNull Uri uri, @NonNull String fileName, @NonNull String destinationFolder) {
        return getDownloadController().download(uri, fileName, destinationFolder);
    }

    @Nullable
    public Task query(final String sourceId, final DownloadType downloadType) {
        // Returns the controller's task as is, without the copy that getDownloadTask makes.
        return getDownloadController().query(sourceId, downloadType);
    }

    public List<Task> query(final DownloadType[] downloadTypes, final DownloadState[] states, final String saveAddress) {
        return getDownloadController().query(downloadTypes, states, saveAddress);
    }

    public boolean isTaskExists(@NonNull Long downloadId) {
        return getDownloadController().isTaskExists(downloadId);
    }

    @Nullable
    public Task getDownloadTask(@NonNull Long downloadId) {
        // Hands back task.copy() rather than the controller's own object; null passes through when
        // no task matches the id.
        Task task = getDownloadController().getTask(downloadId);
        return task != null ? task.copy() : null;
    }

    @Nullable
    public Task getDownloadTask(@NonNull String sourceId) {
        Task task = getDownloadController().getTask(sourceId);
        return task != null ? task.copy() : null;
    }

    @Nullable
    public Task getActiveDownloadTask(@NonNull Long downloadId) {
        Task task = getDownloadController().getActiveTask(downloadId);
        return task != null ? task.copy() : null;
    }

    @Nullable
    public Task getActiveDownloadTask(@NonNull String sourceId) {
        Task task = getDownloadController().getActiveTask(sourceId);
        return task != null ? task.copy() : null;
    }

    public void pauseAll() {
        // Both pause methods use PAUSED, while DownloadService pauses with WAIT_FOR_CONNECT when
        // connectivity does not allow downloads.
        getDownloadController().pauseAll(DownloadState.PAUSED);
    }

    public boolean pause(@NonNull Long downloadId) {
        return getDownloadController().pause(downloadId, DownloadState.PAUSED);
    }

    public void stopAll() {
        getDownloadController().stopAll();
    }

    public boolean stop(@NonNull Long downloadId) {
        return getDownloadController().stop(downloadId);
    }

    public void resumeAll() {
        // Unlike the other forwarders, this does nothing while unbound instead of throwing.
        if (isConnected())
            getDownloadController().resumeAll();
    }

    public boolean resume(@NonNull Long downloadId) {
        return getDownloadController().resume(downloadId);
    }

    public int getSessionId() {
        return getDownloadController().getSessionId();
    }

    public int getAllTasksCount() {
        return getDownloadController().getAllTasksCount();
    }

    public int getCompletedTasksCount() {
        return getDownloadController().getCompletedTasksCount();
    }

    public boolean isCompletedTaskExists(@NonNull Long taskId) {
        return getDownloadController().isCompletedTaskExists(taskId);
    }

    public int getFailedTasksCount() {
        return getDownloadController().getFailedTasksCount();
    }

    public boolean isFailedTaskExists(@NonNull Long taskId) {
        return getDownloadController().isFailedTaskExists(taskId);
    }

    public void stopDownloadService() {
        Log.d(TAG, "Stop DownloadService");
        // Unbinding clears mDownloadService, so later forwarding calls throw until the service is
        // bound again. stopService then asks the service to stop, which Android does once no
        // client keeps it bound.
        unbindDownloadService();

        Intent downloadServiceIntent = getDownloadServiceIntent();
        mContext.stopService(downloadServiceIntent);
    }

    public boolean isConnected() {
        return mDownloadService != null;
    }

    @NonNull
    public IDownloadController getDownloadController() {
        return getDownloadService().getDownloadController();
    }

    private void bindDownloadService() {
        // Skips binding while a reference is held. BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (mDownloadService == null) {
            Intent downloadServiceIntent = getDownloadServiceIntent();
            mContext.bindService(downloadServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindDownloadService() {
        // Unbinds only while a reference is held. The field is cleared first, so isConnected turns
        // false at once.
        if (mDownloadService != null) {
            mDownloadService = null;
            mContext.unbindService(mConnection);
        }
    }

    private Intent getDownloadServiceIntent() {
        return new Intent(mContext, DownloadService.class);
    }

    private class DownloadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Accepts only the in-process LocalBinder and keeps the first service reference,
            // ignoring further connections while one is held.
            if (iBinder != null) {
                if (mDownloadService == null && iBinder instanceof DownloadService.LocalBinder) {
                    DownloadService.LocalBinder binder = (DownloadService.LocalBinder) iBinder;
                    mDownloadService = binder.getService();
                    Log.d(TAG, "Connected to DownloadService");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "Disconnected from DownloadService");
            // Android calls this when the connection to the service is lost. Clearing the field
            // makes forwarding calls throw until onServiceConnected sets it again.
            mDownloadService = null;
        }
    }

    //***********Tests**********//
    public void setDownloadServiceTest(@NonNull DownloadService downloadService) {
        // Sets the service directly without binding, so the forwarding methods work without a real
        // connection.
        mDownloadService = downloadService;
    }

}
