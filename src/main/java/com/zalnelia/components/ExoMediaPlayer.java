/*
 * Wraps an ExoPlayer instance behind the IBaseMediaPlayer interface. It keeps its own playback
 * state in an atomic reference and broadcasts each change through EventsController. A source can
 * be opened by source id, which plays an existing local file or else asks PreviewUrlResolver for a
 * URL, or it can be opened by a direct Uri. Both paths end in setDataSource(Uri), which builds a
 * MediaSource and prepares the player. Player and load-control callbacks move the state forward,
 * and an audio-focus listener pauses, ducks or resumes playback. Saved position, saved state and
 * the focus bookkeeping are static, so every instance shares them.
 */
package com.zalnelia.components;

import android.content.ComponentName;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.zalnelia.cache.PreviewUrlResolver;
import com.zalnelia.components.IMediaPlayer.State;
import com.zalnelia.core.HeadsetButtonReceiver;
import com.zalnelia.executor.EventsController;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ObjectUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static com.zalnelia.components.IMediaPlayer.State.*;

public class ExoMediaPlayer implements IBaseMediaPlayer {
    /**
     * Total time budget for volumeDown, split over its steps. From volume 10, each step sleeps 200
     * / 10 = 20 ms, so the fade takes about 200 ms.
     */
    private static final int VOLUME_DOWN_DURATION = 200;
    /**
     * Total time budget for volumeUp, split over its steps. Raising back to volume 10 sleeps 500 /
     * 10 = 50 ms per step.
     */
    private static final int VOLUME_UP_DURATION = 500;
    /**
     * Passed as the delay to runInBackgroundAsync in startPlayingDelayed, before doStartPlaying
     * checks the focus state again.
     */
    private static final long START_DELAY = 500l;
    /**
     * Holder for the system AudioManager, built from a supplier. Being static, one holder serves
     * every instance.
     */
    private static final SuspendValue<AudioManager> audioManager =
            new SuspendValue<>(() -> AppContextWrapper.getSystemService(AudioManager.class));
    /**
     * Position captured by savePosition and consumed by restorePosition. A value of 0 means there
     * is nothing to restore, so restorePosition does nothing.
     */
    private static long savedPosition = 0;
    /**
     * State recorded by the first savePosition. STATE_IDLE means nothing is saved, so repeated
     * saves keep the first recorded state until restorePosition clears it.
     */
    private static State savedState = STATE_IDLE;
    /**
     * Holds five seconds converted with TimeUnit.toMicros; it is returned by
     * getDefaultBufferForPlayback and compared with the buffered duration in shouldStartPlayback.
     */
    private static final long DEFAULT_BUFFER_FOR_AUDIO_PLAYBACK_US = TimeUnit.SECONDS.toMicros(5);
    /**
     * True when playback was STARTED at the moment focus was lost or ducked. Only then does
     * regaining focus resume playback.
     */
    private static boolean lastStatePlaying = false;
    /**
     * System music volume captured before ducking. A value of 0 means there was no duck, so
     * regaining focus restarts playback rather than raising the volume.
     */
    private static int lastVolumePlaying = 0;
    private final String TAG = Log.getTag(this);
    /**
     * Id of the current source. Resolver callbacks compare against it to drop results for a source
     * that has since changed.
     */
    protected String sourceId;
    /**
     * Preferred local file for the source. It is used only when its scheme is file and the file
     * exists, and tryOpenAsWebStream clears it.
     */
    protected Uri localFileUri;
    /**
     * Player control holder, given createPlayer as its player factory and the shared audio
     * handler.
     */
    private final SuspendValue<ExoPlayerControl> exoPlayerControl =
            new SuspendValue<>(() -> new ExoPlayerControl(this::createPlayer, getPlayerHandler()));
    private final SuspendValue<AudioEventsListener> audioEventsListener =
            new SuspendValue<>(AudioEventsListener::new);

