package com.zalnelia.utils;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import zalnelia.adsbase.interstitial.InterstitialManager;

/**
 * Tracks the app's activities through the lifecycle callbacks; the Application registers the
 * single instance. The top activity is the most recently created or resumed one not yet destroyed;
 * the visible activity is the last one started and not yet stopped. When an activity starts while
 * none was visible, the app comes back to the foreground: ACTION_APP_RESUME is sent and the resume
 * interstitial flow runs.
 */
public class ActivityLifecycleManager extends OnActivityLifecycleCallbackBase {

    private static final ActivityLifecycleManager sInstance = new ActivityLifecycleManager();

    // Weak references, so a tracked activity can still be collected.
    private final ArrayList<WeakReference<Activity>> activities = new ArrayList<>();
    private WeakReference<Activity> visibleActivity;
    /**
     * Starts false, so the first activity start of the process does not count as a return to the
     * foreground.
     */
    private boolean inBackground;

    public static ActivityLifecycleManager getInstance() {
        return sInstance;
    }

    public synchronized Activity getTopActivity() {
        // Walks from the newest entry and skips entries whose activity has been collected.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (activity != null) {
                return activity;
            }
        }
        return null;
    }

    public synchronized Activity getVisibleActivity() {
        return visibleActivity != null ? visibleActivity.get() : null;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The end of the list is what getTopActivity reads as the top.
        moveToTop(activity);
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        // Set before the foreground check, so getVisibleActivity already returns this activity
        // when the resume flow runs.
        visibleActivity = new WeakReference<>(activity);
        // Only the first start after the app went to the background gets here. A configuration
        // change leaves the flag false.
        if (inBackground) {
            inBackground = false;
            BroadcastManager.sendLocalBroadcast(PackageUtils.ACTION_APP_RESUME);
            InterstitialManager.showOnResume(activity);
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        moveToTop(activity);
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Another activity may already have started on top; only the one stopping is cleared.
        if (getVisibleActivity() == activity) {
            visibleActivity = null;
            // Nothing else is on screen, unless the activity is only being re-created.
            inBackground = !activity.isChangingConfigurations();
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        remove(activity);
    }

    private void moveToTop(Activity activity) {
        // Removing first keeps each activity in the list at most once.
        remove(activity);
        activities.add(new WeakReference<>(activity));
    }

    private void remove(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity item = iterator.next().get();
            // Collected entries are dropped on the way.
            if (item == null || item == activity) {
                iterator.remove();
            }
        }
    }
}
