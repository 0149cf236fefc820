package com.zalnelia.prefs;

/**
 * Rate bar user interface preferences stored on the device.
 */
public interface RateBarPrefs {

    /**
     * Read by RateBarPrefs_ under the same key.
     */
    boolean showFromSecondFrame();

}
