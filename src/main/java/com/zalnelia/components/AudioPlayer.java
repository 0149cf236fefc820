/*
 * Passes player calls through to the MediaPlayerService singleton as the IAudioPlayerController. A
 * single AudioPlayer is held in sInstance, and building it starts the service and registers the
 * receiver that pauses playback around interstitials. Every method fetches the service anew and
 * hands it to Executor.doIfExists or getIfExists, with a fixed fallback such as -1, false, null or
 * STATE_IDLE for when there is no service. start, pause, stop and the next, previous and toggle
 * helpers go through the Executor's background runners, while the remaining calls run on the
 * caller's thread.
 */
package com.zalnelia.components;

import android.content.Intent;
import android.net.Uri;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.core.PlayerType;
import com.zalnelia.core.Playlist;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.utils.AppContextWrapper;

public class AudioPlayer implements IAudioPlayerController {
    private static final String TAG = "AudioPlayer";
    /**
     * The supplier is the private constructor, so whichever call first builds the instance also
     * starts the service and the ad receiver.
     */
    private static final SuspendValue<AudioPlayer> sInstance = new SuspendValue<>(AudioPlayer::new);

    public static AudioPlayer getInstance() {
        return sInstance.get();
    }

    /**
     * startService only queues the start on Android, so right after construction the service
     * lookup may not yet find it, and calls fall back to their defaults until it does.
     */
    private AudioPlayer() {
        runService();
        AudioAdsController.initInterstitialReceiver();
    }

    private static void runService() {
        Intent playerService = new Intent(AppContextWrapper.getAppContext(), MediaPlayerService.class);
        AppContextWrapper.getAppContext().startService(playerService);
    }

    /**
     * Read on every call instead of being cached, so each operation sees whichever service
     * instance exists at that moment, or none.
     */
    protected MediaPlayerService getService() {
        return MediaPlayerService.getInstance();
    }

    @Override
    public void setCallback(IMediaPlayer.Callback callback) {
        Executor.doIfExists(getService(), mps -> mps.setCallback(callback));
    }

    /**
     * Unlike start, this runs on the caller's thread, and it enables the notification before
     * starting so that this playback may show one.
     */
    public void startAndShowNotification() {
        Executor.doIfExists(getService(), mps -> {
            mps.setCanShowNotification(true);
            mps.start();
        });
    }

    @Override
    public void start() {
        // The service is looked up inside the background task, not at the moment start is called.
        Executor.runInBackground(() -> Executor.doIfExists(getService(), MediaPlayerService::start));
    }

    @Override
    public void pause() {
        Executor.runInBackground(() -> Executor.doIfExists(getService(), MediaPlayerService::pause));
    }

    @Override
    public void stop() {
        Executor.runInBackground(() -> Executor.doIfExists(getService(), MediaPlayerService::stop));
    }

    @Override
    public long getDuration() {
        // -1 is returned when there is no service, and the position uses the same fallback.
        return Executor.getIfExists(getService(), MediaPlayerService::getDuration, -1L);
    }

    @Override
    public long getCurrentPosition() {
        return Executor.getIfExists(getService(), MediaPlayerService::getCurrentPosition, -1L);
    }

    @Override
    public void seekTo(long pos) {
        // Seeks only when the service reports a positive duration; with a duration of 0 or -1 the
        // request is dropped without an error.
        Executor.doIfExists(getService(), player -> {
            if (player.getDuration() > 0) {
                player.seekTo(pos);
            }
        });
    }

    @Override
    public void reset() {
        Executor.doIfExists(getService(), MediaPlayerService::reset);
    }

    @Override
    public boolean isPlaying() {
        return Executor.getIfExists(getService(), MediaPlayerService::isPlaying, false);
    }

    @Override
    public boolean isPlayingOrPreparing() {
        // Counts buffering as active, so AudioAdsController and tooglePlayPause also pause a track
        // that is still preparing. Each half does its own service lookup.
        return isPlaying() || isPreparing();
    }

    @Override
    public boolean isPlayerPrepared() {
        return Executor.getIfExists(getService(), MediaPlayerService::isPlayerPrepared, false);
    }

    @Override
    public boolean isPreparing() {
        return Executor.getIfExists(getService(), MediaPlayerService::isPreparing, false);
    }

    @Override
    public void release() {
        Executor.doIfExists(getService(), MediaPlayerService::release);
    }

    @Override
    public void setPlayerType(PlayerType playerType) {
        Executor.doIfExists(getService(), mps -> mps.setPlayerType(playerType));
    }

    @Override
    public PlayerType getPlayerType() {
        // Without a service the type reads as PLAYER, and the repeat mode below reads as
        // REPEAT_ON.
        return Executor.getIfExists(getService(), MediaPlayerService::getPlayerType, PlayerType.PLAYER);
    }

    @Override
    public void setShuffleMode(boolean isShuffle) {
        Executor.doIfExists(getService(), mps -> mps.setShuffleMode(isShuffle));
    }

    @Override
    public boolean isShuffleMode() {
        return Executor.getIfExists(getService(), MediaPlayerService::isShuffleMode, false);
    }

    @Override
    public void setRepeatMode(IMediaPlayer.RepeatMode repeatMode) {
        Executor.doIfExists(getService(), mps -> mps.setRepeatMode(repeatMode));
    }

