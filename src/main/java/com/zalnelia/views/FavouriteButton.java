/*
 * An image button holding a four-value state that clicks move forward and report through a
 * callback. setState updates the icon and stores a requested UNDEFINED as NOT_FAVOURITE. clicked()
 * calls the callback before changing state, so the callback still sees the old getState(). The
 * callback is dropped on detach.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalnelia.lib.baseapp.R;

public class FavouriteButton extends ImageView {
    private State state = State.UNDEFINED;
    private Callback callback;

    private void init() {
        setScaleType(ImageView.ScaleType.CENTER);
        // In the layout editor the button is given a defined state so it shows as not favourite.
        if (isInEditMode()) {
            setState(State.NOT_FAVOURITE);
        }
        setOnClickListener(v -> clicked());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onDetachedFromWindow() {
        setCallback(null);
        super.onDetachedFromWindow();
    }

    public enum State {NOT_FAVOURITE, FAVOURITE, IN_PROGRESS, UNDEFINED}

    public FavouriteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FavouriteButton(Context context) {
        this(context, null);
    }

    public FavouriteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setState(State newState) {
        // A call with the current state returns here and leaves the icon untouched;
        // setState(UNDEFINED) while still UNDEFINED therefore keeps UNDEFINED.
        if (state == newState) {
            return;
        }
        if (newState == State.UNDEFINED) {
            newState = State.NOT_FAVOURITE;
        }
        state = newState;
        switch (newState) {
            case FAVOURITE:
                clearAnimation();
                // FAVOURITE and IN_PROGRESS show the same icon and differ only in the stored
                // state.
                setImageResource(R.drawable.icon_list_downloaded);
                break;
            case IN_PROGRESS:
                clearAnimation();
                setImageResource(R.drawable.icon_list_downloaded);
                break;
            case NOT_FAVOURITE:
                clearAnimation();
                // The view stays visible without an icon, as in the starting state, so it can be
                // clicked again.
                setImageDrawable(null);
                break;
        }
    }

    private void clicked() {
        // A click in the starting state counts as not favourite, so it reports true and moves to
        // IN_PROGRESS; a click while IN_PROGRESS does nothing.
        if (state == State.UNDEFINED) {
            state = State.NOT_FAVOURITE;
        }
        switch (state) {
            case FAVOURITE:
                if (callback != null) {
                    callback.onChanged(false);
                }
                setState(State.NOT_FAVOURITE);
                break;
            case NOT_FAVOURITE:
                if (callback != null) {
                    callback.onChanged(true);
                }
                setState(State.IN_PROGRESS);
                break;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Receives true on a click from NOT_FAVOURITE and false on a click from FAVOURITE.
     */
    public interface Callback{
        void onChanged(boolean downloading);
    }
}
