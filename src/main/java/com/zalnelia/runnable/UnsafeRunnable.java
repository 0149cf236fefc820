/*
 * Runnable whose run calls unsafeRun and sends any Throwable to handleError, which by default
 * wraps it in a RuntimeException.
 */
package com.zalnelia.runnable;

public interface UnsafeRunnable extends Runnable {

    void unsafeRun() throws Throwable;

    @Override
    default void run() {
        try {
            unsafeRun();
        } catch (Throwable t) {
            handleError(t);
        }
    }

    default void handleError(Throwable t) {
        throw new RuntimeException(t);
    }

}
