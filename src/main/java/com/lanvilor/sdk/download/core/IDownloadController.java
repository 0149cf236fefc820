/*
 * Declares the contract between the download worker runnables and the object that owns them.
 * Workers report back through setTaskState, setSegmentState and downloadProgress, and reach the
 * server through getCloudRequestExecutor. Callers start downloads, look tasks up by id or source
 * id, and pause, resume or stop them. The count and exists methods have the same signatures as the
 * ones in SessionInfo.
 */
package com.lanvilor.sdk.download.core;

import android.net.Uri;

import com.lanvilor.sdk.download.Segment;
import com.lanvilor.sdk.download.Task;
import com.lanvilor.sdk.download.core.tasks.ErrorInfo;

import java.io.File;
import java.util.List;

public interface IDownloadController {

    int getSessionId();

    ICloudRequestExecutor getCloudRequestExecutor();

    void pauseAll(DownloadState state);

    void pauseAll(DownloadState state, ErrorInfo errorInfo);

    void stopAll();

    void downloadProgress(Task task);

    void setTaskState(Task task, DownloadState state);

    void setTaskState(Task task, DownloadState state, ErrorInfo info);

    void setSegmentState(Task task, Segment segment, DownloadState state);

    void tryRestartTask(Task task);

    /**
     * Each download overload returns a Long, the same type that resume, stop, pause and getTask
     * take as a task id.
     */
    Long download(String sourceId, String filename, String destination, DownloadType downloadType);

    Long download(String sourceId, String filename, String destination, DownloadType downloadType, File targetFile);

    Long download(Uri mediaUri, String filename, String destination);

    Task query(String sourceId, DownloadType downloadType);

    List<Task> query(DownloadType[] downloadTypes, DownloadState[] states, String saveAddress);

    boolean resume(Long id);

    boolean stop(Long id);

    boolean pause(Long id, DownloadState pauseState);

    boolean pause(Long id, DownloadState pauseState, ErrorInfo errorInfo);

    Task getTask(Long id);

    Task getActiveTask(String sourceId);

    Task getActiveTask(Long id);

    Task getTask(String sourceId);

    void resumeAll();

    int getAllTasksCount();

    boolean isTaskExists(Long id);

    int getCompletedTasksCount();

    boolean isCompletedTaskExists(Long id);

    int getFailedTasksCount();

    boolean isFailedTaskExists(Long id);
}
