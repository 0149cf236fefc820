/*
 * Draws the anti-aliased, round-capped horizontal bar at a fixed y between two pins, or between a
 * given x and one pin, with the colour and thickness set at construction.
 */
package com.zalnelia.views.rangebar;

import android.graphics.Canvas;
import android.graphics.Paint;

public class ConnectingLine {
    private final Paint mPaint = new Paint();
    private final float mY;

    public ConnectingLine(float y, float lineThickness, int color) {
        this.mPaint.setColor(color);
        this.mPaint.setStrokeWidth(lineThickness);
        this.mPaint.setStrokeCap(Paint.Cap.ROUND);
        this.mPaint.setAntiAlias(true);
        this.mY = y;
    }

    public void draw(Canvas canvas, PinView leftPin, PinView rightPin) {
        canvas.drawLine(leftPin.getX(), this.mY, rightPin.getX(), this.mY, this.mPaint);
    }

    /**
     * Starts the bar at a plain x coordinate instead of a second pin's position.
     */
    public void draw(Canvas canvas, float leftX, PinView rightPin) {
        canvas.drawLine(leftX, this.mY, rightPin.getX(), this.mY, this.mPaint);
    }
}