    /**
     * Current player state, written only through setState so that every change also sends an
     * OnChangeState event.
     */
    private final AtomicReference<State> state = new AtomicReference<>(STATE_IDLE);
    /**
     * Last Uri handed to setDataSource(Uri). An equal Uri skips re-preparing, and resetInfo clears
     * it.
     */
    private Uri sourceUri = null;
    /**
     * Shared completion target for both the resolver path and the local-file path. Both end in
     * prepare(uri).
     */
    private final PreviewUrlResolver.Listener onPreviewResolved = new PreviewUrlResolver.Listener() {
        /**
         * Callback to notify when the audio source is resolved.
         */
        @Override
        public void onResolveCompletion(String sourceId, Uri uri) {
            ExoPlayerControl.runInControlThread(() -> {
                Log.d(TAG, "onResolveCompletion");
                // Drops a result for a source id that is no longer current, for example when
                // setDataSource switched sources while the resolver was still running.
                if (!StringUtils.equals(getSourceId(), sourceId)) {
                    Log.w(TAG, "SourceId was changed");
                    return;
                }
                State state = getState();
                // STATE_PAUSED is reached here when pause() arrives during resolving. The source
                // is still prepared and then paused again, so the pause is kept; any other state
                // discards the result through reset.
                switch (state) {
                    case STATE_RESOLVING:
                    case STATE_PAUSED:
                        Log.d(TAG, "Using preview url: ", uri);
                        prepare(uri);
                        if (state == STATE_PAUSED) {
                            pause();
                        }
                        break;

                    default:
                        reset();
                        break;
                }
            });
        }

        @Override
        public void onResolveError(String sourceId) {
            Log.d(TAG, "onResolveError");
            if (!StringUtils.equals(getSourceId(), sourceId)) {
                return;
            }
            if (getState() == STATE_RESOLVING) {
                Log.e(TAG, "Cannot resolve preview url for file ", sourceId);
                setState(STATE_RESOLVE_ERROR);
            }
            reset();
        }
    };
    /**
     * Load control that routes prepared and stopped callbacks back into this player and decides
     * when buffered data is enough to start.
     */
    private final SuspendValue<LoadControl> loadControl =
            new SuspendValue<>(() -> new StreamLoadControlEx());
    private final OnAudioFocusChangeListenerEx onAudioFocusChangeListener =
            new OnAudioFocusChangeListenerEx();

    protected ExoMediaPlayer() {
        super();
    }

    /**
     * Returns a new player on every call; there is no shared singleton.
     */
    public static ExoMediaPlayer getInstance() {
        return new ExoMediaPlayer();
    }

    public SimpleExoPlayer getExoPlayer() {
        return getExoPlayerControl().getExoPlayer();
    }

    @Override
    public void setCallback(IMediaPlayer.Callback callback) {
        // не требуется
    }

    /**
     * Minimum buffered duration in microseconds that shouldStartPlayback requires. Subclasses may
     * override it.
     */
    protected long getDefaultBufferForPlayback() {
        return DEFAULT_BUFFER_FOR_AUDIO_PLAYBACK_US;
    }

    /**
     * Called by ExoPlayerControl as its player factory. The player is built on the handler's
     * looper, so player callbacks arrive on that thread. Passing false for audio-focus handling
     * leaves focus to the requestAudioFocus call in doPlayerStartWithFocusListener.
     */
    protected SimpleExoPlayer createPlayer() {
        Log.d(TAG, "Create Player: ", Log.getTag(this));
        SimpleExoPlayer player = ExoPlayerFactoryHelper.createPlayer(
                loadControl.get(),
                getPlayerHandler().getLooper());
        player.setAudioAttributes(AudioAttributes.DEFAULT, false);
        player.addListener(audioEventsListener.get());
        return player;
    }

    protected Handler getPlayerHandler() {
        return ExoPlayerControl.getAudioMediaHandler();
    }

    public ExoPlayerControl getExoPlayerControl() {
        return exoPlayerControl.get();
    }

    /**
     * Setting the current state again is a no-op and sends no event. The read and the write are
     * separate steps, not a compare-and-set.
     */
    private void setState(final State state) {
        if (getState() != state) {
            Log.d(TAG, "setState: ", state);
            this.state.set(state);
            onChangeState(state);
        }
    }

    /**
     * Clears only sourceUri. sourceId and localFileUri survive, which lets replay and open reload
     * the same source.
     */
    protected void resetInfo() {
        Log.d(TAG, "resetInfo");
        this.sourceUri = null;
    }

    private void onChangeState(final State state) {
        EventsController.sendEvent(new IMediaPlayer.OnChangeState(this, state));
    }

