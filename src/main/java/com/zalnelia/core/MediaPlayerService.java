/*
 * Runs the app's audio playback as an Android service that owns one player, one media session and
 * the playback notification. open() loads a cursor into the playlist, and play() then picks a data
 * source for the current track: a local path, a downloaded file, a cached preview, a proxy URI, or
 * a URL fetched through PreviewUrlResolver. Player events reach onChangeState() through event
 * holders that accept only the current player. Each state then drives the notification, stored
 * positions, analytics, the saved playlist and moves to the next track. Most player work goes
 * through ExoPlayerControl.runInControlThread, and database, analytics and broadcast work goes
 * through Executor background tasks.
 */
package com.zalnelia.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.zalnelia.activities.ServiceActivity;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.events.PlaylistChangedEvent;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.cache.PreviewUrlResolver;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudPosition;
import com.zalnelia.client.CloudSourceIdResolver;
import com.zalnelia.components.AudioNotification;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.ExoMediaPlayer;
import com.zalnelia.components.ExoPlayerControl;
import com.zalnelia.components.IAudioPlayerController;
import com.zalnelia.components.IBaseMediaPlayer;
import com.zalnelia.components.IMediaPlayer;
import com.zalnelia.controllers.ItemInteractionController;
import com.zalnelia.core.handlers.audio.AudioHandler;
import com.zalnelia.executor.EventHolder;
import com.zalnelia.executor.EventsController;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.jscount.JSCountService;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.PositionsProcessor;
import com.zalnelia.prefs.Prefs;
import com.zalnelia.provider.CloudContract;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.servicemanager.CompatService;
import com.zalnelia.utils.ActivityLifecycleManager;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.MediaUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The service acts as the player's callback, as the controller that callers use, and as the
 * listener for URL resolution. It converts transport requests into calls on the single
 * IMediaPlayer and converts that player's state reports into side effects.
 */
public class MediaPlayerService extends CompatService implements IMediaPlayer.Callback, IAudioPlayerController, PreviewUrlResolver.Listener {
    private static final String TAG = "MediaPlayerService";
    /**
     * Local broadcast sent on every state change that has a current source id. It carries only
     * EXTRA_STATE.
     */
    public static final String BROADCAST_STATE_CHANGED = "media_player.state_changed";
    public static final String BROADCAST_SOURCE_ID_CHANGED = "playlist_was_replaced";
    /**
     * This constant and BROADCAST_SOURCE_ID_CHANGED hold the same action string, so a receiver
     * registered for either one gets both.
     */
    public static final String BROADCAST_PLAYLIST_WAS_REPLACED = "playlist_was_replaced";

    /**
     * Analytics label returned when the current track's source id cannot be resolved.
     */
    private static final String UNKNOWN_SOURCE = "unknown";

    /**
     * Holds the State ordinal, so receivers must map it back through the enum's order.
     */
    public static final String EXTRA_STATE = "state";

    /**
     * Returns the service stored by onCreate, or null before any instance has been created.
     */
    public static MediaPlayerService getInstance() {
        return mInstance;
    }

    private static MediaPlayerService mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the proxy and session start, so code they trigger can already reach
        // this instance.
        mInstance = this;

