/*
 * A Runnable that also exposes the Task it works on.
 */
package com.lanvilor.sdk.download.core.tasks;

import com.lanvilor.sdk.download.Task;

public interface ITaskRunnable extends Runnable {
    Task getTask();
}
