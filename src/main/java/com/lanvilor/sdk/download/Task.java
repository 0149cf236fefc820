/*
 * Holds one download's identity, target location, size, progress, state, timing and error data,
 * plus a string map of extra parameters. setDownloadState drives a ConditionVariable, so other
 * threads can block in waitStateChanged while the task is DOWNLOADING. The state field is volatile
 * and written under the object monitor, and the loaded byte count is atomic for concurrent
 * increments. The ExtraParams map also holds the cache-file path, per-exception retry counts and
 * the keep-alive ordinal. copy builds a detached snapshot with its own map, lock and condition.
 */
package com.lanvilor.sdk.download;

import android.net.Uri;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.lanvilor.sdk.client.MD5Utils;
import com.lanvilor.sdk.download.core.DownloadKeepAlive;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.DownloadType;
import com.lanvilor.sdk.download.core.tasks.ErrorInfo;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The objects of this class contains all information about single file.
 * Task has name, size, etc.
 */
public class Task {
    /**
     * Key constant for pass path cache file param
     */
    public static final String EXTRA_CACHE_FILE = "cacheFile";

    /**
     * Stays null until setId is called.
     */
    private Long id = null;
    private final String sourceId;

    private final String folderPath;
    private final String name;
    private DownloadType downloadType;
    private long size = 0;
    /**
     * Volatile so that readers see the latest state without locking; writes go through the
     * synchronized block in setDownloadState.
     */
    private volatile DownloadState downloadState = DownloadState.NONE;
    private long startedTime = 0;
    private long lastUpdatedTime = 0;
    private ErrorInfo errorInfo;
    private Uri downloadUrl = null;
    private final ExtraParams extraParams = new ExtraParams();
    private Uri directDownloadUrl = null;
    private File cacheFile = null;
    /**
     * Atomic so that several threads can call incLoadedSize without holding a lock.
     */
    private final AtomicLong loadedSize = new AtomicLong(0);
    /**
     * Task itself never acquires this lock; callers coordinate through getLock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Starts open, so waitStateChanged returns at once until the state first becomes DOWNLOADING.
     */
    private final ConditionVariable waitStateChanged = new ConditionVariable(true);

    /**
     * Constructor for URL download task
     *
     * @param url          URL for download file
     * @param folderPath   local absolute path for save downloaded file
     * @param name         file name
     */
    public Task(final Uri url, final String folderPath, final String name) {
        // sourceId is the MD5 of the URL string, so two tasks for the same URL share a sourceId
        // whatever their folder or name.
        this.sourceId = MD5Utils.toMD5(url.toString());
        this.folderPath = folderPath;
        this.name = name;
        this.downloadUrl = url;
        this.downloadType = DownloadType.TYPE_URL;
    }

    /**
     * downloadUrl stays null with this constructor.
     */
    public Task(String sourceId, final String folderPath, final String name, DownloadType downloadType) {
        this.sourceId = sourceId;
        this.folderPath = folderPath;
        this.name = name;
        this.downloadType = downloadType;
    }

    public ReadWriteLock getLock() {
        return lock;
    }

    public Task copy() {

        // The copy gets a fresh lock, condition variable and extras map, but the Uri, File and
        // ErrorInfo objects are shared by reference. A COMPLETED source passes its size as the
        // copy's loaded size.
        final Task copy = new Task(this.getSourceId(),
                                   this.getFolderPath(),
                                   this.getName(),
                                   this.getDownloadType());

        copy.setId(this.getId());
        copy.setSize(this.getSize());
        copy.setLoadedSize(this.getLoadedSize());
        copy.setDownloadState(this.getDownloadState());
        copy.setStartedTime(this.getStartedTime());
        copy.setLastUpdatedTime(this.getLastUpdatedTime());
        copy.setDownloadUrl(this.getDownloadUrl());
        copy.setErrorInfo(this.getErrorInfo());
        copy.getExtraParams().putAll(this.getExtraParams());
        copy.setDirectDownloadUrl(this.getDirectDownloadUrl());
        // Runs after putAll, so the cache-file entry in the copy's extras matches the copied file.
        copy.setCacheFile(this.getCacheFile());

        return copy;
    }

