package com.lanvilor.sdk.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the status and progress broadcasts of {@link UploadService}; each carries the
 * UploadInfo as it was when sent.
 */
public abstract class UploadStatusReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANGE_STATUS = "onChangeStatus";
    public static final String ACTION_PROGRESS = "onProgress";
    public static final String EXTRA_UPLOAD_INFO = "upload.info";
    /**
     * Statuses of several uploads changed at once; sent without an UploadInfo, so subclasses that
     * want it handle it before calling this onReceive.
     */
    public static final String ACTION_LIST_CHANGED = "onListChanged";

    @Override
    public void onReceive(Context context, Intent intent) {
        final UploadInfo uploadInfo = intent.getParcelableExtra(EXTRA_UPLOAD_INFO);
        if (uploadInfo == null) {
            return;
        }
        if (ACTION_CHANGE_STATUS.equals(intent.getAction())) {
            onChangeStatus(uploadInfo);
        } else if (ACTION_PROGRESS.equals(intent.getAction())) {
            onProgress(uploadInfo);
        }
    }

    protected abstract void onChangeStatus(UploadInfo uploadInfo);

    protected abstract void onProgress(UploadInfo uploadInfo);
}
