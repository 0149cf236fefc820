/*
 * Empty spacer row for lists: every constructor inflates one fixed padding layout into itself, and
 * the class adds no state or behaviour of its own.
 */
package com.zalnelia.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zalnelia.R;

public class ComplexPaddingView extends RelativeLayout {

    public ComplexPaddingView(Context context) {
        super(context);
        init(context);
    }

    public ComplexPaddingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ComplexPaddingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ComplexPaddingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * There is no onMeasure override, so the row's size comes from the inflated layout and the
     * parent's specs alone.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_artist_padding_list_item, this);
    }
}
