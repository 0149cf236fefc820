/*
 * Shifts the floating action button up by the visible height of the player bar inside a
 * BottomPlayerView, following that bar's own translation.
 */
package com.zalnelia.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalnelia.R;
import com.zalnelia.utils.ViewUtils;

/**
 * Keeps the FloatingActionButton above the bottom player bar.
 */
public class CustomBehavior extends CoordinatorLayout.Behavior<FloatingActionButton>
{
	public CustomBehavior() { super(); }

	public CustomBehavior(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency)
	{
		// Always returns false, so no dependency is registered. Instead the offset is applied
		// directly each time the layout asks about a BottomPlayerView.
		if (dependency instanceof BottomPlayerView) {
			onDependentViewChanged(parent, child, dependency);
		}
		return false;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency)
	{
		float translationY = 0f;
		if (ViewUtils.isVisible(dependency)) {
			View player_bar = dependency.findViewById(R.id.player_bar);
			if (ViewUtils.isVisible(player_bar)) {
				// Example: a bar of height 120 at translation 0 gives -120, lifting the button 120
				// px. Slid down by 150, it gives 30, and min clamps that to 0, so the button never
				// moves below its place.
				translationY = Math.min(0f, player_bar.getTranslationY() - player_bar.getHeight());
			}
		}
		child.setTranslationY(translationY);
		return false;
	}

}
