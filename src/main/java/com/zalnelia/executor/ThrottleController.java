/*
 * Keeps one ThrottleTask per tag in a static map, created on first request and removed once idle.
 * All map access holds the map's own monitor, so lookups and purges do not interleave.
 */
package com.zalnelia.executor;

import android.os.SystemClock;

import com.zalnelia.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ThrottleController {
    private static final HashMap<String, ThrottleTask> sThrottleInfoMap = new HashMap<>(128);

    /**
     * Caller must hold the map lock. Values are copied first so entries can be removed during the
     * loop, each judged against one uptime reading; the shared Timer is purged only when something
     * was removed.
     */
    private static void purgeThrottleInfoMap() {
        long time = SystemClock.uptimeMillis();
        int count = 0;
        ArrayList<ThrottleTask> throttleTasks = new ArrayList<>(sThrottleInfoMap.values());
        for (ThrottleTask throttleTask : throttleTasks) {
            if (throttleTask.needPurge(time)) {
                throttleTask.cancel();
                sThrottleInfoMap.remove(throttleTask.getTag());
                count++;
            }
        }
        if (count > 0) {
            Log.v("ThrottleTask", "Purged throttle tasks: " + count + "; left: " + sThrottleInfoMap.size());
            ThrottleTask.purgeTimerTasks();
        }
    }

    public static void purgeThrottleTasks() {
        synchronized (sThrottleInfoMap) {
            purgeThrottleInfoMap();
        }
    }

    public static ThrottleTask getThrottleTask(String tag) {
        synchronized (sThrottleInfoMap) {
            ThrottleTask throttleTask = sThrottleInfoMap.get(tag);
            if (throttleTask == null) {
                throttleTask = new ThrottleTask(tag);
                sThrottleInfoMap.put(tag, throttleTask);
            }
            return throttleTask;
        }
    }
}
