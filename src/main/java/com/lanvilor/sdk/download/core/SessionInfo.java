/*
 * Tracks one numbered download session. The session id is read from the default SharedPreferences
 * on construction. startNewSession clears all three task maps, increments the id and writes it
 * back. addTask registers tasks, taskFinished files them as completed or failed, and
 * isSessionCompleted compares those counts. The preferences are reached through
 * DownloadService.getInstance(), so that instance must be available whenever a SessionInfo is
 * built or a new session starts.
 */
package com.lanvilor.sdk.download.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanvilor.sdk.download.DownloadService;
import com.lanvilor.sdk.download.Task;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionInfo {

    private final static String TAG = SessionInfo.class.getName();

    private final static String SESSION_ID_KEY = "download_manager.session_id";

    private final AtomicInteger sessionId = new AtomicInteger(0);

    private final ConcurrentHashMap<Long, Task> allTasks = new ConcurrentHashMap<Long, Task>(64);

    private final ConcurrentHashMap<Long, Task> completedTasks = new ConcurrentHashMap<Long, Task>(64);

    private final ConcurrentHashMap<Long, Task> failedTasks = new ConcurrentHashMap<Long, Task>(64);

    public SessionInfo() {
        restoreSession();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(DownloadService.getInstance());
    }

    private void restoreSession() {
        // A session id that was never saved reads as 0.
        final int session = getPreferences().getInt(SESSION_ID_KEY, 0);
        Log.d(TAG, "Restore session: " + session);
        sessionId.set(session);
    }

    private void saveSession() {
        // apply() writes the new id in the background, so this call does not wait for the disk.
        getPreferences().edit().putInt(SESSION_ID_KEY, getSessionId()).apply();
    }

    public int getSessionId() {
        return sessionId.get();
    }

    public void startNewSession() {
        completedTasks.clear();
        failedTasks.clear();
        allTasks.clear();
        sessionId.incrementAndGet();
        saveSession();
        Log.d(TAG, "Start new session: " + getSessionId());
    }

    public int getAllTasksCount() {
        return allTasks.size();
    }

    public boolean isTaskExists(Long id) {
        return allTasks.containsKey(id);
    }

    public void addTask(Task task) {
        allTasks.put(task.getId(), task);
    }

    /**
     * Only COMPLETED and STOPPED are recorded, and any other state leaves the task unfiled.
     * Finishing the same id again replaces its entry.
     */
    public void taskFinished(Task task) {
        switch (task.getDownloadState()) {
            case COMPLETED:
                completedTasks.put(task.getId(), task);
                break;
            case STOPPED:
                failedTasks.put(task.getId(), task);
                break;
        }
    }

    public int getCompletedTasksCount() {
        return completedTasks.size();
    }

    public boolean isCompletedTaskExists(Long id) {
        return completedTasks.containsKey(id);
    }

    public int getFailedTasksCount() {
        return failedTasks.size();
    }

    public boolean isFailedTaskExists(Long id) {
        return failedTasks.containsKey(id);
    }

    public boolean isSessionCompleted() {
        // For example, 5 tasks with 3 completed and 2 failed gives true. An empty session always
        // gives false.
        return getAllTasksCount() > 0 && getAllTasksCount() == getCompletedTasksCount() + getFailedTasksCount();
    }

}
