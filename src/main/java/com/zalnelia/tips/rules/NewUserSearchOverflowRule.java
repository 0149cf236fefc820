/*
 * Tip for the overflow image view in the pager, with the add-to-account icon. canBeShown returns
 * false, so whatever calls the rule through canBeShown gets no tip from it.
 */
package com.zalnelia.tips.rules;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.tips.Tip;
import com.zalnelia.tips.TipsPrefs_;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.ViewUtils;

/**
 * Tip for the overflow button in the pager.
 */
public class NewUserSearchOverflowRule extends BaseRule {

    @Override
    public View findTargetView(Activity activity) {
        View pager = activity.findViewById(R.id.pager);
        // Without the pager there is nothing to search, so null lets BaseRule.createTip return
        // null.
        if (pager == null) {
            return null;
        }
        // No tag filter is applied, unlike the tag-based lookups of other rules.
        return ViewUtils.findViewById((ViewGroup) pager, R.id.overflowImageView);
    }

    @Override
    protected int getIconResId() {
        return R.drawable.add_to_account_white;
    }

    @Override
    protected int getTextResId() {
        return R.string.tip_search_overflow_button;
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        // This label matches NewUserSearchButtonRule's, so both rules report under one event name.
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Search - Flow1");
        return super.createTip(activity, prefs);
    }

    @Override
    public boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // This tip is disabled.
        return false;
    }

}
