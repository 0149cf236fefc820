/*
 * Tip for a new user in a CloudActivity whose root has zero files, using the search icon and text.
 * It passes through BaseRule's preview check, and createTip sends an analytics event before
 * delegating.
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
 * The tip will be shown to a new custom user.
 */
@Deprecated
public class NewUserSearchButtonRule extends BaseRule {

    @Override
    public boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // Uses the same zero-file condition as NewUserUploadButtonRule and the opposite of
        // NewUserFavoriteRule's count > 0.
        return super.canBeShown(tipsPrefs, activity) //
                && activity instanceof CloudActivity //
                && tipsPrefs.userIsNew().get() //
                && tipsPrefs.rootFilesCount().get() == 0;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.search_white;
    }

    @Override
    protected int getTextResId() {
        return R.string.tip_search_button;
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        // Sent before BaseRule resolves the target, so the event is counted whether or not a tip
        // appears.
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Search - Flow1");
        return super.createTip(activity, prefs);
    }

    @Override
    public View findTargetView(Activity activity) {
        return null;
    }
}
