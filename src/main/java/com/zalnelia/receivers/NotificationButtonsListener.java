/*
 * Receives media-notification button broadcasts and turns each action into an AudioPlayer call off
 * the main thread. Each action string is the app package name plus a fixed suffix. A CLOSE action
 * also hides the system notification through the AudioNotification given at construction.
 */
package com.zalnelia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnelia.components.AudioNotification;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.PackageUtils;

public class NotificationButtonsListener extends BroadcastReceiver {

    private static final String TAG = "NotifButtonsListener";

    /**
     * Read once when the class loads; every action constant below is built from it.
     */
    public static final String PKG_NAME = PackageUtils.getPackageName();
    public static final String PLAY = PKG_NAME + ".media.notification.play";
    public static final String PAUSE = PKG_NAME + ".media.notification.pause";
    public static final String PREV = PKG_NAME + ".media.notification.prev";
    public static final String NEXT = PKG_NAME + ".media.notification.next";
    public static final String FAV = PKG_NAME + ".media.notification.fav";
    public static final String UNFAV = PKG_NAME + ".media.notification.unfav";
    public static final String CLOSE = PKG_NAME + ".media.notification.close";

    private final AudioNotification audioNotification;

    public NotificationButtonsListener(AudioNotification audioNotification) {
        this.audioNotification = audioNotification;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The whole dispatch runs as a background task, so onReceive returns before the player
        // reacts; actions are matched with endsWith, e.g. an action ending in PKG_NAME +
        // ".media.notification.next" calls playNextTrack.
        Executor.runInBackgroundAsync(() -> {
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            if (intent.getAction().endsWith(PAUSE)) {
                audioPlayer.pause();
            } else if (intent.getAction().endsWith(PLAY)) {
                audioPlayer.start();
            } else if (intent.getAction().endsWith(NEXT)) {
                audioPlayer.playNextTrack();
            } else if (intent.getAction().endsWith(PREV)) {
                audioPlayer.playPrevTrack();
            } else if (intent.getAction().endsWith(CLOSE)) {
                audioPlayer.stop();
                audioNotification.hideSystemNotification();
            }
        });
    }
}
