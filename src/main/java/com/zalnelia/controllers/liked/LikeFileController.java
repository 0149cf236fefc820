/*
 * Singleton that tracks which tracks the user has liked and schedules background work to move
 * their cached files into or out of the liked cache. On creation and on reload, likedSet is
 * refilled asynchronously from the files in the user's liked-tracks folder. like and unlike update
 * the set at once, stop any task still registered for that source id, and submit a LikeTask or
 * RemoveLikedTask to a pool of four threads. Every public check is gated by the liked-feature
 * setting, which is read once.
 */
package com.zalnelia.controllers.liked;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.zalnelia.cache.CacheSettings;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.core.CursorWrapperEx;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.lib.core.R;
import com.zalnelia.platform.CancelableRunnable;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.UserUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LikeFileController {

    private static final String TAG = LikeFileController.class.getName();

    private static final String KEY_FIRST_TAP_ON_LIKE = "KEY_FIRST_TAP_ON_LIKE";

    /**
     * Numbers pool threads from 1, so each new thread gets a distinct name.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "LikeBackgroundThread #" + mCount.getAndIncrement());
        }
    };

    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;

    static {
        // Four core threads that are allowed to time out after 10 idle seconds, so the pool holds
        // no threads while there is no liked work.
        THREAD_POOL_EXECUTOR = new ScheduledThreadPoolExecutor(4, sThreadFactory);
        THREAD_POOL_EXECUTOR.setKeepAliveTime(10, TimeUnit.SECONDS);
        THREAD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR.setMaximumPoolSize(4);
    }

    /**
     * One entry per source id, holding the latest task submitted for it. A reference whose task
     * has been collected counts as nothing to stop.
     */
    private final ConcurrentHashMap<String, WeakReference<CancelableRunnable>> activeTaskList;
    /**
     * Used as a concurrent set, with the source id as both key and value.
     */
    private final ConcurrentHashMap<String, String> likedSet;
    /**
     * null means the setting has not been read yet; isEnabledLiked fills it on first use.
     */
    private Boolean isEnabledLiked;

    private static final SuspendValue<LikeFileController> instance = new SuspendValue<>(LikeFileController::new);

    public static LikeFileController getInstance() {
        return instance.get();
    }

    private LikeFileController() {
        activeTaskList = new ConcurrentHashMap<>();
        likedSet = new ConcurrentHashMap<>(128);
        isEnabledLiked = null;
        loadLiked();
    }

    public void reload() {
        loadLiked();
    }

    private void loadLiked() {
        Executor.runInBackgroundAsync(() -> {
            // The set is cleared before the folder is read, so isLiked can return false for liked
            // tracks until this background read has finished.
            likedSet.clear();
            CloudFolder folder = FolderProcessor.getCloudFolder(
                    UserUtils.getLikedTracksFolderId(), false, false);

            // If the folder is missing, the set stays empty.
            if (folder != null) {
                CursorWrapperEx cursor = FileProcessor.getFilesCursorByParentId(folder, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String value = cursor.getString("source_id");
                            likedSet.put(value, value);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * The offline toast appears only once: the preference defaults to true and is then set to
     * false. Local source ids never show the toast and do not use up that first tap.
     */
    public void showToastAndChange(String currentSourceId) {
        // check first tap on like button
        // check offline item
        if (isEnabledLiked() && isFirstClickOnLike() && !CloudObject.isLocalSourceId(currentSourceId)) {
            Executor.runInUIThreadAsync(() ->
                    Toast.makeText(PackageUtils.getAppContext(), R.string.tracks_in_offline, Toast.LENGTH_LONG).show());
            changeFirstClickOnLike();
        }
    }

    public boolean isLiked(String sourceId) {
        return isEnabledLiked() && likedSet.containsKey(sourceId);
    }

    /**
     * The set is updated before the task is queued, so isLiked reports the new state immediately.
     * The isLiked check also means a repeated like does nothing.
     */
    public void like(String sourceId) {
        if (isEnabledLiked()
                && !isLiked(sourceId)) {
            likedSet.put(sourceId, sourceId);
            // to cancel all task with same sourceId
            stopAllTask(sourceId);

            // separated task for sourceId
            LikeTask task = new LikeTask(sourceId);
            // The task is registered before it runs, so a quick unlike can stop it through
            // stopAllTask.
            activeTaskList.put(sourceId, new WeakReference<>(task));
            THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    public void unlike(String sourceId) {
        if (isEnabledLiked() && isLiked(sourceId)) {
            likedSet.remove(sourceId);
            // to cancel all task with same sourceId
            stopAllTask(sourceId);

            // separated task for sourceId
            RemoveLikedTask task = new RemoveLikedTask(sourceId);
            activeTaskList.put(sourceId, new WeakReference<CancelableRunnable>(task));
            THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    /**
     * Stops the registered task if its reference still holds it, then drops the entry so the
     * caller can register the new task.
     */
    private void stopAllTask(String sourceId) {
        if (activeTaskList.containsKey(sourceId)) {
            WeakReference<CancelableRunnable> taskRef = activeTaskList.get(sourceId);
            if (taskRef != null) {
                CancelableRunnable task = taskRef.get();
                if (task != null) {
                    task.stop();
                }
            }

            activeTaskList.remove(sourceId);
        }
    }

    private boolean isFirstClickOnLike() {
        SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
        return preferences.getBoolean(KEY_FIRST_TAP_ON_LIKE, true);
    }

    private void changeFirstClickOnLike() {
        SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(KEY_FIRST_TAP_ON_LIKE, false);
        edit.apply();
    }

    /**
     * The first value read from CacheSettings is kept for the controller's lifetime.
     */
    private boolean isEnabledLiked() {
        if (isEnabledLiked == null) {
            isEnabledLiked = CacheSettings.isLikedEnabled();
        }
        return isEnabledLiked;
    }
}
