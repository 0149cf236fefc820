/*
 * Shows a tip on the navigation-tab image view tagged with Integer 3, only inside a CloudActivity
 * while the feedTabActive preference is true. Each method overrides a BaseRule hook, and createTip
 * sends an analytics event before BaseRule looks up and checks the target view.
 */
package com.zalnelia.tips.rules;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.tips.Tip;
import com.zalnelia.tips.TipsPrefs_;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.ViewUtils;

/**
 * The tip will be shown for the feed tab when it is active.
 */
public class FeedTabRule extends BaseRule {

    @Override
    public boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // BaseRule's preview check runs first; the instanceof test and the stored flag must both
        // pass as well.
        return super.canBeShown(tipsPrefs, activity) //
                && activity instanceof CloudActivity //
                && tipsPrefs.feedTabActive().get();
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Feed");
        return super.createTip(activity, prefs);
    }

    @Override
    public View findTargetView(Activity activity) {
        // Searches the navigation_tabs container for a tabImageView whose tag matches the Integer
        // 3, so another tab's icon is not picked.
        return ViewUtils.findViewByIdAndTag((ViewGroup) activity.findViewById(R.id.navigation_tabs), //
                R.id.tabImageView, Integer.valueOf(3));
    }

    @Override
    protected int getIconResId() {
        return R.drawable.feed_white;
    }

    @Override
    protected int getTextResId() {
        return R.string.tip_tab_feed;
    }
}
