/*
 * Compares the MD5 of the downloaded temporary file with the hash the server reports. A match
 * moves the task to RENAME_TMP_FILE, and anything else moves it to ERROR. DownloadTask runs it
 * synchronously in the CHECK_MD5 state. Any exception, including a failed server request, is
 * logged and turned into an ErrorInfo.
 */
package com.lanvilor.sdk.download.core.tasks;

import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.sdk.client.MD5Utils;
import com.lanvilor.sdk.download.Task;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.IDownloadController;
import com.lanvilor.sdk.utils.FilesUtils;

import java.io.IOException;

public class CheckMd5Task implements Runnable {

    private static final String TAG = CheckMd5Task.class.getName();

    private final Task task;
    private final IDownloadController downloadController;

    public CheckMd5Task(IDownloadController downloadController, Task task) {
        this.task = task;
        this.downloadController = downloadController;
    }

    @Override
    public void run() {
        try {
            final String sourceMD5 = getServerMd5();
            // An empty server hash skips the comparison, and the file is accepted as it is.
            if (!TextUtils.isEmpty(sourceMD5)) {
                final String targetMD5 = getLocalMd5();
                // Case is ignored so that upper and lower case hex digits match. A missing local
                // hash counts as a mismatch.
                if (TextUtils.isEmpty(targetMD5) || !sourceMD5.equalsIgnoreCase(targetMD5)) {
                    // The bad temp file is deleted before failing, so allocationDiskSpace will
                    // create a fresh one when the task restarts.
                    FilesUtils.deleteFile(task.getFolderPath(), task.getTmpFileName(), false);
                    throw new CheckMD5Exception(
                            String.format("Check MD5 for '%s' fail: server=%s local=%s", task.getSourceId(), sourceMD5, targetMD5));
                }
            }
            downloadController.setTaskState(task, DownloadState.RENAME_TMP_FILE);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            failTask(new ErrorInfo(e));
        }
    }

    private void failTask(ErrorInfo errorInfo) {
        downloadController.setTaskState(task, DownloadState.ERROR, errorInfo);
    }

    private String getServerMd5() throws Exception {
        return downloadController.getCloudRequestExecutor().getServerMd5(task);
    }

    private String getLocalMd5() throws IOException {
        return MD5Utils.getFileMD5(task.getTmpFile().getAbsolutePath());
    }

    public class CheckMD5Exception extends Exception {
        public CheckMD5Exception(String message) {
            super(message);
        }
    }
}
