/*
 * A progress bar whose indeterminate mode is a solid bar sliding across the view in a loop.
 * Starting does three things: it draws a view-sized bitmap with a coloured bar over a background
 * colour, swaps it in as the progress drawable while remembering the previous one, and runs an
 * endless linear translate animation. Stopping clears the animation and restores the remembered
 * drawable. The bitmap and the animation are built once and reused, so the colour,
 * width-percentage and duration setters only affect a start that has to build them.
 */
package com.zalnelia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;

import com.zalnelia.utils.ViewUtils;

public class LineProgressBar extends ProgressBar{
    private  boolean mIndeterminate = false;
    private int mIndeterminateDuration = 1000;
    private int mIndeterminateColor = Color.BLUE;
    private int mIndeterminateBgColor = Color.TRANSPARENT;
    private int mIndeterminatePercentWidth = 50;
    private Drawable mIndeterminateDrawable = null;
    private Drawable mSavedProgressDrawable;
    private TranslateAnimation mTranslateAnimation;

    public LineProgressBar(Context context) {
        super(context);
        init();
    }

    public LineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LineProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected void init(){
        // The bar is measured to 200 by 1 dp right away, so a start before the first layout
        // already has a nonzero width and height to draw and animate with.
        measure(
                MeasureSpec.makeMeasureSpec(ViewUtils.dpToPx(getContext(), 200), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ViewUtils.dpToPx(getContext(), 1), MeasureSpec.EXACTLY));
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        // Only a real change acts; repeated calls with the same value are ignored.
        if (indeterminate != isIndeterminate()){
            mIndeterminate = indeterminate;
            if(indeterminate){
                startIndeterminateAnimation();
            }else{
                stopIndeterminateAnimation();
            }
        }
    }

    @Override
    public boolean isIndeterminate() {
        return mIndeterminate;
    }

    private void stopIndeterminateAnimation(){
        if(mTranslateAnimation!=null){
            clearAnimation();
        }

        if(mSavedProgressDrawable!=null){
            super.setProgressDrawable(mSavedProgressDrawable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mIndeterminate) {
            // Clearing the flag lets a later setIndeterminate(true) pass the change check and
            // start again after reattaching.
            mIndeterminate = false;
        }
        clearAnimation();
        super.onDetachedFromWindow();
    }

    private void startIndeterminateAnimation() {
        clearAnimation();
        if (mIndeterminateDrawable == null) {
            mIndeterminateDrawable = createIndeterminateDrawable();
            if (mIndeterminateDrawable == null) {
                // With no measured size there is nothing to draw, so the method returns without an
                // animation, although the flag stays set.
                return;
            }
        }

        // Only a drawable other than the bar's own is saved, so a second start cannot overwrite
        // the remembered original with the indeterminate bitmap.
        if (getProgressDrawable() != mIndeterminateDrawable) {
            mSavedProgressDrawable = getProgressDrawable();
        }
        setProgressDrawable(mIndeterminateDrawable);

        if(mTranslateAnimation==null){
            int width=getMeasuredWidth();
            // The bar enters from fully off the left edge and leaves past the right. A width of
            // 400 at 50 percent gives a 200-pixel bar moving from -200 to 400. These distances
            // stay fixed at the width measured when the animation is first built.
            mTranslateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, -1 * getLineLength(width),
                    Animation.ABSOLUTE, width,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0);
            mTranslateAnimation.setDuration(mIndeterminateDuration);

            mTranslateAnimation.setRepeatCount(Animation.INFINITE);
            mTranslateAnimation.setInterpolator(new LinearInterpolator());
        }
        startAnimation(mTranslateAnimation);
    }

    private int getLineLength(int width) {
        // The integer division truncates, so a width of 401 at 50 percent gives 200.
        return Math.round((width * mIndeterminatePercentWidth)/100);
    }

    private Drawable createIndeterminateDrawable(){
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        if(width>0 && height>0) {
            Bitmap indeterminateBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(indeterminateBitmap);
            canvas.drawColor(mIndeterminateBgColor);
            Paint paint = new Paint();
            paint.setStrokeWidth(0);
            paint.setColor(mIndeterminateColor);

            // Only the leftmost strip, one bar length wide, is painted in the bar colour; the rest
            // keeps the background colour, which is transparent by default.
            canvas.drawRect(new Rect(0, 0, getLineLength(width), height), paint);

            return new BitmapDrawable(getResources(), indeterminateBitmap);
        }

        return null;
    }

    public int getIndeterminateDuration() {
        return mIndeterminateDuration;
    }

    public void setIndeterminateDuration(int mIndeterminateDuration) {
        this.mIndeterminateDuration = mIndeterminateDuration;
    }

    public int getIndeterminateColor() {
        return mIndeterminateColor;
    }

    public void setIndeterminateColor(int mIndeterminateColor) {
        this.mIndeterminateColor = mIndeterminateColor;
    }

    public int getIndeterminateBgColor() {
        return mIndeterminateBgColor;
    }

    public void setIndeterminateBgColor(int mIndeterminateBgColor) {
        this.mIndeterminateBgColor = mIndeterminateBgColor;
    }

    public int getIndeterminatePercentWidth() {
        return mIndeterminatePercentWidth;
    }

    public void setIndeterminatePercentWidth(int percent) {
        this.mIndeterminatePercentWidth = percent;
    }
}
