/*
 * Storage contract for download tasks. It adds a task and returns a Long id, looks tasks up by id
 * or by source id and download type, updates and deletes them, and filters them by state, by type
 * and state lists, and by an optional save address.
 */
package com.lanvilor.sdk.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.DownloadType;

import java.util.List;

public interface ITaskProcessor {

    Long addTask(@NonNull Task task);
    Task getTask(@NonNull String sourceId, @NonNull DownloadType downloadType);
    Task getTask(long id);
    void updateTask(@NonNull Task task);
    void deleteTask(long id);
    List<Task> getTasksByState(@NonNull DownloadState downloadState);
    List<Task> getTasks(@NonNull DownloadType[] downloadTypes,
                               @NonNull DownloadState[] downloadStates, @Nullable String saveAddress);

    void clearForTest();
}
