/*
 * Records a pause time in the ActionTimeHolder instance whenever this activity pauses. The holder
 * is fetched in onCreate, which the lifecycle runs before any onPause.
 */
package com.zalnelia.activities;

import android.os.Bundle;

import com.zalnelia.utils.ActionTimeHolder;
import com.zalnelia.utils.ActionTimeHolder_;

public class LockingActivity extends SimpleActivity {

    private ActionTimeHolder mActionTimeHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionTimeHolder = ActionTimeHolder_.getInstance_(this);
    }

    @Override
    protected void onPause() {
        // The time is stamped before super.onPause, so it is taken ahead of the parent's pause
        // handling.
        mActionTimeHolder.setActTimeOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
