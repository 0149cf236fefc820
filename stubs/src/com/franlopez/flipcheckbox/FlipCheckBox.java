// Stand-in for com.franlopez.flipcheckbox.FlipCheckBox (FlipCheckBox library fork, never published
// to a registry). Written from its callers: a checkable frame whose children from the layout are
// the front face; when checked, a rear face in the rear colour with a check mark covers them.
// There is no flip animation, so onCheckedAnimationFinished follows onCheckedChanged at once.
package com.franlopez.flipcheckbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class FlipCheckBox extends FrameLayout {

    private final RearView rear;
    private boolean checked;
    private OnFlipCheckedChangeListener listener;

    public FlipCheckBox(Context context) {
        this(context, null);
    }

    public FlipCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        rear = new RearView(context);
        rear.setBackgroundColor(0xFF3F6FB5);
        rear.setVisibility(GONE);
        addView(rear, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout's children were added after the rear face; keep the rear face on top.
        rear.bringToFront();
    }

    public boolean isChecked() {
        return checked;
    }

    public void switchChecked() {
        setCheckedImmediate(!checked);
    }

    public void setCheckedImmediate(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        rear.setVisibility(checked ? VISIBLE : GONE);
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
            listener.onCheckedAnimationFinished(this, checked);
        }
    }

    public void setRearColorResource(int colorResId) {
        rear.setBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setOnFlipCheckedChangeListener(OnFlipCheckedChangeListener listener) {
        this.listener = listener;
    }

    /** The rear face: its background colour with a white check mark in the middle. */
    private static class RearView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        RearView(Context context) {
            super(context);
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = Math.min(getWidth(), getHeight()) / 2f;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            paint.setStrokeWidth(s / 6f);
            path.reset();
            path.moveTo(cx - s * 0.45f, cy);
            path.lineTo(cx - s * 0.1f, cy + s * 0.35f);
            path.lineTo(cx + s * 0.45f, cy - s * 0.3f);
            canvas.drawPath(path, paint);
        }
    }
}
