package com.lanvilor.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background threads of the SDK: a growing pool for independent work and one queue whose tasks
 * run one after another in the order they were given.
 */
public class BackgroundExecutor {

    /**
     * Threads are created as needed and reused while idle, so independent tasks never wait on each
     * other.
     */
    private static final ExecutorService sPool = Executors.newCachedThreadPool(threadFactory("SdkBackground #"));
    /**
     * One thread only: queued tasks never overlap, and each sees what the earlier ones did.
     */
    private static final ExecutorService sQueue = Executors.newSingleThreadExecutor(threadFactory("SdkQueue #"));

    public static void runInBackground(Runnable runnable) {
        sPool.execute(runnable);
    }

    public static void runInBackgroundQueue(Runnable runnable) {
        sQueue.execute(runnable);
    }

    private static ThreadFactory threadFactory(final String namePrefix) {
        return new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                // Numbering starts at 1 for each factory, e.g. "SdkBackground #1", "SdkBackground
                // #2".
                return new Thread(runnable, namePrefix + mCount.getAndIncrement());
            }
        };
    }
}
