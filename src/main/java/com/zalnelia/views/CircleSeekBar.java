/*
 * Keeps progress and second progress within 0 to max, redraws on each real change and reports it
 * to one optional listener. onDraw works out all geometry from the current size and padding on
 * every pass, so a layout change needs no stored state. Touches go from onTouchEvent through
 * progressAt into the private setProgress with fromUser true, between start and stop tracking
 * callbacks, while the public setters pass false. Indeterminate mode skips both the progress arcs
 * and touch handling, and keeps animating by posting a new invalidation while shown.
 */
package com.zalnelia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Round seek bar: a ring with the buffered part (second progress) and the played part drawn
 * clockwise from the top, and a thumb at the played position. Dragging around the ring seeks;
 * with distance from touch enabled only touches near the ring start a drag, so taps inside it
 * reach the views below. While indeterminate a quarter arc turns and touches are ignored.
 */
public class CircleSeekBar extends View {

    private static final int TRACK_COLOR = 0x40FFFFFF;
    private static final int SECOND_PROGRESS_COLOR = 0x80FFFFFF;
    private static final int PROGRESS_COLOR = 0xFF3DDC84;
    /**
     * Sizes are in dp and become pixels once, in the constructor: at density 2, 3 dp gives a 6 px
     * stroke and 7 dp a 14 px thumb radius.
     */
    private static final float STROKE_WIDTH_DP = 3;
    private static final float THUMB_RADIUS_DP = 7;
    private static final float TOUCH_DISTANCE_DP = 24;
    /**
     * Degrees per second of the indeterminate arc.
     */
    private static final float INDETERMINATE_SPEED = 360;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by each onDraw pass, so drawing creates no new rectangle per frame.
     */
    private final RectF oval = new RectF();
    private final float thumbRadius;
    private final float touchDistance;

    private int max = 100;
    /**
     * Both progress values stay within 0 to max because every write goes through a clamping
     * setter.
     */
    private int progress;
    private int secondProgress;
    private boolean indeterminate;
    private boolean distanceFromTouchEnabled;
    /**
     * True from an accepted ACTION_DOWN until the matching UP or CANCEL; MOVE and UP do nothing
     * while it is false.
     */
    private boolean tracking;
    private OnCircleSeekBarChangeListener listener;

    public CircleSeekBar(Context context) {
        this(context, null);
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float strokeWidth = dp(STROKE_WIDTH_DP);
        thumbRadius = dp(THUMB_RADIUS_DP);
        touchDistance = dp(TOUCH_DISTANCE_DP);
        initArcPaint(trackPaint, TRACK_COLOR, strokeWidth);
        initArcPaint(secondProgressPaint, SECOND_PROGRESS_COLOR, strokeWidth);
        initArcPaint(progressPaint, PROGRESS_COLOR, strokeWidth);
        // thumbPaint keeps the default fill style, so the thumb is a solid dot rather than a ring.
        thumbPaint.setColor(PROGRESS_COLOR);
    }