    @Override
    public IMediaPlayer.RepeatMode getRepeatMode() {
        return Executor.getIfExists(getService(), MediaPlayerService::getRepeatMode, IMediaPlayer.RepeatMode.REPEAT_ON);
    }

    @Override
    public void addTrackToPlayList(ContentsCursor track) {
        Executor.doIfExists(getService(), mps -> mps.addTrackToPlayList(track));
    }

    @Override
    public boolean nextTrack(boolean allowRepeat) {
        return Executor.getIfExists(getService(), mps -> mps.nextTrack(allowRepeat), false);
    }

    @Override
    public boolean previousTrack(boolean allowRepeat) {
        return Executor.getIfExists(getService(), mps -> mps.previousTrack(allowRepeat), false);
    }

    /**
     * Uses the no-argument nextTrack, not nextTrack(allowRepeat). A true result starts the track
     * through start, which queues a further background task. A false result, which is also what a
     * missing service yields, resets the player instead.
     */
    public void playNextTrack() {
        Executor.runInBackgroundAsync(() -> {
            if (nextTrack()) {
                start();
            } else {
                reset();
            }
        });
    }

    /**
     * Same flow as playNextTrack, stepping backwards with previousTrack.
     */
    public void playPrevTrack() {
        Executor.runInBackgroundAsync(() -> {
            if (previousTrack()) {
                start();
            } else {
                reset();
            }
        });
    }

    /**
     * Reads the state and acts on it inside one background task; a preparing track counts as
     * playing, so toggling while it buffers pauses it.
     */
    public void tooglePlayPause() {
        Executor.runInBackgroundAsync(() -> {
            if (isPlayingOrPreparing()) {
                pause();
            } else {
                start();
            }
        });
    }

    @Override
    public boolean nextTrack() {
        return Executor.getIfExists(getService(), MediaPlayerService::nextTrack, false);
    }

    @Override
    public boolean previousTrack() {
        return Executor.getIfExists(getService(), MediaPlayerService::previousTrack, false);
    }

    @Override
    public boolean firstTrack() {
        return Executor.getIfExists(getService(), MediaPlayerService::firstTrack, false);
    }

    @Override
    public boolean lastTrack() {
        return Executor.getIfExists(getService(), MediaPlayerService::lastTrack, false);
    }

    @Override
    public int getBufferingPercent() {
        return Executor.getIfExists(getService(), MediaPlayerService::getBufferingPercent, 0);
    }

    @Override
    public IMediaPlayer.State getState() {
        // STATE_IDLE is reported whenever there is no service.
        return Executor.getIfExists(getService(), MediaPlayerService::getState, IMediaPlayer.State.STATE_IDLE);
    }

    @Override
    public boolean isPaused() {
        return Executor.getIfExists(getService(), MediaPlayerService::isPaused, false);
    }

    @Override
    public String getSourceId() {
        return Executor.getIfExists(getService(), MediaPlayerService::getSourceId, null);
    }

    @Override
    public int getPlaylistPosition() {
        return Executor.getIfExists(getService(), MediaPlayerService::getPlaylistPosition, -1);
    }

    @Override
    public String getParentSourceId() {
        return Executor.getIfExists(getService(), MediaPlayerService::getParentSourceId, null);
    }

    @Override
    public void setSourceId(String sourceId) {
        Executor.doIfExists(getService(), mps -> mps.setSourceId(sourceId));
    }

    @Override
    public Playlist getPlaylist() {
        return Executor.getIfExists(getService(), MediaPlayerService::getPlaylist, null);
    }

    @Override
    public boolean hasPlaylist() {
        // Built on getPlaylist rather than on the service, so the result is false when the service
        // is absent, when the playlist is null and when the playlist is empty.
        return Executor.getIfExists(getPlaylist(), playlist -> !playlist.isEmpty(), false);
    }

    @Override
    public int getCount() {
        return Executor.getIfExists(getService(), MediaPlayerService::getCount, 0);
    }

    @Override
    public ContentsCursor getCurrentTrack() {
        return Executor.getIfExists(getService(), MediaPlayerService::getCurrentTrack, null);
    }

    @Override
    public ContentsCursor getTrackByPosition(int position) {
        return Executor.getIfExists(getService(), mps -> mps.getTrackByPosition(position), null);
    }

    public ContentsCursor getNextTrack() {
        return Executor.getIfExists(getService(), MediaPlayerService::getNextTrack, null);
    }

    public ContentsCursor getPrevTrack() {
        return Executor.getIfExists(getService(), MediaPlayerService::getPreviousTrack, null);
    }

    @Override
    public Uri getPlaylistNotificationUri() {
        return Executor.getIfExists(getService(), MediaPlayerService::getPlaylistNotificationUri, null);
    }

    @Override
    public Uri getPlaylistUri() {
        return Executor.getIfExists(getService(), MediaPlayerService::getPlaylistUri, null);
    }

    @Override
    public boolean isCurrentUri(Uri trackUri) {
        return Executor.getIfExists(getService(), mps -> mps.isCurrentUri(trackUri), false);
    }

    /**
     * The service receives a copy of the cursor, so the caller keeps its own cursor and position.
     * cursor must not be null when the service exists.
     */
    @Override
    public void open(ContentsCursor cursor) {
        // copyCursor is called inside the lambda, so no copy is made when there is no service.
        Executor.doIfExists(getService(), mps -> mps.open(cursor.copyCursor()));
    }
}
