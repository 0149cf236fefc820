/*
 * Keeps one Cast session for the whole process. The router callback added in the constructor hears
 * a route being selected, and connect then builds a GoogleApiClient for that CastDevice.
 * onConnected launches the receiver application, and a successful launch attaches a
 * RemoteMediaPlayer on the media namespace. Every playback call goes through
 * checkRemoteMediaPlayer, so it throws unless the client is connected and a player is attached.
 * Player status updates fan out to the consumers and mini controllers. disconnect undoes all of
 * this at once. A failed connection or launch also reselects the default route.
 */
package com.zalnelia.components.cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zalnelia.components.cast.callbacks.VideoCastConsumerImpl;
import com.zalnelia.components.cast.exceptions.CastException;
import com.zalnelia.components.cast.exceptions.NoConnectionException;
import com.zalnelia.components.cast.exceptions.TransientNetworkDisconnectionException;
import com.zalnelia.components.cast.widgets.IMiniController;
import com.zalnelia.utils.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide link to a Google Cast receiver: when a cast route is selected in the MediaRouter it
 * connects to that device, launches the receiver application and drives its media channel; the
 * consumers and mini controllers hear about every change. Use on the main thread.
 */
public class VideoCastManager {
    private static final String TAG = "VideoCastManager";

    /**
     * Feature bit of enableFeatures: verbose logging of the Cast connection.
     */
    private static final int FEATURE_DEBUGGING = 1;

    /**
     * Set once by initialize and never cleared; getInstance throws until then.
     */
    private static VideoCastManager sInstance;

    /**
     * Always the application context (initialize passes getApplicationContext), so the singleton
     * holds no Activity.
     */
    private final Context context;
    private final String applicationId;
    private final MediaRouter mediaRouter;
    private final MediaRouteSelector mediaRouteSelector;
    /**
     * Added in the constructor without flags and never removed, so route selection is followed for
     * the life of the process.
     */
    private final MediaRouter.Callback routerCallback = new RouterCallback();
    /**
     * Has no overrides; it only carries the discovery request flag, so adding and removing it
     * turns active scanning on and off.
     */
    private final MediaRouter.Callback discoveryCallback = new MediaRouter.Callback() {
    };
    /**
     * Copy-on-write sets let a listener add or remove itself from inside a callback while the
     * loops below iterate over them, and they hold each object only once.
     */
    private final Set<VideoCastConsumerImpl> consumers = new CopyOnWriteArraySet<>();
    private final Set<IMiniController> miniControllers = new CopyOnWriteArraySet<>();

    /**
     * Read only when connect builds the Cast options, so a change applies from the next
     * connection.
     */
    private int features;
    /**
     * Stays null until setLaunchOptions is called, and launchApplication passes it on as it is.
     */
    private LaunchOptions launchOptions;
    /**
     * Changed only inside the synchronized increment and decrement methods.
     */
    private int uiCounter;

    /**
     * Session state: connect sets the device and client, launchApplication sets sessionId,
     * attachMediaPlayer sets the player, and disconnect clears them all together. A null sessionId
     * means no receiver application is known to be running, and onConnected uses this to decide
     * whether to launch.
     */
    private CastDevice selectedDevice;
    private GoogleApiClient apiClient;
    private RemoteMediaPlayer remoteMediaPlayer;
    private String sessionId;
    /**
     * True from onConnectionSuspended until the next onConnected; during that time
     * checkConnectivity throws the transient exception instead of NoConnectionException.
     */
    private boolean connectionSuspended;

