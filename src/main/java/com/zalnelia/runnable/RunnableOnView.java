package com.zalnelia.runnable;

import com.zalnelia.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Runs on a UI component only while it is still reachable and passes ViewUtils.checkUIComponent.
 */
public abstract class RunnableOnView<T> implements MainThreadRunnable {

    //Weak reference, so that the UI component can still be garbage collected
    //if this Runnable is leaked.
    private final WeakReference<T> viewRef;

    public RunnableOnView(T uiComponent) {
        viewRef = new WeakReference<>(uiComponent);
    }

    public T getView() { return viewRef.get(); }

    @Override
    public void run() {
        T view = getView();
        // The null check covers a component already collected or passed in as null.
        if (view != null && ViewUtils.checkUIComponent(view)) {
            run(view);
        }
    }

    public abstract void run(T view);
}
