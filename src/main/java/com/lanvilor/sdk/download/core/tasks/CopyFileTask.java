/*
 * Fills the task's temporary file from a local cache file instead of the network; DownloadTask
 * hands it to a background executor. run checks the source, removes any old target, creates the
 * target's folder, sets DOWNLOADING, copies the bytes and then reports DOWNLOAD_FINISHED. Every
 * failure ends in ERROR with an ErrorInfo. During the copy, the task's loaded size grows in steps
 * of at least 512 KB, and each step is followed by a progress call to the controller.
 */
package com.lanvilor.sdk.download.core.tasks;

import android.util.Log;

import com.lanvilor.sdk.download.Task;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.IDownloadController;
import com.lanvilor.sdk.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CopyFileTask implements ITaskRunnable {

    private final static String TAG = "CopyFileTask";

    private final static int BUFFER_SIZE = 64 * 1024;
    private final static int MIN_SEGMENT = 512 * 1024;
    private final Task task;

    private final IDownloadController downloadController;

    public CopyFileTask(IDownloadController downloadController, Task task) {
        this.task = task;
        this.downloadController = downloadController;
    }

    @Override
    public Task getTask() {
        return task;
    }

    @Override
    public void run() {
        Log.d(TAG, "Start CopyFileTask");
        final File cacheFile = task.getCacheFile();
        if (cacheFile == null || cacheFile.isDirectory() || !cacheFile.exists()) {
            failCopyFileTask(new IllegalStateException("Cache file not exists"));
            return;
        }

        final File destFile = task.getTmpFile();
        // Fails if the target is a folder, if an existing target cannot be deleted, or if its
        // missing parent folder cannot be created. Short-circuit evaluation means delete is only
        // tried when the file exists.
        if (destFile.isDirectory() || (destFile.exists() && !destFile.delete()) ||
                (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs())) {
            failCopyFileTask(new IllegalStateException("Target file not exists"));
            return;
        }

        setState(DownloadState.DOWNLOADING);

        try {
            copyFile(cacheFile, destFile);
            setState(DownloadState.DOWNLOAD_FINISHED);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            failCopyFileTask(e);
        }
    }

    private void setState(DownloadState state) {
        downloadController.setTaskState(task, state);
    }

    private void failCopyFileTask(Exception e) {
        downloadController.setTaskState(task, DownloadState.ERROR, new ErrorInfo(e));
    }

    private void copyFile(File src, File dst) throws IOException {
        final FileInputStream srcInStream = new FileInputStream(src);
        try {
            FileOutputStream destOutStream = new FileOutputStream(dst);
            try {
                final byte[] buffer = new byte[BUFFER_SIZE];
                int offset, total = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((offset = srcInStream.read(buffer)) > 0) {
                    destOutStream.write(buffer, 0, offset);
                    total += offset;

                    // With full 64 KB reads, the eighth read brings total to 524288, which equals
                    // MIN_SEGMENT. That amount is reported and the counter restarts at zero.
                    if (needProgress(total)) {
                        progress(total);
                        total = 0;
                    }
                }
            } finally {
                Utils.closeStream(destOutStream);
            }
        } finally {
            Utils.closeStream(srcInStream);
        }
    }

    private void progress(int value) {
        task.incLoadedSize(value);
        downloadController.downloadProgress(task);
    }

    private boolean needProgress(int total) {
        return total >= MIN_SEGMENT;
    }

}
