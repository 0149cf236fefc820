/*
 * Supplies download tuning values. Each is read from an integer resource of the running
 * DownloadService and falls back to a default derived from the processor count when the resource
 * is missing or not positive.
 */
package com.lanvilor.sdk.download;

import android.content.res.Resources.NotFoundException;

import com.lanvilor.sdk.R;

public class Config {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Defaults scale with cores. With 4 processors the segment pool is 5, the maximum pool 9,
     * segments per file 5 and the file pool 5.
     */
    private static final int DEFAULT_SEGMENTS_POOL_SIZE = CPU_COUNT + 1;
    private static final int DEFAULT_SEGMENT_MIN_SIZE = 2 * 1024 * 1024;//2m
    private static final int DEFAULT_SEGMENT_MAX_SIZE = 20 * 1024 * 1024;//20m
    private static final int MAXIMUM_SEGMENTS_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int DEFAULT_SEGMENTS_PER_FILE_MAX_COUNT = CPU_COUNT + 1;
    private static final int COUNT_DOWNLOAD_FILES = CPU_COUNT + 1;

    /**
     * Reaches resources through DownloadService.getInstance(), so the service must have been
     * created first. A zero or negative value is replaced by the default, just like a missing
     * resource.
     */
    private static int getIntRes(int resId, int defRes) {
        int ret = defRes;
        try {
            int value = DownloadService.getInstance().getResources().getInteger(resId);
            ret = value > 0 ? value : defRes;
        } catch (NotFoundException e) {
            //use default value
        }

        return ret;
    }

    public static int getPoolSizeForSegments() {
        return getIntRes(R.integer.pool_size_for_segments, DEFAULT_SEGMENTS_POOL_SIZE);
    }

    public static int getMaxPoolSizeForSegments() {
        return getIntRes(R.integer.max_pool_size_for_segments, MAXIMUM_SEGMENTS_POOL_SIZE);
    }

    public static int getMaxCountOfSegments() {
        return getIntRes(R.integer.max_count_of_segments, DEFAULT_SEGMENTS_PER_FILE_MAX_COUNT);
    }

    /**
     * The segment size limits are stored as int resources and widened to long on return.
     */
    public static long getMinSizeOfSegment() {
        return getIntRes(R.integer.min_size_of_segment, DEFAULT_SEGMENT_MIN_SIZE);
    }

    public static long getMaxSizeOfSegment() {
        return getIntRes(R.integer.max_size_of_segment, DEFAULT_SEGMENT_MAX_SIZE);
    }

    public static int getPoolSizeForFiles() {
        return getIntRes(R.integer.pool_size_for_files, COUNT_DOWNLOAD_FILES);
    }

}
