/*
 * Hands out NotificationCompat builders for three channels (default, info and audio) from one
 * lazily obtained instance. Before each builder is returned, the matching channel is obtained,
 * which creates and registers it with the system on Android O and later. On older versions no
 * channel object is made and the builder only carries the channel id string.
 */
package com.zalnelia.components;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.zalnelia.executor.SuspendValue;
import com.zalnelia.utils.AppContextWrapper;

public class NotificationBuilderCreator {

    private static final String NOTIFICATION_CHANNEL_ID_DEFAULT = "default";
    private static final String NOTIFICATION_CHANNEL_ID_INFO = "info";
    private static final String NOTIFICATION_CHANNEL_ID_AUDIO = "audio";

    private static final String NOTIFICATION_CHANNEL_NAME_DEFAULT = "General";
    private static final String NOTIFICATION_CHANNEL_NAME_INFO = "Information";
    private static final String NOTIFICATION_CHANNEL_NAME_AUDIO = "Audio";

    /**
     * The instance and each channel come from suppliers held in SuspendValue and are read with
     * get().
     */
    private static final SuspendValue<NotificationBuilderCreator> mInstance = new SuspendValue<>(NotificationBuilderCreator::new);
    /**
     * Default uses IMPORTANCE_DEFAULT, while info and audio both use IMPORTANCE_LOW and so also
     * get the quiet settings in createNotificationChannel.
     */
    private final SuspendValue<NotificationChannel> defaultChannel = new SuspendValue<>(() -> createNotificationChannel(NOTIFICATION_CHANNEL_ID_DEFAULT, NOTIFICATION_CHANNEL_NAME_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT));
    private final SuspendValue<NotificationChannel> infoChannel = new SuspendValue<>(() -> createNotificationChannel(NOTIFICATION_CHANNEL_ID_INFO, NOTIFICATION_CHANNEL_NAME_INFO, NotificationManager.IMPORTANCE_LOW));
    private final SuspendValue<NotificationChannel> audioChannel = new SuspendValue<>(() -> createNotificationChannel(NOTIFICATION_CHANNEL_ID_AUDIO, NOTIFICATION_CHANNEL_NAME_AUDIO, NotificationManager.IMPORTANCE_LOW));

    public static NotificationBuilderCreator getInstance() {
        return mInstance.get();
    }

    /**
     * The channel must exist before the builder is used for a notification on Android O and later,
     * so the ensure call comes first.
     */
    public NotificationCompat.Builder newInfoNotificationBuilder() {
        ensureInfoChannelCreated();
        return createNotification(NOTIFICATION_CHANNEL_ID_INFO);
    }

    public NotificationCompat.Builder newAudioNotificationBuilder() {
        ensureAudioChannelCreated();
        return createNotification(NOTIFICATION_CHANNEL_ID_AUDIO);
    }

    public NotificationCompat.Builder newDefaultBuilder() {
        ensureDefaultChannelCreated();
        return createNotification(NOTIFICATION_CHANNEL_ID_DEFAULT);
    }

    /**
     * Uses the application context, so a builder does not hold on to an activity.
     */
    private static NotificationCompat.Builder createNotification(String channelId) {
        return new NotificationCompat.Builder(AppContextWrapper.getAppContext(), channelId);
    }

    /**
     * Notification channels exist only from API 26 (Android O).
     */
    private static boolean useNotificationChannel() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Returns null below O. For low importance it also turns off lights and vibration and sets
     * private lock-screen visibility.
     */
    private static NotificationChannel createNotificationChannel(String channelId, String name, int importance) {
        if(useNotificationChannel()) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            if(importance == NotificationManager.IMPORTANCE_LOW) {
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            }
            // Registering an id that already exists does not create a second channel.
            createNotificationChannel(notificationChannel);
            return notificationChannel;
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(NotificationChannel channel) {
        NotificationManager notificationManager = AppContextWrapper.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The version check keeps NotificationChannel code from running below O, where the class does
     * not exist.
     */
    private void ensureDefaultChannelCreated() {
        if(useNotificationChannel()) {
            defaultChannel.get();
        }
    }

    private void ensureInfoChannelCreated() {
        if(useNotificationChannel()) {
            infoChannel.get();
        }
    }

    private void ensureAudioChannelCreated() {
        if(useNotificationChannel()) {
            audioChannel.get();
        }
    }
}
