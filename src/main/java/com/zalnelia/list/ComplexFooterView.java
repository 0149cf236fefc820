/*
 * List footer that inflates a single text block and can force its own height. A nonzero
 * fixedHeightPx given to the two-argument constructor replaces the parent's height spec in
 * onMeasure. Every other constructor passes 0, which leaves the parent's spec untouched.
 */
package com.zalnelia.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnelia.R;
import com.zalnelia.utils.ViewUtils;

public class ComplexFooterView extends RelativeLayout {

    private TextView title;
    /**
     * 0 means no fixed height; the value is set once in init and read on every measure pass.
     */
    private int fixedHeightPx = 0;

    public ComplexFooterView(Context context) {
        super(context);
        init(context, 0);
    }

    public ComplexFooterView(Context context, int fixedHeightPx) {
        super(context);
        init(context, fixedHeightPx);
    }

    public ComplexFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 0);
    }

    public ComplexFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, 0);
    }

    public ComplexFooterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fixed pixel value is wrapped in an EXACTLY MeasureSpec so the height is enforced.
        int height = fixedHeightPx != 0
                ? MeasureSpec.makeMeasureSpec(fixedHeightPx, MeasureSpec.EXACTLY) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, height);
    }

    private void init(Context context, int fixedHeightPx) {
        this.fixedHeightPx = fixedHeightPx;
        inflate(context, R.layout.view_complex_footer_list_item, this);
        title = findViewById(R.id.txt_block);
    }

    /**
     * The text is routed through ViewUtils; the footer's height does not change with it when
     * fixedHeightPx is set.
     */
    public void setCustomText(String text) {
        ViewUtils.setText(title, text);
    }
}
