/*
 * Wraps a scheduled future so callers can block for its result, either letting task failures
 * surface as ExecutionException through getOrThrow or having them logged and getting null through
 * get.
 */
package com.zalnelia.executor;

import com.zalnelia.utils.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncTask<V> implements IAsyncTask {

    private static final String TAG = "AsyncTask";

    private final ScheduledFuture<V> task;

    AsyncTask(ScheduledFuture<V> task) {
        this.task = task;
    }

    public V getOrThrow() throws ExecutionException {
        // Stays null when the wait is interrupted, so null is returned in that case while a task
        // failure still propagates.
        V retVal = null;
        try {
            retVal = task.get();

        } catch (InterruptedException ignored) {
        }
        return retVal;
    }

    public V getOrThrow(long timeoutMillis) throws ExecutionException {
        V retVal = null;
        try {
            // A timeout, like an interrupt, yields null, which cannot be told apart from a task
            // that returned null.
            retVal = task.get(timeoutMillis, TimeUnit.MILLISECONDS);

        } catch (InterruptedException | TimeoutException ignored) {
        }
        return retVal;
    }

    public V get() {
        try {
            return task.get();

        } catch (InterruptedException ignored) {
        } catch (ExecutionException e) {
            Log.e(TAG, e);
        }
        return null;
    }

    public V get(long timeoutMillis) {
        try {
            return task.get(timeoutMillis, TimeUnit.MILLISECONDS);

        } catch (InterruptedException ignored) {
        } catch (ExecutionException | TimeoutException e) {
            Log.e(TAG, e);
        }
        return null;
    }

    /**
     * Blocks until the task finishes and discards its result; failures are only logged by get.
     */
    @Override
    public void await() {
        get();
    }
}
