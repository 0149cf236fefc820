/*
 * An image button that adds a custom shuffle_mode drawable state, so a state-list drawable can
 * show shuffle on or off. Each click flips the mode before the normal click handling runs.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zalnelia.lib.baseapp.R;

public class ShuffleButton extends ImageButton {

    private static final int[] SHUFFLE_MODE = {R.attr.shuffle_mode};

    private boolean currentMode = false;

    public ShuffleButton(Context context) {
        super(context);
    }

    public ShuffleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShuffleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShuffleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates needs room for the single
        // shuffle_mode attribute added when the mode is on.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (currentMode) {
            mergeDrawableStates(drawableState, SHUFFLE_MODE);
        }

        return drawableState;
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means an OnClickListener calling isOnShuffleMode
        // already sees the new value.
        toggleShuffleMode();
        return super.performClick();
    }

    public void setShuffleMode(boolean shuffle) {
        // An unchanged value skips refreshDrawableState.
        if (currentMode != shuffle) {
            currentMode = shuffle;
            refreshDrawableState();
        }
    }

    public void toggleShuffleMode() {
        setShuffleMode(!currentMode);
    }

    public boolean isOnShuffleMode() {
        return currentMode;
    }
}
