/*
 * Shared contract for every player kind: state queries, transport control, and a callback for
 * errors, buffering, state and player-type changes. It also defines the State and RepeatMode
 * enums, the PLAY_STATES and STOPPED_STATES groupings, and a family of broadcast event classes
 * that carry a player plus one change.
 */
package com.zalnelia.components;

import com.zalnelia.core.PlayerType;
import com.zalnelia.executor.IBroadcastEvent;
import com.zalnelia.utils.ConvertUtils;

/**
 * Mediaplayer base interface
 */
public interface IMediaPlayer {

    String getSourceId();

    /**
     * @return player state
     */
    State getState();

    /**
     * Return true if player prepared to play file already or preparing to play it now.
     */
    boolean isPlayingOrPreparing();

    boolean isPlayerPrepared();

    boolean isPlaying();

    boolean isPreparing();

    /**
     * Pause play
     */
    void pause();

    /**
     * @return Current play position in milliseconds
     */
    @Deprecated
    long getCurrentPosition();

    /**
     * @return Current duration in milliseconds
     */
    @Deprecated
    long getDuration();

    /**
     * @return Current buffering percentages (0 - 100)
     */
    @Deprecated
    int getBufferingPercent();

    /**
     * seek play position
     * @param positionInMs - position
     */
    void seekTo(long positionInMs);

    /**
     * @return "Is paused" state
     */
    boolean isPaused();

    /**
     * Stop play
     */
    void stop();

    /**
     * Free resources.
     */
    void release();

    /**
     * Clear player source and state
     */
    void reset();

    void start();

    void setCallback(Callback callback);

    /**
     * Entries are mapped from ints by ordinal in valueOf, so reordering or inserting constants
     * changes what stored ints mean.
     */
    enum State {
        STATE_IDLE,
        STATE_INITIALIZED,
        STATE_PREPARING,
        STATE_PREPARED,
        STATE_STARTED,
        STATE_PAUSED,
        STATE_STOPPED,
        STATE_PLAYBACK_COMPLETED,
        STATE_ERROR,
        STATE_RESOLVING,
        STATE_RESOLVE_ERROR,
        STATE_SAVE_POSITION,
        STATE_INTERNAL_RESETTING
        ;

        /**
         * Converts a stored ordinal back to a State and passes STATE_IDLE as the default value.
         */
        public static State valueOf(int ordinal) {
            return ConvertUtils.getEnumByInt(State.class, ordinal, State.STATE_IDLE);
        }
    }

    enum RepeatMode {
        REPEAT_OFF,
        REPEAT_ON,
        REPEAT_ONE,
        ;

        /**
         * The default value passed here is REPEAT_ON, not REPEAT_OFF.
         */
        public static RepeatMode getValue(int ordinal) {
            return ConvertUtils.getEnumByInt(RepeatMode.class, ordinal, RepeatMode.REPEAT_ON);
        }
    }

    /**
     * Callback methods mirror the onError, onBufferingUpdate, onChangeState and
     * onPlayerTypeChanged event classes below.
     */
    interface Callback {
        void onError(IMediaPlayer mediaPlayer, int what, int extra);
        void onBufferingUpdate(IMediaPlayer mediaPlayer, int percent);
        void onChangeState(IMediaPlayer mediaPlayer, State state);
        void onPlayerTypeChanged(IMediaPlayer mp, PlayerType playerType);
    }

    /**
     * Mutable holder for one progress snapshot; positions are in milliseconds and bufferingPercent
     * starts at 0.
     */
    class ProgressInfo {
        public long currentPosition;
        public long duration;
        public int bufferingPercent = 0;
    }

    /**
     * Groups states that count as playing or about to play; PAUSED and PLAYBACK_COMPLETED are not
     * included.
     */
    State[] PLAY_STATES = new State[] {State.STATE_PREPARING, State.STATE_PREPARED, State.STATE_STARTED, State.STATE_RESOLVING};
    /**
     * Groups states treated as stopped; INTERNAL_RESETTING counts as stopped along with IDLE and
     * STOPPED.
     */
    State[] STOPPED_STATES = new State[] {State.STATE_IDLE, State.STATE_STOPPED, State.STATE_INTERNAL_RESETTING};

    /**
     * Base for all player broadcast events. Its constructor has no access modifier, so only code
     * in this package can create events.
     */
    class PlayerEvent implements IBroadcastEvent{
        public final IMediaPlayer mediaPlayer;

        PlayerEvent(IMediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }
    }

    /**
     * Carries a ProgressInfo reference, not a copy, so later changes to that object show through
     * the event.
     */
    class OnProgress extends PlayerEvent {
        public final ProgressInfo progressInfo;

        OnProgress(IMediaPlayer mediaPlayer, ProgressInfo playerState) {
            super(mediaPlayer);
            this.progressInfo = playerState;
        }

        public ProgressInfo getProgressInfo() {
            return progressInfo;
        }
    }

    class OnChangeState extends PlayerEvent {

        public final State state;

        OnChangeState(IMediaPlayer mediaPlayer, State state) {
            super(mediaPlayer);
            this.state = state;
        }
    }

    class onPlayerTypeChanged extends PlayerEvent {

        public final PlayerType playerType;

        onPlayerTypeChanged(IMediaPlayer mediaPlayer, PlayerType playerType) {
            super(mediaPlayer);
            this.playerType = playerType;
        }
    }

    class onBufferingUpdate extends PlayerEvent {
        public final int percent;

        onBufferingUpdate(IMediaPlayer mediaPlayer, int percent) {
            super(mediaPlayer);
            this.percent = percent;
        }
    }

    /**
     * Holds the two error codes as passed to Callback.onError.
     */
    class onPlayerError extends PlayerEvent {
        public final int what;
        public final int extra;

        onPlayerError(IMediaPlayer mediaPlayer, int what, int extra) {
            super(mediaPlayer);
            this.what = what;
            this.extra = extra;
        }
    }
}
