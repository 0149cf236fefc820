/*
 * Range bar for choosing a cache size limit on a log-2 scale, which also marks how much of the
 * cache is in use. setup converts byte counts to megabytes, derives the tick range from the total
 * and places the right pin at the current limit; a tick i stands for 2^i MB except the last, which
 * stands for the exact total. While the pin moves, the listener recomputes the x position of the
 * used-space marker, and onDraw paints the bar, the used segment with its vertical mark and the
 * right thumb. checkLeftThreshold tests whether an x position lies at or past the tick that covers
 * the used space.
 */
package com.zalnelia.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.views.rangebar.RangeBar;

public class ChangeSizeCacheView extends RangeBar {

    private static final int DEFAULT_SECOND_LINE_COLOR = Color.GRAY;

    private Paint secondLinePaint;
    private Paint verticalSecondLinePaint;

    /**
     * Used cache in megabytes with fractions, clamped in setup to the current limit.
     */
    private double usedSpace;
    private long maxTotalSpace;
    private float xUsedSpace;
    /**
     * Lowest tick whose 2^tick MB holds usedSpace, computed in setup.
     */
    private int leftThreshold;

    public ChangeSizeCacheView(Context context) {
        this(context, null);
    }

    public ChangeSizeCacheView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChangeSizeCacheView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeSizeCacheView, 0, 0);
        int secondBarColor = a.getColor(R.styleable.ChangeSizeCacheView_secondLineColor, DEFAULT_SECOND_LINE_COLOR);
        a.recycle();
        setRangeBarEnabled(false);
        final Resources resources = getContext().getResources();

        secondLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondLinePaint.setColor(secondBarColor);
        secondLinePaint.setStrokeWidth(mConnectingLineWeight);
        secondLinePaint.setAntiAlias(true);

        verticalSecondLinePaint = new Paint(secondLinePaint);
        verticalSecondLinePaint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics()));

        // listener is set by a field initializer, which has already run when init is called after
        // the superclass constructor.
        addOnRangeBarChangeListener(listener);

        // The pin label shows the selected size as a short file size, so at the last tick it reads
        // the real total rather than a power of two.
        this.setCustomPinValue(null, () ->
                        Formatter.formatShortFileSize(getContext(), getSelectedSizeInBytes()));
    }

    private RangeBar.OnRangeBarChangeListener listener = new RangeBar.OnRangeBarChangeListener() {
        @Override
        public void onRangeChangeChanging(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
            if (mRightThumb != null) {
                long maxSpace = getSelectedSize();
                // Fraction of the selected size already used, placing the marker that far from the
                // left margin toward the right thumb; e.g. 300 MB used of 512 MB selected puts it
                // about 59% of the way. 0/0 gives NaN, which is mapped to the left margin.
                double xPos = usedSpace / maxSpace;
                xPos = Double.isNaN(xPos) ? 0 : xPos;
                xUsedSpace = (float) (getMarginLeft() + (xPos * (mRightThumb.getX() - getMarginLeft())));
            }
        }

        @Override
        public void onRangeChangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
        }
    };


    @Override
    protected void onDraw(Canvas canvas) {
        mBar.draw(canvas);
        mConnectingLine.draw(canvas, xUsedSpace, mRightThumb);

        // The right thumb is drawn last so it stays on top of both lines.
        final float circleSize = mCircleSize;
        canvas.drawLine(getMarginLeft(), getYPos(), xUsedSpace, getYPos(), secondLinePaint);
        // The vertical mark spans one circle size above and below the bar at the used-space
        // position.
        canvas.drawLine(xUsedSpace, getYPos() - circleSize, xUsedSpace, getYPos() + circleSize, verticalSecondLinePaint);


        mRightThumb.setChangeValuePin(rightPin);
        mRightThumb.draw(canvas);
    }

    @Override
    public boolean checkLeftThreshold(float xValue) {
        // Compares against the x of tick leftThreshold: with 13 ticks and a threshold of 9, the
        // boundary lies 9/12 = 75% of the bar length past the left margin.
        return xValue >= getMarginLeft() + ((float) leftThreshold / (mTickCount - 1) * getBarLength());
    }

    public void setup(long used, long max,long currentLimitCache) {
        this.usedSpace = bytesToMbDouble(used);
        this.maxTotalSpace = (long) bytesToMb(max);
        long currentLimitMb = (long) bytesToMb(currentLimitCache);
        if (usedSpace > currentLimitMb) {
            usedSpace = currentLimitMb;
        }

        // Top tick from the total: 3000 MB gives floor(log2) 11, and since 3000 > 2048 it is
        // raised to 12, so the top tick covers the whole total.
        int curTick = (int) log2(maxTotalSpace);
        long maxVal = (long) Math.pow(2, curTick);

        curTick = maxTotalSpace > maxVal ? curTick + 1  : curTick;

        // Same rounding up for usage: 300 MB gives 8, and 300 > 256 raises it to 9.
        leftThreshold = (int) log2(usedSpace);
        leftThreshold = usedSpace > Math.pow(2, leftThreshold) ? leftThreshold + 1 : leftThreshold;
        super.setup(0, curTick, 1);
        // The pin goes to the tick at floor(log2(limit)), e.g. a 1000 MB limit lands on 9 (512
        // MB).
        setRangePinsByValue(0, log2(currentLimitMb), true);
    }

    public long getSelectedSize() {
        long leftVal = getRightRangeValue();
        leftVal = (long) (leftVal > 0 ? Math.pow(2, leftVal) : 0);
        // The last tick returns the real total instead of a power of two, e.g. 3000 MB rather than
        // 4096; a value of 0 maps to 0 MB, not 1.
        return mRightIndex == mTickCount - 1 ? maxTotalSpace : leftVal;
    }

    public long getSelectedSizeInBytes() {
        return (long) mbToBytes(getSelectedSize());
    }

    public long getUsedSizeInBytes() {
        return (long) mbToBytes((long) usedSpace);
    }

    private long log2(double d) {
        return log(d, 2);
    }

    private long log(double n, double base) {
        // The cast truncates toward zero, so for values of 1 or more this is floor(log2).
        return (long) (Math.log(n) / Math.log(base));
    }

    private double bytesToMb(long byteSize) {
        // The shift floors to whole megabytes, e.g. 1.5 MB worth of bytes gives 1, while
        // bytesToMbDouble keeps the 1.5.
        return byteSize >> 20; // byteSize /1024/1024
    }

    private double bytesToMbDouble(long byteSize) {
        return byteSize / (float) 1024 / (float) 1024;
    }

    private double mbToBytes(long byteSize) {
        // Shifting left by 20 multiplies by 1,048,576.
        return byteSize << 20;
    }
}
