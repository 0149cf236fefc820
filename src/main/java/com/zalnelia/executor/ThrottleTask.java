/*
 * Throttles a runnable per tag. execute hands it straight to Executor.runInUIThreadAsync when at
 * least timeout ms have passed since the last run; otherwise it schedules it on one shared Timer
 * for the rest of that time. A newer pending runnable replaces the older one, so only the latest
 * runs. currentTimerTask holds the pending task, and a compareAndSet on it decides whether run or
 * cancel wins. shedTimerTask keeps the last scheduled task for cancel.
 */
package com.zalnelia.executor;

import android.os.SystemClock;

import com.zalnelia.runnable.ObjRunnable;
import com.zalnelia.utils.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ThrottleTask {
    private static final String TAG = "ThrottleTask";
    private static final Timer TIMER = new Timer("ThrottleTaskTimer");

    /**
     * Uptime of the last run, 0 until the first, so the first execute runs at once unless timeout
     * exceeds the device uptime.
     */
    private final AtomicLong lastExecuting = new AtomicLong(0);
    /**
     * Delay of the latest pending schedule; needPurge uses it as the idle threshold.
     */
    private final AtomicLong lastDelay = new AtomicLong(0);
    private final AtomicReference<TimerTask> currentTimerTask = new AtomicReference<>(null);
    private final AtomicReference<TimerTask> shedTimerTask = new AtomicReference<>(null);
    private final String tag;

    public ThrottleTask(String tag) {
        this.tag = tag;
    }

    private void executeTask(Runnable runnable) {
        lastExecuting.set(SystemClock.uptimeMillis());
        Log.i(TAG, "Execute runnable task: \"", tag, "\"");
        Executor.runInUIThreadAsync(runnable, 0);
    }

    /**
     * Gets the remaining wait, e.g. timeout 500 with the last run 200 ms ago gives 300. A pending
     * task is cancelled first; if that cancel returns false, this runnable is not scheduled.
     */
    private void executePendingTask(Runnable runnable, long timeout) {
        final TimerTask currentTask = currentTimerTask.get();
        if (currentTask == null || currentTask.cancel()) {
            lastDelay.set(timeout);
            final TimerTaskEx task = new TimerTaskEx(timerTask -> {
                // Runs only while this is still the current task, and clears the slot so the next
                // execute finds nothing pending.
                if (currentTimerTask.compareAndSet(timerTask, null)) {
                    executeTask(runnable);
                    purgeTimerTasks();
                } else {
                    Log.w(TAG, "Concurrent skip runnable task [run]: \"", tag, "\"");
                }
            }) {
                @Override
                public boolean cancel() {
                    // Losing the compareAndSet means run or another cancel already cleared the
                    // slot. The timer task is cancelled anyway, but returning false keeps a
                    // replacement from being scheduled.
                    if (currentTimerTask.compareAndSet(this, null)) {
                        Log.w(TAG, "Skip runnable task: \"", tag, "\"");
                        return super.cancel();
                    } else {
                        super.cancel();
                        Log.w(TAG, "Concurrent cancel runnable task: \"", tag, "\"");
                        return false;
                    }
                }
            };
            if (currentTimerTask.compareAndSet(null, task)) {
                // The previous task's cancel now fails its compareAndSet, because the slot holds
                // the new task, so it only stops that task on the Timer.
                cancelTimerTask(shedTimerTask.getAndSet(task));
                // ThrottleTask.cancel may have cancelled the new task since it was installed, and
                // Timer.schedule would throw for it.
                if (!task.isCancelled()) {
                    try {
                        TIMER.schedule(task, timeout);
                    } catch (Exception e) {
                        //IllegalStateException -- Timer was canceled
                        //IllegalArgumentException -- if delay is negative
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    Log.w(TAG, "This task is already cancelled and cannot be scheduled [start]: \"", tag, "\"");
                }
            } else {
                Log.w(TAG, "Concurrent skip runnable task [start]: \"", tag, "\"");
            }
        }
    }

    /**
     * Example: last run at 1000, lastDelay 300, now 1400 gives 400 > 300, so with nothing pending
     * this returns true.
     */
    public boolean needPurge(long currentTime) {
        return currentTimerTask.get() == null && lastExecuting.get() > 0 && currentTime - lastExecuting.get() > lastDelay.get();
    }

    public void cancel() {
        if (cancelTimerTask(currentTimerTask.getAndSet(null))) {
            Log.v(TAG, "Cancelled current task");
        }
        if (cancelTimerTask(shedTimerTask.getAndSet(null))) {
            Log.v(TAG, "Cancelled scheduled task");
        }
    }

    private boolean cancelTimerTask(TimerTask timerTask) {
        if (timerTask != null) {
            timerTask.cancel();
            return true;
        }
        return false;
    }

    public String getTag() {
        return tag;
    }

    public void execute(Runnable runnable, long timeout) {
        synchronized (this) {
            long currentTime = SystemClock.uptimeMillis();
            long time = currentTime - lastExecuting.get();
            if (time >= timeout) {
                executeTask(runnable);
            } else {
                executePendingTask(runnable, timeout - time);
            }
        }
    }

    public static void purgeTimerTasks() {
        Executor.runInBackground(() -> {
            TIMER.purge();
        });
    }

    public static class TimerTaskEx extends TimerTask {
        private ObjRunnable<TimerTaskEx> runnable;
        private final AtomicBoolean isCancelled = new AtomicBoolean(false);

        public TimerTaskEx(ObjRunnable<TimerTaskEx> runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            Executor.doIfExists(runnable, r -> r.run(this));
        }

        @Override
        public boolean cancel() {
            runnable = null;
            isCancelled.set(true);
            return super.cancel();
        }

        public boolean isCancelled() {
            return isCancelled.get();
        }
    }
}
