/*
 * A SlidingPanel that each of its three constructors marks as doing no drawing of its own, so only
 * its children are drawn.
 */
package com.zalnelia.views.suggestions;

import android.content.Context;
import android.util.AttributeSet;

public class NotDrawableSlidingPanel extends SlidingPanel {

    public NotDrawableSlidingPanel(Context context)
    {
        super(context);
        init();
    }

    public NotDrawableSlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public NotDrawableSlidingPanel(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // This flag lets Android skip this view's own onDraw pass.
        setWillNotDraw(true);
    }
}