    @Override
    public void start() {
        ExoPlayerControl.runInControlThread(() -> {
            Log.d(TAG, "start: ", getState());
            // Starting is allowed only from STATE_PAUSED, STATE_PREPARED or STATE_SAVE_POSITION.
            // Calls in any other state, such as STATE_PREPARING or STATE_STARTED, are ignored.
            switch (getState()) {
                case STATE_PAUSED:
                case STATE_PREPARED:
                case STATE_SAVE_POSITION:
                    doPlayerStartWithFocusListener();
                    break;

                default:
                    break;
            }
        });
    }

    private static AudioManager getAudioManager() {
        return audioManager.get();
    }

    protected void doPlayerStart() {
        doPlayerStartWithFocusListener();
    }

    /**
     * Does nothing unless isPlayerPrepared. If audio focus is granted, it registers the media
     * button, passes the source id to the control, and starts playback with a volume ramp. If
     * focus is denied, nothing starts and the state is unchanged.
     */
    private void doPlayerStartWithFocusListener() {
        if (isPlayerPrepared()) {
            Log.d(TAG, "doPlayerStartWithFocusListener: is prepared");
            ExoPlayerControl.runInControlThread(() -> {
                if (getAudioManager().requestAudioFocus(onAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    registerHeadsetButton();
                    String sourceId = getSourceId();
                    Executor.doIfExists(getExoPlayerControl(), control -> {
                        control.setSourceId(sourceId);
                        if (!control.isPlaying()) {
                            // Starts from silence and ramps back up. Volume 8 is saved, the stream
                            // is set to 0, the player starts, and volumeUp(8) raises it one step
                            // every 500 / 8 = 62 ms. The finally block runs the ramp even if start
                            // throws.
                            int setVolume = setVolume(0);
                            try {
                                control.start();
                                setState(STATE_STARTED);
                            } finally {
                                volumeUp(setVolume);
                            }
                        } else {
                            setState(STATE_STARTED);
                        }
                    });
                }
            });
        } else {
            Log.d(TAG, "doPlayerStartWithFocusListener: not prepared");
        }
    }

    private int getVolume() {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the volume from before the change so the caller can restore it later. The set call
     * goes through Executor.doSafe.
     */
    private int setVolume(int volume) {
        final int oldVolume = getVolume();
        Executor.doSafe(() -> getAudioManager()
                .setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0));
        return oldVolume;
    }

    /**
     * Lowers the music stream one step at a time, sleeping between steps, until it reaches 0, and
     * returns the starting volume. It blocks the calling thread for roughly VOLUME_DOWN_DURATION.
     * At volume 0 it makes no steps and returns 0.
     */
    private int volumeDown() {
        int volume = getVolume();
        if (volume > 0) {
            final int duration = VOLUME_DOWN_DURATION / volume;
            while (getVolume() > 0) {
                getAudioManager()
                        .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                SystemClock.sleep(duration);
            }
        }
        return volume;
    }

    /**
     * Raises the stream until it reaches the given level. A level of 0 or below does nothing.
     */
    private void volumeUp(int volume) {
        if (volume > 0) {
            final int duration = VOLUME_UP_DURATION / volume;
            while (getVolume() < volume) {
                getAudioManager()
                        .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                SystemClock.sleep(duration);
            }
        }
    }

    @Override
    public void pause() {
        ExoPlayerControl.runInControlThread(() -> {
            switch (getState()) {
                // While resolving there is no player to pause, so only the state changes.
                // onResolveCompletion sees STATE_PAUSED and pauses right after preparing.
                case STATE_RESOLVING:
                    setState(STATE_PAUSED);
                    break;

                case STATE_PREPARING:
                    getExoPlayerControl().pause();
                    setState(STATE_PAUSED);
                    break;

                case STATE_STARTED:
                    Log.d(TAG, "pause while is playing");
                    // Fades to silence, pauses, then sets the saved volume back at once. The
                    // player is paused by then, so nothing plays at the restored level.
                    final int volume = volumeDown();
                    try {
                        getExoPlayerControl().pause();
                        setState(STATE_PAUSED);
                    } finally {
                        setVolume(volume);
                    }
                    break;

                default:
                    Log.d(TAG, "Ignore pause on state ", getState());
                    break;
            }
        });
    }

    @Override
    public void stop() {
        ExoPlayerControl.runInControlThread(() -> {
            Log.d(TAG, "Stop");
            // None of these branches sets STATE_STOPPED. That state comes later from onStopped in
            // the load control, and only from STATE_PAUSED, STATE_PREPARED or STATE_STARTED.
            switch (getState()) {
                case STATE_RESOLVING:
                case STATE_PAUSED:
                case STATE_PREPARING:
                case STATE_PREPARED:
                    getExoPlayerControl().stop();
                    getAudioManager().abandonAudioFocus(onAudioFocusChangeListener);
                    break;

                case STATE_STARTED:
                    // A playing stream fades out before it stops. Audio focus is abandoned in this
                    // branch as well as the other one.
                    final int volume = volumeDown();
                    try {
                        getExoPlayerControl().stop();
                    } finally {
                        setVolume(volume);
                    }
                    getAudioManager().abandonAudioFocus(onAudioFocusChangeListener);
                    break;

                default:
                    // ignore
            }
        });
    }

    @Override
    public void seekTo(long position) {
        ExoPlayerControl.runInControlThread(() -> {
            Log.d(TAG, "seek: ", getState(),
                    "; pos: ", position);
            // Moves to STATE_PREPARING before seeking so the READY callback brings the state back.
            // From STATE_PAUSED, the state runs PREPARING, then READY with playWhenReady false
            // gives PREPARED and then PAUSED. In STATE_STARTED the volume drops to 0 at once
            // instead of fading, then ramps back up; other states ignore the seek.
            switch (getState()) {
                case STATE_PAUSED:
                case STATE_PREPARED:
                case STATE_PLAYBACK_COMPLETED:
                    setState(STATE_PREPARING); // ожидаем окончания seek
                    getExoPlayerControl().seekTo(position);
                    break;

                case STATE_STARTED:
                    setState(STATE_PREPARING); // ожидаем окончания seek
                    final int volume = setVolume(0);
                    try {
                        getExoPlayerControl().seekTo(position);
                    } finally {
                        volumeUp(volume);
                    }
                    break;

                default:
                    // ignore
            }
        });
    }

    @Override
    public void reset() {
        // Stops playback and clears the Uri but keeps the player instance. This is unlike release,
        // which releases the control.
        ExoPlayerControl.runInControlThread(() -> {
            Log.d(TAG, "reset");
            stop();
            resetInfo();
            setState(STATE_INITIALIZED);
        });
    }

    @Override
    public void release() {
        ExoPlayerControl.runInControlThread(() -> {
            Log.d(TAG, "release");
            setState(STATE_INTERNAL_RESETTING); // чтобы не обработать
            getExoPlayerControl().release();
            // With sourceId cleared, any resolver result that arrives later fails the id check and
            // is dropped.
            sourceId = null;
            resetInfo();
        });
    }

    @Override
    public State getState() {
        return state.get();
    }

    public void requestProgressInfo() {
        // Progress is requested only in states where media is loaded. Requests go through
        // runInBackgroundThrottle under a per-instance tag with 500 as its last argument, and each
        // result is sent as an OnProgress event.
        switch (getState()) {
            case STATE_PAUSED:
            case STATE_PREPARING:
            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_STOPPED:
            case STATE_SAVE_POSITION:
                Executor.runInBackgroundThrottle(
                        () -> getExoPlayerControl()
                                .requestProgressInfo(progressInfo -> EventsController.sendEvent(
                                        new IMediaPlayer.OnProgress(this, progressInfo))),
                        Log.getTag(this, "requestProgressInfo"),
                        500);
                break;

            default:
                break;
        }
    }

    @Override
    public long getDuration() {
        switch (getState()) {
            case STATE_PAUSED:
            case STATE_PREPARING:
            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_STOPPED:
            case STATE_SAVE_POSITION:
                return getExoPlayerControl().getDuration();

            default:
                break;
        }
        // Returns -1 in states with no loaded media, such as idle, initialized, resolving or
        // error.
        return -1;
    }

    @Override
    public long getCurrentPosition() {
        switch (getState()) {
            case STATE_PAUSED:
            case STATE_PREPARING:
            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_STOPPED:
            case STATE_SAVE_POSITION:
                return getExoPlayerControl().getCurrentPosition();

            default:
                break;
        }
        // Returns -1 in the same states as getDuration.
        return -1;
    }

    @Override
    public int getBufferingPercent() {
        // Unlike duration and position, this is read from the control without any state check.
        return getExoPlayerControl().getBufferPercentage();
    }

    @Override
    public boolean isPlaying() {
        return getState() == STATE_STARTED;
    }

    @Override
    public boolean isPaused() {
        return getState() == STATE_PAUSED;
    }

    @Override
    public boolean isPlayerPrepared() {
        // STATE_PREPARING is excluded, so a start that arrives during buffering or a seek is
        // ignored by doPlayerStartWithFocusListener.
        switch (getState()) {
            case STATE_PAUSED:
            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_STOPPED:
            case STATE_SAVE_POSITION:
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean isPreparing() {
        switch (getState()) {
            case STATE_RESOLVING:
            case STATE_PREPARING:
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean isPlayingOrPreparing() {
        return isPlaying() || isPreparing();
    }

    @Override
    public void setDataSource(final Uri uri) {
        ExoPlayerControl.runInControlThread(() -> {
            try {
                // The same Uri is a no-op. A different Uri resets the previous one first, then
                // builds a MediaSource and prepares it. Any exception from building or preparing
                // ends in STATE_RESOLVE_ERROR.
                if (!ObjectUtils.equals(sourceUri, uri)) {
                    if (sourceUri != null) {
                        reset();
                    }
                    sourceUri = uri;
                    Log.d(TAG, "Stream: ", uri);
                    MediaSource mediaSource = ExoPlayerFactoryHelper.buildMediaSource(uri);
                    setState(STATE_PREPARING);
                    getExoPlayerControl().prepare(mediaSource);
                }
            } catch (Exception e) {
                Log.e(TAG, e);
                setState(STATE_RESOLVE_ERROR);
            }
        });
    }

    public Uri getCurrentDataSource() {
        return sourceUri;
    }

    private void startPlayingDelayed() {
        Log.d(TAG, "Audio focus change - mStartRunnable created");
        Executor.runInBackgroundAsync(
                () -> {
                    Log.d(TAG, "Audio focus change - mStartRunnable started");
                    doStartPlaying();
                }, START_DELAY);
    }

    /**
     * Reads the focus state again after the delay. If focus was lost in the meantime, playback
     * does not start.
     */
    private void doStartPlaying() {
        int focusState = onAudioFocusChangeListener.getFocusState();
        // audio focus gained
        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                start();
                break;
        }
    }

    private void registerHeadsetButton() {
        ExoPlayerControl.runInControlThread(() -> {
            getAudioManager().registerMediaButtonEventReceiver(
                    new ComponentName(AppContextWrapper.getAppContext(),
                            HeadsetButtonReceiver.class)
            );
        });
    }

    private void unregisterHeadsetButton() {
        ExoPlayerControl.runInControlThread(() -> {
            getAudioManager().unregisterMediaButtonEventReceiver(
                    new ComponentName(AppContextWrapper.getAppContext(),
                            HeadsetButtonReceiver.class)
            );
        });
    }

    /**
     * Called from the load control. STATE_PAUSED is kept as it is, STATE_PREPARING completes to
     * STATE_PREPARED, and any other state resets the player.
     */
    private void onPrepared() {
        ExoPlayerControl.runInControlThread(() -> {
            switch (getState()) {
                case STATE_PAUSED: // ожидаем конца перемотки
                    break;

                case STATE_PREPARING: // дождались
                    setState(STATE_PREPARED);
                    break;

                default:
                    reset();
                    break;
            }
        });
    }

    private void onStopped() {
        ExoPlayerControl.runInControlThread(() -> {
            Log.d(TAG, "onStopped");
            switch (getState()) {
                case STATE_PAUSED:
                case STATE_PREPARED:
                case STATE_STARTED:
                    setState(STATE_STOPPED);
                    break;

                default:
                    break;
            }
        });
    }

    public void savePosition() {
        ExoPlayerControl.runInControlThread(() -> {
            Log.d(TAG, "savePosition");
            // Runs only with prepared media and only once per save. A playing player is paused
            // directly rather than through pause(), so there is no fade, and the state becomes
            // STATE_SAVE_POSITION.
            if (isPlayerPrepared() && getState() != STATE_SAVE_POSITION) {
                if (savedState == STATE_IDLE) {
                    savedState = getState();
                }
                if (savedState == STATE_STARTED) {
                    getExoPlayerControl().pause();
                }
                savedPosition = getSavePosition();
                Log.d(TAG, "Saved position: ", savedPosition);
                setState(STATE_SAVE_POSITION);
            }
        });
    }

    private int getSavePosition() {
        // The control returns an int position, which is widened into the long savedPosition.
        return getExoPlayerControl().getCurrentPosition();
    }

    public void restorePosition() {
        ExoPlayerControl.runInControlThread(() -> {
            // Restores only a nonzero position while in STATE_SAVE_POSITION. For example,
            // savedState STARTED at 42000 seeks to 42000, starts, seeks again, returns the state
            // to STARTED and clears both statics.
            if (savedPosition != 0 && getState() == STATE_SAVE_POSITION) {
                Log.d(TAG, "Restore position: ", savedPosition);
                Executor.doIfExists(getExoPlayerControl(), control -> {
                    control.seekTo((int) savedPosition);
                    switch (savedState) {
                        case STATE_PAUSED:
                        case STATE_STARTED:
                            control.start();
                            // Seeking again after start puts the player back at the saved
                            // position; a saved pause is paused again and seeks once more.
                            control.seekTo((int) savedPosition); // seek-pause
                            if (savedState == STATE_PAUSED) {
                                control.pause();
                                control.seekTo((int) savedPosition); // seek-pause
                            }
                            break;

                        default:
                            break;
                    }
                    Log.d(TAG, "Restored position: ", savedPosition,
                            "(", control.getCurrentPosition(), ")");
                });
                setState(savedState);
                savedState = STATE_IDLE;
                savedPosition = 0;
            }
        });
    }

    /**
     * Changes the player's own volume, 0 or 1, not the system stream volume that the ramps adjust.
     */
    public void setMute(boolean mute) {
        final float volume = mute ? 0f : 1f;
        getExoPlayerControl().setVolume(volume);
    }

    /**
     * Sets only the shared position. restorePosition still requires the state to be
     * STATE_SAVE_POSITION before it uses it.
     */
    public void setSavePosition(long position) {
        savedPosition = position;
    }

    public String getParentSourceId() {
        return null; // base class does not support parent streams.
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void replay() {
        // An empty or null source id means there is nothing to reopen.
        if (StringUtils.isNotEmpty(getSourceId())) {
            open();
        }
    }

    public void setDataSource(String sourceId, Uri localFileUri) {
        ExoPlayerControl.runInControlThread(() -> {
            // Reopens when either the source id or the local file differs. If a previous id
            // exists, it is reset first.
            if (!StringUtils.equals(getSourceId(), sourceId)
                    || !ObjectUtils.equals(this.localFileUri, localFileUri)) {
                if (StringUtils.isNotEmpty(getSourceId())) {
                    reset();
                }
                Log.d(TAG, "setDataSource: ", sourceId, ", localFileUri: ", localFileUri);
                this.sourceId = sourceId;
                this.localFileUri = localFileUri;
                open();
            }
        });
    }

    private void tryOpenAsWebStream() {
        // Acts only through Executor.doIfExists2 on the source id and the local Uri. Clearing
        // localFileUri before loading means a later open goes straight to the resolver.
        ExoPlayerControl.runInControlThread(() -> Executor.doIfExists2(getSourceId(), localFileUri,
                (sourceId, uri) -> {
                    Log.d(TAG, "Try restart with Web stream");
                    localFileUri = null;
                    loadWebStream();
                }));
    }

    protected void open() {
        ExoPlayerControl.runInControlThread(() -> {
            // Resets first, then plays the local file if it exists, otherwise asks the resolver
            // for a stream URL.
            reset();
            if (checkLocalFile()) {
                loadLocalFile();
            } else {
                loadWebStream();
            }
        });
    }

    private boolean checkLocalFile() {
        // Only a file-scheme Uri whose path exists counts. Other schemes, such as content, return
        // false and the web path is used.
        return Executor.getIfExists(localFileUri, uri -> {
            if (StringUtils.equals(uri.getScheme(), "file")) {
                String path = uri.getPath();
                return new File(path).exists();
            } else {
                return false;
            }
        }, false);
    }

    private void loadLocalFile() {
        Executor.doIfExists(getSourceId(), sourceId -> {
            // STATE_RESOLVING is set before the direct completion call because onResolveCompletion
            // prepares only from STATE_RESOLVING or STATE_PAUSED.
            setState(STATE_RESOLVING);
            onPreviewResolved.onResolveCompletion(sourceId, localFileUri);
        });
    }

    private void loadWebStream() {
        Executor.doIfExists(getSourceId(), sourceId -> {
            setState(STATE_RESOLVING);
            PreviewUrlResolver.getInstance().resolve(sourceId, onPreviewResolved);
        });
    }

    /**
     * Sets STATE_PREPARING ahead of setDataSource, which sets it again without a second event. On
     * an exception the player is released and the state ends as STATE_ERROR.
     */
    private void prepare(Uri uri) {
        ExoPlayerControl.runInControlThread(() -> {
            try {
                setState(STATE_PREPARING);
                setDataSource(uri);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                release();
                setState(STATE_ERROR);
            }
        });
    }

    @Override
    public String toString() {
        return StringUtils.concat(
                TAG, "{",
                "sourceId: ", sourceId,
                ", state: ", getState().name(),
                "}"
        );
    }

    /**
     * Maps ExoPlayer playback states onto this class's states. The empty callbacks are ignored.
     */
    private class AudioEventsListener implements Player.EventListener {

        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        public void onTracksChanged(TrackGroupArray trackGroups,
                                    TrackSelectionArray trackSelections) {
        }

        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "onPlayerStateChanged: ", playbackState);
            switch (playbackState) {
                // A READY player coming from STATE_PREPARING passes through STATE_PREPARED and
                // then lands on STATE_STARTED or STATE_PAUSED according to playWhenReady. After
                // start(), for example, the result is STATE_STARTED.
                case Player.STATE_READY:
                    if (getState() == STATE_PREPARING) {
                        setState(STATE_PREPARED);
                    }
                    if (playWhenReady) {
                        setState(STATE_STARTED);
                    } else {
                        setState(STATE_PAUSED);
                    }
                    break;

                case Player.STATE_ENDED:
                    setState(STATE_PLAYBACK_COMPLETED);
                    break;

                // Rebuffering or a seek returns the state to STATE_PREPARING. STATE_IDLE from the
                // player is not mapped.
                case Player.STATE_BUFFERING:
                    setState(STATE_PREPARING);
                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.e(TAG, e);
            setState(STATE_ERROR);
            if (e.getCause() instanceof ParserException) {
                // не удалось открыть файл
                EventsController.sendEvent(
                        new IMediaPlayer.onPlayerError(
                                ExoMediaPlayer.this,
                                0,
                                MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                        ));
            }
            tryOpenAsWebStream();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {
        }
    }

    private class OnAudioFocusChangeListenerEx implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Last focus change received; it starts as AUDIOFOCUS_NONE and is read by doStartPlaying
         * after the start delay.
         */
        private final AtomicInteger focusState = new AtomicInteger(AudioManager.AUDIOFOCUS_NONE);

        public int getFocusState() {
            return focusState.get();
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            Log.d(TAG, "Audio focus change: ", focusChange);
            focusState.set(focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    // audio focus gained
                    if (lastStatePlaying) {
                        lastStatePlaying = false;
                        if (lastVolumePlaying == 0) { // нет последней громкости - запускаем со звуком
                            startPlayingDelayed();
                        } else {
                            // повышаем громкость
                            final int volumeUp = lastVolumePlaying;
                            lastVolumePlaying = 0;
                            Executor.runInBackgroundAsync(() -> volumeUp(volumeUp));
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    // audio focus lost
                    final State state = getState();
                    lastStatePlaying = (state == STATE_STARTED);
                    if (state != STATE_PAUSED) {
                        pause();
                        unregisterHeadsetButton();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    Executor.runInBackgroundAsync(() -> {
                        final State state1 = getState();
                        lastStatePlaying = (state1 == STATE_STARTED);
                        if (lastStatePlaying) {
                            lastVolumePlaying = volumeDown();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Load control that reports prepared and stopped events to the outer player and applies its
     * own start threshold.
     */
    private class StreamLoadControlEx extends ExoPlayerFactoryHelper.StreamLoadControl {

        @Override
        public void onPrepared() {
            ExoMediaPlayer.this.onPrepared();
        }

        @Override
        public void onStopped() {
            super.onStopped();
            ExoMediaPlayer.this.onStopped();
        }

        @Override
        public boolean shouldStartPlayback(long bufferedDurationUs,
                                           float playbackSpeed,
                                           boolean rebuffering,
                                           long targetLiveOffsetUs) {
            // Ignores speed, rebuffering and live offset. For example, 3,000,000 µs buffered is
            // below the 5,000,000 µs default, so playback does not start yet.
            long minBufferUs = ExoMediaPlayer.this.getDefaultBufferForPlayback();
            return bufferedDurationUs >= minBufferUs;
        }
    }
}
