/*
 * A square image view that plays a frame animation from its drawable. The size comes from a
 * dimension resource, and the drawable and an always-run flag come from attributes. With the flag
 * set, the animation starts on attach and whenever the view becomes visible. It stops on hiding or
 * detach, and detach also drops the cached drawable.
 */
package com.zalnelia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

public class EqualizerView extends AppCompatImageView {

    private static final String TAG = "NowPlayingView";
    private AnimationDrawable mFrameAnimation;
    private int size;
    private boolean alwaysRun;

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setScaleType(ImageView.ScaleType.CENTER);
        // This is read once here; onMeasure uses it for both sides and ignores the parent's
        // measure specs.
        size = getResources().getDimensionPixelSize(R.dimen.now_playing_view_size);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EqualizerView,
                defStyle, 0);
        // Any failure while reading the attributes is logged and rethrown unchecked, and the typed
        // array is recycled either way.
        try {
            setImageResource(a.getResourceId(R.styleable.EqualizerView_animation_src,
                    R.drawable.now_playing_animator));
            alwaysRun = a.getBoolean(R.styleable.EqualizerView_now_playing_always_run, false);
        } catch (Exception e) {
            Log.e(TAG, "Error applying provided attributes");
            throw new RuntimeException(e);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (alwaysRun) {
            startAnimate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are unbound and the cached animation is dropped, so a later attach reads the
        // drawable afresh.
        ViewUtils.unBindListeners(this);
        stopAnimate();
        mFrameAnimation = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The new visibility is applied first. Any non-visible value stops the animation, while
        // becoming visible restarts it only when the always-run flag is set.
        if (visibility == View.VISIBLE) {
            if (alwaysRun) {
                startAnimate();
            }
        } else {
            stopAnimate();
        }
    }

    public void startAnimate() {
        // Nothing starts unless ViewUtils.isVisible reports the view as visible; the drawable is
        // cast to AnimationDrawable and cached on first use.
        if (ViewUtils.isVisible(this)) {
            if (mFrameAnimation == null) {
                mFrameAnimation = (AnimationDrawable) getDrawable();
            }
            if (mFrameAnimation != null) {
                mFrameAnimation.start();
            }
        }
    }

    public void stopAnimate() {
        if (mFrameAnimation != null) {
            mFrameAnimation.stop();
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public EqualizerView setClickListener(OnClickListener listener){
        setOnClickListener(listener);
        return this;
    }
}
