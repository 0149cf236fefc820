/*
 * Setters for everything a mini controller shows (art, titles, progress, playback state, the next
 * queue item) and for which of its parts are visible, with isVisible to read its visibility back.
 */
package com.zalnelia.components.cast.widgets;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.cast.MediaQueueItem;

/**
 * A small remote-control view that VideoCastManager keeps up to date with the remote media.
 */
public interface IMiniController {

    void setVisibility(int visibility);

    /**
     * The art comes either as a ready bitmap or, in the other overload, as a uri.
     */
    void setIcon(Bitmap icon);

    void setIcon(Uri uri);

    void setTitle(String title);

    void setSubtitle(String subtitle);

    void setProgress(int progress, int duration);

    void setStreamType(int streamType);

    void setPlaybackStatus(int state, int idleReason);

    void setUpcomingItem(MediaQueueItem nextItem);

    void setProgressVisibility(boolean visible);

    void setUpcomingVisibility(boolean visible);

    boolean isVisible();

    void setCurrentVisibility(boolean visible);
}