        // The proxy must be running because restartAudioPlayer and prepareNext build
        // MediaProxyService URIs for cloud tracks.
        MediaProxyService.startProxyServer();
        // Forces the media session to be built at creation, so button routing is ready before the
        // first command arrives.
        getMediaSession();
        // Listens for the "ACTION_HANDLE_ERROR" local broadcast, which onAudioHandlerError uses to
        // skip a track that failed while loading.
        BroadcastManager.registerLocalReceiver(onAudioHandlerError, "ACTION_HANDLE_ERROR");
        Log.d(TAG, "Created.");
    }

    private MediaSessionCompat getMediaSession() {
        return mediaSession.get();
    }

    /**
     * Holder for the session built by initMediaSession. onDestroy resets it with
     * MediaSessionCompat::release.
     */
    private final SuspendValue<MediaSessionCompat> mediaSession = new SuspendValue<>(this::initMediaSession);

    private IMediaPlayer getMediaPlayer() {
        return mMediaPlayer.get();
    }

    private AudioNotification getAudioNotification() {
        return audioNotification.get();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Gives every start intent to HeadsetReceiver together with the media session, before any
        // saved playlist is restored.
        HeadsetReceiver.handleIntent(getMediaSession(), intent);
        Log.d(TAG, "Started.");
        
        // Restore notification if saved playlist exists
        if (isSavedPlaylistExists()) {
            restoreNotification();
            Log.d(TAG, "Restore from saved track.");
        }
        
        // The return value comes from the parent class, so restart behavior follows CompatService.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Current player type. setPlayerType maps DEFAULT to PLAYER before storing it, so in practice
     * this holds PLAYER.
     */
    private PlayerType mPayerType = PlayerType.PLAYER;

    /**
     * The playlist starts as Playlist(null). setSourceId and moveToTrack also synchronize on this
     * holder object to serialize changes to the position.
     */
    private final SuspendValue<Playlist> mPlaylist = new SuspendValue<>(() -> new Playlist(null));
    /**
     * The repeat mode is read back from the stored ordinal in player prefs. setRepeatMode writes
     * the ordinal again, so the enum's order defines what is stored.
     */
    private final SuspendValue<IMediaPlayer.RepeatMode> mRepeatMode = new SuspendValue<>(
            () -> IMediaPlayer.RepeatMode.getValue(Prefs.getPlayerPrefs().repearMode().get())
    );


    /**
     * Built from the current player type. setPlayerType resets this holder so that the next get
     * builds a player for the new type.
     */
    private final SuspendValue<IMediaPlayer> mMediaPlayer = new SuspendValue<>(() -> getPlayerByType(getPlayerType()));

    /**
     * For PLAYER, getPlayerByType returns this same object, so getMediaPlayer() and
     * getBaseMediaPlayer() point at one ExoMediaPlayer instance.
     */
    private final SuspendValue<IBaseMediaPlayer> mBaseMediaPlayer = new SuspendValue<>(ExoMediaPlayer::getInstance);

    /**
     * Only PLAYER maps to a player, and any other type yields null.
     */
    protected IMediaPlayer getPlayerByType(PlayerType playerType) {
        switch (playerType) {
            case PLAYER: {
                return mBaseMediaPlayer.get();
            }
            default:
                return null;
        }
    }

    /**
     * Last state given to onChangeState. getAndSet lets the STARTED case tell a resume from a
     * fresh start. getState() reads the player itself, not this field.
     */
    private final AtomicReference<IMediaPlayer.State> playerState = new AtomicReference<>(IMediaPlayer.State.STATE_IDLE);

    /**
     * Position waiting for a seek. setPlayerType fills it before switching players,
     * restorePosition may overwrite it with a stored position, and it is cleared to 0 once the
     * seek is issued.
     */
    private long mSavePosition;

    private final SuspendValue<AudioNotification> audioNotification = new SuspendValue<>(() -> new AudioNotification(this));


    public void setCanShowNotification(boolean flag) {
        getAudioNotification().setCanShowNotification(flag);
    }

    /**
     * Local receiver for BROADCAST_STATE_CHANGED that UI code can register and unregister. It
     * forwards each broadcast to its callback.
     */
    public static class MediaPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Moves delivery to the UI thread, so callbacks can touch views even though state
            // broadcasts start from worker code.
            Executor.runInUIThreadAsync(() -> mMediaPlayerReceiverCallback.onReceive(context, intent));
        }

        private final IMediaPlayerReceiverCallback mMediaPlayerReceiverCallback;

        public MediaPlayerReceiver(IMediaPlayerReceiverCallback mediaPlayerReceiverCallback) {
            mMediaPlayerReceiverCallback = mediaPlayerReceiverCallback;
        }

        public void register() {
            BroadcastManager.registerLocalReceiver(this, BROADCAST_STATE_CHANGED);
        }

        public void unregister() {
            BroadcastManager.unregisterLocalReceiver(this);
        }
    }

    public interface IMediaPlayerReceiverCallback {
        void onReceive(Context context, Intent intent);
    }

    /**
     * Only the state ordinal goes into the broadcast, and the sourceId argument is not attached.
     */
    private void notifyStateChanged(IMediaPlayer.State state, String sourceId) {
        BroadcastManager.action(BROADCAST_STATE_CHANGED)
                .withExtra(EXTRA_STATE, state.ordinal())
                .send();
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late error broadcast cannot reach the player while it is being
        // torn down.
        BroadcastManager.unregisterLocalReceiver(onAudioHandlerError);

        audioNotification.reset(AudioNotification::hideSystemNotification);

        // Cleared without release because, for PLAYER, it holds the same object that the next line
        // releases. The player is therefore released once.
        mMediaPlayer.reset();
        mBaseMediaPlayer.reset(IMediaPlayer::release);
        mediaSession.reset(MediaSessionCompat::release);

        Log.d(TAG, "Destroyed.");
    }

    public IBaseMediaPlayer getBaseMediaPlayer() {
        return mBaseMediaPlayer.get();
    }

    /**
     * Record which source the current attempt used. onError reads them to fall back from the saved
     * file, then to the cache or proxy, then to URL resolving.
     */
    private boolean mUseCache = false, mUseSavedFile = false;

    @Override
    public void onResolveCompletion(final String sourceId, final Uri uri) {
        ExoPlayerControl.runInControlThread(() -> {
            if (StringUtils.equals(getSourceId(), sourceId)) {
                switch (getState()) {
                    case STATE_RESOLVING:
                        // The track is checked again, because a local file may have disappeared
                        // while resolving.
                        if (mPayerType == PlayerType.PLAYER && openTrackFromPlayList()) {
                            getBaseMediaPlayer().setDataSource(uri);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onResolveError(final String sourceId) {
        ExoPlayerControl.runInControlThread(() -> {
            if (StringUtils.equals(getSourceId(), sourceId)) {
                switch (getState()) {
                    case STATE_RESOLVING:
                        onChangeState(getMediaPlayer(), IMediaPlayer.State.STATE_RESOLVE_ERROR);
                        break;
                }
            }
        });
    }


    @Override
    public void onChangeState(IMediaPlayer mp, IMediaPlayer.State state) {
        IMediaPlayer.State oldState = this.playerState.getAndSet(state);

        final String sourceId = getSourceId();

        if (StringUtils.isEmpty(sourceId)) {
            Log.w(TAG, "sourceId is null");
            return;
        }

        notifyStateChanged(state, sourceId);

        switch (state) {
            // A newly initialized player shows the paused-style notification for the current
            // track, or removes the notification when the playlist has no current track.
            case STATE_INITIALIZED: {
                ContentsCursor currentTrack = getPlaylist().getCurrentTrack();
                if (currentTrack != null) {
                    showNotification(currentTrack, false);
                } else {
                    getAudioNotification().hideSystemNotification();
                }
                break;
            }
            case STATE_PREPARED: {
                if (!StringUtils.isEmpty(sourceId)) {
                    // Seeks to any pending or stored position before starting. startIfReady is set
                    // by open(), so prepared tracks begin playing without an explicit start.
                    restorePosition(sourceId);
                    if (startIfReady) {
                        start();
                    }
                }
                ContentsCursor currentTrack = getPlaylist().getCurrentTrack();
                if (currentTrack != null) {
                    // Logs an analytics start event in the background, using labels derived from
                    // the track's source and parent.
                    Executor.runInBackgroundAsync(() -> GoogleAnalyticsUtils.getInstance().eventAction(getGAAction(currentTrack), getGALabel(currentTrack, true)));
                }
                break;
            }
            case STATE_STARTED:
                // Restores the position a second time at start. This covers positions stored after
                // PREPARED, such as one saved by a pause.
                restorePosition(sourceId);
                JSCountService.updateJsCount();
                getAudioNotification().setCanShowNotification(true);
                // clearTappedItem receives 500 as its argument.
                ItemInteractionController.getInstance().clearTappedItem(500);

                showNotification(getPlaylist().getCurrentTrack(), true);

                // The next track is preloaded only on a fresh start. A resume from PAUSED would
                // repeat the preload.
                if (oldState != IMediaPlayer.State.STATE_PAUSED) {
                    prepareNext();
                }
                // Saves the playlist on every start, so onStartCommand and onTaskRemoved can
                // restore it later.
                saveCurrentPlaylist();

                break;

            case STATE_PLAYBACK_COMPLETED:
                if (!StringUtils.isEmpty(sourceId)) {
                    // A track that played to its end loses its stored position, so the next play
                    // starts at the beginning.
                    clearSavedPosition(sourceId);
                }

                onCompletion(false);
                break;
            // No break here, so a player error is handled the same way as a resolve error.
            case STATE_ERROR:

            case STATE_RESOLVE_ERROR:
                onCompletion(true);
                break;

            case STATE_PAUSED:
                if (!StringUtils.isEmpty(sourceId)) {
                    // Saves the pause point using the duration and position from the player that
                    // reported the state.
                    savePosition(sourceId, mp.getDuration(), mp.getCurrentPosition());
                }

                showNotification(getPlaylist().getCurrentTrack(), false);

                break;

            case STATE_PREPARING:
                // Shown as playing while loading, so the notification matches the user's request
                // before audio starts.
                showNotification(getPlaylist().getCurrentTrack(), true);
                break;

            case STATE_STOPPED:
                getAudioNotification().hideSystemNotification();
                // Clearing the saved playlist on stop means onStartCommand and onTaskRemoved find
                // nothing to restore.
                clearSavedPlaylist();
                break;
        }
    }

    /**
     * Acts only while the failing track is still current and loading. isPreparing also counts
     * PREPARED. Playback starts only if nextTrack managed to move.
     */
    private void onAudioHandlerError(final String sourceId) {
        ExoPlayerControl.runInControlThread(() -> {
            if (isPreparing() && StringUtils.equals(sourceId, getSourceId()) && nextTrack()) {
                start();
            }
        });
    }

    /**
     * isFail separates a normal end from an error. Only a normal end logs a finish event. When no
     * next track exists, a failure stops the player and a normal end leaves it in its completed
     * state.
     */
    private void onCompletion(final boolean isFail) {
        if (!isFail) {
            ContentsCursor currentTrack = getPlaylist().getCurrentTrack();
            if (currentTrack != null) {
                Executor.runInBackgroundAsync(() -> GoogleAnalyticsUtils.getInstance().eventAction(getGAAction(currentTrack), getGALabel(currentTrack, false)));
            }
        }

        ExoPlayerControl.runInControlThread(() -> {
            if (nextTrack()) {
                start();
            } else if (isFail) {
                stop();
            }
        });
    }

    /**
     * Resolves the source id without the flag (false) and picks a start or finish label by source
     * kind. Any resolved id that matches none of the first three checks gets the last label, and
     * an id that does not resolve gets UNKNOWN_SOURCE.
     */
    private String getGALabel(ContentsCursor currentTrack, boolean isStart) {
        String resolveSourceId = CloudSourceIdResolver.resolveSourceId(currentTrack.getSourceId(), false);
        if (!StringUtils.isEmpty(resolveSourceId)) {
            if (CloudObject.isSoundCloudSourceId(resolveSourceId)) {
                return isStart ? "Start - Soundcloud" : "Finish - Soundcloud";
            } else if (CloudObject.isTeltaVikSourceId(resolveSourceId)) {
                return isStart ? "Start - teltavik.fm" : "Finish - teltavik.fm";
            } else if (CloudObject.isLocalSourceId(resolveSourceId)) {
                return isStart ? "Start - Local" : "Finish - Local";
            } else {
                return isStart ? "Start - 4shared" : "Finish - 4shared";
            }

        }
        return UNKNOWN_SOURCE;
    }

    /**
     * The parent id decides the first two categories. Without one of them, search origin decides
     * next, and everything else counts as "Playlists".
     */
    private String getGAAction(ContentsCursor currentTrack) {
        String parentId = currentTrack.getParentId();
        if (!StringUtils.isEmpty(parentId)) {
            if (LocalFileUtils.isLocalFileId(parentId)) {
                return "Device";
            } else if (CloudFolder.isDiscovery(parentId)) {
                return "Discovery";
            }
        }
        if (isFromSearch(currentTrack)) {
            return "Search";
        }
        return "Playlists";
    }

    /**
     * When the cursor has a contents URI, it counts as from search if the URI starts with either
     * search table URI. Otherwise the answer comes from the cursor's own flag.
     */
    private boolean isFromSearch(ContentsCursor currentTrack) {
        Uri contentsUri = currentTrack.getContentsUri();
        if (contentsUri != null) {
            Uri uri1 = SearchTable.CONTENT_SEARCH_URI();
            Uri uri = SearchTable.CONTENT_SEARCH_CATEGORY_URI();
            return contentsUri.toString().startsWith(uri.toString()) || contentsUri.toString().startsWith(uri1.toString());
        } else {
            return currentTrack.isFromSearch();
        }
    }

    @Override
    public void onError(IMediaPlayer mp, int what, int extra) {

        final String sourceId = getSourceId();
        Log.e(TAG, String.format("Audio player fail for %s: UseCache='%s' UseSavedFile='%s'", sourceId, String.valueOf(mUseCache), String.valueOf(mUseSavedFile)));

        // A non-null error status from AudioHandler for this source skips the retries and reports
        // the error at once.
        if (!StringUtils.isEmpty(sourceId) && AudioHandler.getErrorStatus(sourceId) == null) {

            if (mUseSavedFile) {
                restartMediaPlayer(mUseCache, false);
                return;
            }
            if (mUseCache) {
                restartMediaPlayer(false, false);
                return;
            }


        }
        onChangeState(mp, IMediaPlayer.State.STATE_ERROR);
    }

    @Override
    public void onPlayerTypeChanged(IMediaPlayer player, PlayerType playerType) {
        setPlayerType(playerType);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {

    }


    /**
     * Reads the "source_id" extra and ignores broadcasts without one. The handler runs in the
     * background and then switches to the control thread.
     */
    private final BroadcastReceiver onAudioHandlerError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sourceId = intent.getStringExtra("source_id");
            if (!StringUtils.isEmpty(sourceId)) {
                Log.w(TAG, "onAudioHandlerError: " + sourceId);
                Executor.runInBackgroundAsync(() -> onAudioHandlerError(sourceId));
            }
        }
    };

    /**
     * Each event holder accepts an event only when it comes from the current getMediaPlayer()
     * object. Events from a player that setPlayerType or onDestroy has replaced are dropped.
     */
    private final EventHolder<?> onChangeState = EventsController.onReceiveEventAsync(IMediaPlayer.OnChangeState.class, h -> onChangeState(h.mediaPlayer, h.state)).setOnAcceptEvent(h -> h.mediaPlayer == getMediaPlayer());
    private final EventHolder<?> onBufferingUpdate = EventsController.onReceiveEventAsync(this, IMediaPlayer.onBufferingUpdate.class, h -> MediaPlayerService.this.onBufferingUpdate(h.mediaPlayer, h.percent)).setOnAcceptEvent(h -> h.mediaPlayer == getMediaPlayer());
    private final EventHolder<?> onPlayerError = EventsController.onReceiveEventAsync(this, IMediaPlayer.onPlayerError.class, h -> MediaPlayerService.this.onError(h.mediaPlayer, h.what, h.extra)).setOnAcceptEvent(h -> h.mediaPlayer == getMediaPlayer());
    private final EventHolder<?> onPlayerTypeChanged = EventsController.onReceiveEventAsync(this, IMediaPlayer.onPlayerTypeChanged.class, h -> MediaPlayerService.this.onPlayerTypeChanged(h.mediaPlayer, h.playerType)).setOnAcceptEvent(h -> h.mediaPlayer == getMediaPlayer());

    /**
     * Events arrive through the event holders above, so there is no external callback to keep.
     */
    @Override
    public void setCallback(IMediaPlayer.Callback listener) {
        /**
         * do nothing
         */
    }

    /**
     * When true, reaching STATE_PREPARED starts playback. open() sets it before any play() call.
     */
    private boolean startIfReady = true;

    /**
     * Guards nextTrack and previousTrack. A call made while another move is running returns false
     * without resetting the player or moving.
     */
    private final AtomicBoolean inProcess = new AtomicBoolean(false);

    /**
     * checkFullUpdate decides whether the new cursor replaces the playlist. In shuffle mode, an
     * unchanged list is only repositioned. In normal mode, if the track cannot be found the cursor
     * replaces the list.
     */
    private void updatePlayList(final ContentsCursor contentsCursor) {
        ExoPlayerControl.runInControlThread(() -> {
            Log.i(TAG, "updatePlayList");
            if (contentsCursor.isValidCursorState()) {
                final String sourceId = contentsCursor.getSourceId();
                boolean playlistUpdated = getPlaylist().checkFullUpdate(contentsCursor);

                if (playlistUpdated) {
                    getPlaylist().updateCursor(contentsCursor, true);
                }

                if (isShuffleMode()) {
                    if (!playlistUpdated) getPlaylist().moveToPosition(getPlaylist().findPosition(sourceId));
                } else {
                    if (!getPlaylist().moveToPosition(getPlaylist().findPosition(sourceId))) {
                        getPlaylist().updateCursor(contentsCursor, true);
                        playlistUpdated = true;
                    }
                }
                // The flag is inverted, so the event carries true when the existing list was only
                // repositioned and false when it was replaced.
                notifyPlaylistUpdated(!playlistUpdated);

            } else {
                Log.e(TAG, "Bad cursor state");
            }
        });
    }

    /**
     * Both branches send the same local broadcast, and only the PlaylistChangedEvent flag differs.
     */
    protected void notifyPlaylistUpdated(boolean playlistUpdated) {
        Executor.runInBackgroundAsync(() -> {
            if (playlistUpdated) {
                BusProvider.getInstance().post(new PlaylistChangedEvent(true));
                BroadcastManager.sendLocalBroadcast(BROADCAST_PLAYLIST_WAS_REPLACED);
            } else {
                BusProvider.getInstance().post(new PlaylistChangedEvent(false));
                BroadcastManager.sendLocalBroadcast(BROADCAST_PLAYLIST_WAS_REPLACED);
            }
        });
    }

    @Override
    public void open(ContentsCursor contentsCursor) {
        ExoPlayerControl.runInControlThread(() -> {
            String prevSourceId = getSourceId();
            updatePlayList(contentsCursor);
            startIfReady = true;
            if (!getPlaylist().isEmpty()) {
                if (!StringUtils.equals(getPlaylist().getCurrentSourceId(), prevSourceId) || !(isPlaying() || isPaused())) {
                    play();
                }
            }
        });
    }

    /**
     * Checks first that the current track can be opened. If so, it announces the playlist and
     * restarts with both the cache and the saved file allowed. Otherwise it stops.
     */
    public void play() {
        ExoPlayerControl.runInControlThread(() -> {
            if (openTrackFromPlayList()) {
                notifyPlaylistUpdated(true);
                restartMediaPlayer(true, true);
            } else {
                stop();
            }
        });
    }

    /**
     * Releases the player, then sets one data source in priority order: a local file path, a
     * downloaded file (only if useSavedFile), URL resolving (if useCache is false), a valid cached
     * preview file, and finally the proxy URI. An empty local path sets no source.
     */
    private void restartAudioPlayer(boolean useCache, boolean useSavedFile) {
        release();
        ContentsCursor contentsCursor = getPlaylist().getCurrentTrack();
        if (contentsCursor != null) {
            try {
                mUseCache = useCache;
                mUseSavedFile = useSavedFile;
                IBaseMediaPlayer mediaPlayer = (IBaseMediaPlayer) getMediaPlayer();


                if (contentsCursor.isLocalFile()) {
                    String localPath = contentsCursor.getLocalPath();
                    if (!StringUtils.isEmpty(localPath)) {
                        mediaPlayer.setDataSource(Uri.parse(localPath));
                    }
                } else {
                    mUseCache = useCache;
                    if (useSavedFile && isDownloaded(contentsCursor)) {
                        String localPath = contentsCursor.getLocalPath();
                        if (!StringUtils.isEmpty(localPath)) {
                            mediaPlayer.setDataSource(Uri.parse(localPath));
                        }

                    } else {
                        if (!mUseCache) {
                            // RESOLVING is reported before the request, because
                            // onResolveCompletion and onResolveError act only in that state.
                            onChangeState(getMediaPlayer(), IMediaPlayer.State.STATE_RESOLVING);
                            if (CheckConnectionUtils.isOnline()) {
                                PreviewUrlResolver.getInstance().resolve(contentsCursor.getSourceId(), this);
                            } else {
                                // When offline, the resolve error is raised directly, so
                                // onCompletion(true) moves on without a network request.
                                onResolveError(contentsCursor.getSourceId());
                            }
                        } else {
                            String sourceId = contentsCursor.getSourceId();
                            String parentId = contentsCursor.getParentId();

                            String id = CloudSourceIdResolver.resolveSourceId(sourceId, false);
                            if (id != null) {

                                // The cache key combines the resolved id with the PREVIEW file
                                // type. Validity is checked through the offline-aware lookup with
                                // the cursor's cache type.
                                String key = FileCache.getKey(id, CacheFileType.PREVIEW);
                                if (FileCache.getInstance().getInfoWithOffline(key, contentsCursor.getCacheType()).isValid()) {
                                    File file = FileCache.getInstance().getFileToRead(key, contentsCursor.getCacheType());
                                    if (file != null) {
                                        Log.d(TAG, "Stream direct: " + file.getPath());
                                        mediaPlayer.setDataSource(Uri.fromFile(file));
                                        // Returning inside the try still runs the finally block,
                                        // so the cursor is closed on this path as well.
                                        return;
                                    }
                                }
                            }
                            // Without a usable cached file, the proxy streams the track. The URI
                            // is built from the source id, parent id and search flag and tagged
                            // with PLAYER.
                            mediaPlayer.setDataSource(MediaProxyService.setPlayerType(MediaProxyService.getContentServiceUri(sourceId, parentId, contentsCursor.isFromSearch()), PlayerType.PLAYER));
                        }
                    }
                }
            } finally {
                // The cursor from getCurrentTrack is closed here, so this method owns it after
                // fetching it.
                contentsCursor.close();
            }
        }
    }

    /**
     * A cloud track counts as downloaded only if its status is one of the listed codes and its
     * local file yields ID3 tags with a positive length.
     */
    private boolean isDownloaded(ContentsCursor contentsCursor) {
        final int downloadStatus = contentsCursor.getDownloadStatus();
        // Accepted download status codes
        return (downloadStatus == 200
                || downloadStatus == 201
                || downloadStatus == 299
        ) && checkLocalMediaFile(contentsCursor.getLocalPath());
    }

    /**
     * An empty id gives false. Local ids must map to a file that passes checkLocalFile, while all
     * other ids are accepted without a check.
     */
    private boolean openTrackFromPlayList() {
        final String sourceId = getPlaylist().getCurrentSourceId();
        if (StringUtils.isNotEmpty(sourceId)) {
            if (LocalFileUtils.isLocalFileId(sourceId)) {
                return LocalFileUtils.checkLocalFile(LocalFileUtils.getLocalFileBySourceId(sourceId));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Tracks from search are accepted before any status check. A "trashed" status, or a moving,
     * deleted, deleting or moving-to-trash state, makes the file unplayable. Every other state is
     * accepted.
     */
    public static boolean checkCloudFile(CloudFile cloudFile) {
        if (cloudFile.isFromSearch()) {
            return true;
        }
        if (StringUtils.equals(cloudFile.getStatus(), "trashed")) {
            return false;
        }
        switch (CloudContract.StateValues.valueOf(cloudFile.getState())) {
            case STATE_MOVING:
            case STATE_DELETED:
            case STATE_DELETING:
            case STATE_MOVING_TO_TRASH:
                return false;
            default:
                return true;
        }
    }


    /**
     * PLAYER and DEFAULT both restart the audio player, and any other type does nothing.
     */
    public void restartMediaPlayer(boolean useCache, boolean useSavedFile) {
        ExoPlayerControl.runInControlThread(() -> {
            Log.d(TAG, "Restarting media player...");
            switch (getPlayerType()) {
                case PLAYER:
                case DEFAULT:
                    restartAudioPlayer(useCache, useSavedFile);
                    break;
            }
        });
    }

    /**
     * Estimates the duration from tags. The cursor's ID3 duration is scaled by 1000, for example
     * 215 becomes 215000. If that is 0, the local file's tag length is scaled the same way.
     * Failures are logged, and the value reached so far is returned.
     */
    private long getPreDuration() {
        long duration = 0;
        try {
            ContentsCursor currentTrack = getPlaylist().getCurrentTrack();
            if (currentTrack != null) {
                duration = currentTrack.getId3Duration();
                if (duration > 0L) {
                    duration *= 1000;
                }

                if (duration == 0) {
                    String localPath = currentTrack.getLocalPath();
                    if (!StringUtils.isEmpty(localPath)) {
                        MediaUtils.ID3Tags id3Tags = MediaUtils.getID3Tags(new File(localPath));

                        if (id3Tags != null && id3Tags.length > 0) {
                            duration = id3Tags.length * 1000;

                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e);
        }
        return duration;
    }

    @Override
    public void start() {
        ExoPlayerControl.runInControlThread(() -> {
            switch (getState()) {
                case STATE_PREPARED:
                case STATE_PAUSED:
                    Log.d(TAG, "Start from state " + getState());
                    getMediaPlayer().start();
                    break;

                case STATE_STARTED:
                case STATE_PREPARING:
                case STATE_RESOLVING:
                    Log.d(TAG, "player is already started");
                    break;

                default:
                    Log.d(TAG, "Wrong state to start: " + getState());
                    restartMediaPlayer(true, true);
            }

            // The media session is toggled after every start request, whichever branch ran.
            restartMediaSession();
        });

    }

    @Override
    public void pause() {
        ExoPlayerControl.runInControlThread(() -> {
            switch (getState()) {
                case STATE_PREPARING:
                case STATE_RESOLVING:
                    reset();
                    break;
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PLAYBACK_COMPLETED:
                case STATE_PAUSED:
                    Log.d(TAG, "Pause from state " + getState());
                    getMediaPlayer().pause();
                    break;
                default:
                    Log.d(TAG, "Wrong state to pause: " + getState());
            }
        });

    }

    @Override
    public void stop() {
        ExoPlayerControl.runInControlThread(() -> {
            switch (getState()) {
                case STATE_PREPARING:
                case STATE_RESOLVING:
                    Log.d(TAG, "Stop from state " + getState());
                    reset();
                    break;

                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PLAYBACK_COMPLETED:
                case STATE_PAUSED:
                    Log.d(TAG, "Stop from state " + getState());
                    getMediaPlayer().stop();
                    break;

                default:
                    Log.w(TAG, "Wrong state to stop: " + getState());
                    getAudioNotification().hideSystemNotification();
            }
        });
    }

    @Override
    public void seekTo(long position) {
        ExoPlayerControl.runInControlThread(() -> {
            switch (getState()) {
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PAUSED:
                    Log.d(TAG, "Seek from state " + getState());
                    getMediaPlayer().seekTo(position);
                    break;
                default:
                    Log.d(TAG, "Wrong state to seek: " + getState());
            }
        });
    }

    @Override
    public void reset() {
        ExoPlayerControl.runInControlThread(() -> getMediaPlayer().reset());
    }

    @Override
    public void release() {
        ExoPlayerControl.runInControlThread(() -> getMediaPlayer().release());
    }

    @Override
    public IMediaPlayer.State getState() {
        return getMediaPlayer().getState();
    }

    @Override
    public boolean isPlaying() {
        return getMediaPlayer().isPlaying();
    }

    public boolean isPlayingOrPreparing() {
        return isPlaying() || isPreparing();
    }

    @Override
    public boolean isPaused() {
        return getMediaPlayer().isPaused();
    }

    @Override
    public boolean isPlayerPrepared() {
        return getMediaPlayer().isPlayerPrepared();
    }

    /**
     * PREPARED counts as preparing here, so isPlayingOrPreparing is true for a prepared track that
     * has not started yet.
     */
    public boolean isPreparing() {
        switch (getMediaPlayer().getState()) {
            case STATE_PREPARED:
            case STATE_PREPARING:
            case STATE_RESOLVING:
                return true;
        }
        return false;
    }

    @Override
    public long getDuration() {
        switch (getState()) {
            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_PAUSED:
            case STATE_STOPPED:
                long duration = getMediaPlayer().getDuration();
                if (duration <= 0L) duration = getPreDuration();
                return duration;

            case STATE_PREPARING:
            case STATE_RESOLVING:
                break;
            default:
                Log.d(TAG, "Wrong state to get duration: " + getState());
        }
        return -1;
    }


    @Override
    public long getCurrentPosition() {
        switch (getState()) {
            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PLAYBACK_COMPLETED:
            case STATE_PAUSED:
            case STATE_STOPPED:
                return getMediaPlayer().getCurrentPosition();

            case STATE_PREPARING:
            case STATE_RESOLVING:
                break;
            default:
                Log.d(TAG, "Wrong state to get current position: " + getState());
        }
        return -1;
    }

    @Override
    public int getBufferingPercent() {
        return getMediaPlayer().getBufferingPercent();
    }

    @Override
    public String getSourceId() {
        return getPlaylist().getCurrentSourceId();
    }

    @Override
    public int getPlaylistPosition() {
        return getPlaylist().getCurrentPosition();
    }

    @Override
    public String getParentSourceId() {
        return getPlaylist().getCurrentParentSourceId();
    }

    /**
     * Acts only if the track is still current. A stored position, when one exists, replaces any
     * pending one. The seek runs only for a nonzero value, and the value is cleared afterwards.
     */
    protected void restorePosition(final String sourceId) {
        ExoPlayerControl.runInControlThread(() -> {
            if (StringUtils.equals(sourceId, getSourceId())) {
                CloudPosition position = PositionsProcessor.getCloudPosition(sourceId);

                if (position != null) {
                    mSavePosition = position.getPosition();
                }

                if (mSavePosition != 0L) {
                    getMediaPlayer().seekTo(mSavePosition);
                    mSavePosition = 0L;
                }
            }
        });
    }

    protected void clearSavedPosition(final String sourceId) {
        Executor.runInBackgroundAsync(() -> PositionsProcessor.removePosition(sourceId));
    }

    /**
     * The duration is divided by 1000 before canBeSaved, for example 215000 becomes 215. A
     * position is stored only for a file that FileProcessor finds outside the trash.
     */
    protected void savePosition(final String sourceId, final long duration, final long position) {
        Executor.runInBackgroundAsync(() -> {
            if (CloudPosition.canBeSaved(duration / 1000, CloudPosition.PositionType.AUDIO)) {
                final CloudFile cloudFile = FileProcessor.getCloudFileExcludeTrash(null, sourceId);
                if (cloudFile != null) {
                    PositionsProcessor.savePosition(sourceId, CloudPosition.PositionType.AUDIO, position, duration);
                }
            }
        });
    }

    @Override
    public void setSourceId(final String sourceId) {
        Executor.runInBackgroundAsync(() -> {
            synchronized (mPlaylist) {
                if (!StringUtils.equals(getSourceId(), sourceId)) {
                    int newPosition = getPlaylist().findPosition(sourceId);
                    if (getPlaylist().moveToPosition(newPosition)) {
                        play();
                    }
                }
            }
        });
    }

    /**
     * Preloads the next track only in REPEAT_ON with more than one track. In the other modes
     * nothing is preloaded.
     */
    private void prepareNext() {
        ExoPlayerControl.runInControlThread(() -> {
            if (getRepeatMode() == IMediaPlayer.RepeatMode.REPEAT_ON && getPlaylist().size() > 1) {
                ContentsCursor contentsCursor = getPlaylist().getNextTrack();
                if (contentsCursor != null) {
                    prepareNext(contentsCursor.getSourceId(), contentsCursor.getParentId(), contentsCursor.isFromSearch());
                }
            }
        });
    }

    protected void prepareNext(String sourceId, String parentSourceId, boolean search) {
        Log.d(TAG, "prepareNext: ", sourceId);
        MediaProxyService.preload(sourceId, parentSourceId, search);
    }

    /**
     * An empty path gives false. Otherwise the file must yield ID3 tags with a positive length.
     */
    private boolean checkLocalMediaFile(String localFile) {
        if (!StringUtils.isEmpty(localFile)) {
            final MediaUtils.ID3Tags id3Tags = MediaUtils.getID3Tags(new File(localFile));
            return id3Tags != null && id3Tags.length > 0;
        }
        return false;
    }

    @Override
    public void setShuffleMode(boolean shuffleMode) {
        Executor.runInBackgroundAsync(() -> getPlaylist().setShuffleMode(shuffleMode));
    }

    @Override
    public boolean isShuffleMode() {
        return getPlaylist().isShuffleMode();
    }

    @Override
    public void setRepeatMode(IMediaPlayer.RepeatMode repeatMode) {
        mRepeatMode.set(repeatMode);
        Prefs.getPlayerPrefs().repearMode().put(repeatMode.ordinal());
    }

    @Override
    public IMediaPlayer.RepeatMode getRepeatMode() {
        return mRepeatMode.get();
    }

    @Override
    public void addTrackToPlayList(ContentsCursor contentsCursor) {
        getPlaylist().addTrack(contentsCursor);
    }

    @Override
    public boolean nextTrack() {
        Log.d(TAG, "nextTrack");
        return nextTrack(true);
    }

    @Override
    public boolean nextTrack(boolean allowRepeat) {
        if (inProcess.compareAndSet(false, true)) {
            reset();
            try {
                if (CheckConnectionUtils.isOnline()) {
                    if (allowRepeat) {
                        switch (getRepeatMode()) {
                            case REPEAT_OFF:
                                return getPlaylist().moveToNext();
                            case REPEAT_ON:
                                if (getPlaylist().moveToNext()) {
                                    return true;
                                } else {
                                    if (getPlaylist().moveToFirst()) {
                                        return true;
                                    }
                                }
                                return false;
                            case REPEAT_ONE:
                                if (getPlaylist().isValidCurrentTrack()) {
                                    return true;
                                }
                                return getPlaylist().moveToFirst();
                        }
                        return false;
                    } else {
                        return getPlaylist().moveToNext();
                    }
                } else {
                    return moveToTrack(nextOfflineTrack());
                }
            } finally {
                inProcess.set(false);
            }
        }
        return false;
    }

    /**
     * Moves the live playlist, under its lock, to the position whose source id matches the offline
     * track. A null or invalid cursor gives false.
     */
    private boolean moveToTrack(ContentsCursor offlineTrack) {
        if (offlineTrack != null && offlineTrack.isValidCursorState()) {
            String sourceId = offlineTrack.getSourceId();
            synchronized (mPlaylist) {
                return getPlaylist().moveToPosition(getPlaylist().findPosition(sourceId));
            }
        }
        return false;
    }

    @Override
    public boolean previousTrack() {
        return previousTrack(true);
    }

    @Override
    public boolean previousTrack(boolean allowRepeat) {
        if (inProcess.compareAndSet(false, true)) {
            reset();
            try {
                if (CheckConnectionUtils.isOnline()) {
                    if (allowRepeat) {
                        boolean result = false;
                        switch (getRepeatMode()) {
                            case REPEAT_OFF:
                                result = getPlaylist().moveToPrevious();
                                break;
                            case REPEAT_ON:
                                if (getPlaylist().moveToPrevious()) {
                                    result = true;
                                } else {
                                    if (getPlaylist().moveToLast()) {
                                        result = true;
                                    }
                                }
                                break;
                            case REPEAT_ONE:
                                if (getPlaylist().isValidCurrentTrack()) {
                                    result = true;
                                } else {
                                    result = getPlaylist().moveToPrevious();
                                }
                                break;
                        }
                        return result;
                    } else {
                        return getPlaylist().moveToPrevious();
                    }
                } else {
                    return moveToTrack(prevOfflineTrack());
                }
            } finally {
                inProcess.set(false);
            }
        }
        return false;
    }

    /**
     * Scans a copy of the playlist so the live position does not move while searching. It returns
     * the first track that is playable offline, or any track once the device is back online.
     */
    private ContentsCursor offlineTrack(boolean next) {
        int counter = 0;
        Playlist playlist = getPlaylist().copy();
        playlist.moveToPosition(getPlaylist().getCurrentPosition());
        while (true) {
            ContentsCursor offlineTrack = null;
            switch (getRepeatMode()) {
                case REPEAT_OFF: {
                    if (next ? playlist.moveToNext() : playlist.moveToPrevious()) {
                        offlineTrack = playlist.getCurrentTrack();
                    }
                    break;
                }
                case REPEAT_ON:
                    if (next ? (playlist.moveToNext() || playlist.moveToFirst()) : (playlist.moveToPrevious() || playlist.moveToLast())) {
                        offlineTrack = playlist.getCurrentTrack();
                        // Bounds the wrap-around scan. With 3 tracks, counter counts 0, 1 and 2 on
                        // successful moves, and the fourth move finds counter == 3 and returns
                        // null.
                        if (playlist.size() == counter) {
                            return null;
                        }
                        counter++;
                    }
                    break;
                case REPEAT_ONE: {
                    ContentsCursor currentTrack = playlist.getCurrentTrack();
                    // REPEAT_ONE never moves. It returns the copy's current track if it is
                    // accessible, otherwise null.
                    return currentTrack != null && checkTrackAccess(currentTrack) ? currentTrack : null;
                }
            }

            if (offlineTrack == null || CheckConnectionUtils.isOnline() || checkTrackAccess(offlineTrack)) {
                return offlineTrack;
            }
        }
    }

    private ContentsCursor nextOfflineTrack() {
        return offlineTrack(true);
    }

    private ContentsCursor prevOfflineTrack() {
        return offlineTrack(false);
    }

    /**
     * Local files always pass. A cloud track passes only if its resolved id has a valid cached
     * preview for the cursor's cache type.
     */
    private static boolean checkTrackAccess(ContentsCursor contentsCursor) {
        if (contentsCursor.isValidCursorState()) {
            if (contentsCursor.isLocalFile()) {
                return true;
            } else {
                String sourceId = CloudSourceIdResolver.resolveSourceId(contentsCursor.getSourceId(), false);
                if (!StringUtils.isEmpty(sourceId)) {
                    final CacheType cacheType = contentsCursor.getCacheType();
                    return FileCache.getInstance().getInfoWithOffline(FileCache.getKey(sourceId, CacheFileType.PREVIEW), cacheType).isValid();
                }
            }
        }
        return false;
    }

    /**
     * Shows which track previousTrack would select without moving the playlist, using the same
     * repeat rules. When offline, it uses the offline scan.
     */
    public ContentsCursor getPreviousTrack() {
        ContentsCursor result = null;
        if (CheckConnectionUtils.isOnline()) {
            switch (getRepeatMode()) {
                case REPEAT_OFF:
                    result = getPlaylist().getPrevTrack();
                    break;
                case REPEAT_ON:
                    result = getPlaylist().getPrevTrack();
                    if (result == null) {
                        result = getPlaylist().getLastTrack();
                    }
                    break;
                case REPEAT_ONE:
                    if (getPlaylist().isValidCurrentTrack()) {
                        result = getPlaylist().getCurrentTrack();
                    } else {
                        result = getPlaylist().getPrevTrack();
                    }
                    break;
            }
            return result;
        } else {
            return prevOfflineTrack();
        }
    }

    /**
     * Shows which track nextTrack would select without moving the playlist. REPEAT_ON wraps to the
     * first track, and REPEAT_ONE returns the current track or the first.
     */
    public ContentsCursor getNextTrack() {
        ContentsCursor result = null;
        if (CheckConnectionUtils.isOnline()) {
            switch (getRepeatMode()) {
                case REPEAT_OFF:
                    result = getPlaylist().getNextTrack();
                    break;
                case REPEAT_ON:
                    result = getPlaylist().getNextTrack();
                    if (result == null) {
                        result = getPlaylist().getFirstTrack();
                    }
                    break;
                case REPEAT_ONE:
                    if (getPlaylist().isValidCurrentTrack()) {
                        result = getPlaylist().getCurrentTrack();
                    } else {
                        result = getPlaylist().getFirstTrack();
                    }
                    break;
            }
            return result;
        } else {
            return nextOfflineTrack();
        }
    }

    @Override
    public boolean firstTrack() {
        return getPlaylist().moveToFirst();
    }

    @Override
    public boolean lastTrack() {
        return getPlaylist().moveToLast();
    }

    /**
     * A null cursor is ignored. Calls are throttled by a key built from the source id and the
     * playing flag, so repeated identical updates collapse while a change of track or of play
     * state gets through.
     */
    protected void showNotification(final ContentsCursor contentsCursor, final boolean playing) {
        if (contentsCursor == null) {
            return;
        }
        Executor.runInUIThreadThrottle(() -> getAudioNotification().showMediaStyleNotification(contentsCursor, playing), TAG + ".showNotification." + contentsCursor.getSourceId() + "." + playing, 500);
    }

    /**
     * In the background, if the saved current track differs from AudioPlayer's, it reopens the
     * saved cursor through AudioPlayer, restores shuffle, and pauses unless it was saved as
     * playing. If the track matches, only the notification is refreshed. A missing playlist or an
     * invalid cursor hides the notification.
     */
    protected void restoreNotification() {
        Executor.runInBackgroundAsync(() -> {
            if (isSavedPlaylistExists()) {
                final Playlist savedPlaylist = ServiceCursorHolder.getSavedPlaylist();
                if (savedPlaylist != null) {
                    String sourceId = savedPlaylist.getCurrentSourceId();
                    boolean shuffleMode = savedPlaylist.isShuffleMode();
                    boolean playing = ServiceCursorHolder.isPlaying();
                    if (!StringUtils.equals(AudioPlayer.getInstance().getSourceId(), sourceId)) {
                        ContentsCursor contentsCursor = savedPlaylist.getCursor();
                        if (contentsCursor != null && contentsCursor.isValidCursorState()) {
                            AudioPlayer.getInstance().open(contentsCursor);
                            AudioPlayer.getInstance().setShuffleMode(shuffleMode);
                            if (!playing) {
                                AudioPlayer.getInstance().pause();
                            }
                        } else {
                            getAudioNotification().hideSystemNotification();
                        }
                    } else {
                        showNotification(savedPlaylist.getCurrentTrack(), playing);
                    }
                } else {
                    getAudioNotification().hideSystemNotification();
                }
            } else {
                getAudioNotification().hideSystemNotification();
            }
        });
    }


    /**
     * Handles buttons from the session by reading the key event asynchronously and acting only on
     * ACTION_DOWN. Returning true reports the button as handled to MediaSessionCompat.
     */
    protected MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            final Intent intent = new Intent(mediaButtonEvent);
            Executor.doIfCastAsync(mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT), KeyEvent.class, keyEvent -> {
                if (intent.getAction() != null) {
                    Log.d("!", "!!");
                }

                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            onPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:

                            // While HeadsetReceiver.isUsed is set, a PLAY key toggles instead of
                            // always playing.
                            if (HeadsetReceiver.isUsed) {
                                onPlayPause();
                            } else {
                                onPlay();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            onPlayPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            // Next and previous start playback only when the move succeeded.
                            if (AudioPlayer.getInstance().nextTrack()) {
                                AudioPlayer.getInstance().start();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            if (AudioPlayer.getInstance().previousTrack()) {
                                AudioPlayer.getInstance().start();
                            }
                            break;
                    }
                }
            });

            return true;
        }

        @Override
        public void onPlay() {
            if (AudioPlayer.getInstance().hasPlaylist()) {
                AudioPlayer.getInstance().start();
            } else {
                if (isSavedPlaylistExists()) {
                    restoreNotification();
                } else if (ActivityLifecycleManager.getInstance().getTopActivity() == null) {
                    startActivity(PackageUtils.getLaunchIntent());
                }
            }
        }

        // Pauses when playing or in any loading state, PREPARED included. Otherwise it plays.
        protected void onPlayPause() {
            if (AudioPlayer.getInstance().isPlayingOrPreparing()) {
                onPause();
            } else {
                onPlay();
            }
        }

        @Override
        public void onPause() {
            AudioPlayer.getInstance().pause();
        }

        @Override
        public void onStop() {
            AudioPlayer.getInstance().stop();
        }
    };

    protected boolean isSavedPlaylistExists() {
        return ServiceCursorHolder.isSavedPlaylistExists();
    }


    protected ContentsCursor getSavedTrack() {
        final Playlist playlist = ServiceCursorHolder.getSavedPlaylist();
        return playlist != null ? playlist.getCurrentTrack() : null;
    }

    protected void clearSavedPlaylist() {
        ServiceCursorHolder.clearSavedPlaylist();
    }

    /**
     * Called on each STARTED state. The saved copy is what onStartCommand, onTaskRemoved and
     * onPlay restore from.
     */
    protected void saveCurrentPlaylist() {
        ServiceCursorHolder.saveCurrentPlaylist();
    }

    /**
     * Sets the session inactive and then active again, and does nothing if the session holder has
     * no value.
     */
    protected void restartMediaSession() {
        Executor.doIfExists(getMediaSession(), mediaSession -> {
            mediaSession.setActive(false);
            mediaSession.setActive(true);
        });
    }

    /**
     * The session handles media buttons and transport controls through mediaSessionCallback and
     * opens the launch activity. Buttons reach it through a broadcast PendingIntent, with request
     * code 0, to MediaButtonReceiver, using the immutable flags from PackageUtils.
     */
    private MediaSessionCompat initMediaSession() {
        MediaSessionCompat mediaSession = new MediaSessionCompat(getApplicationContext(), "MediaPlayerServiceSession");

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setSessionActivity(PackageUtils.getLaunchPendingIntent());
        Intent pendingIntentMedia = new Intent(Intent.ACTION_MEDIA_BUTTON, null, PackageUtils.getAppContext(), MediaButtonReceiver.class);
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(PackageUtils.getAppContext(), 0, pendingIntentMedia, PackageUtils.getImmutableFlags(0)));
        return mediaSession;
    }

    @Override
    protected void onHandleWork(Intent intent) {

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "Task was removed");
        
        if (isSavedPlaylistExists()) {
            Log.d(TAG, "Saved playlist exists!");
            // Show notification before closing the app
            if (!getAudioNotification().updateIfNotForeground()) {
                showNotification(getSavedTrack(), false);
            }
            
            // Bring the app to foreground
            Intent intent = new Intent(this, ServiceActivity.class);
            // Required because the activity is started from a service context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // No saved track - hide the notification
            getAudioNotification().hideSystemNotificationUI();
        }
        
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void setPlayerType(PlayerType playerType) {
        if(playerType == PlayerType.DEFAULT) {
            playerType = PlayerType.PLAYER;
        }
        if (mPayerType != playerType) {
            mSavePosition = getMediaPlayer().getCurrentPosition();
            mPayerType = playerType;
            mMediaPlayer.reset(IMediaPlayer::release);
            play();
        }
    }

    @Override
    public PlayerType getPlayerType() {
        return mPayerType;
    }

    @Override
    public Playlist getPlaylist() {
        return mPlaylist.get();
    }

    @Override
    public boolean hasPlaylist() {
        return Executor.getIfExists(getPlaylist(), playlist -> !playlist.isEmpty(), false);
    }

    @Override
    public int getCount() {
        return getPlaylist().size();
    }

    @Override
    public ContentsCursor getCurrentTrack() {
        return getPlaylist().getCurrentTrack();
    }

    @Override
    public ContentsCursor getTrackByPosition(int position) {
        return getPlaylist().getTrackByPosition(position);
    }

    @Override
    public Uri getPlaylistNotificationUri() {
        return getPlaylist().getPlaylistNotificationUri();
    }

    @Override
    public Uri getPlaylistUri() {
        return getPlaylist().getPlaylistUri();
    }

    @Override
    public boolean isCurrentUri(Uri uri) {
        return getPlaylist().isCurrentUri(uri);
    }
}
