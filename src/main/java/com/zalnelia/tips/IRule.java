/*
 * Contract for one kind of tip: when it may appear, how it is built, and which view it points at.
 */
package com.zalnelia.tips;

import android.app.Activity;
import android.view.View;

public interface IRule {
    boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity);

    Tip createTip(Activity activity, TipsPrefs_ tipsPrefs);

    boolean supportsMultipleShows();

    View findTargetView(Activity activity);
}
