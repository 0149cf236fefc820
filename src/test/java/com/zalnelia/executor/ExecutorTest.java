package com.zalnelia.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.UpdateCacheEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExecutorTest {

    /** Lets real time and the main looper's clock pass together, running what is due. */
    private static void waitAndIdleMainLooper(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls inside one throttle window: the first runs at once, only the latest of the rest later. */
    @Test
    public void throttledRunsMergeToTheLatestCall() throws Exception {
        List<String> runs = Collections.synchronizedList(new ArrayList<>());
        waitAndIdleMainLooper(1000);
        Executor.runInUIThreadThrottle(() -> runs.add("first"), "ExecutorTest.throttle", 300);
        waitAndIdleMainLooper(0);
        Executor.runInUIThreadThrottle(() -> runs.add("second"), "ExecutorTest.throttle", 300);
        Executor.runInUIThreadThrottle(() -> runs.add("third"), "ExecutorTest.throttle", 300);
        waitAndIdleMainLooper(0);
        assertEquals(Collections.singletonList("first"), runs);

        for (int i = 0; i < 100 && runs.size() < 2; i++) {
            waitAndIdleMainLooper(50);
        }
        waitAndIdleMainLooper(300);
        assertEquals(java.util.Arrays.asList("first", "third"), runs);
    }

    /** A delayed background run waits its delay and runs off the main thread. */
    @Test
    public void delayedBackgroundRunWaitsAndLeavesMainThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Thread[] ranOn = new Thread[1];
        long start = System.nanoTime();
        long[] elapsedMs = new long[1];
        Executor.runInBackgroundAsync(() -> {
            ranOn[0] = Thread.currentThread();
            elapsedMs[0] = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            done.countDown();
        }, 200L);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(elapsedMs[0] >= 200);
        assertNotSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }

    /** The task queue keeps order, a delayed task included. */
    @Test
    public void taskQueueRunsInOrder() throws Exception {
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        Executor.runInTaskQueue(() -> { order.add(1); done.countDown(); });
        Executor.runInTaskQueue(() -> { order.add(3); done.countDown(); }, 150);
        Executor.runInTaskQueue(() -> { order.add(2); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList(1, 2, 3), order);
    }

    static class Tick implements IBroadcastEvent {
        final int n;

        Tick(int n) {
            this.n = n;
        }
    }

    /** Events reach subscribers in order, and a filter keeps out events it rejects. */
    @Test
    public void eventsAreFilteredAndDeliveredInOrder() throws Exception {
        List<Integer> received = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        EventHolder<Tick> holder = EventsController.onReceiveEventAsync(this, Tick.class, tick -> {
            received.add(tick.n);
            done.countDown();
        }).setOnAcceptEvent(tick -> tick.n % 2 == 1);
        for (int i = 1; i <= 5; i++) {
            EventsController.sendEvent(new Tick(i));
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        EventsController.unregister(holder);
        assertEquals(java.util.Arrays.asList(1, 3, 5), received);
    }

    public static class CacheSubscriber {
        Thread deliveredOn;

        @Subscribe
        public void onUpdateCache(UpdateCacheEvent event) {
            deliveredOn = Thread.currentThread();
        }
    }

    /** ClearCacheService posts from its worker thread; the fragment subscriber gets it on the main thread. */
    @Test
    public void busPostFromBackgroundIsDeliveredOnMainThread() throws Exception {
        CacheSubscriber subscriber = new CacheSubscriber();
        BusProvider.getInstance().register(subscriber);
        Thread poster = new Thread(() -> BusProvider.getInstance().post(new UpdateCacheEvent()));
        poster.start();
        poster.join();
        waitAndIdleMainLooper(0);
        BusProvider.getInstance().unregister(subscriber);
        assertSame(Looper.getMainLooper().getThread(), subscriber.deliveredOn);
    }
}
