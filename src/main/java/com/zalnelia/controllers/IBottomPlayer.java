package com.zalnelia.controllers;

public interface IBottomPlayer {

    /**
     * Broadcast action names and extra keys used to drive the bottom player from elsewhere.
     */
    String ACTION_BOTTOM_PLAYER = "action_bottom_player";
    String ACTION_BOTTOM_PLAYER_SLIDE_PANEL = "action_bottom_player_slide_panel";
    String EXTRA_PANEL_STATE = "extra_panel_state";
    String EXTRA_SHOW = "extra_show";
    String PLAYER_STATE = "PLAYER_STATE";
    String PLAYER_STATE_ACTION = "PLAYER_STATE_ACTION";
    /**
     * Slide panel states sent with the player state extra.
     */
    int PLAYER_COLLAPSED = 0;
    int PLAYER_EXPANDED = 1;
    int PLAYER_EXPANDING = 2;

    /**
     * Fully update the bottom player.
     */
    void update();

    /**
     * Update the favourite state of the bottom player.
     */
    void updateFavouriteState();

    /**
     * Method is called when BackButton is pressed.
     */
    boolean onBackPressed();
}
