package com.zalnelia.runnable;

import android.app.Activity;

import com.zalnelia.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Main-thread runnable that holds an Activity through a weak reference. run calls the abstract
 * run(Activity) only when ViewUtils.checkActivity accepts the current referent.
 */
public abstract class RunnableOnActivity implements MainThreadRunnable, IRunnableOnView<Activity> {
    //Weak reference, so that the Activity can still be garbage collected
    //if this Runnable is leaked.
    private final WeakReference<Activity> activityRef;

    protected RunnableOnActivity(Activity uiComponent) {
        // A null activity leaves the reference null, so getActivity returns null and checkActivity
        // decides.
        activityRef = uiComponent != null ? new WeakReference<>(uiComponent) : null;
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    @Override
    public void run() {
        Activity activity = getActivity();
        if (ViewUtils.checkActivity(activity)) {
            run(activity);
        }
    }

    @Override
    public abstract void run(Activity activity);
}
