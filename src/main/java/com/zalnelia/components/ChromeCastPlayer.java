/*
 * Plays media on a Cast receiver through the shared VideoCastManager and presents it to the app as
 * an IChromeCastPlayer. It remembers one MediaInfo as its current track. Status, position,
 * duration and state only count while the receiver reports that same content id. Receiver events
 * from the cast consumer and the mini-controller's playback-status call go to updateState.
 * updateState turns MediaStatus player state and idle reason into State and reports any change to
 * the registered callback. Connect and disconnect events also record the session id and switch the
 * reported player type between CHROME_CAST and DEFAULT. initCastManager must run, with mContext
 * already set, before any playback call, because videoCastManager is null until then.
 */
package com.zalnelia.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.zalnelia.components.cast.VideoCastManager;
import com.zalnelia.components.cast.callbacks.VideoCastConsumerImpl;
import com.zalnelia.components.cast.widgets.IMiniController;
import com.zalnelia.core.PlayerType;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.Locale;

public class ChromeCastPlayer implements IChromeCastPlayer {
    private static final String TAG = "ChromeCastPlayer";

    /**
     * Set by ChromeCastPlayer_ before initCastManager runs; it is used only as the context passed
     * to VideoCastManager.initialize.
     */
    Context mContext;

    /**
     * Changed only through setState, which skips the callback when the new value equals the old
     * one.
     */
    private State mState = State.STATE_IDLE;
    private IMediaPlayer.Callback mCallback;

    private VideoCastManager videoCastManager = null;
    /**
     * Registered with the cast manager only to receive playback-status pushes; every other method
     * ignores its arguments, and isVisible always reports false.
     */
    private IMiniController miniController = new IMiniController() {
        @Override
        public void setVisibility(int visibility) {
        }

        @Override
        public void setIcon(Bitmap icon) {

        }

        @Override
        public void setIcon(Uri uri) {

        }

        @Override
        public void setTitle(String title) {

        }

        @Override
        public void setSubtitle(String subtitle) {

        }

        @Override
        public void setProgress(int progress, int duration) {

        }

        @Override
        public void setStreamType(int streamType) {

        }

        @Override
        public void setPlaybackStatus(int state, int idleReason) {
            // Each playback-status push re-reads the receiver state, but updateState ignores it
            // unless the receiver is on the current track.
            updateState();
        }

        @Override
        public void setUpcomingItem(MediaQueueItem nextItem) {

        }

        @Override
        public void setProgressVisibility(boolean visible) {

        }

        @Override
        public void setUpcomingVisibility(boolean visible) {

        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public void setCurrentVisibility(boolean visible) {

        }
    };
    /**
     * Non-null while a receiver application is connected; release uses it to decide whether there
     * is a remote application to stop.
     */
    private String mCurrentSessionId = null;
    /**
     * Connect events store the session id and report CHROME_CAST; each of the three disconnect
     * paths clears the id, refreshes state and reports DEFAULT.
     */
    VideoCastConsumerImpl videoCastConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            Log.d(TAG, "onRemoteMediaPlayerStatusUpdated");
            updateState();
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            // statusCode is not examined; the log line appears only when the loaded item matches
            // curMediaInfo.
            if (checkCurrentTrack()) {
                Log.d(TAG, "Started: " + curMediaInfo.getContentId());
            }
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                           boolean wasLaunched) {
            Log.d(TAG, "onApplicationConnected");
            mCurrentSessionId = sessionId;
            updateState();

            if (mCallback != null) {
                mCallback.onPlayerTypeChanged(ChromeCastPlayer.this, PlayerType.CHROME_CAST);
            }
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            Log.d(TAG, "onApplicationDisconnected");
            mCurrentSessionId = null;
            updateState();

            if (mCallback != null) {
                mCallback.onPlayerTypeChanged(ChromeCastPlayer.this, PlayerType.DEFAULT);
            }
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "onDisconnected");
            mCurrentSessionId = null;
            updateState();

