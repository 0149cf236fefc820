package com.zalnelia.runnable;

import androidx.fragment.app.Fragment;

import com.zalnelia.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Runs on a Fragment only while it is still reachable and passes ViewUtils.checkFragment.
 */
public abstract class RunnableOnFragment implements MainThreadRunnable, IRunnableOnView<Fragment> {
    //Weak reference, so that the Fragment can still be garbage collected
    //if this Runnable is leaked.
    private final WeakReference<Fragment> fragmentRef;

    public RunnableOnFragment(Fragment fragment) {
        // Unlike RunnableOnActivity, this always wraps the argument, even when it is null.
        fragmentRef = new WeakReference<>(fragment);
    }

    public Fragment getFragment() {
        return fragmentRef.get();
    }

    @Override
    public void run() {
        Fragment fragment = getFragment();
        if (ViewUtils.checkFragment(fragment)) {
            run(fragment);
        }
    }

    @Override
    public abstract void run(Fragment fragment);
}
