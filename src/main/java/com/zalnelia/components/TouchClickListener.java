/*
 * Turns raw touch sequences on a ViewGroup into click callbacks while still forwarding every event
 * to the client's own onTouch. DOWN records the time and position, and MOVE tracks whether the
 * finger strayed more than 7 dp. On UP, the press duration and the gap since the last click are
 * checked, then the children under the touch point are hit-tested. The client receives one onClick
 * with a null child, then one per hit child, unless an ignored child was hit. Setters return this
 * for chaining.
 */
package com.zalnelia.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TouchClickListener implements View.OnTouchListener {

    /**
     * Measured in dp: distance() converts the pixel distance using the screen density before
     * comparing.
     */
    private static final int MAX_CLICK_DISTANCE = 7;
    /**
     * Milliseconds; a press must be shorter than this to count as a click.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    /**
     * Milliseconds; the gap since the previous accepted click must exceed this.
     */
    private static final int MIN_CLICK_DURATION = 50;

    private long pressStartTime;
    private float pressedX;
    private float pressedY;
    private boolean stayedWithinClickDistance;

    /**
     * Starts 100 ms in the past, so the very first click passes the 50 ms gap check.
     */
    private long lastClickTime = System.currentTimeMillis() - 100;

    public interface ITouchClick {

        void onClick(View v, View child);

        boolean onTouch(View v, MotionEvent event);
    }

    protected ITouchClick mTouchClick = null;

    protected ArrayList<View> mIgnoredChildren = null;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without an ITouchClick, no state is tracked and false is returned.
        if (mTouchClick != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    pressStartTime = System.currentTimeMillis();
                    pressedX = event.getX();
                    pressedY = event.getY();
                    stayedWithinClickDistance = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Example: at density 2.0, a 20 px drift equals 10 dp, which exceeds 7, so
                    // this press is no longer a click. The flag stays false until the next DOWN.
                    if (stayedWithinClickDistance && distance(v.getContext(), pressedX, pressedY, event.getX(), event.getY()) > MAX_CLICK_DISTANCE) {
                        stayedWithinClickDistance = false;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    long currentTime = System.currentTimeMillis();
                    long pressDuration = currentTime - pressStartTime;
                    long touchInterval = currentTime - lastClickTime;
                    // Example: a 300 ms press arriving 40 ms after the previous click fails the
                    // gap check and produces no callback.
                    if (pressDuration < MAX_CLICK_DURATION && touchInterval > MIN_CLICK_DURATION && stayedWithinClickDistance) {
                        lastClickTime = currentTime;
                        // The click time is recorded before this check, so an accepted click on a
                        // plain View still updates lastClickTime but reports nothing.
                        if (v instanceof ViewGroup) {
                            ArrayList<View> childViews = new ArrayList<>();
                            float x = event.getX();
                            float y = event.getY();
                            // A hit on an ignored child suppresses all click callbacks
                            boolean handled = false;
                            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                                View child = ((ViewGroup) v).getChildAt(i);
                                Rect childRect = new Rect();
                                // Hit rects are in the parent's coordinates, the same space as
                                // event.getX and getY on v.
                                child.getHitRect(childRect);
                                // Overlapping children can all contain the point, and each one
                                // gets its own callback.
                                if (childRect.contains((int) x, (int) y)) {
                                    if (mIgnoredChildren != null && mIgnoredChildren.contains(child)) {
                                        handled = true;
                                        break;
                                    }
                                    childViews.add(child);
                                }
                            }
                            if (!handled) {
                                // The container's callback comes first with a null child, followed
                                // by the hit children in index order.
                                mTouchClick.onClick(v, null);
                                for (View child : childViews) {
                                    mTouchClick.onClick(v, child);
                                }
                            }
                        }
                    }
                }
            }
            // Every action is forwarded whether or not a click fired; the client's return value
            // decides whether the touch is consumed.
            return mTouchClick.onTouch(v, event);
        }
        return false;
    }

    private float distance(Context context, float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        float distanceInDp = pxToDp(context, distanceInPx);
        return distanceInDp;
    }

    private float pxToDp(Context context, float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: at density 3.0, 21 px becomes 7 dp.
        return px / metrics.density;
    }

    public TouchClickListener setTouchClick(ITouchClick touchClick) {
        mTouchClick = touchClick;
        return this;
    }

    /**
     * Children are matched with List.contains; a null list means no child is ignored.
     */
    public TouchClickListener setIgnoredChildren(ArrayList<View> ignoredChildren) {
        mIgnoredChildren = ignoredChildren;
        return this;
    }
}
