/*
 * Inflates an overlay layout into a CoordinatorLayout and adds it to an activity's content frame,
 * exposing its search-button child and a switch that shows or hides it. attachToActivity creates
 * the view, whose constructors each inflate the layout into it, and then appends it to the
 * activity's content view.
 */
package com.zalnelia.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ViewUtils;

public class ActivityOverlayView extends CoordinatorLayout {

    private View view;
    private SearchButtonsView searchButtonsView;

    public ActivityOverlayView(Context context) {
        super(context);
        init(context);
    }

    public ActivityOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActivityOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as root puts the layout's children directly inside the overlay, so
        // the lookup below must come after it; it yields null if the layout has no search_buttons
        // view.
        inflate(context, R.layout.view_activity_overlay, this);
        searchButtonsView = findViewById(R.id.search_buttons);
    }

    public SearchButtonsView getSearchButtonsView() {
        return searchButtonsView;
    }

    public void setVisible(boolean visible) {
        ViewUtils.setVisible(view, visible);
        ViewUtils.setVisible(searchButtonsView, visible);
    }

    /**
     * Added as the last child of android.R.id.content, the overlay is drawn after the existing
     * children; when that lookup finds no view, nothing is attached and null is returned.
     */
    public static ActivityOverlayView attachToActivity(Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            ActivityOverlayView activityOverlayView = new ActivityOverlayView(activity);
            contentView.addView(activityOverlayView);
            return activityOverlayView;
        }

        return null;
    }
}
