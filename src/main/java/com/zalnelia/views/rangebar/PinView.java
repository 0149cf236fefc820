/*
 * Draws a range bar thumb: a circle at (mX, mY), and, when the pin radius is positive, a tinted
 * pin drawable above it with a label. The label text is fetched from OnChangeValuePin on each
 * draw. init must run before drawing or hit testing, because it creates the drawable and paints
 * and converts dp sizes to pixels. The owning view moves the pin with setX, tracks touches through
 * press, release and isInTargetZone, and calls draw itself.
 */
package com.zalnelia.views.rangebar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalnelia.lib.baseapp.R;

public class PinView extends View {
    private static final float MINIMUM_TARGET_RADIUS_DP = 24.0F;
    private OnChangeValuePin changeValuePin;
    private Drawable mPin;
    private float mX;
    private float mY;
    private float mCircleRadiusPx;
    private int mPinRadiusPx;
    private float mPinPadding;
    private float mTextYPadding;
    private float mTargetRadiusPx;
    private boolean mIsPressed = false;
    private Rect mBounds = new Rect();
    private Rect touchArea  = new Rect();
    private Paint mTextPaint;
    private Paint mCirclePaint;
    private ColorFilter mPinFilter;
    private Resources mRes;



    public PinView(Context context) {
        super(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Converts sizes to pixels and truncates them to whole pixels. At density 2, the 25 dp padding
     * becomes 50 px and the 3.5 dp text padding becomes 7 px. pinRadius is in dp, but circleRadius
     * is used as given.
     */
    public void init(Context ctx, float y, float pinRadius, int pinColor, int textColor, float circleRadius, int circleColor) {
        this.mRes = ctx.getResources();
        this.mPin = this.mRes.getDrawable(R.drawable.range_bar_pin);
        int defaultPinPadding = 25;
        float defaultTextYPadding = 3.5F;
        this.mPinPadding = (float) ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultPinPadding, this.mRes.getDisplayMetrics()));
        this.mCircleRadiusPx = circleRadius;
        this.mTextYPadding = (float) ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultTextYPadding, this.mRes.getDisplayMetrics()));

        this.mPinRadiusPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pinRadius, this.mRes.getDisplayMetrics());
        int textSizeSp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15.0F, this.mRes.getDisplayMetrics());
        this.mTextPaint = new Paint();
        this.mTextPaint.setColor(textColor);
        this.mTextPaint.setAntiAlias(true);
        this.mTextPaint.setTextSize(textSizeSp);
        this.mCirclePaint = new Paint();
        this.mCirclePaint.setColor(circleColor);
        this.mCirclePaint.setAntiAlias(true);

        // LightingColorFilter multiplies the drawable's colours by pinColor and then adds
        // pinColor.
        this.mPinFilter = new LightingColorFilter(pinColor, pinColor);
        // Touch radius is at least 24 dp, or the pin radius if that is larger. At density 2 that
        // is 48 px, unless the pin radius is over 48 px.
        this.mTargetRadiusPx = (float) ((int) Math.max(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MINIMUM_TARGET_RADIUS_DP, this.mRes.getDisplayMetrics()), (float) this.mPinRadiusPx));
        this.mY = y;
    }

    public void setChangeValuePin(OnChangeValuePin changeValuePin){
        this.changeValuePin = changeValuePin;
    }

    /**
     * Replaces View's setX/getX: the position is kept in mMX for drawing and hit testing, and the
     * view itself is not moved.
     */
    public void setX(float x) {
        this.mX = x;
    }

    public float getX() {
        return this.mX;
    }

    public boolean isPressed() {
        return this.mIsPressed;
    }

    public void press() {
        this.mIsPressed = true;
    }

    /**
     * Unlike init, these values are taken as pixels with no dp conversion, and are truncated to
     * int.
     */
    public void setSize(float pinRadius, float pinPadding){
        this.mPinPadding = (int) pinPadding;
        this.mPinRadiusPx = (int) pinRadius;
        invalidate();
    }

    public void release() {
        this.mIsPressed = false;
        invalidate();
    }

    /**
     * Tests a square of side 2 × target radius centred on the pin. With mX=100, mY=50 and radius
     * 48, the square spans x 52..148 and y 2..98. Rect.contains includes the left and top edges
     * but not the right and bottom ones.
     */
    public boolean isInTargetZone(float x, float y) {
        this.touchArea.set((int) (this.mX - this.mTargetRadiusPx),
                (int) (this.mY - this.mTargetRadiusPx),
                (int) (this.mX + this.mTargetRadiusPx),
                (int) (this.mY + this.mTargetRadiusPx));

        return this.touchArea.contains((int) x, (int) y);
    }

    /**
     * The circle is always drawn. The pin box is 2r wide and sits between mY-2r-padding and
     * mY-padding. For example, mX=100, mY=200, r=20 and padding 50 give (80, 110, 120, 150).
     * changeValuePin must be set whenever r > 0.
     */
    public void draw(Canvas canvas) {

        canvas.drawCircle(this.mX, this.mY, this.mCircleRadiusPx, this.mCirclePaint);
        if (this.mPinRadiusPx > 0) {
            this.mBounds.set((int) this.mX - this.mPinRadiusPx,
                        (int) this.mY - this.mPinRadiusPx * 2 - (int) this.mPinPadding,
                        (int) this.mX + this.mPinRadiusPx,
                        (int) this.mY - (int) this.mPinPadding);
            this.mPin.setBounds(this.mBounds);
            String pinText = this.changeValuePin.changePinValue();
            // The text size is fitted to the pin width while mBounds still holds the pin box. The
            // next line overwrites mBounds with the text bounds.
            calibrateTextSize(this.mTextPaint, pinText, 8.0F, 24.0F, (float) this.mBounds.width());
            this.mTextPaint.getTextBounds(pinText, 0, pinText.length(), this.mBounds);
            this.mTextPaint.setTextAlign(Paint.Align.CENTER);
            this.mPin.setColorFilter(this.mPinFilter);
            this.mPin.draw(canvas);
            // The label is centred horizontally on mX and placed just below the box's middle. In
            // the example, 200-20-50+7 gives 137, against a box centre of 130.
            canvas.drawText(pinText, this.mX, this.mY - (float) this.mPinRadiusPx - this.mPinPadding + this.mTextYPadding, this.mTextPaint);
        }
    }

    /**
     * Measures the text at size 12 and scales maxWidth/width by 10, then clamps the result to
     * 8..24. With a 40 px width and text measuring 30 px, the size is about 13.3. Empty text
     * measures 0, which gives Infinity, so the size is clamped to 24.
     */
    private static void calibrateTextSize(Paint pen, String testString, float minTextSize, float maxTextSize, float maxWidth) {
        pen.setTextSize(12.0F);
        float calibratedSize = maxWidth / pen.measureText(testString) * 10.0F;
        float textSize = Math.min(calibratedSize, maxTextSize);
        textSize = Math.max(textSize, minTextSize);
        pen.setTextSize(textSize);
    }




}
