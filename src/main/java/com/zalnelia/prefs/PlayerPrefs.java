package com.zalnelia.prefs;

/**
 * Player user interface preferences stored on the device.
 */
public interface PlayerPrefs {

    boolean isShuffleMode();

    /**
     * The name is used as spelled; it is also the stored key.
     */
    int repearMode();

}
