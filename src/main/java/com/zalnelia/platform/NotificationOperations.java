/*
 * Static hooks for notification rows, each taking a BatchOperation in the style of the other
 * operation classes. The class is marked deprecated, and none of the bodies adds anything to the
 * batch.
 */
package com.zalnelia.platform;

import com.zalnelia.client.CloudNotification;

@Deprecated
public class NotificationOperations {

    public static void insertNotification(CloudNotification data, boolean isSyncAdapter, BatchOperation operation) {
    }


    public static void updateNotification(String notificationSourceId, CloudNotification data, boolean isSyncAdapter, BatchOperation operation) {
    }

    public static void deleteNotification(long notificationId, boolean isSyncAdapter, BatchOperation operation) {
    }

    public static void trimNotifications(String[] excludeList, boolean isSyncAdapter, BatchOperation operation) {
    }

    public static void setTransactionFinished(long notificationId, int result, String resultText, BatchOperation operation) {
    }
}
