/*
 * Points a tip at a file's favorites toggle on the first tab, for a new user whose root already
 * holds files. canBeShown gates on tab index and prefs, findTargetView narrows the lookup to
 * items_container, and createTip logs analytics before BaseRule builds the tip.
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
 * The tip will be shown to a new user who already has files, pointing to the favorite button.
 */
public class NewUserFavoriteRule extends BaseRule {

    @Override
    public boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // The CloudActivity cast is reached only after the instanceof test passes, because &&
        // short-circuits; a count of exactly 0 fails the last check.
        return super.canBeShown(tipsPrefs, activity) //
                && activity instanceof CloudActivity //
                && ((CloudActivity) activity).getNavigationController().getTabSelectedIndex() == 0 //
                && tipsPrefs.userIsNew().get() //
                && tipsPrefs.rootFilesCount().get() > 0;
    }

    @Override
    public View findTargetView(Activity activity) {
        View view = activity.findViewById(R.id.items_container);
        // If items_container is absent, null is returned, and BaseRule.createTip then returns null
        // instead of casting.
        if (view == null) {
            return null;
        }
        // Only a toggle tagged "file" is matched, so toggles on views with other tags are skipped.
        return ViewUtils.findViewByIdAndTag((ViewGroup) view, R.id.favouritesToggleButton, "file");
    }

    @Override
    protected int getIconResId() {
        return R.drawable.add_to_fav_white;
    }

    @Override
    protected int getTextResId() {
        return R.string.tip_favorite_button;
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        // Logged before the lookup, so the event is recorded even when no tip is created.
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Offline - Flow1");
        return super.createTip(activity, prefs);
    }
}
