/*
 * Contract for item views that show progress: download state, progress value and mode, ready flag,
 * size text and visibility. It also covers source ids, the overflow button and a callback for
 * progress updates.
 */
package com.zalnelia.views.items;

public interface IProgressItem {
    /**
     * These action and extra key names are implicitly static final constants, so any
     * implementation or caller can share them.
     */
    String ACTION_CONTENT_LOADING = "ACTION_CONTENT_LOADING";
    String EXTRA_SOURCE_ID = "EXTRA_SOURCE_ID";
    String EXTRA_VISIBLE = "EXTRA_VISIBLE";
    String EXTRA_MAX_TIME = "EXTRA_MAX_TIME";
    long TIME_MAX_CONTENT_LOADING = 20000l; // 20 sec


    void setDownloading(boolean downloading);

    void setProgress(int progress);

    void setIndeterminate(boolean indeterminate);

    void setProgressVisible(boolean visible);

    void setContentProgressVisible(boolean visible, long maxTime);

    boolean isReady();

    void setReady(boolean ready);

    void setSize(String size);

    void setProgressUpdateCallback(IProgressItem.IProgressUpdateCallback callback);

    /**
     * Sets whether the progress is being updated or not
     *
     * @param updating true - enable progress updates, false - disable progress updates
     */
    boolean setProgressUpdating(boolean updating);

    boolean isProgressUpdatingEnabled();

    boolean isProgressVisible();

    void setLocalSourceId(String sourceId);

    void setOverflowButtonVisible(boolean visible);

    void setSourceId(String sourceId);

    /**
     * Implicitly static nested interface. Each update carries a long key and a long progress
     * value.
     */
    interface IProgressUpdateCallback {
        void onProgressUpdated(long keyField, long progress);
    }
}
