/*
 * Extends the material floating action button so that a stored image matrix is applied again after
 * each image change.
 */
package com.zalnelia.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Keeps the image matrix taken after inflation whenever the image is changed.
 */
public class FloatingActionButtonFixed extends FloatingActionButton{
    private Matrix imageMatrix;

    public FloatingActionButtonFixed(Context context) {
        super(context);
    }

    public FloatingActionButtonFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButtonFixed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The matrix is taken once, here. Any image set before this point, such as during
        // construction, is followed by setImageMatrix(null) because the field is still unset.
        imageMatrix = getImageMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // This is applied after the superclass call, so the stored matrix replaces whatever the
        // new image left in place.
        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setImageMatrix(imageMatrix);
    }
}
