/*
 * Player controller that also exposes its playlist position, a settable source id and a parent
 * source id.
 */
package com.zalnelia.components;

public interface IMediaPlayerController extends IMediaPlayer{

    int getPlaylistPosition();

    String getSourceId();

    void setSourceId(String sourceId);
    String getParentSourceId();
}
