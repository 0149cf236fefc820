/*
 * Usage tip pointing at menu_upload in a CloudActivity until uploadFileClicked is set. UsageRule
 * applies the timing checks, and BaseRule requires the view to be found and locally visible.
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
 * Tip for the upload button.
 */
public class UploadButtonUsageRule extends UsageRule {

    @Override
    protected boolean usageTipsCanBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // Unlike NewUserUploadButtonRule, neither a new user nor a zero file count is required.
        return activity instanceof CloudActivity //
                && !tipsPrefs.uploadFileClicked().get();
    }

    @Override
    public View findTargetView(Activity activity) {
        // If menu_upload is absent, null makes BaseRule return no tip, so UsageRule stores no show
        // time.
        return activity.findViewById(R.id.menu_upload);
    }

    @Override
    protected int getIconResId() {
        return R.drawable.add_white;
    }

    @Override
    protected int getTextResId() {
        return R.string.tip_upload_file;
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        // Logged before the tip is built, so the count includes attempts that produce no tip.
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Add to account - Flow3");
        return super.createTip(activity, prefs);
    }

}
