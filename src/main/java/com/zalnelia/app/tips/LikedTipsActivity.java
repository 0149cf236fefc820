/*
 * Full-screen tip screen whose tip id and layout both come from the launching intent. Any click on
 * a view that uses it as its listener closes the screen, and closing by any path records the tip
 * as shown and broadcasts its id. LikedTipsController listens for that broadcast to chain the next
 * tip.
 */
package com.zalnelia.app.tips;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalnelia.activities.LockingActivity;
import com.zalnelia.utils.PackageUtils;

public class LikedTipsActivity extends LockingActivity implements View.OnClickListener {

    //region Parameters

    private static final String PARAM_TIPS_ID = "PARAM_TIPS_ID";
    private static final String PARAM_TIPS_VIEW_ID = "PARAM_TIPS_VIEW_ID";

    //endregion

    private int tipsId;

    //region Instantiation

    public static Intent intent(int tipsId, int viewId) {
        // Built from the application context, so callers need no Activity. viewId must be a layout
        // id, because onCreate passes it straight to setContentView.
        Intent intent = new Intent(PackageUtils.getAppContext(), LikedTipsActivity.class);
        intent.putExtra(PARAM_TIPS_ID, tipsId);
        intent.putExtra(PARAM_TIPS_VIEW_ID, viewId);
        return intent;
    }

    //endregion

    //region Overriding

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mIntent = getIntent();
        // A missing extra yields 0. finish() then hands that 0 to
        // LikedTipsController.setShowedTips, whose key lookup throws IllegalArgumentException.
        tipsId = mIntent.getIntExtra(PARAM_TIPS_ID, 0);
        setContentView(mIntent.getIntExtra(PARAM_TIPS_VIEW_ID, 0));
    }

    @Override
    public void finish() {
        // Runs on every close path, including onClick, so the shown flag is stored before the
        // broadcast reaches any receiver.
        LikedTipsController.setShowedTips(tipsId, true);
        LikedTipsController.sendEvent(tipsId);
        super.finish();
    }

    //endregion

    //region View.OnClickListener

    @Override
    public void onClick(View view) {
        finish();
    }

    //endregion
}
