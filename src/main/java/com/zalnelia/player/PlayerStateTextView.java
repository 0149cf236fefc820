/*
 * Text view whose drawable state carries one extra attribute for the current player command (seek,
 * play or pause), so state-list drawables in its style can follow the player. execute switches the
 * command and refreshes the drawable state.
 */
package com.zalnelia.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnelia.R;
import com.zalnelia.player.commands.ICommand;

public class PlayerStateTextView extends TextView implements ICommand {

    private static final int[] SEEK = {
            R.attr.seek
    };

    private static final int[] PLAY = {
            R.attr.play
    };

    private static final int[] PAUSE = {
            R.attr.pause
    };

    /**
     * Starts in the PLAY state; a null command adds no extra state.
     */
    protected Command command = Command.PLAY;

    public PlayerStateTextView(final Context context) {
        super(context);
    }

    public PlayerStateTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerStateTextView(final Context context, final AttributeSet attrs,
                               final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlayerStateTextView(final Context context, final AttributeSet attrs,
                               final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * An overload for String arguments, so calls with a CharSequence still go straight to
     * TextView; equal text leaves the view untouched.
     */
    public void setText(final String text) { // update only if text different
        if (!TextUtils.equals(getText(), text)) {
            super.setText(text);
        }
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // Extra slots are reserved so that mergeDrawableStates has room; only one of the three
        // one-attribute arrays is merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (command != null) {
            switch (command) {
                case SEEK:
                    mergeDrawableStates(drawableState, SEEK);
                    break;
                case PLAY:
                    mergeDrawableStates(drawableState, PLAY);
                    break;
                case PAUSE:
                    mergeDrawableStates(drawableState, PAUSE);
                    break;
            }
        }
        return drawableState;
    }

    @Override
    public void execute(final Command cmd) {
        // The drawable state is refreshed only when the command actually changes.
        if (command != cmd) {
            command = cmd;
            refreshDrawableState();
        }
    }
}
