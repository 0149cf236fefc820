/*
 * Posts and cancels one Android status-bar notification for incoming cloud notifications.
 * updateNotification turns one CloudNotification, or a list of them, into a NotificationItem.
 * showNotification then renders that item with a launch intent, a one-shot delete broadcast to
 * ClearNotificationReceiver_, blue lights and an optional bundled sound. Every post and
 * clearNotifications use the same NOTIFICATION_ID, so each post replaces the previous notification
 * rather than stacking beside it. notificationsPrefs is not set here; it must be assigned before
 * the single-notification update runs, as SystemNotification_ does in init_.
 */
package com.zalnelia.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.zalnelia.ClearNotificationReceiver_;
import com.zalnelia.client.CloudNotification;
import com.zalnelia.lib.core.R;
import com.zalnelia.prefs.NotificationsPrefs_;
import com.zalnelia.utils.PackageUtils;

import java.io.Serializable;
import java.util.List;

public class SystemNotification {

    //region StaticFields
    public static final String KEY_PUSH_NOTIFICATION = "KEY_PUSH_NOTIFICATION";
    /**
     * Shared by notify and cancel; it is public and non-final, so any caller that changes it also
     * changes which notification clearNotifications removes.
     */
    public static int NOTIFICATION_ID = 777;
    private static final String ANDROID_RESOURCE = "android.resource://";
    /**
     * Request code for the delete PendingIntent; together with FLAG_ONE_SHOT it lets that
     * broadcast fire once.
     */
    private static final int REQUEST_CODE_DELETE = 16;
    //endregion

    //region Fields
    private NotificationManager mNotificationManager;
    /**
     * Package-private so that SystemNotification_ can inject it after construction.
     */
    NotificationsPrefs_ notificationsPrefs;
    //endregion

    //region Constructor
    public SystemNotification(Context context) {
        // The passed context is not used; the service comes from the application context held by
        // PackageUtils.
        mNotificationManager = (NotificationManager) PackageUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
    //endregion

    //region Public Methods
    private void showNotification(@NonNull final NotificationItem notificationItem) {
        Context context = PackageUtils.getAppContext();

        // Tapping the notification fires the launch PendingIntent that PackageUtils builds with
        // KEY_PUSH_NOTIFICATION as its argument.
        PendingIntent mainActionPendingIntent = PackageUtils.getLaunchPendingIntent(KEY_PUSH_NOTIFICATION);

        Intent deleteIntent = new Intent(context, ClearNotificationReceiver_.class);
        // Swiping the notification away broadcasts to ClearNotificationReceiver_ instead of
        // opening the app.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_DELETE,
                deleteIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context)
                .setSmallIcon(notificationItem.getSmallIcon())
                .setContentTitle(notificationItem.getContentTitle())
                .setContentText(notificationItem.getContentText())
                .setNumber(notificationItem.getNumber())
                .setAutoCancel(true)
                .setLights(Color.BLUE, 1000, 500)
                .setDeleteIntent(pendingDeleteIntent)
                .setContentIntent(mainActionPendingIntent);

        if(notificationItem.isUseSound()) {
            builder.setSound(Uri.parse(ANDROID_RESOURCE + context.getPackageName() + "/" + R.raw.notification));
        }

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Notification notification = builder.build();

        // Posting under the fixed id replaces whatever notification this class showed before.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    @SuppressWarnings("WeakerAccess")
    public void updateNotification(final CloudNotification notification) {
        NotificationItem notificationItem = new NotificationItem();
        notificationItem.setContentTitle(notification.getTitle());
        notificationItem.setContentText(notification.getBody());
        notificationItem.setNumber(0);
        notificationItem.setSmallIcon(CloudNotification.getImageForNotificationType(notification.getType()));
        // Sound plays only when the user preference, the app-wide property and a "messageReceived"
        // type are all true; every other type stays silent.
        notificationItem.setUseSound(notificationsPrefs.useSound().get()
                && PackageUtils.getAppProperties().notificationsSoundEnabled().get()
                && "messageReceived".equals(notification.getType()));

        showNotification(notificationItem);
    }

    public void updateNotification(final List<CloudNotification> notifications) {
        // Callers must pass at least one notification; null or empty input is rejected with
        // IllegalArgumentException.
        if (notifications == null || notifications.size() == 0) {
            throw new IllegalArgumentException("No cloud notifications to notify about.");
        }

        // A single item keeps its own title, body and sound rules; two or more collapse into a
        // silent summary whose number is the list size, e.g. 3 for three items.
        if (notifications.size() == 1) {
            updateNotification(notifications.get(0));
        } else {
            NotificationItem notificationItem = new NotificationItem();
            notificationItem.setContentTitle(PackageUtils.getString(R.string.new_notifications));
            notificationItem.setContentText("");
            notificationItem.setNumber(notifications.size());
            notificationItem.setSmallIcon(computeNotificationIcon(notifications));

            showNotification(notificationItem);
        }
    }

    public void clearNotifications() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
    //endregion

    //region Private Methods
    private static int computeNotificationIcon(List<CloudNotification> notifications) {
        // Uses the type-specific icon only when every notification shares the first one's type,
        // compared case-sensitively; types [a, a, a] give a's image, and [a, b, a] stops at b and
        // gives the default icon. The list must not be empty, because element 0 is read without a
        // check.
        final int NOTIFICATION_DEFAULT_ICON = R.drawable.notification;
        String resultMessageType = notifications.get(0).getType();
        boolean contains = true;

        for (int i = 1; i < notifications.size(); i++) {
            String type = notifications.get(i).getType();
            if (!resultMessageType.equals(type)) {
                contains = false;
                break;
            } else {
                resultMessageType = type;
            }
        }

        return contains ? CloudNotification.getImageForNotificationType(resultMessageType) : NOTIFICATION_DEFAULT_ICON;
    }
    //endregion =======================================================================

    //region Inner Classes
    public static class NotificationItem implements Serializable{
        String contentTitle;
        String contentText;
        int number;
        int smallIcon;
        boolean useSound;

        public NotificationItem() {
        }

        public String getContentTitle() {
            return contentTitle;
        }

        public void setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
        }

        public String getContentText() {
            return contentText;
        }

        public void setContentText(String contentText) {
            this.contentText = contentText;
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public int getSmallIcon() {
            return smallIcon;
        }

        public void setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
        }

        public boolean isUseSound() {
            return useSound;
        }

        public void setUseSound(boolean useSound) {
            this.useSound = useSound;
        }
    }
    //endregion =======================================================================
}
