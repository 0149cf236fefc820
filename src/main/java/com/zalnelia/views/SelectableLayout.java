/*
 * Frame layout that adds a split-screen drawable state when split mode was on at construction
 * time, so a state-list drawable can style it differently. It refreshes its drawable state
 * whenever its activated state changes.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ViewUtils;

public class SelectableLayout extends FrameLayout {

    private static final int[] STATE_SPLIT_SCREEN = new int[]{R.attr.state_split_screen};
    /**
     * Read once in the constructor, so later changes to split mode are not picked up.
     */
    private boolean isSplitScreen;

    public SelectableLayout(Context context) {
        this(context, null);
    }

    public SelectableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isSplitScreen = ViewUtils.splitModeEnabled(context);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the split-screen attribute merged below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isSplitScreen) {
            mergeDrawableStates(drawableState, STATE_SPLIT_SCREEN);
        }

        return drawableState;
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // Rebuilding the drawable state runs onCreateDrawableState again with the new activated
        // flag.
        refreshDrawableState();
    }
}