    private static void initArcPaint(Paint paint, int color, float strokeWidth) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Progress and second progress are clamped to the new maximum.
     */
    public void setMax(int max) {
        // A negative maximum becomes 0, after which both progress values clamp to 0 and onDraw
        // draws only the track.
        this.max = Math.max(max, 0);
        if (secondProgress > this.max) {
            setSecondProgress(this.max);
        }
        // setProgress invalidates and notifies with fromUser false when it lowers the value, so
        // the else branch covers a change of the maximum alone.
        if (progress > this.max) {
            setProgress(this.max, false);
        } else {
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Clamped before the comparison: with max 100, 150 stores 100 and -5 stores 0; an
        // unchanged value neither redraws nor notifies.
        progress = Math.max(0, Math.min(progress, max));
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    public void setSecondProgress(int secondProgress) {
        secondProgress = Math.max(0, Math.min(secondProgress, max));
        if (this.secondProgress != secondProgress) {
            this.secondProgress = secondProgress;
            invalidate();
            if (listener != null) {
                // fromUser is always false here, since only this setter and setMax change the
                // second progress.
                listener.onSecondProgressChanged(this, secondProgress, false);
            }
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            invalidate();
        }
    }

    public void setDistanceFromTouchEnabled(boolean distanceFromTouchEnabled) {
        this.distanceFromTouchEnabled = distanceFromTouchEnabled;
    }

    private float centerX() {
        // Center of the padded content area: width 200 with left padding 20 and no right padding
        // gives 20 + 180 / 2 = 110.
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float radius() {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Inset by the larger of thumb radius and half the stroke so neither is clipped: a 200 by
        // 100 px view at density 2 gives 100 / 2 - 14 = 36 px.
        return Math.max(0, size / 2f - Math.max(thumbRadius, progressPaint.getStrokeWidth() / 2f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = centerX();
        float cy = centerY();
        float r = radius();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, trackPaint);

        if (indeterminate) {
            // One full turn per second: at 1250 ms uptime, 1250 * 360 / 1000 = 450, which wraps to
            // 90.
            float start = (SystemClock.uptimeMillis() * INDETERMINATE_SPEED / 1000f) % 360f;
            // Canvas angles start at three o'clock, so subtracting 90 makes a start of 0 mean the
            // top.
            canvas.drawArc(oval, start - 90, 90, false, progressPaint);
            // Posts a new frame only while shown, so a hidden bar stops animating until something
            // invalidates it again.
            if (isShown()) {
                postInvalidateOnAnimation();
            }
            return;
        }

        // Skipping max 0 keeps the sweep divisions from dividing by zero.
        if (max > 0) {
            canvas.drawArc(oval, -90, 360f * secondProgress / max, false, secondProgressPaint);
            float sweep = 360f * progress / max;
            canvas.drawArc(oval, -90, sweep, false, progressPaint);
            // The thumb sits at the end of the progress arc: progress 25 of 100 sweeps 90 degrees,
            // giving angle 0, so the thumb lands at (cx + r, cy).
            double angle = Math.toRadians(sweep - 90);
            canvas.drawCircle(cx + r * (float) Math.cos(angle), cy + r * (float) Math.sin(angle), thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here, or for a DOWN far from the ring, declines the whole gesture, so
        // its later events go elsewhere.
        if (!isEnabled() || indeterminate) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (distanceFromTouchEnabled && !isNearRing(event.getX(), event.getY())) {
                    return false;
                }
                tracking = true;
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // keeps a pager or list from taking the drag over
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The first position is taken without the wrap guard, so a tap can jump to any
                // value; start tracking is reported before this first change.
                setProgress(progressAt(event.getX(), event.getY(), false), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    setProgress(progressAt(event.getX(), event.getY(), true), true);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Only UP applies the final position; CANCEL keeps the last value, and
                        // both report stop tracking.
                        setProgress(progressAt(event.getX(), event.getY(), true), true);
                    }
                    tracking = false;
                    setPressed(false);
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    return true;
                }
                return false;
        }
        return false;
    }

    private boolean isNearRing(float x, float y) {
        double distance = Math.hypot(x - centerX(), y - centerY());
        // A band touchDistance wide on each side of the ring: with r 100 px and a 48 px distance,
        // touches 52 to 148 px from the center qualify.
        return Math.abs(distance - radius()) <= touchDistance;
    }

    /**
     * The progress at a point: its angle clockwise from the top as a share of max. While dragging,
     * passing the top does not jump from the end to the start or back; the value stops at the end
     * it came from.
     */
    private int progressAt(float x, float y, boolean dragging) {
        // atan2 of dx and the negated dy measures clockwise from the top, because screen y grows
        // downward: a point right of center gives 90, left gives -90, corrected below to 270.
        double degrees = Math.toDegrees(Math.atan2(x - centerX(), centerY() - y));
        if (degrees < 0) {
            degrees += 360;
        }
        // Rounded share of max: 270 degrees with max 100 gives 75, and 359 degrees gives 100.
        int value = (int) Math.round(degrees / 360 * max);
        if (dragging) {
            // The quarter limits use integer division: with max 100, from progress 90 a reading of
            // 3 becomes 100, and from 10 a reading of 97 becomes 0.
            if (progress > max * 3 / 4 && value < max / 4) {
                value = max;
            } else if (progress < max / 4 && value > max * 3 / 4) {
                value = 0;
            }
        }
        return value;
    }

    /**
     * onProgressChanged gets fromUser true only from touch handling; the setters and setMax pass
     * false.
     */
    public interface OnCircleSeekBarChangeListener {
        void onProgressChanged(CircleSeekBar circleSeekBar, int progress, boolean fromUser);

        void onSecondProgressChanged(CircleSeekBar circleSeekBar, int secondProgress, boolean fromUser);

        void onStartTrackingTouch(CircleSeekBar circleSeekBar);

        void onStopTrackingTouch(CircleSeekBar circleSeekBar);
    }
}
