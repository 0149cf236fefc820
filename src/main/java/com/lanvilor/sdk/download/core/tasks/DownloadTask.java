/*
 * Drives one task through its life cycle as a state machine. run reads the task's state, performs
 * the step for it, and loops until the state is COMPLETED, PAUSED, STOPPED or WAIT_FOR_CONNECT.
 * Each step advances the task by calling setTaskState on the controller, so the next pass sees the
 * state that step chose. A task with a local cache file is filled by CopyFileTask. Otherwise each
 * open segment from SegmentProcessor runs as a SegmentTask on the segment executor, tracked in
 * activeSegmentsList until segmentStateChanged reports it done. The MD5 check, the rename and the
 * removal of segment records follow.
 */
package com.lanvilor.sdk.download.core.tasks;

import android.net.Uri;
import android.util.Log;

import com.lanvilor.sdk.ForsharedApi;
import com.lanvilor.sdk.client.ConnectivityUtils;
import com.lanvilor.sdk.download.DownloadService;
import com.lanvilor.sdk.download.Segment;
import com.lanvilor.sdk.download.SegmentProcessor;
import com.lanvilor.sdk.download.Task;
import com.lanvilor.sdk.download.core.DownloadKeepAlive;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.DownloadType;
import com.lanvilor.sdk.download.core.IDownloadController;
import com.lanvilor.sdk.utils.BackgroundExecutor;
import com.lanvilor.sdk.utils.BufferedRandomAccessFile;
import com.lanvilor.sdk.utils.FilesUtils;
import com.lanvilor.sdk.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTask implements ITaskRunnable {

    private static final String TAG = "DownloadTask";
    protected final Task task;
    private final ConcurrentHashMap<Long, SegmentTask> activeSegmentsList;

    private final IDownloadController downloadController;

    public DownloadTask(IDownloadController downloadController, Task task) {
        this.activeSegmentsList = new ConcurrentHashMap<Long, SegmentTask>(16);
        this.downloadController = downloadController;
        this.task = task;
    }

    @Override
    public void run() {
        while (true) {
            switch (task.getDownloadState()) {
                case IN_QUEUE:
                    doDequeue();
                    continue;
                case RESUME:
                    doResumeTask();
                    continue;
                case INIT:
                    doInitTask();
                    continue;
                case READY:
                    doStartLoad();
                    continue;
                case DOWNLOADING:
                    // The bytes are moved on other threads. This thread waits in waitStateChanged
                    // and re-reads the state afterwards.
                    task.waitStateChanged();
                    continue;
                case DOWNLOAD_FINISHED:
                    setState(DownloadState.CHECK_MD5);
                    continue;
                case CHECK_MD5:
                    doCheckMD5();
                    continue;
                case RENAME_TMP_FILE:
                    doRenameFile();
                    continue;
                case COMPLETED:
                    doDownloadComplete();
                    return;
                case ERROR:
                    // When online, restarting is left to the controller. When offline,
                    // checkConnect has already set WAIT_FOR_CONNECT, and the next pass returns.
                    tryRestartTask();
                    continue;
                case PAUSED:
                // These states end this run, and the task keeps its state for any later run of
                // this loop.
                case STOPPED:
                case WAIT_FOR_CONNECT:
                    return;
            }
        }
    }

    protected void setState(DownloadState state) {
        setState(state, null);
    }

    private void setState(DownloadState state, ErrorInfo errorInfo) {
        downloadController.setTaskState(task, state, errorInfo);
    }

    private void doDequeue() {
        // A cache file can be copied without a network, so connectivity is only checked when there
        // is no cache file.
        if (task.existsCacheFile() || checkConnect()) {
            setState(DownloadState.INIT);
        }
    }

    private boolean checkConnect() {
        // A connection that does not match the configured load connection type gets the
        // waiting-for-Wi-Fi ErrorInfo. ErrorInfo.isWaitingForWiFiInfo can later tell this apart
        // from a plain offline wait.
        if (!ConnectivityUtils.checkConnectionType(ForsharedApi.getInstance(DownloadService.getInstance())
                .getOptions().getLoadConnectionType())) {
            setState(DownloadState.WAIT_FOR_CONNECT, ErrorInfo.getWaitingForWiFiInfo());
            return false;
        }

        if (!ConnectivityUtils.isOnline(false)) {
            setState(DownloadState.WAIT_FOR_CONNECT);
            return false;
        }
        return true;
    }

    private void doInitTask() {
        try {
            // If a cache file is listed but fails checkCacheFile, the cache is dropped and the
            // network path in the else branch is tried instead.
            if (task.existsCacheFile() && checkCacheFile()) {
                allocationDiskSpace();
                setState(DownloadState.READY);
            } else if (checkConnect()) {
                getTaskFileInfo();
                allocationDiskSpace();
                // generateNewSegments first deletes the old segment records and zeroes the loaded
                // size, so INIT always restarts the file from byte zero.
                generateNewSegments();
                setState(DownloadState.READY);
            }
        } catch (Exception e) {
            failTask(e);
        }
    }

    private boolean checkCacheFile() {
        final File cacheFile = this.task.getCacheFile();
        // A missing, non-regular or empty cache file counts as absent, and it is cleared from the
        // task.
        if (cacheFile == null || !cacheFile.exists() || !cacheFile.isFile() || cacheFile.length() <= 0) {
            this.task.setCacheFile(null);
            return false;
        }
        this.task.setSize(cacheFile.length());
        return true;
    }

    /**
     * Unlike INIT, resume keeps the stored segments and rebuilds the loaded size from them, so
     * finished parts are not fetched again.
     */
    private void doResumeTask() {
        if (checkConnect()) {
            try {
                getTaskFileInfo();
                allocationDiskSpace();
                checkSegments();
                setState(DownloadState.READY);
            } catch (Exception e) {
                failTask(e);
            }
        }
    }

    private void doDownloadComplete() {
        // After completion, the segment records are removed and the loaded size goes back to 0.
        deleteSegments();
    }

    private void tryRestartTask() {
        if (checkConnect()) {
            downloadController.tryRestartTask(task);
        }
    }

    private void doStartLoad() {
        Log.d(TAG, "Start download task=" + task.toString());
        if (task.existsCacheFile()) {
            startCopyFileTask();
        } else if (checkConnect()) {
            startSegments();
        }
    }

    private void startCopyFileTask() {
        setState(DownloadState.DOWNLOADING);
        BackgroundExecutor.runInBackground(
                new CopyFileTask(downloadController, task));
    }

    private void startSegments() {
        // If every segment is already done, for instance after a resume, the task goes straight to
        // DOWNLOAD_FINISHED.
        final List<Segment> segments = SegmentProcessor.getInstance().getUnCompletedSegmentsByTaskId(task.getId());

        if (segments.size() > 0) {
            // DOWNLOADING is set before any worker is queued. Set afterwards, it could overwrite a
            // DOWNLOAD_FINISHED or ERROR already reported by a fast segment.
            setState(DownloadState.DOWNLOADING);
            for (Segment segment : segments) {
                // Only segments that are queued, resumed or downloading get a worker. Any other
                // unfinished segment is left alone here.
                if (segment.isInQueue() || segment.hasResumedState() || segment.isDownloading()) {
                    createSegmentTask(segment);
                }
            }
            runSegmentTasks();
        } else {
            setState(DownloadState.DOWNLOAD_FINISHED);
        }
    }

    private void createSegmentTask(Segment segment) {
        // The key check keeps a segment from getting a second worker while one is still tracked.
        if (!activeSegmentsList.containsKey(segment.getId())) {
            final SegmentTask segmentTask = new SegmentTask(downloadController, task, segment);
            activeSegmentsList.put(segment.getId(), segmentTask);
        }
    }

    private void runSegmentTasks() {
        for (SegmentTask segWorker : activeSegmentsList.values()) {
            SegmentProcessor
                    .getInstance()
                    .getSegmentExecutor()
                    .execute(segWorker);
        }
    }

    /**
     * Any state other than downloading removes the segment's worker. Once the last one is gone,
     * checkDownloadState decides the task's next state.
     */
    public void segmentStateChanged(Segment segment) {
        if (!segment.isDownloading()) {
            activeSegmentsList.remove(segment.getId());
            checkDownloadState();
        }
    }

    private void checkDownloadState() {
        // Example: three segments, two complete and one in ERROR. The list holds one segment, so
        // its ErrorInfo is copied to the task and the task is set to ERROR. If the open segments
        // hold no ERROR, the task returns to INIT, which regenerates every segment.
        if (activeSegmentsList.isEmpty()) {
            final List<Segment> segments = SegmentProcessor.getInstance().getUnCompletedSegmentsByTaskId(task.getId());
            if (segments.size() == 0) {
                setState(DownloadState.DOWNLOAD_FINISHED);
            } else {
                final Iterator<Segment> itr = segments.iterator();
                while (itr.hasNext()) {
                    Segment segment = itr.next();
                    switch (segment.getDownloadState()) {
                        case ERROR:
                            task.setErrorInfo(segment.getErrorInfo());
                            task.setDownloadState(DownloadState.ERROR);
                            return;
                        default:
                            Log.w(TAG, "Uncompleted segment: " + segment.toString());
                    }
                }
                Log.e(TAG, "Undefined task state. Restart task.");
                setState(DownloadState.INIT);
            }
        }
    }

    private void doRenameFile() {
        new RenameFileTask(downloadController, task).run();
    }


    private void doCheckMD5() {
        // Cache copies and TYPE_URL downloads skip the server hash check and go straight to the
        // rename.
        if (task.existsCacheFile() || task.getDownloadType() == DownloadType.TYPE_URL) {
            downloadController.setTaskState(task, DownloadState.RENAME_TMP_FILE);
        } else if (checkConnect()) {
            new CheckMd5Task(downloadController, task).run();
        }
    }

    private void getTaskFileInfo() throws Exception {
        // The download URL is fetched once and kept on the task. With API keep-alive, the query
        // parameter tryFromApi=true is appended.
        if (task.getDownloadUrl() == null) {
            Uri downloadUrl = downloadController.getCloudRequestExecutor().getDownloadUrl(task);

            if(task.getKeepAlive() == DownloadKeepAlive.API) {
                downloadUrl = downloadUrl.buildUpon()
                        .appendQueryParameter("tryFromApi", "true")
                        .build();
            }
            task.setDownloadUrl(downloadUrl);
        }

        // Content info is resolved when the size is still 0 or the URL is not a direct one.
        if (task.getSize() == 0 || !task.hasDirectDownloadUrl()) {
            downloadController.getCloudRequestExecutor().resolveContentInfo(task);
        }
    }

    private void failTask(Exception e) {
        Log.e(TAG, e.getMessage(), e);
        downloadController.setTaskState(task, DownloadState.ERROR, new ErrorInfo(e));
    }

    private void deleteSegments() {
        SegmentProcessor.getInstance().deleteSegments(task.getId());
        activeSegmentsList.clear();
        task.setLoadedSize(0);
    }

    private void generateNewSegments() {
        deleteSegments();
        SegmentProcessor.getInstance().createSegments(task);
    }

    private void checkSegments() {
        final SegmentProcessor segmentProcessor = SegmentProcessor.getInstance();
        final List<Segment> segments = segmentProcessor.getSegmentsByTaskId(task.getId());
        if (segments.isEmpty()) {
            segmentProcessor.createSegments(task);
        } else {
            task.setLoadedSize(0);
            for (Segment segment : segments) {
                task.incLoadedSize(segment.getLoadedSize());
            }
        }
    }

    private void allocationDiskSpace() throws IOException {
        // The temp file is sized to the full length only when the size is known and no temp file
        // exists yet, so a resumed task keeps its partial data. For a 10485760 byte task,
        // setLength grows the new file to 10485760 bytes.
        if (task.getSize() > 0 && !task.getTmpFile().exists()) {
            // create empty target file
            final File targetFile = FilesUtils.createFile(task.getFolderPath(), task.getTmpFileName());
            final BufferedRandomAccessFile bfile = new BufferedRandomAccessFile(targetFile, "rw", 0);
            try {
                if (targetFile.length() != task.getSize()) {
                    bfile.setLength(task.getSize());
                }
            } finally {
                Utils.closeStream(bfile);
            }
        }
    }

    @Override
    public Task getTask() {
        return task;
    }

}
