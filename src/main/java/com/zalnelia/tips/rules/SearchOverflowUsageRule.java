/*
 * Usage tip for the pager's overflow image view with the add-to-account icon. usageTipsCanBeShown
 * returns false, so UsageRule.canBeShown is false too, whatever the timing prefs hold.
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
 * Shows tip for the add-to-account overflow button.
 */
public class SearchOverflowUsageRule extends UsageRule {

    @Override
    public View findTargetView(Activity activity) {
        // A missing pager gives null, and BaseRule then returns no tip, so UsageRule stores no
        // show time.
        View pager = activity.findViewById(R.id.pager);
        if (pager == null) {
            return null;
        }
        // Matches overflowImageView by id alone within the pager, with no tag filter.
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
        // Sent before delegation, so it does not depend on whether a tip is actually shown.
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Add to account - Flow1");
        return super.createTip(activity, prefs);
    }

    @Override
    protected boolean usageTipsCanBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // Because UsageRule.canBeShown ends with this call, false here makes the whole check
        // false.
        return false; // disabled
    }
}
