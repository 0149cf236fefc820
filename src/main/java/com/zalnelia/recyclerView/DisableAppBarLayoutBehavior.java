/*
 * An AppBarLayout behavior that can be switched off. While disabled, both onStartNestedScroll
 * overloads return false without asking the base behavior, so the app bar does not join nested
 * scrolls started by scrolling children. Turning it back on with setEnabled restores the base
 * behavior for later gestures.
 */
package com.zalnelia.recyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class DisableAppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * Defaults to true, so the behavior acts like the base one until disabled.
     */
    private boolean mEnabled = true;

    public DisableAppBarLayoutBehavior() {
        super();
    }

    public DisableAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes) {
        return mEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * Covers the overload that carries the nested scroll input type.
     */
    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        return mEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
