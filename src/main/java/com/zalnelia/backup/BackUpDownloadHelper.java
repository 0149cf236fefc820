/*
 * Downloads one cloud file into a local cache file. It resolves the file's redirect URL through
 * Api, opens a GET request and streams the body to disk in 64 KB chunks. Errors at any step are
 * logged, not thrown, so the call itself does not tell the caller whether the file was written.
 */
package com.zalnelia.backup;

import android.net.Uri;

import com.lanvilor.sdk.client.RequestExecutor;
import com.zalnelia.forshared.Api;
import com.zalnelia.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.Response;

class BackUpDownloadHelper {

    //region Constants

    private static final String TAG = BackUpDownloadHelper.class.getName();

    /**
     * 64 KB, that is 65536 bytes, used for both the copy buffer and the output stream's buffer.
     */
    private static final int BUFFER_SIZE = 1024 * 64;

    //endregion

    //region Public methods

    public static void download(File cacheFile, String cloudFileId) {
        Response connection;
        try {
            connection = openConnection(cloudFileId);
            // Only a 2xx status with a positive body length is written. A 204 gives 204/100 == 2
            // but has length 0, so it is skipped, and an unknown length of -1 is skipped too.
            if (connection.code() / 100 == 2 && connection.body().contentLength() > 0) {
                writeFromWeb(connection, cacheFile);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    //endregion

    //region Helper methods
    private static Response openConnection(String cloudFileId) throws Exception {
        Uri downUrI = Api.getInstance().getRedirectUrl(cloudFileId, false);
        return Api.getInstance().getHttpConnection(
                RequestExecutor.Method.GET, downUrI, null, null, false);
    }

    private static void writeFromWeb(Response connection, File cacheFile) {
        BufferedOutputStream outputStream;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            // Opening with append set to false truncates any existing cache file before the copy.
            outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile, false), BUFFER_SIZE);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return;
        }
        try {
            try {
                BufferedInputStream is = new BufferedInputStream(connection.body().byteStream());
                try {
                    int readed;
                    while ((readed = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readed);
                    }
                } finally {
                    // The response is closed when the copy ends or fails, before the output stream
                    // is flushed and closed.
                    connection.close();
                }
            } finally {
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
    //endregion
}
