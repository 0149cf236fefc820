/*
 * Usage tip on a folder's overflow button, teaching folder sharing on the first tab of a
 * CloudActivity until shareFolderClicked is set. UsageRule adds the delay and frequency checks,
 * and a tip that is shown stores this rule's own timestamp.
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
 * Shows tip how to share folder.
 */
public class ShareFolderUsageRule extends UsageRule {

    @Override
    protected boolean usageTipsCanBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // The cast after instanceof is safe because && short-circuits; any tab other than index 0
        // blocks the tip.
        return activity instanceof CloudActivity //
                && ((CloudActivity) activity).getNavigationController().getTabSelectedIndex() == 0 //
                && !tipsPrefs.shareFolderClicked().get();
    }

    @Override
    public View findTargetView(Activity activity) {
        // The "folder" tag limits the match to a folder's overflow button, so file rows with the
        // same id are skipped.
        return ViewUtils.findViewByIdAndTag((ViewGroup) activity.findViewById(R.id.items_container), //
                R.id.overflowImageView, "folder");
    }

    @Override
    protected int getIconResId() {
        return R.drawable.share_white;
    }

    @Override
    protected int getTextResId() {
        return R.string.tip_share_folder;
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        // Recorded before UsageRule and BaseRule run, so an event may exist without a visible tip.
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Share");
        return super.createTip(activity, prefs);
    }
}
