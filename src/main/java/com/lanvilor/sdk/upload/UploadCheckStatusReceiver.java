/*
 * Turns pause, resume and cancel broadcasts into calls on an UploadWorkerThread, either for one
 * upload by id or for every upload of a category. onReceive copies the extras and queues an
 * OnReceiveThread on BackgroundExecutor, so the worker-thread calls run off the thread that
 * delivered the broadcast. The public constants name the action and the extras a sender puts in
 * its intent, and the protected on* methods are where each request reaches the worker thread.
 */
package com.lanvilor.sdk.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.sdk.utils.BackgroundExecutor;

public class UploadCheckStatusReceiver extends BroadcastReceiver {

    /**
     * ACTION is the broadcast action; the ACTION_TYPE extra carries one of ACTION_PAUSE,
     * ACTION_RESUME or ACTION_CANCEL.
     */
    public static final String ACTION = "uploads.change";


    public static final String UPLOAD_ID = "upload.id";

    public static final String ACTION_TYPE = "action.type";
    public static final String UPLOAD_TYPE = "upload.type";

    public static final String ACTION_PAUSE = "action.pause";
    public static final String ACTION_RESUME = "action.resume";
    public static final String ACTION_CANCEL = "action.cancel";

    private final UploadWorkerThread mUploadWorkerThread;

    public UploadCheckStatusReceiver(UploadWorkerThread uploadWorkerThread) {
        mUploadWorkerThread = uploadWorkerThread;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String changeAction = intent.getStringExtra(ACTION_TYPE);
        // -1 marks an absent id, which makes run fall back to the category extra.
        final long uploadId = intent.getLongExtra(UPLOAD_ID, -1);
        final String categoryId = intent.getStringExtra(UPLOAD_TYPE);

        BackgroundExecutor.runInBackground(new OnReceiveThread(
                changeAction,
                uploadId,
                categoryId));
    }

    /**
     * Each overload forwards unchanged to the worker thread; the long form targets one upload, the
     * String form a whole category.
     */
    protected void onPause(long uploadId) {
        mUploadWorkerThread.pauseUpload(uploadId);
    }

    protected void onPause(String type) {
        mUploadWorkerThread.pauseUpload(type);
    }

    protected void onCancel(long uploadId) {
        mUploadWorkerThread.cancelUpload(uploadId);
    }

    protected void onCancel(String type) {
        mUploadWorkerThread.cancelUpload(type);
    }

    protected void onResume(long uploadId) {
        mUploadWorkerThread.resumeUpload(uploadId);
    }

    protected void onResume(String type) {
        mUploadWorkerThread.resumeUpload(type);
    }

    /**
     * Holds copies of the three extras so the work can run later on another thread.
     */
    private class OnReceiveThread implements Runnable {

        String actionType;
        long uploadId;
        String uploadType;

        public OnReceiveThread(String actionType, long uploadId, String uploadType) {
            this.actionType = actionType;
            this.uploadId = uploadId;
            this.uploadType = uploadType;
        }

        @Override
        public void run() {
            try {
                // An id of zero or more wins over the category, so an intent carrying both affects
                // only that upload, and one carrying neither does nothing. Action values other
                // than the three constants match no case and are ignored, and a null action makes
                // the string switch throw, which the catch below logs.
                if (uploadId >= 0) {
                    switch (actionType) {
                        case ACTION_PAUSE:
                            onPause(uploadId);
                            break;
                        case ACTION_CANCEL:
                            onCancel(uploadId);
                            break;
                        case ACTION_RESUME:
                            onResume(uploadId);
                            break;
                    }
                } else if (!TextUtils.isEmpty(uploadType)) {
                    switch (actionType) {
                        case ACTION_PAUSE:
                            onPause(uploadType);
                            break;
                        case ACTION_CANCEL:
                            onCancel(uploadType);
                            break;
                        case ACTION_RESUME:
                            onResume(uploadType);
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Execute thread fail", e);
            }
        }
    }
}
