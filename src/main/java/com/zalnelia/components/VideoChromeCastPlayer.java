/*
 * Plays a video on a remote cast receiver by forwarding player commands to the shared
 * VideoCastManager singleton, which init configures once. setDataSource stores the source id and
 * calls load, which resets the player, looks up the cloud file, builds proxy URIs for the stream
 * and the thumbnail, wraps them in a MediaInfo and hands it to prepare, which loads it on the
 * receiver at the saved start position. getState prefers the receiver's MediaStatus over the
 * locally stored state whenever a status exists, so the state checks and stop's switch follow the
 * remote player. Local-only features such as frames, video size and saving positions are stubs.
 */
package com.zalnelia.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.PreviewUrlResolver;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.client.CloudFile;
import com.zalnelia.components.cast.VideoCastManager;
import com.zalnelia.components.cast.exceptions.CastException;
import com.zalnelia.components.cast.exceptions.NoConnectionException;
import com.zalnelia.components.cast.exceptions.TransientNetworkDisconnectionException;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaProxyService;
import com.zalnelia.core.PlayerType;
import com.zalnelia.download.Helpers;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.views.IVideoPlayerView;

import java.util.Locale;

public class VideoChromeCastPlayer extends BaseVideoPlayer {

    /**
     * Application context passed to VideoCastManager.initialize; init reads it, so it must be
     * assigned before init runs.
     */
    Context rootContext;

    PreviewUrlResolver previewUrlResolver;

    /**
     * Start position in milliseconds for the next prepare; -1 means none, and prepare then starts
     * at 0 and sets it back to -1 after each load attempt.
     */
    private long oldPosition = -1;

    @Override
    public void onSurfaceCreated() {
    }

    /**
     * Configures the cast manager only when it has not been initialized yet; later calls do
     * nothing, so the settings here are applied only once.
     */
    void init() {
        if (!VideoCastManager.isInit()) {
            VideoCastManager.initialize(rootContext, "CAST_APP_ID", "urn:x-cast:com.lanvilor")
                    .setVolumeStep(0.05)
                    // bitmask of cast manager features
                    .enableFeatures(59);
            VideoCastManager.getInstance().setLaunchOptions(false, Locale.getDefault());
        }
    }

    @Override
    public void start() {
        // Holds the player's monitor so that start, pause, stop and seekTo don't interleave.
        synchronized (this) {
            // The prepared flag is set in loadMediaInfo once the media has been handed to the
            // receiver.
            if (isPlayerPrepared()) {
                Log.i("VideoPlayer", "Starting video");
                try {
                    VideoCastManager.getInstance().play();
                    setState(State.STATE_STARTED);
                } catch (CastException e) {
                    Log.e("VideoPlayer", e.getMessage(), e);
                    setState(State.STATE_ERROR);
                } catch (TransientNetworkDisconnectionException e) {
                    Log.e("VideoPlayer", e.getMessage(), e);
                } catch (NoConnectionException e) {
                    Log.e("VideoPlayer", e.getMessage(), e);
                    setState(State.STATE_IDLE);
                }
            } else {
                Log.e("VideoPlayer", "Failed to start video: not prepared");
            }
        }
    }

