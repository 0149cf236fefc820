/*
 * Wraps an Sdk4Notification array in a private field readable through a getter.
 */
package com.lanvilor.sdk.models;

public class Sdk4NotificationArray {
    private Sdk4Notification[] notifications;

    public Sdk4Notification[] getNotifications() {
        return notifications;
    }
}
