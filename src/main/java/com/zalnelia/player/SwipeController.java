/*
 * Turns a view into a simple swipe surface: setSwipeMode installs a touch listener that records
 * where the finger went down and, when it lifts, reports a left, right, up or down swipe or a
 * click to the given callback. SwipeCallback does nothing for any gesture, so callers can extend
 * it and handle only the gestures they need.
 */
package com.zalnelia.player;

import android.view.MotionEvent;
import android.view.View;

import com.zalnelia.utils.ViewUtils;

public class SwipeController {

    interface ISwipeCallback {
        void onSwipedLeft(final View view);

        void onSwipedRight(final View view);

        void onSwipedUp(final View view);

        void onSwipedDown(final View view);

        void onSwipingViewClick(final View view);
    }

    public static class SwipeCallback implements ISwipeCallback {

        @Override
        public void onSwipedLeft(final View view) {
            // do nothing by default
        }

        @Override
        public void onSwipedRight(final View view) {
            // do nothing by default
        }

        @Override
        public void onSwipedUp(final View view) {
            // do nothing by default
        }

        @Override
        public void onSwipedDown(final View view) {
            // do nothing by default
        }

        @Override
        public void onSwipingViewClick(final View view) {
            // do nothing by default
        }
    }

    // skin deep implementation of swipeable view

    public static void setSwipeMode(final View v, final ISwipeCallback mSwipeCallback) {
        v.setOnTouchListener(new View.OnTouchListener() {

                                 // The 40 dp threshold is converted to pixels once per listener,
                                 // using the view's context.
                                 private final int DELTA_LIMIT = ViewUtils.dpToPx(v.getContext(), 40);

                                 // Set on ACTION_DOWN and read on ACTION_UP; they are 0 until the
                                 // first down event.
                                 private float startMoveX = 0;
                                 private float startMoveY = 0;

                                 @Override
                                 public boolean onTouch(final View view, final MotionEvent event) {
                                     // Raw screen coordinates, so the deltas are not affected by
                                     // the view's own movement or scrolling.
                                     final float x = event.getRawX();
                                     final float y = event.getRawY();
                                     final float deltaX = x - startMoveX;
                                     final float deltaY = y - startMoveY;
                                     final int action = event.getAction();

                                     // Only down and up events are handled; move and cancel events
                                     // change nothing.
                                     switch (action & MotionEvent.ACTION_MASK) {
                                         case MotionEvent.ACTION_DOWN:
                                             startMoveX = x;
                                             startMoveY = y;
                                             break;

                                         case MotionEvent.ACTION_UP:
                                             // The horizontal test runs first, so a diagonal
                                             // gesture past the limit on both axes counts as left
                                             // or right. Example: with a 40 px limit, down at
                                             // (100, 200) and up at (30, 260) gives deltaX -70, a
                                             // left swipe, although deltaY of 60 is over the limit
                                             // too.
                                             if (Math.abs(deltaX) > DELTA_LIMIT) {
                                                 if (deltaX > 0) {
                                                     if (mSwipeCallback != null) {
                                                         mSwipeCallback.onSwipedRight(v);
                                                     }
                                                 } else {
                                                     if (mSwipeCallback != null) {
                                                         mSwipeCallback.onSwipedLeft(v);
                                                     }
                                                 }
                                             } else if (Math.abs(deltaY) > DELTA_LIMIT) {
                                                 // Screen y grows downward, so a negative deltaY is
                                                 // an upward swipe.
                                                 if (deltaY < 0) {
                                                     if (mSwipeCallback != null) {
                                                         mSwipeCallback.onSwipedUp(v);
                                                     }
                                                 } else {
                                                     if (mSwipeCallback != null) {
                                                         mSwipeCallback.onSwipedDown(v);
                                                     }
                                                 }
                                             } else {
                                                 // Movement within the limit on both axes counts as a
                                                 // click.
                                                 if (mSwipeCallback != null) {
                                                     mSwipeCallback.onSwipingViewClick(v);
                                                 }
                                             }
                                             break;
                                     }
                                     // Every event is consumed, so the view's onTouchEvent never
                                     // runs and its own click listener does not fire; taps arrive
                                     // only through onSwipingViewClick.
                                     return true;
                                 }
                             }
        );
    }
}
