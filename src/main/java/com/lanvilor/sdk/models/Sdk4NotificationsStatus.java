/*
 * Holds seen, read and new counters for each of eight notification kinds and sums them across the
 * kinds. Both public counters feed one private routine that walks the categories and adds the
 * selected counters.
 */
package com.lanvilor.sdk.models;

import com.google.gson.annotations.SerializedName;

public class Sdk4NotificationsStatus{
    public Status comment;
    public Status fileShared;
    public Status folderShared;
    public Status backgroundFileCreated;
    public Status messageReceived;
    public Status accessRequested;
    public Status friendJoined;
    public Status backgroundImportFinished;

    public static class Status {
        public long seen;
        public long read;
        /**
         * new is a Java keyword, so Gson's SerializedName maps the JSON key "new" onto _new.
         */
        @SerializedName("new") public long _new;
    }

    public long getNotificationsCount() {
        return getNotificationsCount(true, true, true);
    }
    public long getNewNotificationsCount() {
        return getNotificationsCount(false, false, true);
    }

    /**
     * Null categories are skipped. Example: fileShared with seen 2, read 1 and new 3, and all
     * others null, gives 6 for the full count and 3 for new only.
     */
    private long getNotificationsCount(boolean withSeen, boolean withRead, boolean withNew) {
        if (!withSeen && !withRead && !withNew) throw new IllegalArgumentException("One of arguments should be true.");
        long count = 0;
        Status[] statuses = new Status[] {
                fileShared,
                folderShared,
                comment,
                backgroundFileCreated,
                messageReceived,
                accessRequested,
                friendJoined,
                backgroundImportFinished,
        };

        for (Status status: statuses) {
            if (status != null) {
                if (withSeen) {
                    count += status.seen;
                }
                if (withRead) {
                    count += status.read;
                }
                if (withNew) {
                    count += status._new;
                }
            }
        }
        return count;
    }
}
