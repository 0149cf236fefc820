/*
 * Runnable whose stop() sets a flag that execute() can poll through isStopped, then blocks the
 * caller, checking every 100 ms, until run has returned. finished is set in a finally block, so it
 * turns true even when execute throws.
 */
package com.zalnelia.platform;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CancelableRunnable implements Runnable {

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicBoolean finished = new AtomicBoolean(false);

    @Override
    public void run() {
        try {
            execute();
        } finally {
            finished.set(true);
        }
    }

    public abstract void execute();

    public void stop() {
        stopped.set(true);
        try {
            while (!finished.get()) {
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
        }
    }

    public boolean isFinished() {
        return finished.get();
    }

    public boolean isStopped() {
        return stopped.get();
    }
}
