/*
 * Shows a fixed tip on a randomly chosen view from the whole window, picking among leaf views
 * whose ids are in a small set. It implements IRule directly, so BaseRule's preview and visibility
 * checks do not apply, and it allows repeated shows.
 */
package com.zalnelia.tips.rules;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.tips.IRule;
import com.zalnelia.tips.Tip;
import com.zalnelia.tips.TipsPrefs_;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Shows a tip on a random view, to check the readability of the text on a variety of screens. Not for production use.
 */
@Deprecated
public class RandomViewRule implements IRule {

    /**
     * Filled by an instance initializer inside an anonymous HashSet subclass; only ids in this set
     * qualify as targets.
     */
    private final HashSet<Integer> testIds = new HashSet<Integer>() {
        {
            add(R.id.overflowImageView);
            add(R.id.tabImageView);
            add(R.id.thumbnailImageView);
            add(R.id.favouriteImageView);
        }
    };

    @Override
    public View findTargetView(Activity activity) {
        // getRootView climbs from the content view to the window's top view, so views outside the
        // content area are searched too; the cast requires that root to be a ViewGroup.
        View rootView = activity.findViewById(android.R.id.content).getRootView();
        // The capacity of 100 is only an initial size; the list grows as needed.
        List<View> views = new ArrayList<>(100);
        findAllViews((ViewGroup) rootView, views);
        if (views.isEmpty()) {
            return null;
        }
        // nextInt(n) returns 0 to n-1, so 4 matches give index 0 to 3; the empty check above is
        // required because nextInt(0) throws IllegalArgumentException.
        int randomIndex = new Random().nextInt(views.size());
        return views.get(randomIndex);
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        View targetView = findTargetView(activity);
        if (targetView == null) {
            return null;
        }
        // There is no visibility check here, so a view scrolled out of sight can still be chosen.
        return new Tip(activity).icon(R.drawable.share).text(R.string.tip_search_files).show(targetView);
    }

    /**
     * Depth-first walk; ViewGroups are only descended into and are never added, even when their id
     * is in testIds.
     */
    private void findAllViews(ViewGroup rootView, List<View> views) {
        int childCount = rootView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = rootView.getChildAt(i);
            if (child instanceof ViewGroup) {
                findAllViews((ViewGroup) child, views);
            } else {
                if (testIds.contains(child.getId())) {
                    views.add(child);
                }
            }
        }
    }

    @Override
    public boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        // Always true, so neither preferences nor the activity type limit this rule.
        return true;
    }

    @Override
    public boolean supportsMultipleShows() {
        return true;
    }
}
