/*
 * Fragment base that finds the rating bar view after its view is created and asks
 * RatingBarController to show the rating banner on each resume.
 */
package com.zalnelia.fragments;

import android.os.Bundle;
import android.view.View;

import com.zalnelia.controllers.RatingBarController;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.views.RatingBarView;

public class FragmentWithRateBar extends FixingPrepareOptionsMenuFragment {

    protected RatingBarView ratingBar;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // ratingBar stays null if the layout has no view with this id.
        ratingBar = (RatingBarView) view.findViewById(R.id.ratingBar);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBanner();
    }

    public void updateBanner() {
        // The banner update is posted to the UI thread, so ratingBar is read when the task runs,
        // not when it is posted.
        Executor.runInUIThreadAsync(() -> RatingBarController.showRatingBanner(ratingBar));
    }

}
