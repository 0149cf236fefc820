/*
 * A relative layout that infers soft keyboard changes from its own height while measuring, and
 * notifies separate hide and show listener lists. A drop below the last laid-out height counts as
 * the keyboard appearing, and a rise counts as it leaving. Listeners fire only when the tracked
 * flag changes. Pausing turns detection off without affecting measuring.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class KeyboardRelativeLayout extends RelativeLayout{
    public KeyboardRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ArrayList<IKeyboardHidden> keyboardHiddenListeners = new ArrayList<>();
    private ArrayList<IKeyboardShown> keyboardShownListeners = new ArrayList<>();
    /**
     * The first change after construction can only report shown, since the flag starts as
     * hidden.
     */
    private boolean isPaused = false;
    /**
     * This flag is checked on every measure pass, so repeated passes at the same size notify
     * nobody.
     */
    private boolean isKeyboardHidden = true;

    public void addKeyboardHideListener(IKeyboardHidden listener) {
        keyboardHiddenListeners.add(listener);
    }

    public void removeKeyboardHideListener(IKeyboardHidden listener) {
        keyboardHiddenListeners.remove(listener);
    }

    public void addKeyboardShowListener(IKeyboardShown listener){
        keyboardShownListeners.add(listener);
    }

    public void removeKeyboardShowListener(IKeyboardShown listener){
        keyboardShownListeners.remove(listener);
    }

    public void setPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isPaused) {
            // The height from the last layout is compared with the height offered now. A drop from
            // 1920 to 1100 reports shown, and a later return to 1920 reports hidden; equal heights
            // change nothing.
            int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
            final int actualHeight = getHeight();
            // Before the first layout the height is 0, so detection is skipped.
            if (actualHeight > 0) {
                if (actualHeight > proposedheight) {
                    if (isKeyboardHidden) {
                        isKeyboardHidden = false;
                        notifyKeyboardShown();
                    }
                } else if (actualHeight < proposedheight) {
                    if (!isKeyboardHidden) {
                        isKeyboardHidden = true;
                        notifyKeyboardHidden();
                    }
                }
            }
        }
        // Measuring always goes ahead, also while paused, so the layout itself still resizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void notifyKeyboardHidden() {
        // Listeners are called synchronously, in the order they were added, in the middle of the
        // measure pass.
        for (IKeyboardHidden lis : keyboardHiddenListeners) {
            lis.onKeyboardHidden();
        }
    }

    private void notifyKeyboardShown() {
        for (IKeyboardShown lis : keyboardShownListeners) {
            lis.onKeyboardShown();
        }
    }

    public interface IKeyboardHidden {
        void onKeyboardHidden();
    }

    public interface IKeyboardShown {
        void onKeyboardShown();
    }
}
