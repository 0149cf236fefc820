package com.zalnelia.activities;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalnelia.lib.baseapp.R;

/**
 * The screen's floating button: it either plays the current playlist or opens the global search,
 * and hands the tap to the activity with the type it shows.
 */
public class FabController {

    public enum FabActionType {
        PLAYER,
        SEARCH
    }

    private final FloatingActionButton fab;
    private FabActionType actionType;

    public FabController(FloatingActionButton fab, IPreviewableActivity activity) {
        this.fab = fab;
        // The listener reads actionType when tapped, not when registered, so setActionType alone
        // retargets the button.
        fab.setOnClickListener(v -> activity.onFabAction(actionType));
        setActionType(FabActionType.SEARCH);
    }

    /**
     * Any type other than PLAYER shows the search icon.
     */
    public void setActionType(FabActionType type) {
        actionType = type;
        fab.setImageResource(type == FabActionType.PLAYER ? R.drawable.player_play : R.drawable.search_white);
    }

    public void show() {
        fab.show();
    }

    public void hide() {
        fab.hide();
    }
}
