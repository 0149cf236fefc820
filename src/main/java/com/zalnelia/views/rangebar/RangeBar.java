/*
 * Keeps each pin as a tick index and works out its x from the bar geometry. That geometry depends
 * on width, padding, and the larger of the balloon radius and circle size. setup and onSizeChanged
 * rebuild the bar, line and both PinViews through createBar, and placeThumbs puts the pins on
 * their ticks. During a drag, moveThumb moves the pressed pin to the raw x and sets its index to
 * the nearest tick; on release placeThumbs snaps it. notifyChanging and notifyChanged send indexes
 * and balloon texts to listeners.
 */
package com.zalnelia.views.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal bar of evenly spaced ticks (values start, start + interval, ... end) with a left and
 * a right pin showing their value in a balloon. A pin is dragged freely along the bar and snaps
 * to the nearest tick on release; listeners hear every move and the final position. With the
 * range disabled only the right pin exists and the left end stays at the first tick.
 */
public class RangeBar extends View {

    /**
     * Sizes are in dp and are turned into px through dp() where they are used.
     */
    private static final float BAR_WEIGHT_DP = 2;
    private static final float CONNECTING_LINE_WEIGHT_DP = 4;
    private static final float CIRCLE_SIZE_DP = 8;
    private static final float TICK_RADIUS_DP = 2;
    /**
     * Balloon radius in dp; PinView converts it.
     */
    private static final float PIN_RADIUS_DP = 16;
    /**
     * PinView's gap between balloon and circle, in dp.
     */
    private static final float PIN_PADDING_DP = 25;
    private static final float BAR_PADDING_BOTTOM_DP = 8;
    private static final int BAR_COLOR = 0xFFBDBDBD;
    private static final int ACCENT_COLOR = 0xFF3DDC84;
    private static final int PIN_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Null until the view has a width; createBar builds them, and onDraw and onTouchEvent return
     * early while they are missing.
     */
    protected Bar mBar;
    protected ConnectingLine mConnectingLine;
    protected PinView mLeftThumb;
    protected PinView mRightThumb;
    /**
     * Optional text sources for the balloons; when set, pinValue uses them instead of the tick
     * value.
     */
    protected OnChangeValuePin leftPin;
    protected OnChangeValuePin rightPin;

    /**
     * The defaults give ticks 0 to 5 with the pins at both ends. setup keeps the count and indexes
     * in step with start, end and interval.
     */
    protected int mTickStart = 0;
    protected int mTickEnd = 5;
    protected int mTickInterval = 1;
    protected int mTickCount = 6;
    /**
     * Indexes run from 0 to mTickCount - 1, with mLeftIndex never above mRightIndex.
     */
    protected int mLeftIndex = 0;
    protected int mRightIndex = 5;

    /**
     * Radius of the pin circles, px.
     */
    protected float mCircleSize;
    protected float mConnectingLineWeight;
    private final float mBarWeight;
    private final float mTickRadius;

    private boolean mIsRangeBar = true;
    private final List<OnRangeBarChangeListener> mListeners = new ArrayList<>();

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCircleSize = dp(CIRCLE_SIZE_DP);
        mConnectingLineWeight = dp(CONNECTING_LINE_WEIGHT_DP);
        mBarWeight = dp(BAR_WEIGHT_DP);
        mTickRadius = dp(TICK_RADIUS_DP);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Ticks from start to end by interval; the pins go to the first and the last tick.
     */
    public void setup(int tickStart, int tickEnd, int tickInterval) {
        mTickStart = tickStart;
        mTickEnd = tickEnd;
        mTickInterval = tickInterval;
        // Integer division drops a partial last step. For example, start 0, end 10 and interval 3
        // give 10 / 3 + 1 = 4 ticks with values 0, 3, 6 and 9.
        mTickCount = (tickEnd - tickStart) / tickInterval + 1;
        mLeftIndex = 0;
        mRightIndex = mTickCount - 1;
        // Before layout createBar builds nothing; onSizeChanged builds the bar later.
        createBar();
        invalidate();
    }

    /**
     * Puts the pins on the ticks of these values (clamped to the bar, the left one not past the
     * right one); notifyListeners reports the new position as a finished change.
     */
    public void setRangePinsByValue(int leftValue, long rightValue, boolean notifyListeners) {
        // Integer division truncates toward zero: with start 0 and interval 5, values 12 and 14
        // both give index 2. A value far below start gives a negative index, which is clamped to
        // 0.
        int right = clampIndex((int) ((rightValue - mTickStart) / mTickInterval));
        // Without the range the left pin stays at 0; with it, the left index is clamped and then
        // kept from passing the right index.
        int left = mIsRangeBar ? Math.min(clampIndex((leftValue - mTickStart) / mTickInterval), right) : 0;
        mLeftIndex = left;
        mRightIndex = right;
        placeThumbs();
        invalidate();
        if (notifyListeners) {
            // Both callbacks are sent, so listeners see the change as finished, the same as after
            // a drag.
            notifyChanging();
            notifyChanged();
        }
    }

