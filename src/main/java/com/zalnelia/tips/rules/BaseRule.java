package com.zalnelia.tips.rules;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.tips.IRule;
import com.zalnelia.tips.Tip;
import com.zalnelia.tips.TipsPrefs_;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

/**
 * Base rule for showing tips.
 */
public abstract class BaseRule implements IRule {

    /**
     * Tries to perform a tip creation.
     * @param activity an activity
     * @param prefs the tips prefs
     * @return created tip or null if tip creation is failed.
     */
    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        // A null target view means the tip is skipped and null is returned, so callers must handle
        // a null result.
        View targetView = findTargetView(activity);
        // just check if view is found and visible
        if (targetView != null) {
            Rect rect = new Rect();
            // getLocalVisibleRect returns false when no part of the view is on screen; anchoring a
            // tip there would point at nothing.
            if (!targetView.getLocalVisibleRect(rect)) {
                Log.d("BaseRule", "rect is out of parent: " + rect.toString());
                return null;
            }
            return new Tip(activity) //
                    .icon(getIconResId()) //
                    .text(getTextResId()) //
            .show(targetView);
        }
        return null;
    }

    /**
     * By default a rule produces a tip at most once.
     */
    @Override
    public boolean supportsMultipleShows() {
        return false;
    }

    /**
     * @return a resource id for the icon.
     */
    protected abstract int getIconResId();

    /**
     * @return a resource id for the text.
     */
    protected abstract int getTextResId();

    /**
     * Blocks the tip only when the activity is previewable, its secondary panel is open, split
     * mode is off and the rule does not opt in to showing over the preview.
     */
    @Override
    public boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        return canBeShownOverPreview() || !(activity instanceof IPreviewableActivity) //
                || !((IPreviewableActivity) activity).isSecondaryPanelOpened()
                || ViewUtils.splitModeEnabled(activity);
    }

    /**
     * @return true if this tip can be shown when preview is displayed on the screen. Otherwise false.
     */
    public boolean canBeShownOverPreview() {
        return false;
    }

}
