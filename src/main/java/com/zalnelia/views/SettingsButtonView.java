/*
 * A settings row that inflates a layout holding a plain icon, a rounded icon, a title and a
 * subtitle, then fills them from XML attributes while it is being built. One of the two icon views
 * is shown and the other is hidden. A drawable always goes to the plain view. URL and user-avatar
 * loading choose plain or rounded by a flag and pass the chosen view to UserAvatar_. The first two
 * constructors chain to the three-argument one, which calls init, so the view fields are set
 * before any setter runs.
 */
package com.zalnelia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zalnelia.core.UserAvatar_;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

public class SettingsButtonView extends SelectableLayout {

    private static final String TAG = "SettingsButtonView";

    private ImageView iconImageView;

    private RoundedImageView iconRoundImageView;

    private TextView titleTextView;

    private TextView subtitleTextView;

    public SettingsButtonView(Context context) {
        this(context, null);
    }

    public SettingsButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Protected and called first in init, so a subclass can inflate another layout, but it must
     * still contain the icon, iconRound, title and subtitle ids or the lookups below return null
     * and later setters fail.
     */
    protected void doInflate(Context context) {
        inflate(context, R.layout.view_settings_button, this);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        doInflate(context);

        iconImageView = findViewById(R.id.icon);
        iconRoundImageView = findViewById(R.id.iconRound);
        titleTextView = findViewById(R.id.title);
        subtitleTextView = findViewById(R.id.subtitle);

        // Styled attributes use defStyle as the default style attribute and no default style
        // resource.
        final TypedArray t = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsButtonView, defStyle, 0);

        try {
            // Runs even when no icon attribute is set, so by default the plain icon view is
            // visible with a null drawable and the rounded one is gone.
            setIconDrawable(t.getDrawable(R.styleable.SettingsButtonView_setting_btn_icon));
            setTitle(t.getString(R.styleable.SettingsButtonView_setting_btn_title));
            setSubtitle(t.getString(R.styleable.SettingsButtonView_setting_btn_subtitle));

            // The txt_list fallback only applies when the attribute is present but is not a
            // resource reference, because a missing attribute skips this block.
            if (t.hasValue(R.styleable.SettingsButtonView_setting_btn_title_style)) {
                int txtStyleId = t.getResourceId(R.styleable.SettingsButtonView_setting_btn_title_style, R.style.txt_list);
                setTitleTextAppearance(txtStyleId);
            }
        } catch (Exception ex) {
            //Something in the layout has been misconfigured
            Log.e(TAG, "Error applying provided attributes");
            // Any attribute error is logged and rethrown unchecked, so inflating a misconfigured
            // layout fails rather than showing a half-filled row.
            throw new RuntimeException(ex);
        } finally {
            // Recycled in finally, so the TypedArray is released on the rethrow path too.
            t.recycle();
        }
    }

    public void setIconDrawable(Drawable icon) {
        iconImageView.setImageDrawable(icon);
        iconImageView.setVisibility(VISIBLE);
        iconRoundImageView.setVisibility(GONE);
    }

    public void setIconByUrl(Uri icon, boolean round) {
        iconImageView.setVisibility(round ? GONE : VISIBLE);
        iconRoundImageView.setVisibility(round ? VISIBLE : GONE);
        // Visibility is switched before the load, so the view handed to UserAvatar_ is the one
        // that is shown.
        UserAvatar_.getInstance_(getContext()).setAvatarToImage(icon, round ? iconRoundImageView : iconImageView);
    }

    public void setAvatarToImage(boolean customAvatar) {
        String userId = UserUtils.getUserId();
        // With no user id nothing is loaded and the icon keeps its current image; this method
        // never changes visibility, which setIconByFile sets first.
        if (!StringUtils.isEmpty(userId)) {
            UserAvatar_.getInstance_(getContext()).setAvatarToImage(userId, (customAvatar ? iconRoundImageView : iconImageView), true, false, 0);
        }
    }

    /**
     * customAvatar true selects the rounded view for both visibility and the avatar load.
     */
    public void setIconByFile(boolean customAvatar) {
        iconImageView.setVisibility(customAvatar ? GONE : VISIBLE);
        iconRoundImageView.setVisibility(customAvatar ? VISIBLE : GONE);
        setAvatarToImage(customAvatar);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleTextView.setText(subtitle);
    }

    public void setTitleTextAppearance(int id) {
        titleTextView.setTextAppearance(getContext(), id);
    }
}
