/*
 * Tracks PreloadMediaTasks by source id and runs each one on the shared background executor.
 * makePreload ignores ids already in the map. stoppedAllTask stops all tasks except the one to
 * keep. stoppedSingleTask and finishedTask each remove a task from both the executor queue and the
 * map, so its id can be preloaded again.
 */
package com.zalnelia.core.handlers.audio;

import com.zalnelia.executor.Executor;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class PreloadExecutor {
    private static final String TAG = PreloadExecutor.class.getCanonicalName();

    private final ConcurrentHashMap<String, PreloadMediaTask> mPreloadTasks
            = new ConcurrentHashMap<String, PreloadMediaTask>();

    public PreloadExecutor() {}

    public void makePreload(PreloadMediaTask.PreloadTaskListener preloadTaskListener, String sourceId, boolean fromSearch, long rangeStart) {
        if (mPreloadTasks.containsKey(sourceId)) return;
        Log.d(TAG, "Start preload task sourceId=" + sourceId);
        PreloadMediaTask task = new PreloadMediaTask(preloadTaskListener, sourceId, fromSearch, rangeStart);
        mPreloadTasks.put(sourceId, task);
        Executor.getBackgroundExecutor().execute(task);
    }

    public void stoppedAllTask(String saveSourceId) {
        // Iterates over a snapshot of the keys because stoppedSingleTask removes map entries
        // during the loop.
        List<String> preloadSourceIdList = new ArrayList<String>(mPreloadTasks.keySet());
        for (String sourceId : preloadSourceIdList) {
            if (!StringUtils.equals(sourceId, saveSourceId)) {
                stoppedSingleTask(mPreloadTasks.get(sourceId));
            }
        }
    }

    public void finishedTask(PreloadMediaTask task) {
        Log.d(TAG, "stopped task sourceId=" + task.getSourceId());
        Executor.getBackgroundExecutor().remove(task);
        mPreloadTasks.remove(task.getSourceId());
    }

    public void stoppedSingleTask(PreloadMediaTask task) {
        // Tasks that are absent or already finished are skipped here; finishedTask is the path
        // that removes finished ones.
        if (task == null || task.isFinished()) return;
        Log.d(TAG, "stopped task sourceId=" + task.getSourceId());
        task.stop();
        Executor.getBackgroundExecutor().remove(task);
        mPreloadTasks.remove(task.getSourceId());
    }

}
