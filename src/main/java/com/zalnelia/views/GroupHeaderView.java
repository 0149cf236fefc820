/*
 * A header that inflates its own layout with a title and optional top and bottom shadow views, and
 * fades those shadows in or out through the shadow-item interface. The shadows start transparent.
 * Fades use a duration from an integer resource, or zero when asked to apply at once.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;

public class GroupHeaderView extends FrameLayout implements IShadowItem{
    private ImageView iconImageView;
    private TextView titleTextView;
    private ImageView actionImageView;
    private View downShadowView;
    private View upShadowView;
    private int animDuration;

    public GroupHeaderView(Context context) {
        super(context);
        init(context);
    }

    public GroupHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GroupHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.view_group_header, this);
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        // Either shadow may be missing from the layout; each use checks for null, so the header
        // then shows no shadow.
        downShadowView = findViewById(R.id.down_shadow);
        upShadowView = findViewById(R.id.up_shadow);
        animDuration = getResources().getInteger(R.integer.list_item_menu_anim_duration);
        if (downShadowView != null) {
            downShadowView.setAlpha(0);
        }
        if (upShadowView != null) {
            upShadowView.setAlpha(0);
        }
    }

    public void setTitle(CharSequence text){
        // The inflated layout must contain the title view.
        titleTextView.setText(text);
    }

    @Override
    public void animateShadowDown(boolean down, boolean immediately) {
        if (downShadowView != null) {
            // With immediately set, the fade runs with duration 0, so the alpha reaches its target
            // without a visible fade.
            int duration = immediately ? 0 : animDuration;
            if (down) {
                downShadowView.animate().alpha(1f).setDuration(duration);
            } else {
                downShadowView.animate().alpha(0f).setDuration(duration);
            }
        }
    }

    @Override
    public void animateShadowUp(boolean up, boolean immediately) {
        if (upShadowView != null) {
            // Same rule as the bottom shadow: true fades in to full alpha, false fades out to
            // transparent.
            int duration = immediately ? 0 : animDuration;
            if (up) {
                upShadowView.animate().alpha(1f).setDuration(duration);
            } else {
                upShadowView.animate().alpha(0f).setDuration(duration);
            }
        }
    }
}
