/*
 * Computes the MD5 of an upload's local file in the background and stores it in the upload
 * database. Callers start it through update or getIntent with the record's local id.
 * onHandleIntent then reads the record, hashes the file named in it, reads the record again and
 * writes the hash through the provider.
 */
package com.lanvilor.sdk.upload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvilor.sdk.client.MD5Utils;

import java.io.IOException;

public class UpdateMd5IntentService extends IntentService {

    private static final String TAG = UpdateMd5IntentService.class.getSimpleName();

    private static final String EXTRA_UPLOAD_INFO_ID = "id";

    private UploadProvider mUploadProvider = null;

    public UpdateMd5IntentService() {
        super("UpdateMd5IntentService");
    }

    public static void update(Context context, UploadInfo uploadInfo) {
        context.startService(getIntent(context, uploadInfo));
    }

    /**
     * Only the local id travels in the intent, so the handler always works from the database copy
     * of the record.
     */
    public static Intent getIntent(Context context, UploadInfo uploadInfo) {
        return new Intent(context, UpdateMd5IntentService.class)
                .putExtra(EXTRA_UPLOAD_INFO_ID, uploadInfo.getLocalId());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 stands for a missing extra, so intents without an id are dropped here.
        final long id = intent.getLongExtra(EXTRA_UPLOAD_INFO_ID, -1L);
        if (id < 0) {
            return;
        }

        UploadInfo uploadInfo = getUploadProvider().query(id);
        if (uploadInfo == null) {
            return;
        }

        String md5 = null;
        // An unreadable file ends the work with a log entry and leaves the stored record
        // unchanged.
        try {
            md5 = MD5Utils.getFileMD5(uploadInfo.getLocalFileName());
        } catch (IOException e) {
            Log.e(TAG, "Cannot calculate md5", e);
            return;
        }

        if (md5 == null) {
            return;
        }

        // Try to fetch file again, maybe it has been deleted.
        uploadInfo = getUploadProvider().query(id);
        if (uploadInfo == null) {
            return;
        }

        // The hash is set on the record read after hashing, and updateField is told to write the
        // MD5 field.
        uploadInfo.setLocalMD5(md5);
        getUploadProvider().updateField(uploadInfo, UploadProvider.Field.MD5);
    }

    /**
     * Creates the provider on first use from the shared UploadDBHelper instance and reuses it on
     * later calls.
     */
    public UploadProvider getUploadProvider() {
        if (mUploadProvider == null) {
            mUploadProvider = UploadDBHelper.getInstance(this);
        }

        return mUploadProvider;
    }

}
