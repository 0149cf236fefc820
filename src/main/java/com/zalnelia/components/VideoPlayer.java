/*
 * Wraps an Android MediaPlayer in a state machine that finds a video source, prepares it
 * asynchronously and plays it on a surface supplied by a view. open() calls stop(), which resets
 * the player to INITIALIZED, and then either passes a non-empty local file straight to
 * onResolveCompletion or asks the resolver for a URL. onResolveCompletion calls prepare(), whose
 * prepareAsync ends in onPrepared, which marks the player prepared and starts playback unless
 * interrupted. pausePos carries the resume point across pause and start, the static savedPosition
 * and savedState carry it across loss of the display, and PositionsProcessor stores positions
 * between sessions. Media callbacks ignore any MediaPlayer other than the current one.
 */
package com.zalnelia.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;

import com.zalnelia.cache.PreviewUrlResolver;
import com.zalnelia.client.CloudPosition;
import com.zalnelia.platform.PositionsProcessor;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.views.IVideoPlayerView;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoPlayer extends BaseVideoPlayer implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "VideoPlayer";
    private static final String VIDEO_PLAYER_SERIAL_NAME = "video_player";

    /**
     * Static, so it is shared by every instance; it holds the state from before savePosition()
     * until restorePosition() puts it back and sets it to IDLE again.
     */
    private static State savedState = State.STATE_IDLE;
    /**
     * Milliseconds. Zero means there is nothing to restore, because restorePosition() returns
     * early on 0.
     */
    private static long savedPosition = 0;

    PreviewUrlResolver previewUrlResolver;

    Context rootContext;

    AudioManager audioManager;

    private MediaPlayer player;

    private AudioPlayer audioPlayer = AudioPlayer.getInstance();
    /**
     * Milliseconds at which playback paused or should resume. start() seeks here when it is
     * non-zero and then clears it; reset() also zeroes it.
     */
    private long pausePos = 0;
    /**
     * Atomic because the buffering callback writes it and getBufferingPercent() reads it, possibly
     * on different threads.
     */
    private final AtomicInteger bufferPercentage = new AtomicInteger(0);
    /**
     * When set, onPrepared leaves the player in PREPARED without attaching the display or starting
     * playback.
     */
    private final AtomicBoolean interrupt = new AtomicBoolean(false);

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Events from a MediaPlayer that release() or reset() has since replaced are dropped.
        if (mp != player) {
            return;
        }
        if (bufferPercentage.get() != percent) {
            Log.d(TAG, String.format("Video player buffering: %d", percent));
            bufferPercentage.set(percent);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp != player)
            return false;
        IVideoPlayerView playerView = getVideoPlayerView();
        // Returns true only when the attached view handled the info code; with no view the event
        // counts as unhandled.
        if (playerView != null && playerView.onVideoStatusUpdated(what))
            return true;
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Audio focus change: " + focusChange);
        // Both transient and permanent loss pause playback. Other changes, including regaining
        // focus, do nothing, so playback does not resume on its own.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        }
    }

    @Override
    public int getBufferingPercent() {
        return bufferPercentage.get();
    }

    @Override
    public long getCurrentPosition() {
        // While prepared but not playing, this reports the stored pausePos instead of the player's
        // position; for example, after a pause at 12000 ms it returns 12000. An unprepared player
        // gives 0.
        return isPlayerPrepared() ? (isPlaying() ? player.getCurrentPosition()
                : pausePos) : 0;
    }

    @Override
    public long getDuration() {
        return isPlayerPrepared() ? player.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        // All three must hold, so between player.start() and setState(STARTED) in start() this
        // still returns false.
        return isPlayerPrepared() && getState() == State.STATE_STARTED
                && player.isPlaying();
    }

    @Override
    public boolean isPlayingOrPreparing() {
        return isPlaying() || isPreparing();
    }

    @Override
    public boolean isPaused() {
        return isPlayerPrepared() && getState() == State.STATE_PAUSED;
    }

    @Override
    public boolean isPreparing() {
        return getState() == State.STATE_PREPARING;
    }

    @Override
    public boolean isVideoDisplaying() {
        State state = getState();
        // Besides started and paused, the saved-position state also counts as displaying.
        return state == State.STATE_STARTED || state == State.STATE_PAUSED
                || state == State.STATE_SAVE_POSITION;
    }

    @Override
    public void pause() {
        synchronized (this) {
            // Only a playing video is paused, so repeated calls do nothing.
            if (isPlaying()) {
                Log.i(TAG, "Pausing video");
                player.pause();
                try {
                    // Polls every 50 ms until the player no longer reports playing, so the
                    // position read next is taken after playback halted. An interrupt ends the
                    // wait and the pause goes on.
                    Thread.sleep(50);
                    while (player.isPlaying()) {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException ignored) {
                }
                pausePos = getSavePosition();
                // Duration is converted from milliseconds to seconds for the check, so 90500 ms
                // becomes 90. The position is stored only when canBeSaved accepts that length.
                if (CloudPosition.canBeSaved(getDuration() / 1000, CloudPosition.PositionType.VIDEO)) {
                    PositionsProcessor.savePosition(getSourceId(), CloudPosition.PositionType.VIDEO, pausePos, getDuration());
                }
                Log.i(TAG, "Save position:" + pausePos);
                setState(State.STATE_PAUSED);
            }
        }
    }

    @Override
    public Bitmap getCurrentFrame() {
        Bitmap bmp = null;
        // Below API 14 no retriever is used and the result is null.
        if (Build.VERSION.SDK_INT >= 14) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    // The local file is preferred over the URL that prepare() recorded.
                    if (localFilePath != null) {
                        retriever.setDataSource(localFilePath.toString());
                    } else {
                        retriever.setDataSource(url.toString(),
                                new HashMap<String, String>());
                    }
                    // getFrameAtTime takes microseconds while getCurrentPosition returns
                    // milliseconds, so the value is converted to a microsecond offset.
                    bmp = retriever.getFrameAtTime(player.getCurrentPosition() * 1000L);
                } finally {
                    // The retriever is released even when setDataSource or getFrameAtTime throws,
                    // and any exception then gives a null bitmap.
                    retriever.release();
                }
            } catch (Exception e) {
                bmp = null;
                Log.e(TAG,
                        String.format("Create video preview for %s fail",
                                sourceId), e);
            }
        }
        return bmp;
    }

    /**
     * Sets both channels to 0 or to full volume; without a player it does nothing.
     */
    private void setMute(boolean mute) {
        if (player != null) {
            float volume = mute ? 0.f : 1.f;
            player.setVolume(volume, volume);
        }
    }

    /**
     * Redraws the paused frame at pausePos by briefly running the player muted, then seeking and
     * pausing again. It acts only in PAUSED with a prepared player.
     */
    @Override
    public void updateCurrentFrame() {
        synchronized (this) {
            if (isPlayerPrepared() && getState() == State.STATE_PAUSED) {
                setMute(true);
                try {
                    // The wait loop gives up if another call moved the state to a stopped state;
                    // the finally block still restores the volume.
                    if (!player.isPlaying()) {
                        player.start();
                        try {
                            Thread.sleep(50);
                            while (!player.isPlaying()) {
                                if (isPlaybackStopped())
                                    return;
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // Seeks, pauses, then seeks again, so the player ends paused at pausePos even
                    // though it ran briefly after the first seek.
                    if (player.isPlaying()) {
                        player.seekTo((int) pausePos);
                        player.pause();
                        player.seekTo((int) pausePos);
                    }
                } finally {
                    setMute(false);
                }
            }
        }
    }

    @Override
    public void setSavePosition(long position) {
        // Static, so restorePosition() on any instance sees this value.
        savedPosition = position;
    }

    public void load() {
        open();
    }

    @Override
    public void stop() {
        synchronized (this) {
            // Only the prepared, started, paused and saved states touch the player and audio
            // focus; every path ends in reset(), which leaves INITIALIZED.
            switch (getState()) {
                case STATE_PAUSED:
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_SAVE_POSITION:
                    Log.i(TAG, "Stopping video");
                    if (isPlayerPrepared()) {
                        player.stop();
                    }
                    audioManager.abandonAudioFocus(this);
                    // STOPPED is set before reset() so that reset keeps the existing player, since
                    // it releases only in ERROR or PREPARING.
                    setState(State.STATE_STOPPED);
                    reset();
                    break;
                default:
                    reset();
            }
        }
    }

    @Override
    public void seekTo(long position) {
        synchronized (this) {
            if (isPlayerPrepared()) {
                Log.i(TAG, "Seek to: " + position);
                player.seekTo((int) position);
                // While paused, the new point becomes the resume position and the shown frame is
                // redrawn. While playing, the seek alone applies.
                if (getState() == State.STATE_PAUSED) {
                    pausePos = position;
                    updateCurrentFrame();
                }
            }
        }
    }

    /**
     * States in which nothing is playing or about to play. The wait loops use this to stop waiting
     * once another call has stopped or reset the player.
     */
    private boolean isPlaybackStopped() {
        switch (getState()) {
            case STATE_INITIALIZED:
            case STATE_IDLE:
            case STATE_STOPPED:
            case STATE_RESOLVE_ERROR:
            case STATE_ERROR:
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void start() {
        synchronized (this) {
            if (isPlayerPrepared()) {
                // The separate audio player is paused so that only one of the two plays at a time.
                if (audioPlayer.isPlayingOrPreparing()) {
                    audioPlayer.pause();
                }
                // The first lambda holds the start sequence and the second logs the focus error
                // code; AudioFocusHelper decides which one runs.
                AudioFocusHelper.requestAudioFocus(audioManager, this,
                        AudioManager.AUDIOFOCUS_GAIN, () -> {
                            Log.i(TAG, "Starting video");
                            player.setScreenOnWhilePlaying(true);
                            // With no local resume point, the stored cloud position is used if it
                            // lies before the end. For example, cloud 30000 with duration 120000
                            // gives pausePos 30000, while 130000 is ignored.
                            if (pausePos == 0) {
                                CloudPosition cloudPosition = PositionsProcessor.getCloudPosition(getSourceId());
                                if (cloudPosition != null && cloudPosition.getPosition() < getDuration()) {
                                    pausePos = cloudPosition.getPosition();
                                }
                            }
                            // Seeks before start() and again once playback is running.
                            if (pausePos != 0) {
                                Log.d(TAG, "Seek to: " + pausePos);
                                player.seekTo((int) pausePos);
                            }
                            player.start();
                            try {
                                // this.wait needs this instance's monitor, which is held when the
                                // helper runs the lambda inside the synchronized block. Each wait
                                // releases the monitor for up to 50 ms, so stop() or release() can
                                // run, and the null and stopped-state checks then end the loop.
                                this.wait(50);
                                while (player == null || !player.isPlaying()) {
                                    if (isPlaybackStopped())
                                        return;
                                    this.wait(50);
                                }
                            } catch (InterruptedException ignored) {
                            }
                            // pausePos is cleared after the final seek, so getCurrentPosition()
                            // reads the player and a later start() does not seek back.
                            if (pausePos != 0) {
                                Log.d(TAG, "Seek to: " + pausePos);
                                player.seekTo((int) pausePos);
                                pausePos = 0;
                            }
                            setState(State.STATE_STARTED);
                        }, errorCode -> Log.e(TAG, "Failed to start video: " + "request audio focus = " + errorCode));
            } else {
                Log.e(TAG, "Failed to start video: not prepared");
            }
        }
    }

    @Override
    public void setVideoPlayerView(IVideoPlayerView videoPlayerView) {
        super.setVideoPlayerView(videoPlayerView);
        // A new view, or null, at once rebinds the surface or saves the position.
        updateDisplay();
    }

    @Override
    public synchronized float getVideoWidth() {
        if (isPlayerPrepared())
            return player.getVideoWidth();
        else
            return 0;
    }

    @Override
    public synchronized float getVideoHeight() {
        if (isPlayerPrepared())
            return player.getVideoHeight();
        else
            return 0;
    }

    /**
     * A missing or zero-length file counts as absent, so the web stream is used instead.
     */
    private boolean checkLocalFile() {
        if (localFilePath != null) {
            File file = new File(localFilePath.toString());
            return file.exists() && file.length() > 0;
        }
        return false;
    }

    protected void loadLocalFile() {
        setState(State.STATE_RESOLVING);
        // The local path serves as its own resolved location. RESOLVING is set first so the state
        // check in onResolveCompletion passes.
        onResolveCompletion(sourceId, localFilePath);
    }

    protected void loadWebStream() {
        setState(State.STATE_RESOLVING);
        // Passes this player as the listener, so the answer arrives through onResolveCompletion or
        // onResolveError.
        previewUrlResolver.resolve(sourceId, this);
    }

    @Override
    public void setDataSource(String sourceId, Uri uri) {
        // The same id does nothing, even when a different uri is given.
        if (!StringUtils.equals(this.sourceId, sourceId)) {
            Log.i(TAG, "setDataSource: new = " + sourceId + ", old = "
                    + this.sourceId);
            this.sourceId = sourceId;
            this.localFilePath = uri;
            open();
        }
    }

    protected void open() {
        synchronized (this) {
            // An already prepared player is left alone; otherwise stop() first resets it to
            // INITIALIZED.
            if (!isPlayerPrepared()) {
                stop();
                if (checkLocalFile()) {
                    loadLocalFile();
                } else {
                    loadWebStream();
                }
            }
        }
    }

    @Override
    public void release() {
        if (player != null) {
            audioManager.abandonAudioFocus(this);

            try {
                // An IllegalStateException from the player is logged and the release goes on.
                if (player.isPlaying())
                    player.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Failed to release player: " + player);
            }
            player.release();
        }
        // Clears the source and display and returns to IDLE; a later reset() creates a new
        // MediaPlayer.
        player = null;
        sourceId = null;
        displayReference = null;
        playerPrepared.set(false);
        bufferPercentage.set(0);
        setState(State.STATE_IDLE);
    }

    @Override
    public void reset() {
        // A player in error or still preparing is released and replaced by a new one; otherwise
        // the existing player is kept and only the flags and pausePos are cleared.
        if (getState() == State.STATE_ERROR
                || getState() == State.STATE_PREPARING) {
            release();
        } else {
            playerPrepared.set(false);
            bufferPercentage.set(0);
            pausePos = 0;
        }
        // The new player sends all its callbacks here, which is why each callback compares mp with
        // player.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnBufferingUpdateListener(this);
        }
        // Returns the player to its idle state so setDataSource can be called again.
        player.reset();
        setState(State.STATE_INITIALIZED);
    }

    @Override
    public void savePosition() {
        synchronized (this) {
            // Skipping an already saved state keeps a second call from overwriting savedState with
            // SAVE_POSITION.
            if (!isPlayerPrepared()
                    || getState() == State.STATE_SAVE_POSITION)
                return;

            savedState = getState();
            if (savedState == State.STATE_STARTED) {
                player.pause();
                try {
                    Thread.sleep(50);
                    while (player.isPlaying()) {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException ignored) {
                }
            }
            // For example, paused at 45000 ms, savedPosition becomes 45000 and savedState stays
            // PAUSED.
            savedPosition = getSavePosition();
            Log.i(TAG, "Saved position: " + savedPosition);
            setState(State.STATE_SAVE_POSITION);
        }
    }

    private int getSavePosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void restorePosition() {
        synchronized (this) {
            if (savedPosition == 0 || getState() != State.STATE_SAVE_POSITION)
                return;

            Log.i(TAG, "Restore position: " + savedPosition);
            player.seekTo((int) savedPosition);

            // Playback resumes only if it was running when the position was saved; otherwise the
            // player stays at savedPosition in the earlier state.
            if (savedState == State.STATE_STARTED) {
                player.start();
                try {
                    Thread.sleep(50);
                    while (!player.isPlaying()) {
                        if (isPlaybackStopped())
                            return;
                        Thread.sleep(50);
                    }
                } catch (InterruptedException ignored) {
                }
                player.seekTo((int) savedPosition);
            }
            Log.d(TAG, String.format("Restored position: %d (%d)", savedPosition,
                    player.getCurrentPosition()));
            // The saved values are cleared after use, so the same position is not restored twice.
            setState(savedState);
            savedState = State.STATE_IDLE;
            savedPosition = 0;
        }
    }

    @Override
    public void setSourceId(String sourceId) {
    }

    /**
     * Always 0.
     */
    @Override
    public int getPlaylistPosition() {
        return 0;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        // A prepared event that arrives after the state moved on, for example after stop(), is
        // discarded by resetting.
        if (getState() == State.STATE_PREPARING) {
            playerPrepared.set(true);
            setState(State.STATE_PREPARED);
            // While interrupted, the player stays PREPARED until start() is called explicitly.
            if (!interrupt.get()) {
                updateDisplay();
                start();
            }
        } else {
            reset();
        }
    }

    @Override
    public synchronized void onResolveCompletion(String sourceId, Uri location) {
        // A result for an earlier source id is ignored.
        if (!StringUtils.equals(this.sourceId, sourceId)) {
            Log.e(TAG, "SourceId was changed");
            return;
        }
        // If the state left RESOLVING in the meantime, the result is dropped and the player reset.
        if (getState() == State.STATE_RESOLVING) {
            if (location == null) {
                Log.e(TAG, "Empty location when onResolveCompletion");
                // A null location counts as a resolve failure; the reset that follows then leaves
                // INITIALIZED.
                setState(State.STATE_RESOLVE_ERROR);
                reset();
                return;
            }
            Log.i(TAG, "Using preview url: " + location.toString());
            prepare(location);
        } else {
            reset();
        }
    }

    protected synchronized void prepare(Uri location) {
        try {
            // PREPARING is set first so that onPrepared accepts the result, and url is stored for
            // getCurrentFrame().
            setState(State.STATE_PREPARING);
            url = location;
            player.setDataSource(location.toString());
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            release();
            // release() leaves IDLE, so ERROR is set after it.
            setState(State.STATE_ERROR);
        }
    }

    @Override
    public synchronized void onResolveError(String sourceId) {
        if (!StringUtils.equals(this.sourceId, sourceId))
            return;
        // Resets even when no resolve was pending.
        if (getState() == State.STATE_RESOLVING) {
            Log.e(TAG, "Cannot resolve preview url for file " + sourceId);
            setState(State.STATE_RESOLVE_ERROR);
        }
        reset();
    }

    @Override
    public void onSurfaceCreated() {
        updateDisplay();
    }

    private void updateDisplay() {
        if (player != null) {
            IVideoPlayerView playerView = getVideoPlayerView();
            if (playerView != null) {
                SurfaceHolder holder = playerView.getSurfaceHolder();
                Log.i(TAG, "Updating display: " + player + ", " + playerView);
                Log.i(TAG, "Updating surfaceHolder: " + holder);
                try {
                    player.setDisplay(holder);
                    // The view is told the video is ready, and a saved position restored, only
                    // when a surface exists and the player is prepared.
                    if (holder != null && isPlayerPrepared()) {
                        // The surface is already available: notify the view directly
                        Log.i(TAG, "Notifying videoView");
                        playerView.onVideoIsReady();
                        restorePosition();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Failed to update display: " + player);
                }
            } else {
                // With no view, the position is saved before the surface is detached so
                // restorePosition() can resume it later.
                savePosition();
                Log.i(TAG, "Removing display: " + player);
                player.setDisplay(null);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        Log.d(TAG, "Seek to: 0");
        // Rewinds and removes the stored cloud position, so the next start() begins at 0.
        player.seekTo(0);
        PositionsProcessor.removePosition(getSourceId());
        setState(State.STATE_PLAYBACK_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "What: " + what + ", Extra: " + extra);
        if (mp != player)
            return false;
        // For local files an error triggers a reload from the web stream; for streams the error
        // is reported to the callback. Returning false makes MediaPlayer also call onCompletion.
        if (localFilePath != null) {
            // release() clears sourceId, so it is kept and put back. Clearing localFilePath makes
            // open() load the web stream.
            String id = sourceId;
            release();
            sourceId = id;
            localFilePath = null;
            open();
        } else {
            // release() runs after ERROR is set and leaves IDLE before the callback is told.
            setState(State.STATE_ERROR);
            release();
            onError(what, extra);
        }
        return false;
    }

    protected void onError(int what, int extra) {
        // Without a callback the error is only logged.
        if (callback != null)
            callback.onError(this, what, extra);
    }

    public void setSaveState(State state) {
        savedState = state;
    }

    /**
     * Read by onPrepared to decide whether to start playback automatically.
     */
    public void setInterrupt(boolean interrupt) {
        this.interrupt.set(interrupt);
    }

}
