/*
 * A video view that receives status and readiness callbacks and exposes its drawing surface.
 */
package com.zalnelia.views;

import android.view.SurfaceHolder;

public interface IVideoPlayerView {

    boolean onVideoStatusUpdated(int status);
    void  onVideoIsReady();
    SurfaceHolder getSurfaceHolder();

}
