/*
 * Image view that can show its picture desaturated to grey with a second drawable blended over it
 * at half opacity. The untinted drawable is kept in mInitDrawable, refreshed after every setImage
 * call, which then re-tints; the tint comes from the tintDrawable XML attribute or from
 * setTintDrawable. Tinting renders both drawables into bitmaps, composites them into a new bitmap
 * and installs the result through super.setImageDrawable, so the composite never replaces the
 * stored original and tinting can be redone whenever either input changes.
 */
package com.zalnelia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.zalnelia.lib.baseapp.R;

public class BlendImageView extends ThumbnailView {

    private Drawable            mInitDrawable;
    private Drawable            mTintDrawable;

    /**
     * This constructor skips init, so the tintDrawable attribute is not read; a tint set later
     * still applies once an image is set.
     */
    public BlendImageView(final Context context) {
        super(context);
    }

    public BlendImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BlendImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        // Layout preview returns before attributes are read, so no tint appears in the editor.
        if (isInEditMode()) {
            return;
        }

        // Captures whatever drawable the superclass constructors already set, before the tint
        // attribute is applied to it.
        getInitDrawable();

        // Both attribute-taking constructors reach this check, so passing null attrs to them
        // throws rather than building an untinted view.
        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BlendImageView);
        try {
            if (typedArray.hasValue(R.styleable.BlendImageView_tintDrawable)) {
                final Drawable tintDrawable = typedArray.getDrawable(R.styleable.BlendImageView_tintDrawable);
                if (tintDrawable != null) {
                    applyTintDrawable(tintDrawable);
                }
            }
        } finally {
            // recycle in finally releases the TypedArray even if reading the drawable throws.
            typedArray.recycle();
        }
    }

    private void getInitDrawable() {
        this.mInitDrawable = getDrawable();
    }

    public void setTintDrawable(final Drawable drawable) {
        if (drawable != null) {
            applyTintDrawable(drawable);
        } else {
            // With null, the stored original is restored through super, bypassing the override so
            // mInitDrawable is kept; mTintDrawable stays set, so the next setImage call tints
            // again.
            super.setImageDrawable(this.mInitDrawable);
        }
    }

    public void applyTintDrawable() {
        // Does nothing until both an image and a tint exist; going through super.setImageDrawable
        // keeps the composite from being captured as the new original and avoids re-entering this
        // method.
        if ((this.mTintDrawable != null) && (this.mInitDrawable != null)) {
            super.setImageDrawable(createTintDrawable(this.mInitDrawable, this.mTintDrawable));
        }
    }

    private void applyTintDrawable(final Drawable tintDrawable) {
        this.mTintDrawable = tintDrawable;
        applyTintDrawable();
    }

    /**
     * Bitmap-backed drawables return their own bitmap unscaled; the defaults are used only when a
     * drawable has no intrinsic size, e.g. one reporting -1 for both sides is rendered to fill a
     * defaultWidth by defaultHeight bitmap.
     */
    private Bitmap drawableToBitmap(final Drawable drawable, final int defaultWidth, final int defaultHeight) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof RoundedDrawable) {
            return ((RoundedDrawable) drawable).getSourceBitmap();
        }

        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultWidth;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight()
                : defaultHeight;

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private Drawable createTintDrawable(final Drawable initDrawable, final Drawable tintDrawable) {
        // Output size follows the original's intrinsic size or, lacking one, the measured size;
        // e.g. a 96x96 bitmap gives a 96x96 result whatever size the view is laid out at.
        final int width = initDrawable.getIntrinsicWidth() > 0 ? initDrawable.getIntrinsicWidth() : getMeasuredWidth();
        final int height = initDrawable.getIntrinsicHeight() > 0 ? initDrawable.getIntrinsicHeight()
                : getMeasuredHeight();

        final Bitmap sourceBitmap = drawableToBitmap(initDrawable, width, height);
        final Bitmap topBitmap = drawableToBitmap(tintDrawable, width, height);

        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outputBitmap);

        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        final ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps each pixel to grey; only the source image gets this paint, so the tint
        // keeps its colours.
        colorMatrix.setSaturation(0);

        final Paint greyscalePaint = new Paint(paint);
        greyscalePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        // The source is drawn at its own pixel size from the top-left corner, while the tint below
        // is stretched over the whole output rectangle.
        canvas.drawBitmap(sourceBitmap, 0, 0, greyscalePaint);

        paint.setColorFilter(null);
        // Alpha 127 of 255 lays the tint at about half opacity over the greyscale image.
        paint.setAlpha(127);

        canvas.drawBitmap(topBitmap, null, new Rect(0, 0, width, height), paint);

        return new BitmapDrawable(getResources(), outputBitmap);
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        // Each setter lets the superclass show the new image first, then stores it as the untinted
        // original and reapplies any tint, so a tint persists across image changes.
        super.setImageDrawable(drawable);
        getInitDrawable();
        applyTintDrawable();
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        getInitDrawable();
        applyTintDrawable();
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResourceDirect(resId);
        getInitDrawable();
        applyTintDrawable();
    }

    @Override
    public void setImageURI(final Uri uri) {
        super.setImageURI(uri);
        getInitDrawable();
        applyTintDrawable();
    }
}
