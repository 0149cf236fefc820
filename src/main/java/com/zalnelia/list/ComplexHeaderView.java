/*
 * List header that shows a text block with a divider, a progress wheel used as a loading
 * placeholder, and a no-connection mode that swaps the text for a placeholder message and a retry
 * button. Heights can be fixed per constructor, with a taller value used while the wheel is
 * visible. The text setters and setNoConnectionMode recompute every visibility through
 * updateUIVisibility. updateHidden and setHeaderProgressVisible change state without that pass, so
 * the other views catch up only on the next such call.
 */
package com.zalnelia.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.zalnelia.R;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.ViewUtils;

public class ComplexHeaderView extends RelativeLayout {

    /**
     * Read once from resources through the app context when the class is first loaded, so that
     * context must already be available. Callers can pass these values to the three-argument
     * constructor.
     */
    public final static int itemHeaderFixedHeight;
    public final static int itemHeaderWithPlaceholderFixedHeight;

    static {
        Context context = PackageUtils.getAppContext();
        itemHeaderFixedHeight = context.getResources().getDimensionPixelSize(R.dimen.item_playlist_header_height);
        itemHeaderWithPlaceholderFixedHeight = context.getResources().getDimensionPixelSize(R.dimen.item_playlist_header_placeholder_height);
    }

    private TextView txtBlock;
    private TextView placeholderTxtBlock;
    private View divider;
    private ProgressWheel headerProgress;
    private int fixedHeightPx = 0;
    private int fixedHeightWithPlaceholderPx = 0;
    /**
     * Set only by updateHidden and read only by updateUIVisibility, so it takes effect on the next
     * text or mode change.
     */
    private boolean showPlaceholder = false;
    private boolean noConnectionMode = false;
    private Button retryButton;

    public ComplexHeaderView(Context context) {
        super(context);
        init(context, 0, 0);
    }

    public ComplexHeaderView(Context context, int fixedHeightPx, int fixedHeightWithPlaceholderPx) {
        super(context);
        init(context, fixedHeightPx, fixedHeightWithPlaceholderPx);
    }

    public ComplexHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 0, 0);
    }

    public ComplexHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, 0, 0);
    }

    public ComplexHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getFixedHeight(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, height);
    }


    @Override
    protected void onDetachedFromWindow() {
        ViewUtils.unBindListeners(this);
        ViewUtils.unBindListeners(retryButton);
        super.onDetachedFromWindow();
    }

    /**
     * The placeholder height wins while the progress wheel is visible. Otherwise the normal fixed
     * height is used, and if neither is above zero the parent spec is kept. As in the footer, a
     * pixel value is wrapped in an EXACTLY spec.
     */
    private int getFixedHeight(int heightMeasureSpec) {
        int height = heightMeasureSpec;
        // The wheel's current visibility, set by updateUIVisibility or setHeaderProgressVisible,
        // decides which height applies on this measure pass.
        if (ViewUtils.isVisible(headerProgress) && fixedHeightWithPlaceholderPx > 0) {
            height = MeasureSpec.makeMeasureSpec(fixedHeightWithPlaceholderPx, MeasureSpec.EXACTLY);
        } else if (fixedHeightPx > 0) {
            height = MeasureSpec.makeMeasureSpec(fixedHeightPx, MeasureSpec.EXACTLY);
        }
        return height;
    }

    private void init(Context context, int fixedHeightPx, int fixedHeightWithPlaceholderPx) {
        this.fixedHeightPx = fixedHeightPx;
        this.fixedHeightWithPlaceholderPx = fixedHeightWithPlaceholderPx;

        inflate(context, R.layout.view_complex_header_list_item, this);
        txtBlock = findViewById(R.id.txt_block);
        placeholderTxtBlock = findViewById(R.id.placeholder_txt_block);
        divider = findViewById(R.id.divider);
        headerProgress = findViewById(R.id.header_progress);
        retryButton = findViewById(R.id.retryButton);
    }

    public void setText(String text) {
        ViewUtils.setText(txtBlock, text);
        updateUIVisibility();
    }

    public void setText(int resId) {
        ViewUtils.setText(txtBlock, resId);
        updateUIVisibility();
    }

    /**
     * Changes the text and the placeholder flag without recomputing visibilities; call setText or
     * setNoConnectionMode afterwards to apply them.
     */
    public void updateHidden(String text, boolean placeholderVisible) {
        ViewUtils.setText(txtBlock, text);
        showPlaceholder = placeholderVisible;
    }

    /**
     * Bypasses updateUIVisibility, so the divider is not re-evaluated. The wheel's visibility
     * still changes which fixed height the next measure uses.
     */
    public void setHeaderProgressVisible(boolean v) {
        ViewUtils.setVisible(headerProgress, v);
    }

    private void updateUIVisibility() {
        // The wheel shows only when a placeholder was requested and the header is not in
        // no-connection mode.
        ViewUtils.setVisible(headerProgress, !noConnectionMode && showPlaceholder);
        // The divider hides only when the wheel is visible, the text is empty and the header is
        // not in no-connection mode. With the placeholder on, text "" hides the divider, while
        // text "A" keeps it.
        ViewUtils.setVisible(divider, noConnectionMode || !ViewUtils.isVisible(headerProgress) || !TextUtils.isEmpty(txtBlock.getText()));

        ViewUtils.setVisible(placeholderTxtBlock, noConnectionMode);
        ViewUtils.setVisible(retryButton, noConnectionMode);

        ViewUtils.setVisibleNoGone(txtBlock, !noConnectionMode);
    }

    public boolean noConnectionMode() {
        return noConnectionMode;
    }

    public void setNoConnectionMode(boolean noInternetMode) {
        this.noConnectionMode = noInternetMode;
        updateUIVisibility();
    }

    public void setRetryClickListener(View.OnClickListener listener) {
        // Guards a layout that lacks the retry button, where findViewById returned null.
        if (retryButton != null) {
            retryButton.setOnClickListener(listener);
        }
    }
}
