/*
 * One byte range of a download task, holding inclusive begin and end offsets, the bytes loaded so
 * far, its own download state and error info. getStartFrom gives the offset to resume from. The
 * state predicates group DownloadState values into downloading, stopped-and-resumable, and queued.
 */
package com.lanvilor.sdk.download;

import androidx.annotation.NonNull;

import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.tasks.ErrorInfo;

public class Segment {
    /**
     * Null until an id is assigned with setId.
     */
    private Long id;
    private final long taskId;
    private long begin;
    private long end;
    /**
     * volatile, so a state set on one thread is visible to reads on others; a new segment starts
     * IN_QUEUE.
     */
    private volatile DownloadState downloadState = DownloadState.IN_QUEUE;
    private long lastUpdatedTime = 0;
    private long loadedSize = 0;
    private ErrorInfo errorInfo;

    public Segment(Long taskId) {
        this.taskId = taskId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Returns begin while nothing is loaded and begin + loadedSize - 1 otherwise. With begin 1000
     * and 500 bytes loaded it returns 1499, the last loaded byte, so that byte is fetched again.
     */
    public long getStartFrom() {
        long ret = getBegin();
        if (getLoadedSize() > 0) {
            ret += getLoadedSize() - 1;
        }

        return ret;
    }

    public long getLoadedSize() {
        return loadedSize;
    }

    /**
     * Both ends are inclusive, so begin 0 and end 1023 give 1024 bytes.
     */
    public long getSize() {
        return end - begin + 1;
    }

    public void setLoadedSize(long loadedSize) {
        this.loadedSize = loadedSize;
    }

    /**
     * Adds a chunk to the total rather than replacing it; 500 loaded plus a 200-byte chunk gives
     * 700.
     */
    public void incLoadedSize(long loadedSize) {
        this.loadedSize += loadedSize;
    }

    /**
     * True only for the seven states listed. Every other state, including IN_QUEUE, PAUSED and
     * ERROR, counts as not downloading.
     */
    public boolean isDownloading() {
        DownloadState ds = getDownloadState();
        boolean ret;
        switch (ds) {
            case INIT:
            case READY:
            case RESUME:
            case DOWNLOADING:
            case DOWNLOAD_FINISHED:
            case CHECK_MD5:
            case RENAME_TMP_FILE:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }
    /**
     * True for ERROR, PAUSED and WAIT_FOR_CONNECT. None of these is in isDownloading's list, so no
     * state makes both predicates true.
     */
    public boolean hasResumedState() {
        DownloadState ds = getDownloadState();
        boolean ret;
        switch (ds) {
            case ERROR:
            case PAUSED:
            case WAIT_FOR_CONNECT:
                ret = true;
                break;
            default:
                ret = false;
        }

        return ret;
    }

    public boolean isInQueue() {
        return getDownloadState() == DownloadState.IN_QUEUE;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(@NonNull DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        // Leaves out lastUpdatedTime and errorInfo. downloadState.name() needs a non-null state,
        // which the IN_QUEUE start value and setDownloadState's @NonNull parameter expect.
        return "Segment{" +
                "id=" + id +
                ", taskId=" + taskId +
                ", begin=" + begin +
                ", end=" + end +
                ", downloadState=" + downloadState.name() +
                ", loadedSize=" + loadedSize +
                '}';
    }
}
