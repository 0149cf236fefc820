/*
 * A list footer that inflates its own layout and shows or hides the progress view inside it.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zalnelia.lib.baseapp.R;

public class ListFooterView extends FrameLayout{
    private View progressBar;
    public ListFooterView(Context context) {
        super(context);
        init(context);
    }

    public ListFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.view_list_footer, this);
        progressBar = findViewById(R.id.progress_bar);
    }

    public void setProgressVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden progress view takes no space in the footer. The
        // inflated layout must contain progress_bar.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