    public ExtraParams getExtraParams() {
        return extraParams;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isDownloading() {
        // Seven states count as downloading; every other state, including PAUSED, returns false.
        switch (getDownloadState()) {
            case INIT:
            case READY:
            case RESUME:
            case DOWNLOADING:
            case DOWNLOAD_FINISHED:
            case CHECK_MD5:
            case RENAME_TMP_FILE:
                return true;

            default:
                return false;

        }
    }

    public boolean isDownloadCompleted() {
        return getDownloadState() == DownloadState.COMPLETED;
    }

    public boolean isStopped() {
        return getDownloadState() == DownloadState.STOPPED;
    }

    public boolean isInQueue() {
        return getDownloadState() == DownloadState.IN_QUEUE;
    }

    public boolean isPaused() {
        return getDownloadState() == DownloadState.PAUSED;
    }

    /**
     * Matches exactly four ordinal values, so reordering the DownloadState constants changes which
     * states return true.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean hasResumedState() {
        // states are matched by their DownloadState ordinal
        switch (getDownloadState().ordinal()) {
            case 5:
            case 11:
            case 12:
            case 13:
                return true;

            default:
                return false;
        }
    }

    public void setDownloadState(DownloadState downloadState) {
        // The monitor makes the compare, assignment and condition update one step, and setting the
        // same state again does nothing. For example, going from DOWNLOADING to PAUSED opens the
        // condition and releases any waiters.
        synchronized (this) {
            if (this.downloadState != downloadState) {
                this.downloadState = downloadState;

                switch (downloadState) {
                    case DOWNLOADING:
                        waitStateChanged.close();
                        break;
                    default:
                        waitStateChanged.open();
                        break;
                }
            }
        }
    }

    public void waitStateChanged() {
        // Waits up to 3000 ms. The result of block is discarded, so the caller cannot tell a state
        // change from a timeout.
        waitStateChanged.block(3000);
    }

    public Uri getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(Uri downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Uri getDirectDownloadUrl() {
        return directDownloadUrl;
    }

    public boolean hasDirectDownloadUrl() {
        return getDirectDownloadUrl() != null;
    }

    public void setDirectDownloadUrl(Uri directDownloadUrl) {
        this.directDownloadUrl = directDownloadUrl;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    public boolean existsCacheFile() {
        return cacheFile != null;
    }

    /**
     * Keeps EXTRA_CACHE_FILE in the extras in step with the field, and removes it when the file is
     * null. Returns this so calls can be chained.
     */
    public Task setCacheFile(File cacheFile) {
        this.cacheFile = cacheFile;

        if (cacheFile != null) {
            getExtraParams().put(EXTRA_CACHE_FILE, cacheFile.getAbsolutePath());
        } else {
            getExtraParams().remove(EXTRA_CACHE_FILE);
        }
        return this;
    }

    public long getLoadedSize() {
        // A COMPLETED task reports its full size whatever the counter holds: with size 1000 and a
        // counter of 900, it returns 1000.
        return getDownloadState() == DownloadState.COMPLETED ? getSize() : loadedSize.get();

    }

    public void setLoadedSize(long loadedSize) {
        this.loadedSize.set(loadedSize);
    }

    public void incLoadedSize(final long size) {
        this.loadedSize.addAndGet(size);
    }

    public String getFolderPath() {
        return folderPath;
    }

    public DownloadType getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(DownloadType downloadType) {
        this.downloadType = downloadType;
    }

    public File getTmpFile() {
        return new File(getFolderPath(), getTmpFileName());
    }

    public File getTargetFile() {
        return new File(getFolderPath(), getName());
    }

    public String getTmpFileName() {
        // A name of "a.mp4" gives ".a.mp4.4tmp" in the same folder.
        return "." + getName() + ".4tmp";
    }


    public long getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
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

    /**
     * The retry count is stored in the extras under the exception class name. It returns 0 when
     * there is no error or no entry, and Integer.parseInt throws on a non-numeric value.
     */
    public int getTryCountByError() {
        final ErrorInfo errorInfo = getErrorInfo();
        if (errorInfo != null) {
            final String countStr = getExtraParams().get(errorInfo.getExceptionClassName());
            if (!TextUtils.isEmpty(countStr)) {
                return Integer.parseInt(countStr);
            }
        }
        return 0;
    }

    /**
     * With no ErrorInfo, nothing is stored and 0 is returned. If the count is 2, "3" is stored and
     * 3 is returned.
     */
    public int incTryCountByError() {
        final ErrorInfo errorInfo = getErrorInfo();
        if (errorInfo != null) {
            final int count = getTryCountByError() + 1;
            getExtraParams().put(errorInfo.getExceptionClassName(), String.valueOf(count));
            return count;
        }
        return 0;
    }

    private static final String KEY_EXTRAS_KEEP_ALIVE = "KEY_EXTRAS_KEEP_ALIVE";

    /**
     * The keep-alive value is stored as an ordinal string; when the key is absent, DEFAULT is
     * returned.
     */
    public DownloadKeepAlive getKeepAlive() {

        final String enumOrdinal = extraParams.get(KEY_EXTRAS_KEEP_ALIVE);

        if (null != enumOrdinal) {
            return DownloadKeepAlive.valueOf(Integer.parseInt(enumOrdinal));
        } else {
            return DownloadKeepAlive.DEFAULT;
        }
    }

    public void setKeepAlive(DownloadKeepAlive keepAlive) {
        extraParams.put(KEY_EXTRAS_KEEP_ALIVE, String.valueOf(keepAlive.ordinal()));
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Task{");
        sb.append("id=").append(id);
        sb.append(", sourceId='").append(sourceId).append('\'');
        sb.append(", folderPath='").append(folderPath).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", downloadType=").append(downloadType.name());
        sb.append(", downloadState=").append(downloadState.name());
        sb.append(", errorInfo=").append(errorInfo != null ? errorInfo.toString() : "");
        sb.append(", size=").append(size);
        sb.append(", loadedSize=").append(loadedSize);
        sb.append(", startedTime=").append(startedTime);
        sb.append(", lastUpdatedTime=").append(lastUpdatedTime);
        sb.append(", cacheFile=").append(cacheFile != null ? cacheFile.getAbsolutePath() : "");
        sb.append(", extraParams=").append(extraParams.toString());
        sb.append(", downloadUrl='").append(downloadUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * A plain HashMap with no synchronization of its own.
     */
    public static class ExtraParams extends HashMap<String, String>{

    }
}
