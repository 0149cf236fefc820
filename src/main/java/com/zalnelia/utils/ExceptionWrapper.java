/*
 * Installs, at most once, a process-wide uncaught-exception handler; the analytics can be replaced
 * later and the handler always reads the current one.
 */
package com.zalnelia.utils;

/**
 * Reports uncaught exceptions to the analytics set last, then hands them to the handler that was
 * installed before.
 */
public class ExceptionWrapper {

    private static volatile IAnalytics sAnalytics;
    private static boolean sInstalled;

    public static synchronized void setAnalytics(IAnalytics analytics) {
        sAnalytics = analytics;
        if (!sInstalled) {
            sInstalled = true;
            // Captured before replacing it, so each crash still reaches the earlier handler after
            // being reported.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
                IAnalytics current = sAnalytics;
                if (current != null) {
                    try {
                        // A failure while reporting is only logged, so the crash is still passed
                        // on.
                        current.exception(ex);
                    } catch (Throwable t) {
                        Log.e("ExceptionWrapper", t);
                    }
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            });
        }
    }
}
