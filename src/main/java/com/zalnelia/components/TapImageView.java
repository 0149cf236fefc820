/*
 * An ImageView that reports single and double taps to a listener through a GestureDetector, but
 * only while tap handling is enabled. Every constructor calls onInit, so the detector always
 * exists before any touch arrives.
 */
package com.zalnelia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TapImageView extends ImageView {

    private GestureDetector mGestureDetector;
    private ITapListener mTapListener;

    /**
     * Off by default, so touches are neither fed to the detector nor consumed until
     * setTapHandling(true) is called.
     */
    private boolean mTapHandling = false;

    public TapImageView(Context context) {
        super(context);
        onInit();
    }

    private void onInit() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public TapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit();
    }

    public TapImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInit();
    }

    public interface ITapListener {
        /**
         * The listener's boolean becomes the detector's result for that tap.
         */
        boolean onSingleTap(View v);

        boolean onDoubleTap(View v);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The confirmed variant fires only once the double-tap timeout passes, so a double tap
            // does not also report a single tap.
            return mTapListener != null && mTapListener.onSingleTap(TapImageView.this);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mTapListener != null && mTapListener.onDoubleTap(TapImageView.this);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the detector receiving the rest of the gesture, and
            // tap detection depends on that.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When handling is off, the short-circuit skips the detector and returns false, letting
        // the touch pass to other handlers.
        return mTapHandling && mGestureDetector.onTouchEvent(event);
    }

    public void setTapListener(ITapListener tapListener) {
        mTapListener = tapListener;
    }

    public void setTapHandling(boolean enable) {
        mTapHandling = enable;
    }
}
