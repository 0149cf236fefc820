/*
 * Runs a task in a fixed order through safeExecute: onBeforeStart, then run, then onComplete, with
 * any Throwable sent to handleError and onFinished called in every case. The default handleError
 * logs the error and rethrows it wrapped, so onFinished runs before that RuntimeException leaves.
 */
package com.zalnelia.runnable;

import com.zalnelia.utils.Log;

public interface ITask {

    void run() throws Throwable;

    default void safeExecute() {
        try {
            onBeforeStart();
            run();
            onComplete();
        } catch (Throwable t) {
            handleError(t);
        } finally {
            onFinished();
        }
    }

    default void onBeforeStart() throws Throwable { }
    default void onComplete() { }
    default void onFinished() { }
    default void handleError(Throwable t) {
        Log.e(Log.getTag(this), t);
        throw new RuntimeException(t);
    }

    /**
     * These three default methods ignore their argument and return this unchanged.
     */
    default ITask onComplete(ITask task) { return this; }
    default ITask onError(ObjRunnable<Throwable> throwableCallback) { return this; }
    default ITask onFinished(ITask task) { return this; }

    static ITask wrap(Runnable runnable) { return runnable::run; }

}
