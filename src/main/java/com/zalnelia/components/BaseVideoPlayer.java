/*
 * Abstract base for video player controllers. It holds the shared lifecycle state, a prepared
 * flag, source identifiers and URIs, a state callback and a weakly held player view. setState
 * updates the state atomically and posts callback notifications to the main thread. The resolver
 * listener methods do nothing at this level.
 */
package com.zalnelia.components;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalnelia.cache.PreviewUrlResolver;
import com.zalnelia.utils.Log;
import com.zalnelia.views.IVideoPlayerView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseVideoPlayer implements IVideoPlayerController, PreviewUrlResolver.Listener {

    protected static final String TAG = "VideoPlayer";

    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread calls
     * setState.
     */
    protected final Handler callbackHandler = new Handler(Looper.getMainLooper());

    /**
     * Weak, so the controller does not keep the view alive. getVideoPlayerView returns null before
     * a view is set or after it has been collected.
     */
    protected WeakReference<IVideoPlayerView> displayReference;

    /**
     * Starts false and is reported as-is by isPlayerPrepared.
     */
    protected final AtomicBoolean playerPrepared;
    protected final AtomicReference<IMediaPlayer.State> state;

    protected Uri url;
    protected Uri localFilePath;
    protected String sourceId;
    protected IMediaPlayer.Callback callback;

    protected BaseVideoPlayer () {
        playerPrepared = new AtomicBoolean(false);
        state = new AtomicReference<>(IMediaPlayer.State.STATE_IDLE);
    }

    /**
     * Sets the callback notified about player state changes.
     * @param callback
     */
    @Override
    public void setCallback(IMediaPlayer.Callback callback) {
        this.callback = callback;
    }

    @Override
    public String getSourceId () {
        return sourceId;
    }

    @Override
    public IMediaPlayer.State getState() {
        return state.get();
    }

    public void setState(IMediaPlayer.State newState) {
        // The callback is notified only on a real change, and only if one is set at that moment.
        if (state.get() != newState) {
            state.set(newState);
            Log.i(TAG, "State changed to " + newState);
            if (null != callback) {
                callbackHandler.post(() -> {
                    // The field is read again inside the posted task, so a callback cleared before
                    // the task runs is not called.
                    IMediaPlayer.Callback currentCallback = callback;
                    if (null != currentCallback) {
                        currentCallback.onChangeState(BaseVideoPlayer.this, newState);
                    }
                });
            }
        }
    }

    @Override
    public boolean isPlayerPrepared () {
        return playerPrepared.get();
    }

    @Override
    public void setVideoPlayerView (IVideoPlayerView videoPlayer) {
        Log.i(TAG, "Setting videoPlayerView " + videoPlayer);
        // Each call replaces the reference, so only the latest view is kept.
        this.displayReference = new WeakReference<>(videoPlayer);
    }

    protected IVideoPlayerView getVideoPlayerView() {
        WeakReference<IVideoPlayerView> reference = displayReference;
        return reference == null ? null : reference.get();
    }

    @Override
    public String getParentSourceId () {
        return null;
    }

    @Override // PreviewUrlResolver.Listener
    public void onResolveCompletion (String sourceId, android.net.Uri uri) {
    // do nothing
    }

    @Override // PreviewUrlResolver.Listener
    public void onResolveError(String sourceId) {
    // do nothing
    }

}
