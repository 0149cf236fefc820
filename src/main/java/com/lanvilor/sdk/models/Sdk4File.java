package com.lanvilor.sdk.models;

import java.util.Date;

/**
 * File record; id3 is present when requested with addFields=id3.
 */
public class Sdk4File extends Sdk4Object {
    private String id;
    private String name;
    private String status;
    private String ownerId;
    private String parentId;
    private String downloadPage;
    private String md5;
    private String mimeType;
    private String path;
    private String virusScanResult;
    private Date modified;
    private long size;
    private Id3 id3;

    public static class Id3 {
        private int track;
        private int year;
        private String genre;
        private String album;
        /**
         * Length in milliseconds.
         */
        private int length;
        private float preciseLength;
        private int bitrate;
        private int samplerate;
        private String artist;
        private String title;

        public int getTrack() {
            return track;
        }

        public int getYear() {
            return year;
        }

        public String getGenre() {
            return genre;
        }

        public String getAlbum() {
            return album;
        }

        public int getLength() {
            return length;
        }

        public float getPreciseLength() {
            return preciseLength;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getSamplerate() {
            return samplerate;
        }

        public String getArtist() {
            return artist;
        }

        public String getTitle() {
            return title;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getDownloadPage() {
        return downloadPage;
    }

    public String getMd5() {
        return md5;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getVirusScanResult() {
        return virusScanResult;
    }

    public Date getModified() {
        return modified;
    }

    public long getSize() {
        return size;
    }

    public Id3 getId3() {
        return id3;
    }
}
