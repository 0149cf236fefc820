/*
 * Records a saved playback position for a file. The factories copy source id, path and size from
 * either a CloudFile or a local File, and canBeSaved decides whether a position is past the
 * per-type minimum worth keeping. PositionType converts to and from the integer codes 0 to 3.
 */
package com.zalnelia.client;

import com.zalnelia.utils.LocalFileUtils;

import java.io.File;

public class CloudPosition extends CloudObject {
    /**
     * Thresholds for canBeSaved: 600 for AUDIO and 300 for VIDEO, compared in whatever unit the
     * caller's position uses.
     */
    private final static int SAVE_LIMIT_AUDIO = 60 * 10;
    private final static int SAVE_LIMIT_VIDEO = 60 * 5;
    private String path;
    private long size;
    private PositionType positionType;
    private long position;
    private long total;

    public CloudPosition() { }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public PositionType getPositionType() {
        return positionType;
    }

    public void setPositionType(final PositionType positionType) {
        this.positionType = positionType;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(final long position) {
        this.position = position;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(final long total) {
        this.total = total;
    }

    /**
     * The position argument is unboxed, so a null position throws NullPointerException, while a
     * null total is stored as 0.
     */
    public static CloudPosition createCloudPosition(final CloudFile cloudFile, PositionType positionType, Long position, Long total) {
        final CloudPosition cloudPosition = new CloudPosition();
        cloudPosition.setSourceId(cloudFile.getSourceId());
        cloudPosition.setPath(cloudFile.getLocalPath());
        cloudPosition.setSize(cloudFile.getSize());
        cloudPosition.setPositionType(positionType);
        cloudPosition.setPosition(position);
        cloudPosition.setTotal(total != null ? total : 0);
        return cloudPosition;
    }

    public static CloudPosition createCloudPosition(final File localFile, PositionType positionType, Long position, Long total) {
        final CloudPosition cloudPosition = new CloudPosition();
        // The source id comes from LocalFileUtils, and File.length() gives 0 for a file that does
        // not exist.
        cloudPosition.setSourceId(LocalFileUtils.getSourceIdForLocalFile(localFile));
        cloudPosition.setPath(localFile.getAbsolutePath());
        cloudPosition.setSize(localFile.length());
        cloudPosition.setPositionType(positionType);
        cloudPosition.setPosition(position);
        cloudPosition.setTotal(total != null ? total : 0);
        return cloudPosition;
    }

    /**
     * Only strictly larger positions pass: an AUDIO position of 600 returns false and 601 returns
     * true. NONE and BOOK always return true, and a null type throws NullPointerException from the
     * switch.
     */
    public static boolean canBeSaved(final long position, final PositionType type) {
        switch (type) {
            case AUDIO:
                return position > SAVE_LIMIT_AUDIO;

            case VIDEO:
                return position > SAVE_LIMIT_VIDEO;
            default:
                return true;
        }
    }

    public enum PositionType {
        NONE(0),
        AUDIO(1),
        VIDEO(2),
        BOOK(3);

        private int value;

        PositionType(final int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Scans the constants in order, and any unknown code, such as 7, falls back to NONE.
         */
        public static PositionType fromInt(final int positionType) {
            for (PositionType type : values()) {
                if (type.toInt() == positionType) {
                    return type;
                }
            }
            return NONE;
        }
    }
}
