/*
 * Completes a task by renaming its temporary file to the target file. Success sets COMPLETED. A
 * false result from File.renameTo sets ERROR with an IOException class name and a fixed message.
 * DownloadTask runs it synchronously in the RENAME_TMP_FILE state.
 */
package com.lanvilor.sdk.download.core.tasks;

import android.util.Log;

import com.lanvilor.sdk.download.Task;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.IDownloadController;

import java.io.IOException;

public class RenameFileTask implements Runnable {

    private static final String TAG = RenameFileTask.class.getName();

    private final Task task;
    private final IDownloadController downloadController;

    public RenameFileTask(IDownloadController downloadController, Task task) {
        this.task = task;
        this.downloadController = downloadController;
    }

    @Override
    public void run() {
        Log.d(TAG, "Start renameTmpFile");
        if (task.getTmpFile().renameTo(task.getTargetFile())) {
            downloadController.setTaskState(task, DownloadState.COMPLETED);
        } else {
            downloadController.setTaskState(task, DownloadState.ERROR,
                    new ErrorInfo(IOException.class.getName(), "RenameFileTask fail"));
        }
    }
}
