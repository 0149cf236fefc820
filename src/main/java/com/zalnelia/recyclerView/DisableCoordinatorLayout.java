/*
 * A CoordinatorLayout that can stop intercepting touches. While touch scrolling is disabled,
 * onInterceptTouchEvent returns false without calling the base class, so its own interception,
 * including that of child behaviors, is skipped.
 */
package com.zalnelia.recyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class DisableCoordinatorLayout extends CoordinatorLayout {

    /**
     * Defaults to true, keeping the normal interception until it is switched off.
     */
    private boolean mTouchScrollEnabled = true;

    public DisableCoordinatorLayout(@NonNull Context context) {
        super(context);
    }

    public DisableCoordinatorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableCoordinatorLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isTouchScrollEnabled() {
        return mTouchScrollEnabled;
    }

    public void setTouchScrollEnabled(boolean enabled) {
        mTouchScrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mTouchScrollEnabled && super.onInterceptTouchEvent(ev);
    }
}
