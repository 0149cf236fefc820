/*
 * Bus event that pairs a fullscreen state code with a source id; both are fixed at construction.
 */
package com.zalnelia.bus;

public class FullscreenModeChangeEvent {
    public final int fullscreenState;
    public final String sourceId;

    public FullscreenModeChangeEvent(int fullscreenState, String sourceId) {
        this.fullscreenState = fullscreenState;
        this.sourceId = sourceId;
    }
}
