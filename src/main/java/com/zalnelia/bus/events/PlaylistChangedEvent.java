/*
 * Bus event holding one flag, isRepositioned, fixed at construction.
 */
package com.zalnelia.bus.events;

public class PlaylistChangedEvent {
    public final boolean isRepositioned;

    public PlaylistChangedEvent(boolean isRepositioned) {
        this.isRepositioned = isRepositioned;
    }
}
