/*
 * Contract for a PDF view controller that opens a file into a parent view group, resets its view
 * and state, reacts to fullscreen changes and reports taps on the main document area.
 */
package com.zalnelia.components;

import android.view.ViewGroup;

public interface IPdfController  {

    interface OnMotionCallback {
        public void onTapMainDocArea();
    }

    public void setOnMotionCallback(OnMotionCallback onMotionCallback);

    boolean openFile(final ViewGroup parent, final String path, final String title, boolean needResetZoom);

    void resetView();

    void reset();

    void onFullscreenModeChangeEvent(int fullscreenState, boolean forceShowPages);
}