    private int clampIndex(int index) {
        return Math.max(0, Math.min(index, mTickCount - 1));
    }

    public int getRightRangeValue() {
        // For example, start 10, interval 5 and index 3 give 25.
        return mTickStart + mRightIndex * mTickInterval;
    }

    public void setRangeBarEnabled(boolean isRangeBar) {
        mIsRangeBar = isRangeBar;
        if (!isRangeBar) {
            // The left pin parks on the first tick, so positions stay consistent when the range is
            // turned back on.
            mLeftIndex = 0;
        }
        placeThumbs();
        invalidate();
    }

    /**
     * Balloon texts of the pins; null shows the tick value.
     */
    public void setCustomPinValue(OnChangeValuePin leftPin, OnChangeValuePin rightPin) {
        this.leftPin = leftPin;
        this.rightPin = rightPin;
        invalidate();
    }

    public void addOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Whether the right pin may be dragged to this x; subclasses keep it off a part of the bar.
     */
    public boolean checkLeftThreshold(float xValue) {
        return true;
    }

    private float sideMargin() {
        // Keeps the end balloons and circles inside the view. For example, at density 2 a 32 px
        // balloon radius and a 16 px circle give 32 px on each side.
        return Math.max(dp(PIN_RADIUS_DP), mCircleSize);
    }

    public float getMarginLeft() {
        return getPaddingLeft() + sideMargin();
    }

    public float getBarLength() {
        // Clamped to 0 when the view is narrower than its padding and margins.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * sideMargin());
    }

    public float getYPos() {
        // The bar sits one circle radius plus bottom padding above the bottom edge, leaving the
        // space above it for the balloons.
        return getHeight() - getPaddingBottom() - mCircleSize - dp(BAR_PADDING_BOTTOM_DP);
    }

    private float getTickDistance() {
        // With a single tick the distance is 0, so every index maps to the left margin.
        return mTickCount > 1 ? getBarLength() / (mTickCount - 1) : 0;
    }

    private float xOfIndex(int index) {
        return getMarginLeft() + index * getTickDistance();
    }

    private int nearestIndex(float x) {
        float distance = getTickDistance();
        // Rounding picks the nearest tick. With margin 32 and distance 100, x = 190 gives (190 -
        // 32) / 100 = 1.58, which rounds to index 2.
        return distance > 0 ? clampIndex(Math.round((x - getMarginLeft()) / distance)) : 0;
    }

