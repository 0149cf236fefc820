/*
 * Wraps one Android MediaPlayer as a shared audio player that prepares a stream asynchronously,
 * starts it only once enough is buffered, and reacts to audio focus changes. setDataSource resets
 * the player and calls prepareAsync. The onPrepared, onBufferingUpdate, onCompletion and onError
 * handlers pass their work to a background executor, then act under the instance lock only if the
 * reporting player is still the current one. mStateAfterPrepared holds the caller's latest start,
 * pause or stop request made during preparation, and startIfPrepared applies it once the buffer
 * check passes. Every state change goes through setState, which notifies the callback.
 */
package com.zalnelia.components;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zalnelia.core.HeadsetReceiver;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class BaseMediaPlayer implements IBaseMediaPlayer,
                                        MediaPlayer.OnPreparedListener,
                                        MediaPlayer.OnBufferingUpdateListener,
                                        MediaPlayer.OnCompletionListener,
                                        MediaPlayer.OnErrorListener,
                                        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "BaseMediaPlayer";

    /**
     * Focus values for which doStartPlaying issues a start. Each is a gain value that
     * onAudioFocusChange may receive.
     */
    private final static int[] AUDIO_FOCUS_START_STATES = new int[] {
            AudioManager.AUDIOFOCUS_GAIN,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
    };

    /**
     * Static, so it is shared by every instance. A focus loss sets it when playback was running,
     * scheduled or being prepared, and the next focus gain clears it when it schedules the
     * restart.
     */
    private static boolean lastStatePlaying = false;

    /**
     * Total fade time in milliseconds, spread over the volume steps. From level 15, volumeDown
     * sleeps 300 / 15 = 20 ms per step.
     */
    private static final int VOLUME_DOWN_DURATION = 300;
    private static final int VOLUME_UP_DURATION = 500;


    /**
     * Milliseconds of buffered audio needed before a non-forced start. For a 200000 ms track this
     * needs a buffering percent of at least 5, because 200000 * 5 / 100 = 10000.
     */
    private static final long PRELOAD_BUFFERED_MSEC = 10000;
    /**
     * Delay in milliseconds before a restart scheduled by a focus gain runs.
     */
    private static final long START_DELAY = 500;

    /**
     * Number of one-second polls in startIfBufferPrepared without buffer growth before the start
     * is forced.
     */
    private static final int PRELOAD_WAIT_SEC = 3;

    /**
     * Synchronized on the class, so concurrent first calls through this method create only one
     * instance of the generated subclass.
     */
    public synchronized static  BaseMediaPlayer getInstance(){
        return BaseMediaPlayer_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * Assigned by BaseMediaPlayer_.init_ before init runs, and needed by every volume and focus
     * call.
     */
    AudioManager audioManager;

    Context mContext;

    private IMediaPlayer.Callback mCallback;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Current lifecycle state. The query methods read it without the lock, and it changes only
     * through setState.
     */
    private final AtomicReference<IMediaPlayer.State> mState = new AtomicReference<>(IMediaPlayer.State.STATE_IDLE);
    /**
     * Non-null while a delayed restart after a focus gain is pending, which keeps a second one
     * from being scheduled.
     */
    private Runnable mStartRunnable = null;
    /**
     * Latest focus change received. doStartPlaying checks it when the delayed restart actually
     * runs.
     */
    private final AtomicInteger mFocusState = new AtomicInteger(AudioManager.AUDIOFOCUS_NONE);
    /**
     * Pending intent applied once preparation ends. start and setDataSource set it back to
     * STARTED.
     */
    private final AtomicReference<IMediaPlayer.State> mStateAfterPrepared
            = new AtomicReference<>(IMediaPlayer.State.STATE_STARTED);
    private int mBufferingPercent = 0;
    private Uri mUri = null;


    /**
     * Called by the generated subclass after audioManager and mContext are set, because initPlayer
     * needs mContext.
     */
    protected void init() {
        initPlayer();
    }

    /**
     * Creates the player lazily and does nothing if one exists. The listeners point at this
     * object, so every player callback returns to the handlers below. The partial wake lock keeps
     * the CPU running during playback.
     */
    protected synchronized void initPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            setState(IMediaPlayer.State.STATE_INITIALIZED);
        }
    }

    /**
     * The check and the write happen under the lock, so the callback fires only on a real change.
     * Setting the same state twice stays silent.
     */
    protected synchronized void setState(IMediaPlayer.State state) {
        if (getState() != state) {
            mState.set(state);
            onChangeState(state);
        }
    }

    /**
     * Copies the callback into a local so that a concurrent setCallback(null) between the check
     * and the call cannot cause a null dereference.
     */
    protected void onChangeState(IMediaPlayer.State state) {
        IMediaPlayer.Callback callback = mCallback;
        if (callback != null) {
            callback.onChangeState(this, state);
        }
    }

    @Override
    public void setCallback(IMediaPlayer.Callback callback) {
        mCallback = callback;
    }

    @Override
    public synchronized void start() {
        // Records the start intent even when the player is not yet prepared, so a later onPrepared
        // or buffer update starts playback. Only PREPARED or PAUSED start the player right away.
        mStateAfterPrepared.set(IMediaPlayer.State.STATE_STARTED);

        switch (getState()) {
            case STATE_PREPARED:
            case STATE_PAUSED:
                doPlayerStartWithFocusListener();
                break;
        }
    }

    /**
     * Hands the start steps to AudioFocusHelper as a Runnable, together with this focus listener.
     * Resuming from PAUSED mutes the stream, starts, then fades back to the earlier level. A start
     * from PREPARED plays directly.
     */
    private void doPlayerStartWithFocusListener() {
        AudioFocusHelper.requestAudioFocus(audioManager, this, AudioManager.AUDIOFOCUS_GAIN, new Runnable() {
            @Override
            public void run() {
                registerHeadsetButton();

                if (isPaused()) {
                    // The earlier level is saved so that the finally block restores it even if
                    // start throws.
                    int lastVolume = setVolume(0);
                    try {
                        mMediaPlayer.start();
                        setState(IMediaPlayer.State.STATE_STARTED);
                    } finally {
                        volumeUp(lastVolume);
                    }
                } else {
                    mMediaPlayer.start();
                    setState(IMediaPlayer.State.STATE_STARTED);
                }
            }
        });
    }

    private int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    /**
     * Returns the previous level so callers can restore it after a muted operation.
     */
    private int setVolume(int volume) {
        int lastVolume = getVolume();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        return lastVolume;
    }

    /**
     * Lowers the stream one notch at a time until it reaches zero. It sleeps 300 / volume ms
     * between notches, so the fade takes about 300 ms from any level, and it blocks the calling
     * thread. It returns the starting level, and returns 0 at once when already silent.
     */
    public int volumeDown() {
        int volume = getVolume();
        if (volume > 0) {
            int step = VOLUME_DOWN_DURATION / volume;
            while (getVolume() > 0) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                SystemClock.sleep(step);
            }
        }
        return volume;
    }

    /**
     * Raises the stream until it reaches the target. A target of 10 sleeps 50 ms per notch, about
     * 500 ms in all. A target of zero or less does nothing.
     */
    public void volumeUp(int volume) {
        if (volume > 0) {
            int step = VOLUME_UP_DURATION / volume;
            while (getVolume() < volume) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                SystemClock.sleep(step);
            }
        }
    }

    @Override
    public synchronized void pause() {
        // Pausing while preparing has no player to pause. It records the paused intent instead,
        // and preparation carries on.
        if (isPlaying()) {
            // Fades out before pausing, then restores the saved level at once, so the stream
            // volume setting is unchanged for the next start.
            int lastVolume = volumeDown();
            try {
                mMediaPlayer.pause();
            } finally {
                setVolume(lastVolume);
            }
            setState(IMediaPlayer.State.STATE_PAUSED);
        } else if (isPreparing()) {
            mStateAfterPrepared.set(IMediaPlayer.State.STATE_PAUSED);
        }
    }

    @Override
    public synchronized void stop() {
        // During resolving or preparing only the intent is recorded, and onPrepared or
        // onBufferingUpdate call stop again once prepared. STARTED fades out first. PAUSED and
        // PREPARED are already silent and stop directly. Both paths give up audio focus, and any
        // other state does nothing.
        switch (getState()) {
            case STATE_PREPARING:
            case STATE_RESOLVING:
                mStateAfterPrepared.set(IMediaPlayer.State.STATE_STOPPED);
                break;
            case STATE_STARTED:
                int lastVolume = volumeDown();
                try {
                    mMediaPlayer.stop();
                } finally {
                    setVolume(lastVolume);
                }
                setState(IMediaPlayer.State.STATE_STOPPED);
                audioManager.abandonAudioFocus(this);
                break;
            case STATE_PAUSED:
            case STATE_PREPARED:
                mMediaPlayer.stop();
                setState(IMediaPlayer.State.STATE_STOPPED);
                audioManager.abandonAudioFocus(this);
                break;
        }
    }

    @Override
    public synchronized void seekTo(long msec) {
        // Seeks only in states with a prepared source, and other states ignore the call. While
        // STARTED, the stream is muted during the seek and then faded back up over about 500 ms.
        switch (getState()) {
            case STATE_PAUSED:
            case STATE_PREPARED:
                mMediaPlayer.seekTo((int)msec);
                break;
            case STATE_STARTED:
                int lastVolume = setVolume(0);
                try {
                    mMediaPlayer.seekTo((int)msec);
                } finally {
                    volumeUp(lastVolume);
                }
                break;
        }
    }

    /**
     * With the percent at zero, getBufferingMSec returns 0 until the new source reports buffering.
     */
    protected void clearStateInfo() {
        mBufferingPercent = 0;
        mUri = null;
    }

    @Override
    public synchronized void reset() {
        // A playing player is stopped first, so the fade runs and focus is given up before the
        // reset. Without a player, one is created, which also reaches INITIALIZED.
        if (mMediaPlayer != null) {
            if (isPlaying()) {
                stop();
            }
            mMediaPlayer.reset();
            clearStateInfo();
            setState(IMediaPlayer.State.STATE_INITIALIZED);
        } else {
            initPlayer();
        }
    }

    private void resetPlayer(MediaPlayer mp) {
        // mp is captured as a parameter because release sets the field to null right after this
        // call.
        Executor.runInBackgroundAsync(() -> mp.release());
    }

    @Override
    public synchronized void release() {
        if (mMediaPlayer != null) {
            resetPlayer(mMediaPlayer);
            mMediaPlayer = null;
            clearStateInfo();
            // After this, setDataSource creates a fresh player through initPlayer.
            setState(IMediaPlayer.State.STATE_IDLE);
        }
    }

    @Override
    public IMediaPlayer.State getState() {
        return mState.get();
    }

    @Override
    public String getSourceId() {
        return null;
    }

    @Override
    public long getDuration() {
        // Asks the player only in states where it holds a prepared source. Other states, or an
        // IllegalStateException, fall through to -1.
        switch (getState()) {
            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PAUSED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_STOPPED:
                try {
                    return mMediaPlayer.getDuration();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
        }
        return -1;
    }

    @Override
    public long getCurrentPosition() {
        // Same state filter as getDuration, and it returns -1 outside those states or when the
        // player throws.
        switch (getState()) {
            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PAUSED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_STOPPED:
                try {
                    return mMediaPlayer.getCurrentPosition();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
        }
        return -1;
    }

    @Override
    public int getBufferingPercent() {
        return mBufferingPercent;
    }

    public long getBufferingMSec() {
        // A duration of 180000 ms at 25 percent gives 45000 ms. An unknown duration of -1, or a
        // duration of 0, gives 0.
        long duration = getDuration();
        if (duration > 0) {
            return duration * mBufferingPercent/ 100;
        } else {
            return 0;
        }
    }

    private boolean isPreparedForStart(boolean force) {
        // Requires PREPARED plus one of three conditions. The first is a forced start. The second
        // is a track shorter than 10 s, for example 8000 ms, which needs no buffering. The third
        // is at least 10000 ms buffered.
        return getState() == IMediaPlayer.State.STATE_PREPARED
                    && (force
                            || (getDuration() > 0 && getDuration() < PRELOAD_BUFFERED_MSEC)
                            || getBufferingMSec() >= PRELOAD_BUFFERED_MSEC);

    }

    @Override
    public boolean isPlaying() {
        return getState() == IMediaPlayer.State.STATE_STARTED;
    }

    @Override
    public boolean isPlayingOrPreparing() {
        return isPlaying() || isPreparing();
    }

    @Override
    public boolean isPaused() {
        return getState() == IMediaPlayer.State.STATE_PAUSED;
    }

    @Override
    public boolean isPlayerPrepared() {
        // PREPARED always reports true here because the check is forced. Later states all have a
        // loaded source.
        switch (getState()) {
            case STATE_PREPARED:
                return isPreparedForStart(true);
            case STATE_STARTED:
            case STATE_PAUSED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_STOPPED:
                return true;
        }
        return false;
    }

    @Override
    public boolean isPreparing() {
        switch (getState()) {
            case STATE_RESOLVING:
            case STATE_PREPARING:
                // Resolving or preparing counts only while the intent is still to start. A pending
                // pause or stop does not count.
                return mStateAfterPrepared.get() == IMediaPlayer.State.STATE_STARTED;
            case STATE_PREPARED:
                // Counts as preparing while the buffer is not yet enough to start and the pending
                // intent is to start.
                return mStateAfterPrepared.get() == IMediaPlayer.State.STATE_STARTED
                        && !isPreparedForStart(false);
        }
        return false;
    }

    @Override
    public synchronized void setDataSource(Uri uri) {
        try {
            initPlayer();

            // Resets the player so it accepts a new data source, whatever its previous state was.
            mMediaPlayer.reset();
            mUri = uri;
            Log.d(TAG, "Stream: " + mUri.toString());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mUri.toString());
            setState(IMediaPlayer.State.STATE_INITIALIZED);
            // A new source drops any pause or stop intent recorded for the previous one.
            mStateAfterPrepared.set(IMediaPlayer.State.STATE_STARTED);

            registerHeadsetButton();
            // Preparation ends in onPrepared or onError, which the player calls on its own.
            mMediaPlayer.prepareAsync();
            setState(IMediaPlayer.State.STATE_PREPARING);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            setState(IMediaPlayer.State.STATE_RESOLVE_ERROR);
        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Work runs on the executor under the instance lock. The identity check ignores reports
        // from a player that has been released or replaced, and a repeated percent is skipped.
        Executor.runInBackground(() -> {
            synchronized (this) {
                if (mMediaPlayer == mp && mBufferingPercent != percent) {
                    Log.d(TAG, "onBufferingUpdate: " + percent);
                    mBufferingPercent = percent;
                    onBufferingUpdate(percent);
                    // A pending stop is applied now. Otherwise a non-forced start is tried with
                    // the new buffer level.
                    switch (mStateAfterPrepared.get()) {
                        case STATE_STOPPED:
                            stop();
                            break;
                        default:
                            startIfPrepared(false);
                    }
                }
            }
        });
    }

    /**
     * Returns true when it acted. A PAUSED intent moves to PAUSED without playing. A STOPPED
     * intent, or a buffer check that fails, returns false.
     */
    private boolean startIfPrepared(boolean force) {
        if (isPreparedForStart(force)) {
            switch (mStateAfterPrepared.get()) {
                case STATE_STARTED:
                    doPlayerStartWithFocusListener();
                    return true;
                case STATE_PAUSED:
                    setState(IMediaPlayer.State.STATE_PAUSED);
                    return true;
            }
        }
        return false;
    }

    protected void onBufferingUpdate(int percent) {
        IMediaPlayer.Callback callback = mCallback;
        if (callback != null) {
            callback.onBufferingUpdate(this, percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Executor.runInBackground(() -> {
            synchronized (this) {
                if (mMediaPlayer == mp) {
                    // An ERROR state is kept, so a completion that follows an error does not hide
                    // it.
                    if (getState() != IMediaPlayer.State.STATE_ERROR) {
                        Log.d(TAG, "Completed.");
                        setState(IMediaPlayer.State.STATE_PLAYBACK_COMPLETED);
                    } else {
                        Log.d(TAG, "Completed with error.");
                    }
                }
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With a pause or stop intent the player is reset silently. With a start intent the
        // callback decides what to do, or the state becomes ERROR when no callback is set.
        Executor.runInBackground(() -> {
            synchronized (this) {
                if (mMediaPlayer == mp) {
                    Log.e(TAG, "What: " + what + ", Extra: " + extra);
                    switch (mStateAfterPrepared.get()) {
                        case STATE_PAUSED:
                        case STATE_STOPPED:
                            reset();
                            break;
                        case STATE_STARTED:
                            IMediaPlayer.Callback callback = mCallback;
                            if (callback != null) {
                                callback.onError(this, what, extra);
                            } else {
                                setState(IMediaPlayer.State.STATE_ERROR);
                            }
                            break;
                    }
                }
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private boolean isLocalFile() {
        // A URI with no scheme or with the file scheme counts as local.
        return mUri != null && (mUri.getScheme() == null || mUri.getScheme().equalsIgnoreCase("file"));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Executor.runInBackground(() -> {
            synchronized (this) {
                if (mMediaPlayer == mp) {
                    Log.d(TAG, "onPrepared: " + getBufferingPercent());
                    setState(IMediaPlayer.State.STATE_PREPARED);
                    // Local files are fully available, so 100 percent is reported through the
                    // normal buffering path, which can start playback at once.
                    if (isLocalFile()) {
                        onBufferingUpdate(mp, 100);
                    }
                    switch (mStateAfterPrepared.get()) {
                        case STATE_STOPPED:
                            stop();
                        break;
                        default:
                            // Begins the one-second buffer polling with a full count of
                            // PRELOAD_WAIT_SEC checks.
                            startIfBufferPrepared(getBufferingPercent(), PRELOAD_WAIT_SEC);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Polls the buffer once per second; forces start after the buffer
     * stopped growing for the given number of checks.
     */
    protected void startIfBufferPrepared(int bufferingPercent, int errorCount) {
        // Each round runs on the executor, and polling ends as soon as the state leaves PREPARED.
        Executor.runInBackground(() -> {
            // The count reaches 0 only after three unchanged checks. The round at 0 skips the
            // sleep and forces the start, so a stalled buffer starts about three seconds after
            // onPrepared.
            if (errorCount > 0) {
                Log.d(TAG, "Wait while buffer preparing.");
                SystemClock.sleep(1000);
            }
            if (getState() == IMediaPlayer.State.STATE_PREPARED) {
               // An unchanged percent counts down. A changed percent restarts the count at 3, so
               // polling goes on while the buffer still grows.
               if (getBufferingPercent() == bufferingPercent) {
                   Log.d(TAG, "Buffer don't updating.");
                   if (!startIfPrepared(errorCount <= 0)) {
                       startIfBufferPrepared(getBufferingPercent(), errorCount - 1);
                   }
               } else {
                   startIfBufferPrepared(getBufferingPercent(), PRELOAD_WAIT_SEC);
               }
            }
        });
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Audio focus change: " + focusChange);
        // The focus value is stored before the switch, so a restart already waiting sees this
        // latest value.
        mFocusState.set(focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                if (lastStatePlaying) {
                    lastStatePlaying = false;
                    startPlayingDelayed();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                IMediaPlayer.State state = getState();
                // A start that is already scheduled or being prepared counts as playing, so it is
                // re-issued after focus returns.
                lastStatePlaying = mStartRunnable != null || state == IMediaPlayer.State.STATE_STARTED || isPreparing();
                // When already paused, playback is neither paused again nor is the headset button
                // unregistered.
                if (state != IMediaPlayer.State.STATE_PAUSED) {
                    pause();
                    unregisterHeadsetButton();
                }
                break;
        }
    }

    /**
     * Schedules at most one restart, which runs after 500 ms on the executor.
     */
    private synchronized void startPlayingDelayed() {
        if (mStartRunnable == null) {
            Log.d(TAG, "Audio focus change - mStartRunnable created");
            mStartRunnable = () -> {
                Log.d(TAG, "Audio focus change - mStartRunnable started");
                doStartPlaying();
            };
            Executor.runInBackgroundAsync(mStartRunnable, START_DELAY);
        }
    }

    private synchronized void doStartPlaying() {
        // Focus is checked again at run time, so a loss during the 500 ms delay cancels the
        // restart. The runnable is cleared in either case so that a later gain can schedule again.
        if (ArrayUtils.contains(AUDIO_FOCUS_START_STATES, mFocusState.get())) {
            start();
        }

        mStartRunnable = null;
    }

    private void registerHeadsetButton() {
        audioManager.registerMediaButtonEventReceiver(new ComponentName(mContext, HeadsetReceiver.class));
    }

    private void unregisterHeadsetButton() {
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(mContext, HeadsetReceiver.class));
    }

}
