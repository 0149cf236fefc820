/*
 * Bus event that pairs a folder's source id with a download page string.
 */
package com.zalnelia.bus.events;

public class ShareFolderReadyEvent {
    public final String sourceId;
    public final String downloadPage;

    public ShareFolderReadyEvent(String sourceId, String downloadPage) {
        this.sourceId = sourceId;
        this.downloadPage = downloadPage;
    }
}
