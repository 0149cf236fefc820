package com.zalnelia.executor;

import android.os.Handler;
import android.os.Looper;

import com.zalnelia.runnable.IRunnableOnView;
import com.zalnelia.runnable.ObjCallable;
import com.zalnelia.runnable.ObjRunnable;
import com.zalnelia.runnable.ObjRunnable2;
import com.zalnelia.runnable.RunnableOnView;
import com.zalnelia.runnable.UnsafeCallable;
import com.zalnelia.runnable.UnsafeRunnable;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static runner of the app's work: the UI thread, a background pool, one serial task queue, and
 * throttled runs (one run per tag and time window, the latest call winning).
 * <p>"Async" methods always hand the work over and return; the others run at once when already on
 * the right kind of thread. A failure inside handed-over work is logged, not rethrown.
 */
public final class Executor {
    private static final String TAG = "Executor";

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * At least 4 threads; for example, 8 cores give 16.
     */
    private static final int POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);

    /**
     * Core size equals max and the queue is unbounded, so extra work waits in the queue instead of
     * adding threads, and nothing is rejected.
     */
    private static final ThreadPoolExecutor BACKGROUND_EXECUTOR = new ThreadPoolExecutor(
            POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory("Executor-bg"));

    /**
     * Serial queue: tasks run one after another in the order (and at the time) they were queued.
     */
    private static final ScheduledThreadPoolExecutor TASK_QUEUE =
            new ScheduledThreadPoolExecutor(1, threadFactory("Executor-queue"));

    /**
     * Only waits out delays of background runs, then hands them to the pool.
     */
    private static final ScheduledThreadPoolExecutor DELAY_TIMER =
            new ScheduledThreadPoolExecutor(1, threadFactory("Executor-delay"));

    static {
        // Even core threads end after 30 s idle, so an idle app holds no pool threads.
        BACKGROUND_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private Executor() {
    }

    /**
     * Work of a known type given to doIfExists.
     */
    public interface IExecutable<T> extends ObjRunnable<T> {
        void execute(T object);

        @Override
        default void run(T value) {
            execute(value);
        }
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            // Daemon, so no executor thread keeps the process alive.
            thread.setDaemon(true);
            return thread;
        };
    }

    private static boolean isUIThread() {
        // Compares loopers, so a background thread with its own looper still counts as background.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static Runnable safe(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                Log.e(TAG, t);
            }
        };
    }

    //BACKGROUND=====================================================================================

    public static ThreadPoolExecutor getBackgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }

    public static void runInBackground(Runnable runnable) {
        if (isUIThread()) {
            // Only the UI thread hands off. Any other thread runs the work inline and unwrapped,
            // so exceptions reach the caller.
            runInBackgroundAsync(runnable);
        } else {
            runnable.run();
        }
    }

    public static void runInBackgroundAsync(Runnable runnable) {
        BACKGROUND_EXECUTOR.execute(safe(runnable));
    }

    public static void runInBackgroundAsync(Runnable runnable, long delayMillis) {
        // The timer thread only posts; the work runs in the pool, so a long task never delays
        // other timers.
        DELAY_TIMER.schedule(() -> runInBackgroundAsync(runnable), delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void runInBackgroundThrottle(Runnable runnable, String tag, long timeoutMillis) {
        // The throttled step posts into the pool, so the runnable itself runs in the background.
        throttle(() -> runInBackgroundAsync(runnable), tag, timeoutMillis);
    }

    /**
     * Runs on a thread of its own, outside the pool.
     */
    public static void runAsyncThread(Runnable runnable) {
        new Thread(safe(runnable), "Executor-async").start();
    }

    //TASK QUEUE=====================================================================================

    public static void runInTaskQueue(Runnable runnable) {
        TASK_QUEUE.execute(safe(runnable));
    }

    public static void runInTaskQueue(Runnable runnable, long delayMillis) {
        // Tasks run by due time, so a task queued later with no delay can run before this one.
        TASK_QUEUE.schedule(safe(runnable), delayMillis, TimeUnit.MILLISECONDS);
    }

    //UI THREAD======================================================================================

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    public static void runInUIThread(Runnable runnable) {
        if (isUIThread()) {
            // Inline and unwrapped here, so exceptions reach the caller.
            runnable.run();
        } else {
            runInUIThreadAsync(runnable);
        }
    }

    /**
     * Runs only while the UI component is still alive (see ViewUtils.checkUIComponent).
     */
    public static <T> void runInUIThread(T uiComponent, IRunnableOnView<T> runnable) {
        runInUIThread(onView(uiComponent, runnable));
    }

    public static void runInUIThreadAsync(Runnable runnable) {
        // Posted even from the UI thread, so it runs after the current message is done.
        MAIN_HANDLER.post(safe(runnable));
    }

    public static void runInUIThreadAsync(Runnable runnable, long delayMillis) {
        MAIN_HANDLER.postDelayed(safe(runnable), delayMillis);
    }

    public static <T> void runInUIThreadAsync(T uiComponent, IRunnableOnView<T> runnable) {
        runInUIThreadAsync(onView(uiComponent, runnable));
    }

    public static <T> void runInUIThreadAsync(T uiComponent, IRunnableOnView<T> runnable, long delayMillis) {
        runInUIThreadAsync(onView(uiComponent, runnable), delayMillis);
    }

    public static void runInUIThreadThrottle(Runnable runnable, String tag, long timeoutMillis) {
        throttle(runnable, tag, timeoutMillis);
    }

    public static <T> void runInUIThreadThrottle(T uiComponent, IRunnableOnView<T> runnable, String tag, long timeoutMillis) {
        throttle(onView(uiComponent, runnable), tag, timeoutMillis);
    }

    private static <T> Runnable onView(T uiComponent, IRunnableOnView<T> runnable) {
        return new RunnableOnView<T>(uiComponent) {
            @Override
            public void run(T view) {
                runnable.run(view);
            }
        };
    }

    /**
     * The first call for a tag runs at once (posted to the UI thread); calls inside the timeout
     * window after a run are merged into one run of the latest runnable at the end of the window.
     */
    private static void throttle(Runnable runnable, String tag, long timeoutMillis) {
        // Idle entries whose window has passed are dropped first, so the map does not grow with
        // one-off tags.
        ThrottleController.purgeThrottleTasks();
        // Wrapped before throttling, so a failure in the winning run is logged.
        ThrottleController.getThrottleTask(tag).execute(safe(runnable), timeoutMillis);
    }

    //OBJECT HELPERS=================================================================================

    /**
     * Runs the action with the object when it is not null; tells whether it ran.
     */
    public static <T> boolean doIfExists(T object, ObjRunnable<T> runnable) {
        if (object != null) {
            runnable.run(object);
            return true;
        }
        return false;
    }

    public static <T1, T2> boolean doIfExists2(T1 object1, T2 object2, ObjRunnable2<T1, T2> runnable) {
        if (object1 != null && object2 != null) {
            runnable.run(object1, object2);
            return true;
        }
        return false;
    }

    public static <T> void doIfExistsAsync(T object, ObjRunnable<T> runnable) {
        if (object != null) {
            // The null check happens now; the action runs later on the UI thread with the captured
            // reference.
            runInUIThreadAsync(() -> runnable.run(object));
        }
    }

    public static <T> void doIfExistsInBackgroundAsync(T object, ObjRunnable<T> runnable) {
        if (object != null) {
            runInBackgroundAsync(() -> runnable.run(object));
        }
    }

    public static <C> void doIfCast(Object object, Class<C> clazz, ObjRunnable<C> runnable) {
        if (clazz.isInstance(object)) {
            runnable.run(clazz.cast(object));
        }
    }

    public static <C> void doIfCast(Object object, Class<C> clazz, ObjRunnable<C> runnable, Runnable otherwise) {
        if (clazz.isInstance(object)) {
            runnable.run(clazz.cast(object));
        } else {
            otherwise.run();
        }
    }

    public static <C> void doIfCastAsync(Object object, Class<C> clazz, ObjRunnable<C> runnable) {
        if (clazz.isInstance(object)) {
            // Checked and cast on the calling thread; only the action is posted.
            C cast = clazz.cast(object);
            runInUIThreadAsync(() -> runnable.run(cast));
        }
    }

    public static <T, V> V getIfExists(T object, ObjCallable<T, V> callable) {
        return getIfExists(object, callable, null);
    }

    /**
     * defValue also stands in for a null result of the callable.
     */
    public static <T, V> V getIfExists(T object, ObjCallable<T, V> callable, V defValue) {
        if (object != null) {
            V value = callable.call(object);
            // A null result falls back to defValue too, so callers cannot tell it from a null
            // object.
            if (value != null) return value;
        }
        return defValue;
    }

    public static <C> C getIfCast(Object object, Class<C> clazz) {
        return clazz.isInstance(object) ? clazz.cast(object) : null;
    }

    public static <C, V> V getIfCast(Object object, Class<C> clazz, ObjCallable<C, V> callable) {
        return getIfCast(object, clazz, callable, null);
    }

    public static <C, V> V getIfCast(Object object, Class<C> clazz, ObjCallable<C, V> callable, V defValue) {
        // A failed cast acts as a null object, so defValue is returned.
        return getIfExists(getIfCast(object, clazz), callable, defValue);
    }

    //SAFE CALLS=====================================================================================

    public static void doSafe(UnsafeRunnable runnable) {
        try {
            runnable.unsafeRun();
        } catch (Throwable t) {
            Log.e(TAG, t);
        }
    }

    /**
     * Returns null when the call fails; the failure is logged.
     */
    public static <V> V getSafe(UnsafeCallable<V> callable) {
        try {
            return callable.unsafeCall();
        } catch (Throwable t) {
            Log.e(TAG, t);
            // To the caller, a failure looks the same as a null result.
            return null;
        }
    }

    public static void dumpCurrentStack(String reason, boolean silently) {
        PackageUtils.dumpCurrentStack(reason, silently);
    }
}
