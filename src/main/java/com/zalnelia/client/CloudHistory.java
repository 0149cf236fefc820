/*
 * A plain mutable record of one history entry: an id, a HistoryTable.HistoryType, a time value,
 * source and parent ids, album and artist names and a local path, read and written through getters
 * and setters with no checks.
 */
package com.zalnelia.client;

import com.zalnelia.provider.tables.HistoryTable;

public class CloudHistory {
    /**
     * It stays 0 after the no-argument constructor; only the full constructor and set_id assign
     * it.
     */
    private long _id;
    private HistoryTable.HistoryType historyType;
    /**
     * A plain long; no unit or clock is enforced here.
     */
    private long historyTime;
    private String sourceId;
    private String parentId;
    private String albumName;
    private String artistName;
    private String localPath;

    /**
     * Leaves both longs at 0 and every reference field null until the setters fill them.
     */
    public CloudHistory() {

    }

    /**
     * Stores each argument as given; nothing is validated or trimmed, so nulls pass straight
     * through.
     */
    public CloudHistory(long _id, HistoryTable.HistoryType historyType, long historyTime, String sourceId, String parentId, String albumName, String artistName, String localPath) {
        this._id = _id;
        this.historyType = historyType;
        this.historyTime = historyTime;
        this.sourceId = sourceId;
        this.parentId = parentId;
        this.albumName = albumName;
        this.artistName = artistName;
        this.localPath = localPath;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public HistoryTable.HistoryType getHistoryType() {
        return historyType;
    }

    public void setHistoryType(HistoryTable.HistoryType historyType) {
        this.historyType = historyType;
    }

    public long getHistoryTime() {
        return historyTime;
    }

    public void setHistoryTime(long historyTime) {
        this.historyTime = historyTime;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Wraps each string field in single quotes and prints historyType through its own toString, so
     * a null sourceId appears as sourceId='null'.
     */
    @Override
    public String toString() {
        return "CloudHistory{" +
                "_id=" + _id +
                ", historyType=" + historyType +
                ", historyTime=" + historyTime +
                ", sourceId='" + sourceId + '\'' +
                ", parentId='" + parentId + '\'' +
                ", albumName='" + albumName + '\'' +
                ", artistName='" + artistName + '\'' +
                ", localPath='" + localPath + '\'' +
                '}';
    }
}