            if (mCallback != null) {
                mCallback.onPlayerTypeChanged(ChromeCastPlayer.this, PlayerType.DEFAULT);
            }
        }

        @Override
        public void onDeviceUnselected() {
            Log.d(TAG, "onDeviceUnselected");
            mCurrentSessionId = null;
            updateState();

            if (mCallback != null) {
                mCallback.onPlayerTypeChanged(ChromeCastPlayer.this, PlayerType.DEFAULT);
            }
        }
    };

    /**
     * The track this player last asked to load; while it is null, checkCurrentTrack is false, so
     * queries return their fallbacks and updateState does nothing.
     */
    private MediaInfo curMediaInfo = null;

    /**
     * Synchronized on this class, so the non-synchronized lazy creation in
     * ChromeCastPlayer_.getInstance_ runs under that lock when reached from here.
     */
    public static synchronized ChromeCastPlayer getInstance() {
        return ChromeCastPlayer_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * Initializes the process-wide VideoCastManager only if it is not initialized yet, then adds
     * this player's consumer and mini-controller as listeners on it.
     */
    protected void initCastManager(){
        if (!VideoCastManager.isInit()) {
            VideoCastManager.initialize(mContext, CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, "urn:x-cast:com.lanvilor")
                    .setVolumeStep(0.05)
                    .enableFeatures(59);

            VideoCastManager.getInstance().setLaunchOptions(false, Locale.getDefault());
        }
        videoCastManager = VideoCastManager.getInstance();
        videoCastManager.addVideoCastConsumer(videoCastConsumer);
        videoCastManager.addMiniController(miniController);
    }

    @Override
    public long getDuration() {
        // Returns -1 both when the receiver is on another item or has no status, and when the cast
        // manager throws.
        try {
            if (checkCurrentTrack()) {
                return videoCastManager.getMediaDuration();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return -1;
    }

    @Override
    public long getCurrentPosition() {
        try {
            if (checkCurrentTrack()) {
                return videoCastManager.getCurrentMediaPosition();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return -1;
    }

    @Override
    public void seekTo(long positionMillis) {
        try {
            if (checkCurrentTrack()) {
                // A paused receiver stays paused after the seek; in every other state seekAndPlay
                // resumes playback at the new position.
                if (getState() == State.STATE_PAUSED) {
                    videoCastManager.seek(positionMillis);
                } else {
                    videoCastManager.seekAndPlay(positionMillis);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void reset() {
        try {
            if (isPlayerPrepared()) {
                stop();
                Thread.sleep(500);

            } else  if (isPreparing())  {
                stopApplication();
            }

            curMediaInfo = null;
            setState(State.STATE_INITIALIZED);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean isPlaying() {
        // Uses the locally held state, not a fresh receiver query, so it can lag behind the
        // receiver until the next status update.
        return getState() == State.STATE_STARTED;
    }

    @Override
    public boolean isPlayingOrPreparing() {
        return isPlaying() || isPreparing();
    }

    @Override
    public boolean isPaused() {
        return getState() == State.STATE_PAUSED;
    }

    @Override
    public boolean isPlayerPrepared() {
        if (checkCurrentTrack()) {
            MediaStatus status = videoCastManager.getMediaStatus();
            return status != null
                    && (status.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED ||
                    status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        }
        return false;
    }

    @Override
    public boolean isPreparing() {
        if (checkCurrentTrack()) {
            MediaStatus status = videoCastManager.getMediaStatus();
            return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
        }
        return false;
    }

    @Override
    public void release() {
        if (mCurrentSessionId != null) {
            reset();
            stopApplication();
        } else {
            setState(State.STATE_IDLE);
        }
    }

    /**
     * Duplicate states are dropped, so the callback sees each transition once; for example, two
     * PAUSED updates in a row notify only on the first.
     */
    protected void setState(State newState) {
        if (mState != newState) {
            Log.d(TAG, "Change state: " + newState);
            mState = newState;
            if (mCallback != null) {
                mCallback.onChangeState(this, newState);
            }
        }
    }

    /**
     * Compares content ids: if curMediaInfo holds one URI and the receiver status reports another,
     * the result is false. It is also false when there is no current track, no status, or no media
     * info in the status.
     */
    private boolean checkCurrentTrack() {
        if (curMediaInfo != null) {
            String currentContentId = curMediaInfo.getContentId();
            MediaStatus status = videoCastManager.getMediaStatus();
            if (status != null && status.getMediaInfo() != null) {
                return StringUtils.equals(currentContentId, status.getMediaInfo().getContentId());
            }
        }
        return false;
    }

    /**
     * Receiver states for items other than curMediaInfo leave mState unchanged.
     */
    protected void updateState(){
        if(checkCurrentTrack()) {
            setState(getStateFromCastManager());
        }
    }

    /**
     * Both CANCELED and INTERRUPTED idle reasons map to STOPPED; NONE and any unlisted reason map
     * to IDLE, as does a missing status.
     */
    protected State getStateFromCastManager(){
        MediaStatus status = videoCastManager.getMediaStatus();
        if (status != null) {
            switch (status.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    return State.STATE_STARTED;

                case MediaStatus.PLAYER_STATE_PAUSED:
                    return State.STATE_PAUSED;

                case MediaStatus.PLAYER_STATE_BUFFERING:
                    return State.STATE_PREPARING;

                case MediaStatus.PLAYER_STATE_IDLE: {
                    int idleReason = videoCastManager.getIdleReason();
                    switch (idleReason) {
                        case MediaStatus.IDLE_REASON_CANCELED:
                            return State.STATE_STOPPED;
                        case MediaStatus.IDLE_REASON_ERROR:
                            return State.STATE_ERROR;
                        case MediaStatus.IDLE_REASON_FINISHED:
                            return State.STATE_PLAYBACK_COMPLETED;
                        case MediaStatus.IDLE_REASON_INTERRUPTED:
                            return State.STATE_STOPPED;
                        case MediaStatus.IDLE_REASON_NONE:
                        default:
                            return State.STATE_IDLE;
                    }

                }
            }
        }

        return State.STATE_IDLE;
    }

    @Override
    public int getBufferingPercent() {
        // The receiver does its own buffering, so this always reports a full buffer.
        return 100;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public void setCallback(IMediaPlayer.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void start() {
        try {
            setState(State.STATE_PREPARING);
            videoCastManager.play();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            loadMediaInfo(curMediaInfo, true, 0);
            updateState();
        }
    }

    @Override
    public void pause() {
        try {
            setState(State.STATE_PAUSED);
            videoCastManager.pause();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            loadMediaInfo(curMediaInfo, false, 0);
            updateState();
        }
    }

    @Override
    public void stop() {
        try {
            videoCastManager.stop();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            updateState();
        }
    }

    /**
     * Ends the receiver application, not just the media; reset uses this when the receiver is
     * still buffering.
     */
    public void stopApplication() {
        try {
            videoCastManager.stopApplication();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            updateState();
        }
    }

    @Override
    public boolean loadMediaInfo(MediaInfo mediaInfo, boolean playWhenReady, long position) {
        setState(State.STATE_PREPARING);
        long startPosition = position >= 0 ? position : 0;
        try {
            curMediaInfo = mediaInfo;
            videoCastManager.loadMedia(mediaInfo, playWhenReady, startPosition);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            updateState();
            return false;
        }
    }

    @Override
    public String getSourceId() {
        return null;
    }

    /**
     * The content id is the video URI's string, and the subtitle argument is passed as the content
     * type. The metadata holds the title, plus the logo only when logoUri is non-null; videoUri
     * must be non-null because toString is called on it.
     */
    public static MediaInfo createMediaInfo(
            final String title,
            final String subtitle,
            final Uri videoUri,
            final Uri logoUri) {

        final MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        if (logoUri != null) {
            movieMetadata.addImage(new WebImage(logoUri));
        }
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);

        return new MediaInfo.Builder(videoUri.toString())
                .setContentType(subtitle)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata)
                .build();
    }
}
