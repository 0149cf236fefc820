/*
 * Video player contract that adds saving and restoring of the play position, a surface-created
 * notice, current-frame capture and the video dimensions.
 */
package com.zalnelia.components;

import android.graphics.Bitmap;

public interface IVideoPlayerController extends IBaseVideoPlayer {

    void savePosition();

    void setSavePosition(long savePosition);

    void restorePosition();

    boolean isVideoDisplaying();

    void onSurfaceCreated();

    Bitmap getCurrentFrame();

    void updateCurrentFrame();

    float getVideoWidth();
    float getVideoHeight();
}