    /**
     * Makes the single instance on the first call; later calls return it unchanged. The
     * namespace is the receiver's custom message channel, on which nothing here sends.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId, String dataNamespace) {
        // Later calls ignore their arguments, so a second application id has no effect.
        if (sInstance == null) {
            sInstance = new VideoCastManager(context.getApplicationContext(), applicationId);
        }
        return sInstance;
    }

    public static boolean isInit() {
        return sInstance != null;
    }

    public static VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("VideoCastManager is not initialized");
        }
        return sInstance;
    }

    private VideoCastManager(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
        mediaRouter = MediaRouter.getInstance(context);
        // Matches only routes of devices that can run this application id, so the button and
        // isAnyRouteAvailable see just those.
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId))
                .build();
        // Selection changes are always followed; active discovery only while a cast UI is shown.
        mediaRouter.addCallback(mediaRouteSelector, routerCallback);
    }

    /**
     * Volume keys are not routed to the cast device here, so the step is not kept.
     */
    public VideoCastManager setVolumeStep(double volumeStep) {
        return this;
    }

    /**
     * Bit set of features; of them only FEATURE_DEBUGGING is acted on.
     */
    public VideoCastManager enableFeatures(int features) {
        this.features = features;
        return this;
    }

    public void setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
        // Applies from the next launch; relaunchIfRunning decides whether an application already
        // running on the device is restarted or joined.
        launchOptions = new LaunchOptions.Builder()
                .setRelaunchIfRunning(relaunchIfRunning)
                .setLocale(locale)
                .build();
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mediaRouteSelector;
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        button.setRouteSelector(mediaRouteSelector);
    }

    public boolean isAnyRouteAvailable() {
        // Ignores the device's own default route, so true means at least one matching cast device
        // is known.
        return mediaRouter.isRouteAvailable(mediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null) {
            consumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null) {
            consumers.remove(consumer);
        }
    }

    /**
     * Each controller then gets the title, stream type, device name and player state on every
     * player status change.
     */
    public void addMiniController(IMiniController miniController) {
        if (miniController != null) {
            miniControllers.add(miniController);
        }
    }

    /**
     * Counts the visible cast UIs; discovery runs while there is at least one.
     */
    public synchronized void incrementUiCounter() {
        // Only the step from 0 to 1 registers the discovery callback, so nested UIs share one
        // scan. For example, two visible buttons raise the counter to 2, and the scan stays on
        // until both have decremented.
        if (++uiCounter == 1) {
            mediaRouter.addCallback(mediaRouteSelector, discoveryCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }
    }

    public synchronized void decrementUiCounter() {
        // The > 0 check stops an extra decrement from pushing the counter negative, which would
        // keep a later increment from reaching 1.
        if (uiCounter > 0 && --uiCounter == 0) {
            mediaRouter.removeCallback(discoveryCallback);
        }
    }

    public MediaStatus getMediaStatus() {
        // Null while no receiver application is attached.
        return remoteMediaPlayer != null ? remoteMediaPlayer.getMediaStatus() : null;
    }

    public int getIdleReason() {
        MediaStatus status = getMediaStatus();
        // Gives IDLE_REASON_NONE instead of failing when there is no status.
        return status != null ? status.getIdleReason() : MediaStatus.IDLE_REASON_NONE;
    }

    public boolean isRemoteMediaPlaying() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        int state = getPlayerState();
        // Buffering counts as playing here.
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPaused() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public long getCurrentMediaPosition() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        // An approximate position in milliseconds, which the player interpolates from the last
        // status.
        return checkRemoteMediaPlayer().getApproximateStreamPosition();
    }

    public long getMediaDuration() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        return checkRemoteMediaPlayer().getStreamDuration();
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, long position) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        // The result arrives asynchronously, and every consumer gets the status code whether the
        // load worked or not. A failed load never throws here.
        checkRemoteMediaPlayer().load(apiClient, media, autoPlay, position).setResultCallback(result -> {
            int statusCode = result.getStatus().getStatusCode();
            Log.d(TAG, "loadMedia: ", statusCode);
            for (VideoCastConsumerImpl consumer : consumers) {
                consumer.onMediaLoadResult(statusCode);
            }
        });
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        // These commands are sent without waiting for their result or checking it.
        checkRemoteMediaPlayer().play(apiClient);
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMediaPlayer().pause(apiClient);
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMediaPlayer().stop(apiClient);
    }

    public void seek(long position) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        // RESUME_STATE_UNCHANGED keeps the current play or pause state; seekAndPlay below starts
        // playback after the seek.
        checkRemoteMediaPlayer().seek(apiClient, position, RemoteMediaPlayer.RESUME_STATE_UNCHANGED);
    }

    public void seekAndPlay(long position) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMediaPlayer().seek(apiClient, position, RemoteMediaPlayer.RESUME_STATE_PLAY);
    }

    /**
     * Ends the receiver application; the device stays connected.
     */
    public void stopApplication() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        Cast.CastApi.stopApplication(apiClient, sessionId).setResultCallback(status -> {
            Log.d(TAG, "stopApplication: ", status.getStatusCode());
            // The player and session are dropped only on success. On failure both stay, so
            // playback calls keep working against the application that is still running.
            if (status.isSuccess()) {
                detachMediaPlayer();
                sessionId = null;
            }
        });
    }

    private int getPlayerState() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        MediaStatus status = checkRemoteMediaPlayer().getMediaStatus();
        // Gives UNKNOWN while the player has no status yet, so the playing and paused checks both
        // return false.
        return status != null ? status.getPlayerState() : MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        // A suspension, which the next onConnected ends, is kept apart from having no connected
        // client at all.
        if (apiClient == null || !apiClient.isConnected()) {
            if (connectionSuspended) {
                throw new TransientNetworkDisconnectionException();
            }
            throw new NoConnectionException();
        }
    }

    private RemoteMediaPlayer checkRemoteMediaPlayer() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        // Connectivity is checked first, so a disconnected manager always reports a connection
        // exception and never the CastException.
        checkConnectivity();
        if (remoteMediaPlayer == null) {
            throw new CastException("The receiver application is not running");
        }
        return remoteMediaPlayer;
    }

    private void connect(CastDevice device) {
        // Any earlier connection is torn down first, so consumers get onDisconnected even when
        // switching straight from one device to another.
        disconnect();
        Log.d(TAG, "connect: ", device.getFriendlyName());
        selectedDevice = device;
        // CastListener reports when the application disconnects; FEATURE_DEBUGGING turns on the
        // SDK's verbose logging.
        Cast.CastOptions options = Cast.CastOptions.builder(device, new CastListener())
                .setVerboseLoggingEnabled((features & FEATURE_DEBUGGING) != 0)
                .build();
        ApiClientCallbacks callbacks = new ApiClientCallbacks();
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, options)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(callbacks)
                .build();
        // Returns at once; the outcome arrives in ApiClientCallbacks as onConnected or
        // onConnectionFailed.
        apiClient.connect();
    }

    private void disconnect() {
        // Does nothing when there is no client, so consumers never get onDisconnected twice.
        if (apiClient == null) {
            return;
        }
        Log.d(TAG, "disconnect");
        // The player is detached while the client is still connected, because detachMediaPlayer
        // removes the message callbacks only over a connected client.
        detachMediaPlayer();
        apiClient.disconnect();
        apiClient = null;
        selectedDevice = null;
        sessionId = null;
        connectionSuspended = false;
        // Consumers are told after the state is cleared, so their queries already see a
        // disconnected manager.
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onDisconnected();
        }
    }

    private void launchApplication() {
        Cast.CastApi.launchApplication(apiClient, applicationId, launchOptions).setResultCallback(result -> {
            if (result.getStatus().isSuccess()) {
                sessionId = result.getSessionId();
                Log.d(TAG, "onApplicationConnected: ", sessionId);
                // The player is attached before consumers are told, so they can call playback
                // methods from onApplicationConnected.
                attachMediaPlayer();
                for (VideoCastConsumerImpl consumer : consumers) {
                    consumer.onApplicationConnected(result.getApplicationMetadata(), sessionId, result.getWasLaunched());
                }
            } else {
                Log.w(TAG, "launchApplication failed: ", result.getStatus().getStatusCode());
                // Drops the device connection first, then selects the default route.
                // onRouteUnselected then finds selectedDevice null and returns, and the default
                // route carries no CastDevice, so nothing reconnects.
                disconnect();
                mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            }
        });
    }

    private void attachMediaPlayer() {
        // A new player for each session; its status listener drives the updates to consumers and
        // mini controllers.
        remoteMediaPlayer = new RemoteMediaPlayer();
        remoteMediaPlayer.setOnStatusUpdatedListener(this::onRemoteMediaPlayerStatusUpdated);
        try {
            // Registering the player for its own namespace lets it read status messages, and
            // requestStatus asks for a first status so UIs fill in without waiting for a change.
            // Errors are only logged, which leaves the player set.
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
            remoteMediaPlayer.requestStatus(apiClient);
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "attachMediaPlayer: ", e);
        }
    }

    private void detachMediaPlayer() {
        // Callbacks can be removed only over a connected client; otherwise only the reference is
        // dropped.
        if (remoteMediaPlayer != null && apiClient != null && apiClient.isConnected()) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace());
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "detachMediaPlayer: ", e);
            }
        }
        remoteMediaPlayer = null;
    }

    private void onRemoteMediaPlayerStatusUpdated() {
        // Consumers are told even when there is no status; mini controllers are updated only when
        // a status exists.
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onRemoteMediaPlayerStatusUpdated();
        }
        MediaStatus status = getMediaStatus();
        if (status == null) {
            return;
        }
        MediaInfo mediaInfo = status.getMediaInfo();
        for (IMiniController miniController : miniControllers) {
            // Stream type and title are set only when the status carries media info, so otherwise
            // the controllers keep what they showed before.
            if (mediaInfo != null) {
                miniController.setStreamType(mediaInfo.getStreamType());
                if (mediaInfo.getMetadata() != null) {
                    miniController.setTitle(mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE));
                }
            }
            if (selectedDevice != null) {
                miniController.setSubtitle(selectedDevice.getFriendlyName());
            }
            miniController.setPlaybackStatus(status.getPlayerState(), status.getIdleReason());
        }
    }

    private class RouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            Bundle extras = route.getExtras();
            // Only routes whose extras carry a CastDevice connect; the default route and any
            // others are ignored.
            CastDevice device = extras != null ? CastDevice.getFromBundle(extras) : null;
            if (device != null) {
                connect(device);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Skipped when disconnect has already run, as after a failed launch or connection, so
            // onDeviceUnselected is never sent for a device that is already gone.
            if (selectedDevice == null) {
                return;
            }
            // onDeviceUnselected comes before disconnect, so consumers still see the device, and
            // onDisconnected follows.
            for (VideoCastConsumerImpl consumer : consumers) {
                consumer.onDeviceUnselected();
            }
            disconnect();
        }
    }

    private class CastListener extends Cast.Listener {
        @Override
        public void onApplicationDisconnected(int errorCode) {
            Log.d(TAG, "onApplicationDisconnected: ", errorCode);
            // The device link stays up; only the player and sessionId are dropped, so the next
            // onConnected would launch the application again.
            detachMediaPlayer();
            sessionId = null;
            for (VideoCastConsumerImpl consumer : consumers) {
                consumer.onApplicationDisconnected(errorCode);
            }
        }
    }

    private class ApiClientCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "onConnected");
            connectionSuspended = false;
            // After a suspension the receiver application may still run with its media session.
            if (sessionId == null) {
                launchApplication();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended: ", cause);
            // The client reconnects by itself. Until then calls throw
            // TransientNetworkDisconnectionException, and the session state is kept so the session
            // can be resumed.
            connectionSuspended = true;
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.w(TAG, "onConnectionFailed: ", result.getErrorCode());
            // The same recovery as a failed launch: reset everything, then return to the default
            // route.
            disconnect();
            mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
        }
    }
}
