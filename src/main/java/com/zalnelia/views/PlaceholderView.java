/*
 * Shows an empty-state panel with an optional image, a headline, a secondary line, an action
 * button and a progress indicator. The child view fields are not assigned here; PlaceholderView_
 * fills them after inflating its layout, and each setter fails on a null field until that has
 * happened. Every show overload runs through the four-argument show, which fills the image and
 * texts, makes the panel visible, may scroll an enclosing ScrollView and then hides the button.
 * The richer overloads reapply colors or the button after that call, so their order matters.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;

public class PlaceholderView extends LinearLayout {

    ImageView listEmptyImage;
    TextView bigText;
    TextView smallText;
    Button actionButton;
    View progressBar;

    public PlaceholderView(Context context) {
        super(context);
    }

    public PlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceholderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A zero id leaves the previous drawable in place but hides the image. A nonzero id is still
     * hidden when the hide_thumbnail boolean resource is true.
     */
    public void setImage(int id) {
        if (id != 0) {
            listEmptyImage.setImageResource(id);
        }
        ViewUtils.setVisible(listEmptyImage, id != 0 && !getResources().getBoolean(R.bool.hide_thumbnail));
    }

    /**
     * When the secondary line is empty, the headline gets the placeholder_text color; otherwise it
     * copies the secondary line's current color. Calling this after setTextColors therefore
     * overrides the headline color chosen there.
     */
    public void setSmallText(String text) {
        smallText.setText(text);
        ViewUtils.setVisible(smallText, !StringUtils.isEmpty(text));
        bigText.setTextColor(StringUtils.isEmpty(text)
                ? getResources().getColor(R.color.placeholder_text)
                : smallText.getCurrentTextColor());
    }

    public void setBigText(String text) {
        bigText.setText(text);
        ViewUtils.setVisible(bigText, !StringUtils.isEmpty(text));
    }

    /**
     * A zero id keeps the current color for that line, so either color can be changed on its own.
     */
    public void setTextColors(int bigIdColor, int smallIdColor) {
        if (bigIdColor != 0) {
            bigText.setTextColor(getResources().getColor(bigIdColor));
        }
        if (smallIdColor != 0) {
            smallText.setTextColor(getResources().getColor(smallIdColor));
        }
    }

    /**
     * A zero text id hides the button and drops its listener. Any other id sets the text and
     * listener and makes the button visible.
     */
    public void initActionButton(int textId, View.OnClickListener listener) {
        if (textId != 0) {
            actionButton.setText(textId);
            actionButton.setOnClickListener(listener);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
            actionButton.setOnClickListener(null);
        }
    }

    /**
     * This also clears the button listener, so a later show must pass a listener again to bring it
     * back.
     */
    public void hide() {
        setVisibility(View.GONE);
        actionButton.setOnClickListener(null);
    }

    public void show(int imageId, String bigText, String smallText) {
        show(imageId, bigText, smallText, true);
    }

    public void show(int imageId, String bigText, String smallText, boolean scrollTop) {
        setImage(imageId);
        setBigText(bigText);
        setSmallText(smallText);
        setVisibility(View.VISIBLE);
        if (scrollTop) {
            // Only a direct ScrollView parent is scrolled. The scroll is queued through Executor
            // rather than run immediately, and it uses this view's height as the y position.
            ScrollView scrollView = getParent() instanceof ScrollView ? (ScrollView) getParent() : null;
            if (scrollView != null) {
                Executor.runInUIThreadAsync(() -> scrollView.scrollTo(0, getHeight()));
            }
        }
        // The button always ends up hidden here; overloads that want a button set it after this
        // call.
        initActionButton(0, null);
    }

    public void show(int imageId, String bigText, String smallText, int bigIdColor, int smallIdColor) {
        show(imageId, bigText, smallText);
        setTextColors(bigIdColor, smallIdColor);
    }

    /**
     * Scrolling is skipped when a button is requested, that is when buttonTextId is nonzero.
     */
    public void show(int imageId, String bigText, String smallText, int bigIdColor, int smallIdColor, int buttonTextId, View.OnClickListener listener) {
        show(imageId, bigText, smallText, buttonTextId == 0);
        setTextColors(bigIdColor, smallIdColor);
        initActionButton(buttonTextId, listener);
    }

    /**
     * Image id 0 means no image is shown. The progress flag toggles progressBar, which the other
     * overloads leave as it was.
     */
    public void show(String bigText, String smallText, int buttonTextId, boolean progress, View.OnClickListener listener) {
        show(0, bigText, smallText);
        initActionButton(buttonTextId, listener);
        ViewUtils.setVisible(progressBar, progress);
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewUtils.unBindListeners(this);
        super.onDetachedFromWindow();
    }
}
