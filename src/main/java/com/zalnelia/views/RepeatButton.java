/*
 * Image button that cycles the AudioPlayer repeat mode from off to on to one and back to off on
 * each click. It shows the current mode through custom drawable states that a state-list drawable
 * can match. The mode is read from the shared AudioPlayer each time drawable state is built, so
 * the button keeps none of its own. setRepeatMode writes the new mode and then refreshes the
 * state.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.IMediaPlayer;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ViewUtils;

public class RepeatButton extends ImageButton {
    /**
     * Single-attribute arrays, one per repeat mode, merged into the drawable state.
     */
    private static final int[] REPEAT_OFF = { R.attr.repeat_off };
    private static final int[] REPEAT_ON = { R.attr.repeat_on };
    private static final int[] REPEAT_ONE = { R.attr.repeat_one };

    public RepeatButton(Context context) {
        super(context);
    }

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RepeatButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private IMediaPlayer.RepeatMode getRepeatMode() {
        // In the layout editor the button shows the REPEAT_ON look without touching AudioPlayer.
        return isInEditMode() ? IMediaPlayer.RepeatMode.REPEAT_ON : AudioPlayer.getInstance().getRepeatMode();
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewUtils.unBindListeners(this);
        super.onDetachedFromWindow();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for three extra slots, although only one mode attribute is merged per call;
        // mergeDrawableStates writes into that spare room.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                mergeDrawableStates(drawableState, REPEAT_OFF);
                break;
            case REPEAT_ON:
                mergeDrawableStates(drawableState, REPEAT_ON);
                break;
            case REPEAT_ONE:
                mergeDrawableStates(drawableState, REPEAT_ONE);
                break;
        }
        return drawableState;
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means any attached click listener already sees the
        // new mode.
        this.toggleRepeatMode();
        return super.performClick();
    }

    public void setRepeatMode(IMediaPlayer.RepeatMode repeatMode) {
        AudioPlayer.getInstance().setRepeatMode(repeatMode);
        refreshDrawableState();
    }

    public void toggleRepeatMode() {
        // The cycle goes OFF to ON to ONE to OFF. For example, two clicks starting from OFF land
        // on REPEAT_ONE.
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(IMediaPlayer.RepeatMode.REPEAT_ON);
                break;
            case REPEAT_ON:
                setRepeatMode(IMediaPlayer.RepeatMode.REPEAT_ONE);
                break;
            case REPEAT_ONE:
                setRepeatMode(IMediaPlayer.RepeatMode.REPEAT_OFF);
                break;
        }
    }
}
