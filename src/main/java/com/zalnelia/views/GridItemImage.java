/*
 * An image view whose height is always 1.44 times its measured width.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridItemImage extends ImageView{

    public GridItemImage(Context context) {
        super(context);
    }

    public GridItemImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridItemImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GridItemImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored; a width of 250 gives 360, and any fraction is dropped by the
        // int cast.
        setMeasuredDimension(getMeasuredWidth(),(int)(getMeasuredWidth()*1.44f));
    }
}
