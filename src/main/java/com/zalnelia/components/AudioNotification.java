/*
 * Builds and posts the media player service's foreground notification in two forms: a custom
 * RemoteViews layout (showSystemNotification) and a MediaStyle notification with actions
 * (showMediaStyleNotification). Both build on a background thread and then pass the finished
 * Notification to a throttled UI-thread call that runs startForeground under one fixed id. In the
 * custom form, cover and blurred background images arrive later through Picasso targets, which
 * write the bitmap into the RemoteViews and re-post the same Notification. Button taps travel as
 * broadcasts to a receiver that is registered lazily and unregistered on hide or delete. Static
 * maps shared by all instances cache tinted button icons, dominant colours and theme text colours.
 */
package com.zalnelia.components;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.palette.graphics.Palette;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.zalnelia.activities.SplashActivity;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.core.MediaProxyService;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.receivers.NotificationButtonsListener;
import com.zalnelia.runnable.OnResult;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.BackgroundTransformation;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioNotification {
    private static final String TAG = "AudioNotification";

    /**
     * Radius handed to BackgroundTransformation when the extended layout's background is blurred.
     */
    private static final int BLUR_RADIUS = 20;

    /**
     * Filled lazily by getColorFromNotificationInfo with the info layout's text colour; null means
     * it has not been read yet.
     */
    private static Integer sColorFromNotificationTitle = null;
    /**
     * Filled lazily by getColorFromNotificationTitle with the title layout's text colour.
     */
    private static Integer sColorFromNotificationInfo = null;

    /**
     * Dominant palette colour per source id, stored on first request and never evicted, so a later
     * lookup for the same id returns the stored colour even if a different bitmap is passed.
     */
    private static final HashMap<String, Integer> sDominantColors = new HashMap<>(64);

    /**
     * Activity intent for SplashActivity, built on first use and shared by all instances; the
     * MediaStyle path reads it through getNotificationIntent.
     */
    private static final SuspendValue<PendingIntent> notificationIntent = SuspendValue.of(() -> {
        Intent notificationIntent = new Intent(PackageUtils.getAppContext(), SplashActivity.class);
        return PendingIntent.getActivity(PackageUtils.getAppContext(), 0,
                notificationIntent, PackageUtils.getImmutableFlags(PendingIntent.FLAG_CANCEL_CURRENT));
    });

    /**
     * One channel per name, created on first request by getChannel.
     */
    private final Map<String, NotificationChannel> channelMap = new ConcurrentHashMap<>();

    private static final String CHANNEL_ID = "AudioNotification";
    /**
     * 1 << 20 is 1048576, so the audio id is 1048577; every startForeground call here uses that
     * id, so each post replaces the previous one.
     */
    private static final int NOTIFICATION_ID_BASE = 1 << 20;
    private static final int NOTIFICATION_ID_AUDIO = NOTIFICATION_ID_BASE + 1;
    /**
     * When false, both show methods return immediately; it is changed through
     * setCanShowNotification.
     */
    private boolean canShowNotification = true;
    /**
     * Non-null exactly while the receiver is registered; registerButtonListener and
     * unRegisterButtonListener keep that pairing.
     */
    private NotificationButtonsListener notificationButtonsListener = null;
    /**
     * Last cover uri requested per RemoteViews, so refilling the same views with the same cover
     * skips a second load; weak keys let an entry go away with its views.
     */
    private final WeakHashMap<RemoteViews, Uri> lastLoadedUri = new WeakHashMap<>();
    /**
     * Same bookkeeping for the blurred background of the extended layout.
     */
    private final WeakHashMap<RemoteViews, Uri> lastExtLoadedUri = new WeakHashMap<>();

    /**
     * Broadcast intents for the five buttons, built on first use; they share request code 0 and
     * differ only in their action string.
     */
    private final SuspendValue<PendingIntent> pauseIntent = SuspendValue.of(() -> createBroadcastIntent(NotificationButtonsListener.PAUSE));
    private final SuspendValue<PendingIntent> playIntent = SuspendValue.of(() -> createBroadcastIntent(NotificationButtonsListener.PLAY));
    private final SuspendValue<PendingIntent> nextIntent = SuspendValue.of(() -> createBroadcastIntent(NotificationButtonsListener.NEXT));
    private final SuspendValue<PendingIntent> prevIntent = SuspendValue.of(() -> createBroadcastIntent(NotificationButtonsListener.PREV));
    private final SuspendValue<PendingIntent> closeIntent = SuspendValue.of(() -> createBroadcastIntent(NotificationButtonsListener.CLOSE));

    private final MediaPlayerService mediaPlayerService;

    /**
     * MediaStyle actions built lazily on the same broadcast intents, so a tap in either
     * notification form sends the same action.
     */
    private final SuspendValue<NotificationCompat.Action> actionPlay =
            SuspendValue.of(() -> new NotificationCompat.Action(R.drawable.player_play, PackageUtils.getString(R.string.resume), playIntent.get()));
    private final SuspendValue<NotificationCompat.Action> actionPause =
            SuspendValue.of(() -> new NotificationCompat.Action(R.drawable.player_pause, PackageUtils.getString(R.string.pause), pauseIntent.get()));
    private final SuspendValue<NotificationCompat.Action> actionPrev =
            SuspendValue.of(() -> new NotificationCompat.Action(R.drawable.player_back, PackageUtils.getString(R.string.player_previous), prevIntent.get()));
    private final SuspendValue<NotificationCompat.Action> actionNext =
            SuspendValue.of(() -> new NotificationCompat.Action(R.drawable.player_next, PackageUtils.getString(R.string.player_next), nextIntent.get()));
    private final SuspendValue<NotificationCompat.Action> actionClose =
            SuspendValue.of(() -> new NotificationCompat.Action(R.drawable.ic_clear, PackageUtils.getString(R.string.menu_cancel), closeIntent.get()));

    private final NotificationManagerCompat notificationManager;

    /**
     * Picasso holds a Target only weakly, so this list keeps each pending RemoteViewTarget
     * reachable until its load ends; access is synchronized on the list itself.
     */
    private final ArrayList<RemoteViewTarget> targets = new ArrayList<>(8);

    /**
     * Ongoing flag and notification from the last showNotificationUI call; image targets reuse the
     * flag when re-posting, and updateIfNotForeground reads both.
     */
    private final AtomicBoolean lastIsOnGoing = new AtomicBoolean(false);
    private volatile Notification lastNotification = null;

    /**
     * Tinted control icons keyed by the text colour used to tint them, shared across instances.
     */
    private static final Hashtable<Integer, ButtonsBitmaps> buttonsBitmapsMap = new Hashtable<>();

    /**
     * Holder for the five tinted control icons of one colour.
     */
    private static class ButtonsBitmaps {
        private Bitmap play, pause, next, back, close;
    }

    public AudioNotification(MediaPlayerService service) {
        this.mediaPlayerService = service;
        notificationManager = NotificationManagerCompat.from(service);
        // Clears any notification the app still has posted before this service posts its own.
        notificationManager.cancelAll();
    }

    /**
     * All button intents use request code 0 and flags 0; only the action differs.
     */
    private static PendingIntent createBroadcastIntent(String action) {
        return getBroadcastIntent(0, new Intent(action), 0);
    }

    /**
     * PackageUtils.getImmutableFlags adjusts the caller's flags before the broadcast PendingIntent
     * is created from the app context.
     */
    public static PendingIntent getBroadcastIntent(int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(AppContextWrapper.getAppContext(), requestCode, intent, PackageUtils.getImmutableFlags(flags));
    }

    /**
     * Inflates the title layout once and caches its current text colour in
     * sColorFromNotificationInfo; double-checked locking on the class means concurrent first
     * callers inflate only once.
     */
    public static int getColorFromNotificationTitle() {
        if (sColorFromNotificationInfo == null) {
            synchronized (AudioNotification.class) {
                if (sColorFromNotificationInfo == null) {
                    @SuppressLint("InflateParams") View view =
                            LayoutInflater.from(PackageUtils.getAppContext()).inflate(R.layout.fake_view_for_notification_title, null);
                    TextView textInfo = (TextView) view;

                    sColorFromNotificationInfo = textInfo.getCurrentTextColor();
                }
            }
        }

        return sColorFromNotificationInfo;
    }

    /**
     * Counterpart of getColorFromNotificationTitle: reads the info layout's text colour once and
     * caches it in sColorFromNotificationTitle.
     */
    public static int getColorFromNotificationInfo() {
        if (sColorFromNotificationTitle == null) {
            synchronized (AudioNotification.class) {
                if (sColorFromNotificationTitle == null) {
                    @SuppressLint("InflateParams") View view =
                            LayoutInflater.from(PackageUtils.getAppContext()).inflate(R.layout.fake_view_for_notification_info, null);
                    TextView textTrackInfo = (TextView) view;

                    sColorFromNotificationTitle = textTrackInfo.getCurrentTextColor();
                }
            }
        }

        return sColorFromNotificationTitle;
    }

    /**
     * If a thumbnail is known for the source, it is loaded asynchronously through the proxy uri;
     * otherwise the placeholder is set. Extended layouts that have a cover use fixed track and
     * artist colours over a visible mask with a blurred background. Every other case takes its
     * colours from the theme layouts.
     */
    private void updateThumbnail(RemoteViews rv, ContentsCursor contentsCursor, boolean isExtended, Notification notification) {
        final ThumbnailDownloader.ThumbnailInfo thumbnailInfo = ThumbnailDownloader.getThumbnailInfo(contentsCursor.getSourceId(), contentsCursor.getCacheType());

        if (thumbnailInfo != null) {
            Uri thumbnailServiceUri = MediaProxyService.getThumbnailServiceUri(thumbnailInfo);
            Uri lastUri = lastLoadedUri.get(rv);

            // Skips the load when these views already asked for the same uri; the uri is recorded
            // before the load starts.
            if (lastUri == null || !lastUri.equals(thumbnailServiceUri)) {
                lastLoadedUri.put(rv, thumbnailServiceUri);
                // NO_STORE lets Picasso read from its memory cache but keeps this result out of
                // it.
                loadCover(contentsCursor.getSourceId(), Picasso
                        .with(mediaPlayerService)
                        .load(thumbnailServiceUri)
                        .noFade()
                        .memoryPolicy(MemoryPolicy.NO_STORE), rv, notification
                );
            }
        } else {
            rv.setImageViewResource(R.id.thumbnail, R.drawable.placeholder);
        }

        // Read before the branch because both fallback branches below need them.
        int textColor = getColorFromNotificationTitle();
        int infoColor = getColorFromNotificationInfo();

        if (isExtended) {
            if (thumbnailInfo != null) {
                final Context context = PackageUtils.getAppContext();

                changeElementByTheme(rv,
                        ResourcesCompat.getColor(context.getResources(), R.color.notification_track_name, null),
                        ResourcesCompat.getColor(context.getResources(), R.color.notification_artist, null));

                Uri thumbnailServiceUri = MediaProxyService.getThumbnailServiceUri(thumbnailInfo);
                Uri lastUri = lastExtLoadedUri.get(rv);

                // The same per-views uri check as for the cover, kept in a separate map because
                // one RemoteViews holds both images.
                if (lastUri == null || !lastUri.equals(thumbnailServiceUri)) {
                    lastExtLoadedUri.put(rv, thumbnailServiceUri);

                    // NO_CACHE with NO_STORE bypasses Picasso's memory cache in both directions
                    // for the blurred image.
                    setBlur(Picasso
                                    .with(mediaPlayerService)
                                    .load(thumbnailServiceUri)
                                    .noFade()
                                    .noPlaceholder()
                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE),
                            contentsCursor.getSourceId(), contentsCursor.getCacheType(),
                            rv, notification);
                }

                rv.setViewVisibility(R.id.background_mask, View.VISIBLE);
            } else {
                // Without a cover, the background is cleared and the mask hidden, so the theme
                // colours apply as they do in the compact layout.
                rv.setImageViewResource(R.id.background, R.color.transparent);
                rv.setViewVisibility(R.id.background_mask, View.GONE);

                changeElementByTheme(rv, textColor, infoColor);
            }
        } else {
            changeElementByTheme(rv, textColor, infoColor);
        }
    }

    /**
     * Fills one RemoteViews with text, thumbnail, play/pause visibility and click intents. The
     * title falls back to the name when the ID3 title is empty. With a null notification there is
     * nothing for an async load to re-post, so only the placeholder is set.
     */
    private void setRemoteViewsControls(RemoteViews rv, ContentsCursor contentsCursor, boolean isExtended, Notification notification) {
        rv.setTextViewText(R.id.trackName, StringUtils.isEmpty(contentsCursor.getId3Title()) ?
                contentsCursor.getName() : contentsCursor.getId3Title());
        rv.setTextViewText(R.id.artist, contentsCursor.getId3Artist());

        if (notification != null) {
            updateThumbnail(rv, contentsCursor, isExtended, notification);
        } else {
            rv.setImageViewResource(R.id.thumbnail, R.drawable.placeholder);
        }

        // Play is shown for idle states and pause while preparing, resolving, prepared or started;
        // any other state leaves both visibilities as they were and logs a warning.
        switch (mediaPlayerService.getState()) {
            case STATE_INITIALIZED:
            case STATE_STOPPED:
            case STATE_PAUSED:
            case STATE_PLAYBACK_COMPLETED:
                rv.setViewVisibility(R.id.play, View.VISIBLE);
                rv.setViewVisibility(R.id.pause, View.GONE);
                break;

            case STATE_PREPARING:
            case STATE_RESOLVING:
            case STATE_PREPARED:
            case STATE_STARTED:
                rv.setViewVisibility(R.id.pause, View.VISIBLE);
                rv.setViewVisibility(R.id.play, View.GONE);
                break;

            default:
                Log.w(TAG, "Wrong state to get current position: " + mediaPlayerService.getState());
                break;
        }

        // Both play and pause get intents every time because either one may be the visible button
        // after the next refresh.
        rv.setOnClickPendingIntent(R.id.pause, pauseIntent.get());
        rv.setOnClickPendingIntent(R.id.playNext, nextIntent.get());
        rv.setOnClickPendingIntent(R.id.play, playIntent.get());
        rv.setOnClickPendingIntent(R.id.playPrev, prevIntent.get());
        rv.setOnClickPendingIntent(R.id.close, closeIntent.get());
    }

    /**
     * Picasso's into(Target) must run on the main thread, so the blurred load is queued there; its
     * target writes into the background view and re-posts the notification.
     */
    private void setBlur(RequestCreator requestCreator, String sourceId, CacheType cacheType, RemoteViews rv, Notification notification) {
        Executor.runInUIThreadAsync(() ->
                requestCreator.transform(
                                new BackgroundTransformation(sourceId, true, BLUR_RADIUS, cacheType, true,
                                        CacheFileType.THUMBNAIL_BLUR.getCacheFileExt()))
                        .into(new RemoteViewTarget(sourceId, notification, rv, R.id.background)));
    }

    /**
     * Picasso target that puts a loaded bitmap into one view of a RemoteViews and re-posts the
     * owning notification. The notification and views are held weakly so a pending load does not
     * keep a replaced notification alive. The constructor adds the target to targets, and both
     * result callbacks remove it.
     */
    private class RemoteViewTarget implements Target {
        final String sourceId;
        final WeakReference<Notification> notificationRef;
        final WeakReference<RemoteViews> remoteViewRef;
        final int viewId;

        RemoteViewTarget(String sourceId, Notification notification, RemoteViews remoteViews, int viewId) {
            this.sourceId = sourceId;
            this.notificationRef = new WeakReference<>(notification);
            this.remoteViewRef = new WeakReference<>(remoteViews);
            this.viewId = viewId;
            addTarget(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Removed first so the target leaves the list even when the bitmap is null or posting
            // throws.
            removeTarget(this);
            if (bitmap != null) {
                try {
                    Notification notification = notificationRef.get();
                    RemoteViews rv = remoteViewRef.get();

                    // Either reference may have been cleared once its notification was dropped;
                    // the bitmap is then discarded.
                    if (notification != null && rv != null) {
                        rv.setImageViewBitmap(viewId, bitmap);
                        // Re-posts with the last recorded ongoing flag rather than the flag this
                        // notification was first shown with.
                        showNotification(notification, lastIsOnGoing.get());
                    }
                } catch (Throwable t) {
                    Log.e(TAG, t.getMessage(), t);
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            removeTarget(this);
        }

        /**
         * Equality uses only view id and source id, so removeTarget(this) removes the first list
         * entry equal to this, which can be another target for the same source and view.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof RemoteViewTarget)) {
                return false;
            }

            RemoteViewTarget other = (RemoteViewTarget) obj;
            if (viewId != other.viewId)
                return false;

            return sourceId.equals(other.sourceId);
        }

        @Override
        public int hashCode() {
            // Consistent with equals; for example, viewId 7 and a source hash of 100 give 7 * 31 +
            // 100 = 317.
            return viewId * 31 + sourceId.hashCode();
        }
    }

    private void addTarget(RemoteViewTarget target) {
        synchronized (targets) {
            targets.add(target);
        }
    }

    private void removeTarget(RemoteViewTarget target) {
        synchronized (targets) {
            targets.remove(target);
        }
    }

    /**
     * Queues the cover load on the UI thread as Picasso requires; a RuntimeException thrown by
     * into is dropped without logging.
     */
    private void loadCover(String sourceId, RequestCreator requestCreator, RemoteViews rv, Notification notification) {
        Executor.runInUIThreadAsync(() -> {
            try {
                requestCreator.into(new RemoteViewTarget(sourceId, notification, rv, R.id.thumbnail));
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Low-importance channel with no lights or vibration, public on the lock screen, using the
     * name as both id and visible name.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createChannel(String channelName) {
        NotificationChannel channel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        final NotificationManager notificationManager = PackageUtils.getAppContext().getSystemService(NotificationManager.class);

        // getSystemService may return null; the channel object is then returned and cached even
        // though it was never registered.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        return channel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getChannel(String channelName) {
        // Locking the map makes get-or-create atomic, so concurrent callers get one channel per
        // name.
        synchronized (channelMap) {
            NotificationChannel channel = channelMap.get(channelName);

            if (channel == null) {
                channel = createChannel(channelName);
                channelMap.put(channelName, channel);
            }

            return channel;
        }
    }

    /**
     * Below API 26 there are no channels and "" is returned; NotificationCompat.Builder ignores
     * the id on those versions.
     */
    public String initChannel(String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getChannel(channelName).getId();
        } else {
            return "";
        }
    }

    /**
     * Custom-layout path. Pending image loads for the previous notification are cancelled first.
     * Building runs on a background thread, and the cursor is closed in the finally block, so
     * callers must pass a cursor they will not use again.
     */
    public void showSystemNotification(ContentsCursor contentsCursor, boolean isOnGoing) {
        if (!canShowNotification) {
            return;
        }

        resetLastNotification();
        Executor.runInBackgroundAsync(() -> {
            try {
                String channelId = initChannel(CHANNEL_ID);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mediaPlayerService, channelId);
                builder.setOngoing(isOnGoing);
                builder.setSmallIcon(R.drawable.player);
                builder.setWhen(0);
                builder.setContentTitle(contentsCursor.getName());
                builder.setContentText(contentsCursor.getId3Artist());
                builder.setAutoCancel(false);
                // Swiping the notification away fires the same close broadcast as the close
                // button.
                builder.setDeleteIntent(closeIntent.get());
                // A fresh content intent is built here instead of the cached notificationIntent;
                // FLAG_CANCEL_CURRENT replaces the earlier PendingIntent with request code 0.
                builder.setContentIntent(PendingIntent.getActivity(mediaPlayerService,
                        0, new Intent(PackageUtils.getAppContext(), SplashActivity.class),
                        PackageUtils.getImmutableFlags(PendingIntent.FLAG_CANCEL_CURRENT)));
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
                }

                //  Notification content
                RemoteViews rv = new RemoteViews(mediaPlayerService.getPackageName(), R.layout.notification_player);
                // The notification is built before the views are filled so that the same object
                // can be handed to the image targets, which re-post it once a bitmap arrives.
                builder.setContent(rv);
                Notification notification = builder.build();
                setRemoteViewsControls(rv, contentsCursor, false, notification);

                //  Extended notification content
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The extended layout is attached as bigContentView and filled with isExtended
                    // set, which adds the blurred background and the fixed colours.
                    RemoteViews rvExtended = new RemoteViews(mediaPlayerService.getPackageName(), R.layout.notification_player_big);
                    notification.bigContentView = rvExtended;
                    setRemoteViewsControls(rvExtended, contentsCursor, true, notification);
                }

                // Posted through the throttled UI call; later image loads re-post this same
                // object.
                showNotification(notification, isOnGoing);
            } finally {
                // Runs even when building throws, so the cursor is always released.
                contentsCursor.close();
            }
        });
    }

    /**
     * MediaStyle path: builds in the background and posts through a throttled UI call with the
     * same id and throttle key as showNotification. It does not set lastNotification or
     * lastIsOnGoing, so updateIfNotForeground only sees custom-layout notifications.
     */
    public void showMediaStyleNotification(ContentsCursor current, boolean isOnGoing) {
        if (!canShowNotification) {
            return;
        }

        Executor.runInBackground(() -> {
            NotificationCompat.Builder builder = NotificationBuilderCreator.getInstance().newAudioNotificationBuilder();
            builder.setOngoing(isOnGoing);
            createMediaStyleNotification(builder, current,
                    OnResult.doIfPresent(notification -> {
                        // Reached only when a notification was produced.
                        Executor.runInUIThreadThrottle(() -> {
                            MediaPlayerService mps = MediaPlayerService.getInstance();
                            mps.startForeground(NOTIFICATION_ID_AUDIO, notification);
                        }, "AudioNotification", 500);
                    }));
        });
    }

    /**
     * Requests the small cached thumbnail and reports either its bitmap or empty to the callback.
     */
    public static void getThumbnail(ContentsCursor contentsCursor, OnResult<Bitmap> bitmap) {
        ThumbnailDownloader.getInstance().requestThumbnail(contentsCursor.getSourceId(), contentsCursor.getCacheType(), CacheFileType.THUMBNAIL_SMALL, o -> o
                .doIfPresent(ti -> bitmap.of(ti.getBitmap()))
                .doIfEmpty(bitmap::empty));
    }

    /**
     * Returns the cached colour for the id when present; otherwise it runs Palette on the bitmap
     * with black as the fallback, reports the colour, then caches it. Both branches report before
     * returning.
     */
    private static void getDominantColor(String sourceId, Bitmap bitmap, OnResult<Integer> color) {
        Integer dominant = sDominantColors.get(sourceId);

        if (dominant != null) {
            color.of(dominant);
        } else {
            dominant = Palette.from(bitmap)
                    .generate()
                    .getDominantColor(Color.BLACK);
            color.of(dominant);
            sDominantColors.put(sourceId, dominant);
        }
    }

    private void createMediaStyleNotification(NotificationCompat.Builder builder, ContentsCursor contentsCursor, OnResult<Notification> notification) {
        // Everything below runs in the thumbnail callback, so the notification is produced only
        // once the thumbnail result arrives, on whatever thread delivers it.
        getThumbnail(contentsCursor, bitmap -> {
            // Stays black unless a thumbnail gives a dominant colour; getDominantColor reports
            // synchronously, so the colour is set before setColor reads it.
            AtomicInteger color = new AtomicInteger(Color.BLACK);

            bitmap.doIfPresent(b -> {
                getDominantColor(contentsCursor.getSourceId(), b, OnResult.doIfPresent(color::set));
                builder.setLargeIcon(b);
            }).doIfEmpty(() -> builder.setLargeIcon(ViewUtils.drawableToBitmap(ViewUtils.getDrawable(R.drawable.placeholder))));

            builder.setSmallIcon(R.drawable.player);
            builder.setWhen(0);

            String title = contentsCursor.getId3TitleIfExists();
            String artist = contentsCursor.getId3Artist();
            String album = contentsCursor.getId3Album();

            builder.setContentTitle(title);
            builder.setContentText(artist);
            builder.setSubText(album);

            // The cancel button sends the same close broadcast as the close action.
            androidx.media.app.NotificationCompat.MediaStyle style =
                    new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(closeIntent.get());

            builder.setStyle(style);

            // Colourised with the dominant colour, or black when there is no thumbnail.
            builder.setColorized(true);
            builder.setColor(color.get());

            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            builder.setContentIntent(getNotificationIntent());

            addNotificationActions(builder, style, contentsCursor);

            notification.of(builder.build());
        });
    }

    /**
     * Adds prev, play/pause, next and close in that order, then lists the first three that were
     * added for the compact view. Both suppliers return true here, so prev and next are always
     * added and the compact view gets [0, 1, 2].
     */
    private void addNotificationActions(NotificationCompat.Builder builder, androidx.media.app.NotificationCompat.MediaStyle style, ContentsCursor contentsCursor) {
        SuspendValue<Boolean> hasPrev = SuspendValue.of(() -> true);
        SuspendValue<Boolean> hasNext = SuspendValue.of(() -> true);

        // Pause is offered while playing or preparing, and play otherwise.
        boolean isPlayingOrPreparing = MediaPlayerService.getInstance().isPlayingOrPreparing();

        NotificationCompat.Action btnPlayPause = (isPlayingOrPreparing ? actionPause : actionPlay).get();
        NotificationCompat.Action btnPrev = hasPrev.get() ? actionPrev.get() : null;
        NotificationCompat.Action btnNext = hasNext.get() ? actionNext.get() : null;
        NotificationCompat.Action btnClose = actionClose.get();

        // The receiver must be registered for taps on these actions to be handled.
        registerButtonListener();

        // Starts at -1 so the first action added gets index 0.
        AtomicInteger nextButton = new AtomicInteger(-1);
        int iPrev, iPlayPause, iNext;

        iPrev = addAction(builder, nextButton, btnPrev);
        iPlayPause = addAction(builder, nextButton, btnPlayPause);
        iNext = addAction(builder, nextButton, btnNext);
        addAction(builder, nextButton, btnClose);   //  will never be skipped

        style.setShowActionsInCompactView(getCompactActions(iPrev, iPlayPause, iNext));
    }

    // Keeps only the indices of actions that were actually added (non-negative), in order
    private static int[] getCompactActions(int... resultIndices) {
        // For example, indices (-1, 0, 1) with prev missing fill result as [0, 1, 0] with index 2,
        // and the copy trims it to [0, 1].
        int[] result = new int[resultIndices.length];
        int index = 0;

        for (int i : resultIndices) {
            if (i >= 0) {
                result[index++] = i;
            }
        }

        return Arrays.copyOf(result, index);
    }

    /**
     * Adds a non-null action and returns its position among the added actions; a null action adds
     * nothing and returns -1, so later actions keep consecutive indices.
     */
    private static int addAction(NotificationCompat.Builder builder, AtomicInteger nextButton, NotificationCompat.Action action) {
        if (action != null) {
            builder.addAction(action);
            return nextButton.incrementAndGet();
        }

        return -1;
    }

    private static PendingIntent getNotificationIntent() {
        return notificationIntent.get();
    }

    /**
     * Cancels every pending Picasso target on the UI thread, as cancelRequest requires, while
     * holding the list lock.
     */
    private void resetLastNotification() {
        Executor.runInUIThread(() -> {
            synchronized (targets) {
                for (final RemoteViewTarget target : targets) {
                    Picasso.with(mediaPlayerService).cancelRequest(target);
                }
            }
        });
    }

    /**
     * Every show and hide call shares the "AudioNotification" throttle key with the value 500.
     */
    private void showNotification(final Notification notification, boolean isOnGoing) {
        Executor.runInUIThreadThrottle(() -> showNotificationUI(notification, isOnGoing), "AudioNotification", 500);
    }

    /**
     * Makes sure the receiver exists, posts the notification as foreground under the fixed id with
     * failures handled by doSafe, then records the notification and flag for later re-posts.
     */
    private void showNotificationUI(final Notification notification, boolean isOnGoing) {
        Log.i(TAG, "showNotificationUI: isOnGoing=", isOnGoing);

        registerButtonListener();

        Executor.doSafe(() -> mediaPlayerService.startForeground(NOTIFICATION_ID_AUDIO, notification));

        lastNotification = notification;
        lastIsOnGoing.set(isOnGoing);
    }

    /**
     * Re-posts the last custom notification as ongoing if it was last shown as not ongoing, and
     * returns true; otherwise it does nothing and returns false. For example, after a non-ongoing
     * post, the first call re-posts with true and a second call returns false.
     */
    public boolean updateIfNotForeground() {
        Notification notification = lastNotification;

        if (notification != null && !lastIsOnGoing.get()) {
            showNotificationUI(notification, true);
            return true;
        }

        return false;
    }

    /**
     * Creates and registers the receiver for the five button actions only when none is held.
     */
    private void registerButtonListener() {
        if (notificationButtonsListener == null) {
            notificationButtonsListener = new NotificationButtonsListener(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction(NotificationButtonsListener.PAUSE);
            filter.addAction(NotificationButtonsListener.PLAY);
            filter.addAction(NotificationButtonsListener.NEXT);
            filter.addAction(NotificationButtonsListener.PREV);
            filter.addAction(NotificationButtonsListener.CLOSE);
            mediaPlayerService.registerReceiver(notificationButtonsListener, filter);
        }
    }

    public void unRegisterButtonListener() {
        if (notificationButtonsListener != null) {
            // The field is cleared afterwards so a later register call creates a fresh receiver.
            mediaPlayerService.unregisterReceiver(notificationButtonsListener);
            notificationButtonsListener = null;
        }
    }

    public void hideSystemNotification() {
        Executor.runInUIThreadThrottle(this::hideSystemNotificationUI, "AudioNotification", 500);
    }

    /**
     * Cancels pending image loads and drops the receiver but leaves the posted notification;
     * hideSystemNotificationUI also removes it.
     */
    public void onDeleteNotification() {
        resetLastNotification();
        unRegisterButtonListener();
    }

    public void hideSystemNotificationUI() {
        onDeleteNotification();
        // cancelAll followed by stopForeground(true) removes the foreground notification and takes
        // the service out of foreground.
        notificationManager.cancelAll();
        mediaPlayerService.stopForeground(true);
    }

    /**
     * Disabling hides the notification at once; enabling only lets the next show call through.
     */
    public void setCanShowNotification(boolean canShow) {
        canShowNotification = canShow;

        if (!canShow) {
            hideSystemNotification();
        }
    }

    /* UI styles synchro */
    private void changeElementByTheme(RemoteViews rv, int colorText, int colorTextInfo) {
        // The cache is keyed only by the text colour, and the info colour is applied directly each
        // time; the first call for a colour decodes and tints all five icons.
        ButtonsBitmaps bitmapsByTheme = buttonsBitmapsMap.get(colorText);

        if (bitmapsByTheme == null) {
            bitmapsByTheme = new ButtonsBitmaps();
            bitmapsByTheme.play = getColoredBitmap(R.drawable.player_play, colorText);
            bitmapsByTheme.pause = getColoredBitmap(R.drawable.player_pause, colorText);
            bitmapsByTheme.next = getColoredBitmap(R.drawable.player_next, colorText);
            bitmapsByTheme.back = getColoredBitmap(R.drawable.player_back, colorText);
            bitmapsByTheme.close = getColoredBitmap(R.drawable.ic_dialog_close_dark, colorText);

            buttonsBitmapsMap.put(colorText, bitmapsByTheme);
        }

        rv.setTextColor(R.id.trackName, colorText);
        rv.setTextColor(R.id.artist, colorTextInfo);

        rv.setImageViewBitmap(R.id.play, bitmapsByTheme.play);
        rv.setImageViewBitmap(R.id.pause, bitmapsByTheme.pause);
        rv.setImageViewBitmap(R.id.playNext, bitmapsByTheme.next);
        rv.setImageViewBitmap(R.id.playPrev, bitmapsByTheme.back);
        rv.setImageViewBitmap(R.id.close, bitmapsByTheme.close);
    }

    /**
     * Decodes the resource, draws it onto a same-size ARGB_8888 bitmap through a MULTIPLY colour
     * filter, then recycles the decoded original because only the copy is returned. MULTIPLY
     * scales each pixel by the colour: an opaque white pixel becomes exactly the colour, and
     * transparent pixels stay transparent.
     */
    private static Bitmap getColoredBitmap(int resId, int color) {
        Bitmap bmpOriginal = BitmapFactory.decodeResource(PackageUtils.getAppContext().getResources(), resId);
        Bitmap bmpColored = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpColored);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        canvas.drawBitmap(bmpOriginal, 0, 0, paint);

        if (!bmpOriginal.isRecycled()) {
            bmpOriginal.recycle();
        }

        return bmpColored;
    }
}