    @Override
    public void pause() {
        synchronized (this) {
            // isPlaying holds if either the derived state is started or the receiver reports that
            // it is playing.
            if (isPlaying()) {
                Log.i("VideoPlayer", "Pausing video");
                try {
                    VideoCastManager.getInstance().pause();
                    setState(State.STATE_PAUSED);
                } catch (CastException e) {
                    Log.e("VideoPlayer", e.getMessage(), e);
                    setState(State.STATE_ERROR);
                } catch (TransientNetworkDisconnectionException e) {
                    Log.e("VideoPlayer", e.getMessage(), e);
                } catch (NoConnectionException e) {
                    Log.e("VideoPlayer", e.getMessage(), e);
                    setState(State.STATE_IDLE);
                }
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            // getState follows the receiver, so media that finished or failed remotely falls to
            // the default branch and is only reset, without a stop being sent.
            switch (getState()) {
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PAUSED:
                case STATE_SAVE_POSITION:
                    Log.i("VideoPlayer", "Stopping video");
                    if (isPlayerPrepared()) {
                        try {
                            VideoCastManager.getInstance().stop();
                        } catch (Exception e) {
                            Log.e("VideoPlayer", e.getMessage(), e);
                        }
                    }
                    setState(State.STATE_STOPPED);
                    // reset then moves the state on to initialized and clears the prepared flag,
                    // so the stopped state lasts only briefly.
                    reset();
                    break;
                default:
                    reset();
            }
        }
    }

    @Override
    public long getDuration() {
        // Returns 0 when nothing is prepared or the manager throws.
        long result = 0;
        try {
            if (isPlayerPrepared()) {
                result = (int) VideoCastManager.getInstance().getMediaDuration();
            }
        } catch (Exception e) {
            Log.e("VideoPlayer", e.getMessage(), e);
        }
        return result;
    }

    @Override
    public long getCurrentPosition() {
        long result = 0;
        try {
            // Unlike getDuration, this asks the receiver even when nothing is prepared; any
            // exception yields 0.
            result = (int) VideoCastManager.getInstance().getCurrentMediaPosition();
        } catch (Exception e) {
            Log.e("VideoPlayer", e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void seekTo(long pos) {
        synchronized (this) {
            if (isPlayerPrepared()) {
                Log.i("VideoPlayer", "Seek to: " + pos);
                try {
                    // A paused player seeks without resuming, while in any other state seekAndPlay
                    // also resumes playback at pos.
                    if (getState() == State.STATE_PAUSED ) {
                        VideoCastManager.getInstance().seek(pos);
                    } else {
                        VideoCastManager.getInstance().seekAndPlay(pos);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public boolean isPlaying() {
        boolean result = false;
        try {
            // Either the local started state or a remote playing report is enough; an exception
            // from the manager gives false.
            result = getState() == State.STATE_STARTED || VideoCastManager.getInstance().isRemoteMediaPlaying();
        }
        catch (Exception e){
        }
        return result;
    }

    @Override
    public boolean isPlayingOrPreparing() {
        return isPlaying() || isPreparing();
    }

    @Override
    public boolean isPaused() {
        boolean result = false;
        try {
            result = getState() == State.STATE_PAUSED || VideoCastManager.getInstance().isRemoteMediaPaused();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public boolean isPreparing() {
        return getState() == State.STATE_PREPARING;
    }

    @Override
    public boolean isVideoDisplaying() {
        State state = getState();
        // The save-position state counts as displaying, the same states stop treats as active
        // apart from prepared.
        return state == State.STATE_STARTED || state == State.STATE_PAUSED || state == State.STATE_SAVE_POSITION;
    }

    @Override
    public int getBufferingPercent() {
        // Buffering progress is not tracked for remote playback, so it always reports full.
        return 100;
    }

    @Override
    public Bitmap getCurrentFrame() {
        return null;
    }

    @Override
    public void updateCurrentFrame() {
        // not supported
    }

    @Override
    public synchronized float getVideoWidth() {
        // No video size is known for remote playback, so both dimensions report 0.
        return 0;
    }

    @Override
    public synchronized float getVideoHeight() {
        return 0;
    }

    @Override
    public void setDataSource(String sourceId, Uri sourceUri) {
        // sourceUri is ignored, because load derives the stream URI from the source id.
        this.sourceId = sourceId;
        load();
    }

    @Override
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public void setSavePosition(long position) {
        // The next prepare uses this value as its start position.
        oldPosition = position;
    }

    @Override
    public void savePosition() {
        // not supported
    }

    @Override
    public void restorePosition() {
        // not supported
    }

    /**
     * Stops the remote media only while it is playing and ignores failures, then clears the
     * prepared flag and the source id and returns to idle.
     */
    @Override
    public void release() {
        try {
            if (VideoCastManager.getInstance().isRemoteMediaPlaying()) {
                VideoCastManager.getInstance().stop();
            }
        } catch (Exception e) {
        }
        playerPrepared.set(false);
        sourceId = null;
        setState(State.STATE_IDLE);
    }

    @Override
    public int getPlaylistPosition()
    {
        return 0;
    }

    @Override
    public State getState(){
        // The stored local state is returned when the receiver has no status, or reports a player
        // state or idle reason not matched below; for example idle with reason finished yields
        // playback completed, while canceled or interrupted yields stopped.
        State state = this.state.get();
        MediaStatus mediaStatus = VideoCastManager.getInstance().getMediaStatus();
        if(mediaStatus != null) {
            int playerState = mediaStatus.getPlayerState();
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    return State.STATE_STARTED;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    return State.STATE_PAUSED;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    return State.STATE_PREPARING;
                case MediaStatus.PLAYER_STATE_IDLE:
                    switch (VideoCastManager.getInstance().getIdleReason()) {
                        case MediaStatus.IDLE_REASON_CANCELED:
                        case MediaStatus.IDLE_REASON_INTERRUPTED:
                            return State.STATE_STOPPED;
                        case MediaStatus.IDLE_REASON_ERROR:
                            return State.STATE_ERROR;
                        case MediaStatus.IDLE_REASON_FINISHED:
                            return State.STATE_PLAYBACK_COMPLETED;
                        case MediaStatus.IDLE_REASON_NONE:
                            return State.STATE_IDLE;
					}
				}
            return state;
        }
        return state;
    }

    @Override
    public synchronized void reset(){
        // Error and preparing states take the fuller release, which also stops remote media and
        // clears the source id; other states only drop the prepared flag. Either way the stored
        // state ends as initialized.
        if(getState() == State.STATE_ERROR || getState() == State.STATE_PREPARING)
            release();
        else
            playerPrepared.set(false);
        setState(State.STATE_INITIALIZED);
    }

    public void load() {
        // reset can clear sourceId through release, so the id is kept here and restored
        // afterwards.
        String currentSourceId = getSourceId();
        this.reset();
        this.sourceId = currentSourceId;
        // If no cloud file matches the id, nothing is loaded and the player stays initialized.
        final CloudFile media = Helpers.getCloudFile(getSourceId());
        if (media != null) {
            final ContentsCursor contentsCursor = FileProcessor.getCloudFileAsCursor(media);
            // A null cursor also skips loading; the finally block closes the cursor even when
            // building the URIs or prepare throws.
            if(contentsCursor!=null)
                try {
                    Uri previewUri = MediaProxyService.setPlayerType(MediaProxyService.getContentServiceUri(contentsCursor.getSourceId(), contentsCursor.getParentId(), contentsCursor.isFromSearch()), PlayerType.CHROME_CAST);
                    // Requests the small thumbnail for this cursor before its proxy URI is built.
                    ThumbnailDownloader.getInstance().getThumbnail(contentsCursor, CacheFileType.THUMBNAIL_SMALL, true);
                    Uri thumbnailUri = MediaProxyService.setPlayerType(MediaProxyService.getThumbnailServiceUri(contentsCursor.getSourceId(), contentsCursor.getCacheType(), CacheFileType.THUMBNAIL_SMALL, false, false), PlayerType.CHROME_CAST);
                    MediaInfo info = createMediaInfo("", "video/*", previewUri, thumbnailUri);
                    prepare(info);
                } finally {
                    contentsCursor.close();
                }
        }
    }

    @Override
    public synchronized void onResolveError(String sourceId) {
        // An error for some other source is ignored, because the player is no longer on it.
        if (!StringUtils.equals(this.sourceId, sourceId)) {
            return;
        }

        // Only a player still resolving goes through resolve-error, has the cast application
        // stopped and is marked stopped; the reset below runs for any matching source.
        if (getState() == State.STATE_RESOLVING) {
            Log.e("VideoPlayer", "Cannot resolve preview url for file " + sourceId);
            setState(State.STATE_RESOLVE_ERROR);
            try {
                VideoCastManager.getInstance().stopApplication();
            } catch (Exception e) {
                Log.e("VideoPlayer", e.getMessage(), e);
            }
            setState(State.STATE_STOPPED);
        }
        reset();
    }

    public boolean loadMediaInfo(final MediaInfo info, long positionInMilliseconds) {
        try {

            long startPosition = positionInMilliseconds;
            // Negative positions, such as the -1 default, are clamped to 0.
            if (startPosition < 0)
                startPosition = 0;
            VideoCastManager.getInstance().loadMedia(info, true, startPosition);
            setState(State.STATE_PREPARED);

            // fire playerPrepared
            playerPrepared.set(true);
            updateDisplay();

            return true;
        } catch (Exception e) {
            Log.e("VideoPlayer", e.getMessage(), e);
            // On failure release returns the player to idle, and false tells prepare not to mark
            // it prepared.
            release();
        }
        return false;
    }

    /**
     * songName becomes the title; imgUrl may be null, but urlVideo may not, since its string
     * becomes the content id.
     */
    public MediaInfo createMediaInfo(String songName, String contentType, Uri urlVideo, Uri imgUrl) {
        MediaMetadata albumMetaData = new MediaMetadata(
                MediaMetadata.MEDIA_TYPE_MOVIE);
        if (imgUrl != null) {
            albumMetaData.addImage(new WebImage(imgUrl));
        }

        albumMetaData.putString(MediaMetadata.KEY_TITLE, songName);

        MediaInfo mediaInfo = new MediaInfo.Builder(
                urlVideo.toString()).setContentType(contentType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(albumMetaData).build();
        return mediaInfo;
    }

    public void updateDisplay() {
        IVideoPlayerView view = getVideoPlayerView();
        if (view != null) {
            try {
                // The view is told only once media has been loaded; an IllegalStateException from
                // the view is logged and swallowed.
                if (isPlayerPrepared()) {
                    view.onVideoIsReady();
                }
            } catch (IllegalStateException e) {
                Log.e("VideoPlayer", "Failed to update display");
            }
        }
    }

    private synchronized void prepare(MediaInfo info) {
        try {
            // Preparing is reported until loadMediaInfo succeeds and moves the state on to
            // prepared.
            setState(State.STATE_PREPARING);

            // A saved position of 30000 passes through unchanged, while the default -1 becomes 0.
            long oldPosition = this.oldPosition;
            if (oldPosition < 0) {
                oldPosition = 0;
            }
            this.oldPosition = oldPosition;
            boolean loaded = loadMediaInfo(info, oldPosition);
            // Resetting to -1 after the attempt means a saved position is used by one load only.
            this.oldPosition = -1;

            // fire playerPrepared
            if (loaded) {
                playerPrepared.set(true);
                updateDisplay();
            }

        } catch (Exception e) {
            Log.e("VideoPlayer", e.getMessage(), e);
            release();
        }
    }
}
