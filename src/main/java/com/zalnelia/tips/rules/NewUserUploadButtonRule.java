/*
 * Asks a new user with no root files to upload a first file, pointing at the menu_upload view in a
 * CloudActivity. canBeShown combines BaseRule's preview check with the prefs, and createTip logs
 * analytics before BaseRule builds the tip.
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
public class NewUserUploadButtonRule extends BaseRule {

    @Override
    public boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // The file count must be exactly 0; NewUserFavoriteRule covers counts above 0.
        return super.canBeShown(tipsPrefs, activity) //
                && activity instanceof CloudActivity //
                && tipsPrefs.userIsNew().get() //
                && tipsPrefs.rootFilesCount().get() == 0;
    }

    @Override
    public View findTargetView(Activity activity) {
        // menu_upload is looked up on the whole activity; if it isn't there, BaseRule gets null
        // and creates no tip.
        return activity.findViewById(R.id.menu_upload);
    }

    @Override
    protected int getIconResId() {
        return R.drawable.add_white;
    }

    @Override
    protected int getTextResId() {
        return R.string.tip_upload_first_file;
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        GoogleAnalyticsUtils.getInstance().eventAction("Tips", "View - Upload");
        return super.createTip(activity, prefs);
    }

}
