/*
 * Bus event whose isOn enables Upload in the library picker.
 */
package com.zalnelia.bus;

public class ActionModeStateChangedEvent {
    public final boolean isOn;

    public ActionModeStateChangedEvent(boolean isOn) {
        this.isOn = isOn;
    }
}
