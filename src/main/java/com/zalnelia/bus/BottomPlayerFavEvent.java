package com.zalnelia.bus;

/**
 * The liked state of a track changed.
 */
public class BottomPlayerFavEvent {
    /**
     * Source id of the track whose liked state changed.
     */
    private final String sourceId;

    public BottomPlayerFavEvent(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }
}
