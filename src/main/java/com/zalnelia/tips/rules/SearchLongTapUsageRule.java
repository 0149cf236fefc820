/*
 * Tip about long-tapping during search, offered in a CloudActivity until searchLongTapped is set.
 * UsageRule adds its timing checks around usageTipsCanBeShown, and createTip logs analytics before
 * passing through UsageRule and BaseRule.
 */
package com.zalnelia.tips.rules;

import android.app.Activity;
import android.view.View;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.tips.Tip;
import com.zalnelia.tips.TipsPrefs_;
import com.zalnelia.utils.GoogleAnalyticsUtils;

/**
 * Shows tip how to select multiple files during a search.
 */
@Deprecated
public class SearchLongTapUsageRule extends UsageRule {

    @Override
    protected boolean usageTipsCanBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // Once searchLongTapped is true, the rule stays blocked, whatever the timing checks allow.
        return activity instanceof CloudActivity //
                && !tipsPrefs.searchLongTapped().get();
    }

    @Override
    protected int getIconResId() {
        return R.drawable.search_white;
    }

    @Override
    protected int getTextResId() {
        return R.string.tip_search_long_tap;
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        // Logged before UsageRule records a show time, which happens only if BaseRule returns a
        // tip.
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Longtap");
        return super.createTip(activity, prefs);
    }

    @Override
    public View findTargetView(Activity activity) {
        return null;
    }
}
