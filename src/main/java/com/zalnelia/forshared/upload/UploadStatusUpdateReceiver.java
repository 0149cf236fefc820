/*
 * Deprecated receiver that turns upload broadcasts into calls on one optional IOnUploadListener.
 * onReceive handles the list-changed action itself and passes every other intent to the
 * UploadStatusReceiver base, whose status and progress callbacks forward here. Each forward is
 * skipped while no listener is set, so events received before setListener are lost.
 */
package com.zalnelia.forshared.upload;

import android.content.Context;
import android.content.Intent;

import com.lanvilor.sdk.upload.UploadInfo;
import com.lanvilor.sdk.upload.UploadStatusReceiver;

@Deprecated
public class UploadStatusUpdateReceiver extends UploadStatusReceiver {

    public interface IOnUploadListener {
        void onStatusChanged(UploadInfo info);

        void onProgress(UploadInfo info);

        void onListChanged();
    }

    /**
     * Broadcast action checked before delegating to the base class; matching intents only trigger
     * onListChanged.
     */
    public static final String ACTION_ON_LIST_CHANGED = "onListChanged";

    private IOnUploadListener listener;

    public UploadStatusUpdateReceiver() {
    }

    /**
     * Registration does nothing, so unregister tolerates a receiver that was never registered.
     */
    public void register(Context context) {
    }

    public void unregister(Context context) {
        // Unregistering throws IllegalArgumentException for an unknown receiver, which is
        // swallowed so this can be called at any time.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
            // Receiver was not registered.
        }
    }

    public void setListener(IOnUploadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onChangeStatus(UploadInfo uploadInfo) {
        if (listener != null) {
            listener.onStatusChanged(uploadInfo);
        }
    }

    @Override
    protected void onProgress(UploadInfo uploadInfo) {
        if (listener != null) {
            listener.onProgress(uploadInfo);
        }
    }

    protected void onListChanged() {
        if (listener != null) {
            listener.onListChanged();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_ON_LIST_CHANGED.equals(intent.getAction())) {
            onListChanged();
        } else {
            super.onReceive(context, intent);
        }
    }
}