    private String pinValue(OnChangeValuePin pin, int index) {
        // A custom source ignores the index; the default text is start + index * interval.
        return pin != null ? pin.changePinValue() : String.valueOf(mTickStart + index * mTickInterval);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the balloon diameter, the gap down to the circle, the circle itself and
        // the bottom padding; the width follows the parent.
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + dp(PIN_RADIUS_DP) * 2
                + dp(PIN_PADDING_DP) + mCircleSize + dp(BAR_PADDING_BOTTOM_DP));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pin x depends on width, so everything is rebuilt on each size change while the pins keep
        // their indexes.
        createBar();
        // positions derived from the pins (a subclass's marks) follow the new size
        notifyChanging();
    }

    private void createBar() {
        // getWidth is 0 before layout, so nothing is built yet.
        if (getWidth() == 0) {
            return;
        }
        float y = getYPos();
        mBar = new Bar(getMarginLeft(), y, getBarLength(), mTickCount, mBarWeight, mTickRadius, BAR_COLOR);
        mConnectingLine = new ConnectingLine(y, mConnectingLineWeight, ACCENT_COLOR);
        mLeftThumb = new PinView(getContext());
        mLeftThumb.init(getContext(), y, PIN_RADIUS_DP, ACCENT_COLOR, PIN_TEXT_COLOR, mCircleSize, ACCENT_COLOR);
        mRightThumb = new PinView(getContext());
        mRightThumb.init(getContext(), y, PIN_RADIUS_DP, ACCENT_COLOR, PIN_TEXT_COLOR, mCircleSize, ACCENT_COLOR);
        placeThumbs();
    }

    private void placeThumbs() {
        // Both thumbs are created together, so checking the right one covers both.
        if (mRightThumb != null) {
            mLeftThumb.setX(xOfIndex(mLeftIndex));
            mRightThumb.setX(xOfIndex(mRightIndex));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBar == null) {
            return;
        }
        mBar.draw(canvas);
        if (mIsRangeBar) {
            // With the range on, the line spans the two pins; with it off, the line runs from the
            // bar start to the right pin and the left pin is not drawn.
            mConnectingLine.draw(canvas, mLeftThumb, mRightThumb);
            // The suppliers are set on every draw, so they read the current index and text source.
            mLeftThumb.setChangeValuePin(() -> pinValue(leftPin, mLeftIndex));
            mLeftThumb.draw(canvas);
        } else {
            mConnectingLine.draw(canvas, getMarginLeft(), mRightThumb);
        }
        mRightThumb.setChangeValuePin(() -> pinValue(rightPin, mRightIndex));
        mRightThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mRightThumb == null) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The left pin is tried first, but not when the right index is 0. Then both pins
                // sit on the first tick, and a pressed left pin could not move, because it may not
                // pass the right pin.
                if (mIsRangeBar && mRightIndex > 0 && mLeftThumb.isInTargetZone(x, event.getY())) {
                    mLeftThumb.press();
                } else if (mRightThumb.isInTargetZone(x, event.getY())) {
                    mRightThumb.press();
                } else {
                    // Touches away from both pins are not consumed, so they go to the parent.
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // With no pin pressed, moveThumb returns false and the event is ignored, but it is
                // still consumed.
                if (moveThumb(x)) {
                    notifyChanging();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                PinView pressed = pressedThumb();
                if (pressed != null) {
                    pressed.release();
                    // Snaps the released pin from its raw x to the tick its index already holds.
                    placeThumbs();
                    notifyChanging();
                    notifyChanged();
                    invalidate();
                }
                return true;
        }
        return false;
    }

    private PinView pressedThumb() {
        // The left pin is checked first; ACTION_DOWN presses only one pin.
        if (mLeftThumb.isPressed()) {
            return mLeftThumb;
        }
        return mRightThumb.isPressed() ? mRightThumb : null;
    }

    /**
     * Moves the pressed pin to x, kept on the bar and not past the other pin; the right pin stays
     * where checkLeftThreshold refuses x. Returns whether a pin moved.
     */
    private boolean moveThumb(float x) {
        float left = getMarginLeft();
        float right = left + getBarLength();
        // x is clamped to the bar ends first, then to the other pin.
        x = Math.max(left, Math.min(x, right));
        if (mLeftThumb.isPressed()) {
            // The left pin may reach the right pin's x but never pass it.
            x = Math.min(x, mRightThumb.getX());
            mLeftThumb.setX(x);
            mLeftIndex = nearestIndex(x);
            return true;
        }
        if (mRightThumb.isPressed()) {
            if (mIsRangeBar) {
                x = Math.max(x, mLeftThumb.getX());
            }
            // A refused x leaves both the pin and its index unchanged, so no notification or
            // redraw follows.
            if (!checkLeftThreshold(x)) {
                return false;
            }
            mRightThumb.setX(x);
            mRightIndex = nearestIndex(x);
            return true;
        }
        return false;
    }

    private void notifyChanging() {
        // The texts are computed once and shared by all listeners.
        String leftValue = pinValue(leftPin, mLeftIndex);
        String rightValue = pinValue(rightPin, mRightIndex);
        for (OnRangeBarChangeListener listener : mListeners) {
            listener.onRangeChangeChanging(this, mLeftIndex, mRightIndex, leftValue, rightValue);
        }
    }

    private void notifyChanged() {
        String leftValue = pinValue(leftPin, mLeftIndex);
        String rightValue = pinValue(rightPin, mRightIndex);
        for (OnRangeBarChangeListener listener : mListeners) {
            listener.onRangeChangeChanged(this, mLeftIndex, mRightIndex, leftValue, rightValue);
        }
    }

    public interface OnRangeBarChangeListener {
        /**
         * While a pin moves, and after a position is set.
         */
        void onRangeChangeChanging(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);

        /**
         * When a pin is released on its tick, and after a position is set with notification.
         */
        void onRangeChangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                  String leftPinValue, String rightPinValue);
    }

    /**
     * The bar line with a dot on every tick.
     */
    protected static class Bar {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mLeftX;
        private final float mY;
        private final float mLength;
        private final int mTickCount;
        private final float mTickRadius;

        Bar(float leftX, float y, float length, int tickCount, float weight, float tickRadius, int color) {
            mLeftX = leftX;
            mY = y;
            mLength = length;
            mTickCount = tickCount;
            mTickRadius = tickRadius;
            mPaint.setColor(color);
            mPaint.setStrokeWidth(weight);
        }

        public void draw(Canvas canvas) {
            canvas.drawLine(mLeftX, mY, mLeftX + mLength, mY, mPaint);
            // Uses the same spacing as getTickDistance, so the dots line up with the pin
            // positions.
            float distance = mTickCount > 1 ? mLength / (mTickCount - 1) : 0;
            for (int i = 0; i < mTickCount; i++) {
                canvas.drawCircle(mLeftX + i * distance, mY, mTickRadius, mPaint);
            }
        }
    }
}
