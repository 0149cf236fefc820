/*
 * A view that only reports resizing: whenever layout gives it new dimensions, the event is passed
 * on, without the sizes, to the single listener last set.
 */
package com.zalnelia.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SizeChangeWatcher extends View {

    public SizeChangeWatcher(Context context) {
        super(context);
    }

    public SizeChangeWatcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeChangeListener(SizeChangeListener sizeChangeListener) {
        this.mSizeChangeListener = sizeChangeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener is optional, and the sizes are not passed on.
        if (mSizeChangeListener != null) {
            mSizeChangeListener.OnSizeChangedEvent();
        }
    }

    protected SizeChangeListener mSizeChangeListener;

    public interface SizeChangeListener {
        void OnSizeChangedEvent();
    }

}
