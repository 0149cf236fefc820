/*
 * Collects ContentProviderOperation objects in a pending list and applies them as one batch
 * through the download service's provider. Each add calls autoCommit, which flushes at once when
 * the pending count reaches operationsPackMaxSize, or, when a timeout is set, starts one
 * background AutoCommitTask that flushes once the timeout has passed since the last successful
 * batch. flush moves the pending operations out under the list lock and applies them either on the
 * calling thread or on the background queue. The list lock guards the pending operations, while
 * the instance lock guards creation of the single timer task.
 */
package com.lanvilor.sdk.download.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.sdk.download.DownloadService;
import com.lanvilor.sdk.utils.BackgroundExecutor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Класс для группирования и выполнения транзакций.
 */
public class Transaction {
    private static final String TAG = Transaction.class.getName();

    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>(64);
    /**
     * The default of Integer.MAX_VALUE means the size limit in practice never triggers a flush,
     * leaving it to execute, executeAsync or the timer.
     */
    private int operationsPackMaxSize = Integer.MAX_VALUE;
    /**
     * Zero or less disables the timed commit, because autoCommit only schedules a task when this
     * is positive.
     */
    private long autoCommitTimeOut = 0;
    /**
     * Uptime in milliseconds of the last batch that applyBatch finished without
     * OperationApplicationException; it starts at zero, so the first timer run flushes as soon as
     * device uptime exceeds the timeout.
     */
    private final AtomicLong lastCommitted = new AtomicLong(0);
    /**
     * Non-null while a timer task is scheduled or running, which keeps a second task from being
     * started.
     */
    private AutoCommitTask autoCommitTask = null;

    public Transaction(){}

    public Transaction(int operationsPackMaxSize) {
        this();
        setOperationsPackMaxSize(operationsPackMaxSize);
    }

    public void setOperationsPackMaxSize(int operationsPackMaxSize) {
        this.operationsPackMaxSize = operationsPackMaxSize;
        // Re-checks the pending count so that lowering the limit to or below the current size
        // flushes right away.
        autoCommit();
    }

    private void autoCommit(){
        // проверяем не пора ли выполнить все операции
        int size;
        synchronized (mOperations) {
            size = mOperations.size();
        }
        if(size > 0) {
            // With a limit of 10, the tenth add makes size 10 and calls execute, which applies the
            // batch directly off the main thread and on the background queue from the main thread.
            if (size >= operationsPackMaxSize) {
                execute();
            } else if (autoCommitTimeOut > 0) {
                // Synchronizing on the instance means concurrent adds start at most one timer
                // task.
                synchronized (this) {
                    if (autoCommitTask == null) {
                        autoCommitTask = new AutoCommitTask();
                        BackgroundExecutor.runInBackground(autoCommitTask);
                    }
                }
            }
        }
    }

    public void setAutoCommitTimeOut(long millis){
        if (autoCommitTimeOut != millis) {
            autoCommitTimeOut = millis;
            autoCommit();
        }
    }

    private class AutoCommitTask implements  Runnable {

        @Override
        public void run() {
            // Flushes synchronously on the background thread once the timeout has elapsed since
            // the last successful commit; with timeout 2000 and last commit at 10000, a run at
            // 12500 flushes.
            if(SystemClock.uptimeMillis() >= lastCommitted.get() + autoCommitTimeOut){
                flush(false);
            }
            // After a successful flush just above, lastCommitted is now, so this sleeps the whole
            // timeout; with last commit at 11000, timeout 2000 and now 12000, it sleeps 1000 ms.
            long remainingTime = lastCommitted.get() + autoCommitTimeOut - SystemClock.uptimeMillis();
            if(remainingTime > 0){
                SystemClock.sleep(remainingTime);
            }
            // The slot is cleared before autoCommit so that, if operations are still pending, a
            // new task is started for them; with nothing pending the timer stops.
            autoCommitTask = null;
            autoCommit();
        }
    }

    public void add(ContentProviderOperation operation) {
        synchronized (mOperations) {
            mOperations.add(operation);
        }
        autoCommit();
    }

    /**
     * A null or empty whereClause leaves the operation without a selection, so it applies to
     * whatever the URI addresses; the same holds for addDelete.
     */
    public void addUpdate(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
        builder.withValues(values);
        if (!TextUtils.isEmpty(whereClause)) {
            builder.withSelection(whereClause, whereArgs);
        }
        add(builder.build());
    }

    public void addInsert(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
        builder.withValues(values);
        if (!TextUtils.isEmpty(whereClause)) {
            builder.withSelection(whereClause, whereArgs);
        }
        add(builder.build());
    }

    public void addDelete(Uri uri, String whereClause, String[] whereArgs) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
        if (!TextUtils.isEmpty(whereClause)) {
            builder.withSelection(whereClause, whereArgs);
        }
        add(builder.build());
    }

    public void execute() {
        // From the main thread the batch goes to the background queue; on any other thread it is
        // applied before execute returns.
        final boolean isMainThread =
                Thread.currentThread() == Looper.getMainLooper().getThread();
        flush(isMainThread);
    }

    public void executeAsync() {
        flush(true);
    }

    /**
     * Copies and clears the pending list under the lock, so operations added while a batch runs go
     * into the next batch and each operation is applied once.
     */
    private void flush(boolean async) {
        ArrayList<ContentProviderOperation> operations = null;
        synchronized (mOperations) {
            if (mOperations.size() > 0) {
                operations = new ArrayList<>(mOperations);
                mOperations.clear();
            }
        }
        if (operations != null) {
            if (async) {
                executeOperationsAsync(operations);
            } else {
                executeOperations(operations);
            }
        }
    }

    private void executeOperationsAsync(final ArrayList<ContentProviderOperation> operations) {
        BackgroundExecutor.runInBackgroundQueue(new Runnable() {
            @Override
            public void run() {
                executeOperations(operations);
            }
        });
    }

    /**
     * The commit time is only updated on success; on OperationApplicationException the batch is
     * logged and dropped, not re-queued, and the finally clears only the copied list.
     */
    private void executeOperations(ArrayList<ContentProviderOperation> operations) {
        try {
            DownloadService.getInstance().getDownloadProvider().applyBatch(operations);
            lastCommitted.set(SystemClock.uptimeMillis());
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Execute failed: " + e.getMessage(), e);
        } finally {
            operations.clear();
        }
    }
}
