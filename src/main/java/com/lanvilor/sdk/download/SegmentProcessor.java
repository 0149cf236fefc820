/*
 * Stores and reads a download task's byte-range segments in the download database, and decides how
 * a task's total size is split into ranges. createSegments calls getSegmentSize to choose a block
 * size, then inserts one row per inclusive [begin, end] range in a single Transaction. The query
 * methods turn provider cursors into Segment objects through cursorToSegment, and the write paths
 * build rows through convertToContentValues. All of them reach the provider through
 * DownloadService.getInstance(). Loaded-size progress from every segment goes onto one shared
 * Transaction, while whole-segment updates and deletes go either straight to the provider or
 * through a Transaction of their own.
 */
package com.lanvilor.sdk.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.tasks.ErrorInfo;
import com.lanvilor.sdk.download.database.DownloadProvider;
import com.lanvilor.sdk.download.database.SegmentCursor;
import com.lanvilor.sdk.download.database.Transaction;
import com.lanvilor.sdk.download.database.table.SegmentTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SegmentProcessor implements ISegmentProcessor {

    /**
     * Creates the single instance lazily on first call, with double-checked locking on the class
     * object.
     */
    public static SegmentProcessor getInstance() {
        if (instance == null) {
            synchronized (SegmentProcessor.class) {
                if (instance == null) {
                    instance = new SegmentProcessor();
                }
            }
        }
        return instance;
    }
    private static SegmentProcessor instance;
    private static final String TAG = "SegmentProcessor";

    /**
     * Every segment size is rounded up to a multiple of this 4096-byte unit.
     */
    private static final long ALIGNED_SIZE = 4 * 1024;
    private final ThreadFactory sThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 upward, so the first pool thread is "SegmentThread #1".
            return new Thread(runnable, "SegmentThread #" + mCount.getAndIncrement());
        }

    };
    private final ThreadPoolExecutor segmentExecutor;
    private final Transaction updateSegmentAsyncTransaction;

    private SegmentProcessor() {
        // Core and maximum sizes come from Config, and idle threads live for 60 seconds. Because
        // allowCoreThreadTimeOut is set below, even core threads exit after that idle time.
        segmentExecutor = new ThreadPoolExecutor(Config.getPoolSizeForSegments(),
                Config.getMaxPoolSizeForSegments(), 60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                sThreadFactory);
        // Loaded-size updates from every segment go onto this one Transaction, which is built once
        // per process with an auto-commit timeout of 1000.
        this.updateSegmentAsyncTransaction = new Transaction();
        this.updateSegmentAsyncTransaction.setAutoCommitTimeOut(1000);
        segmentExecutor.allowCoreThreadTimeOut(true);
    }

    public ThreadPoolExecutor getSegmentExecutor() {
        return segmentExecutor;
    }


    @Override
    public void clearForTest() {
    }

    @Override
    public Segment getSegment(final long segmentId) {
        DownloadProvider downloadProvider = DownloadService.getInstance().getDownloadProvider();
        Cursor queryCursor = downloadProvider.query(SegmentTable.CONTENT_URI(segmentId),
                null,
                null,
                null, null);
        if (queryCursor != null) {
            try {
                if (queryCursor.moveToFirst()) {
                    return cursorToSegment(new SegmentCursor(queryCursor));
                }
            } finally {
                queryCursor.close();
            }
        }

        return null;
    }

    /**
     * If totalSize is zero, negative or at most the minimum segment size, the minimum is returned.
     * Otherwise it counts how many maximum-size blocks the total needs. If that count is below the
     * maximum segment count, it spreads the total over the maximum count. For example, with a
     * total of 10,000,000, a maximum size of 1,048,576 and a maximum count of 16, the count is 10;
     * the total is spread over 16, and 625,000 rounds up to 626,688. Else the size is total/count,
     * aligned.
     */
    public static long getSegmentSize(long totalSize) {

        long result = Config.getMinSizeOfSegment();

        if (totalSize > 0 && totalSize > result) {

            long count = divCeil(totalSize, getAlignedSize(Config.getMaxSizeOfSegment()));

            if (count < Config.getMaxCountOfSegments()) {

                result = getAlignedSize(divCeil(totalSize, Config.getMaxCountOfSegments()));

                // When spreading over the maximum count gives blocks below the minimum, count
                // becomes the number of whole minimum-size blocks. This is at least 1 because
                // totalSize exceeds the minimum here.
                if (result < Config.getMinSizeOfSegment()) {
                    count = (int) (totalSize / Config.getMinSizeOfSegment());
                    result = 0;
                }
            } else {
                result = 0;
            }

            if (result == 0) {
                result = getAlignedSize(divCeil(totalSize, count));
            }
        }
        return result;
    }


    /**
     * Integer division rounded up, so 10 / 4 gives 3. b must not be zero.
     */
    private static long divCeil(long a, long b) {
        long result = a / b;

        if (a % b != 0) {
            result += 1;
        }
        return result;
    }

    /**
     * Rounds up to the next multiple of 4096: 5000 becomes 8192, and 8192 stays 8192.
     */
    private static long getAlignedSize(long size) {
        long result = size;
        if (size % ALIGNED_SIZE != 0) {
            result = divCeil(size, ALIGNED_SIZE) * ALIGNED_SIZE;
        }
        return result;
    }

    private void addSegmentToDB(Segment segment) {
        DownloadProvider downloadProvider = DownloadService.getInstance().getDownloadProvider();
        Uri uri = downloadProvider.insert(SegmentTable.CONTENT_URI(), convertToContentValues(segment));
        if (uri != null) {
            // The new row id is parsed from the last path segment of the returned Uri. If the
            // insert returns null, the segment keeps no id.
            segment.setId(Long.parseLong(uri.getLastPathSegment()));
        }
    }

    @Override
    public void createSegments(final Task task) {
        final long totalSize = task.getSize();
        if (totalSize > 0) {
            // Ranges are inclusive. With a total of 10,000 and a part size of 4096, the ranges are
            // [0,4095], [4096,8191] and [8192,9999]; the last one is clipped to totalSize - 1.
            final long partSize = getSegmentSize(totalSize);
            final Transaction transaction = new Transaction();
            long begin = 0;
            while (begin < totalSize) {
                Segment segment = new Segment(task.getId());
                segment.setLastUpdatedTime(System.currentTimeMillis());
                segment.setBegin(begin);

                long end = begin + partSize - 1;
                if (end >= totalSize) {
                    end = totalSize - 1;
                }

                segment.setEnd(end);

                Log.d(TAG, "Create segment: " + segment.toString());

                // These segments are only queued as inserts and never get ids. Callers read them
                // back with getSegmentsByTaskId.
                transaction.addInsert(SegmentTable.CONTENT_URI(), convertToContentValues(segment), null, null);

                begin = end + 1;
            }
            transaction.execute();
        } else {
            // When the size is unknown (zero or less), a single open segment with end -1 is
            // inserted directly, so its id is set.
            Segment segment = new Segment(task.getId());
            segment.setLastUpdatedTime(System.currentTimeMillis());
            segment.setBegin(0);
            segment.setEnd(-1);
            addSegmentToDB(segment);
        }

    }

    @Override
    public List<Segment> getSegmentsByTaskId(final Long taskId) {
        DownloadProvider downloadProvider = DownloadService.getInstance().getDownloadProvider();
        // taskId is unboxed, so it must be non-null. When there are no rows, a new empty list is
        // returned rather than null.
        Cursor queryCursor = downloadProvider.query(SegmentTable.CONTENT_URI(),
                null,
                "task_id=?",
                new String[]{String.valueOf(taskId.longValue())}, null);
        if (queryCursor != null) {

            try {
                if (queryCursor.moveToFirst()) {
                    List<Segment> segments = new ArrayList<>(queryCursor.getCount());
                    final SegmentCursor segmentCursor = new SegmentCursor(queryCursor);
                    do {
                        segments.add(cursorToSegment(segmentCursor));
                    } while (queryCursor.moveToNext());

                    return segments;
                }
            } finally {
                queryCursor.close();
            }
        }

        return new ArrayList<>();
    }

    @Override
    public List<Segment> getUnCompletedSegmentsByTaskId(final Long taskId) {
        DownloadProvider downloadProvider = DownloadService.getInstance().getDownloadProvider();
        // Same as getSegmentsByTaskId, except that rows whose state equals the COMPLETED state
        // value are excluded.
        Cursor queryCursor = downloadProvider.query(SegmentTable.CONTENT_URI(),
                null,
                "task_id=? AND state!=?",
                new String[]{String.valueOf(taskId.longValue()), String.valueOf(DownloadState.COMPLETED.getState())}, null);

        if (queryCursor != null) {
            try {
                if (queryCursor.moveToFirst()) {
                    List<Segment> segments = new ArrayList<>(queryCursor.getCount());
                    final SegmentCursor segmentCursor = new SegmentCursor(queryCursor);
                    do {
                        segments.add(cursorToSegment(segmentCursor));
                    } while (queryCursor.moveToNext());

                    return segments;
                }
            } finally {
                queryCursor.close();
            }
        }

        return new ArrayList<>();
    }

    @Override
    public void updateSegment(Segment segment) {

        // Stamps the time before building the row, so the stored last_updated_time reflects this
        // write. The update runs synchronously on the calling thread.
        segment.setLastUpdatedTime(System.currentTimeMillis());

        final Uri segmentUri = SegmentTable.CONTENT_URI(segment.getId());
        DownloadProvider downloadProvider = DownloadService.getInstance().getDownloadProvider();
        downloadProvider.update(segmentUri, convertToContentValues(segment), null, null);
    }


    /**
     * The update applies only while the row's state equals the ordinal of DOWNLOADING and the
     * stored loaded_size is below the new value. Because of this, a late or out-of-order report
     * can never lower loaded_size.
     */
    private final static String WHERE_LOADED_SIZE = "state = "
            + DownloadState.DOWNLOADING.ordinal()
            + " AND loaded_size < ?";

    @Override
    public void updateSegmentLoadedSize(final long segmentId, final long loadedSize) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("loaded_size", loadedSize);
        contentValues.put("last_updated_time", System.currentTimeMillis());

        // Only queued on the shared transaction, so the row changes when that transaction commits,
        // not when this method returns.
        updateSegmentAsyncTransaction.addUpdate(SegmentTable.CONTENT_URI(segmentId),
                contentValues,
                WHERE_LOADED_SIZE,
                new String[]{String.valueOf(loadedSize)});
    }

    @Override
    public void updateSegmentAsync(final Segment segment) {
        segment.setLastUpdatedTime(System.currentTimeMillis());

        // Each call gets its own Transaction, which is run with executeAsync.
        final Transaction transaction = new Transaction();

        transaction.addUpdate(SegmentTable.CONTENT_URI(segment.getId()),
                convertToContentValues(segment),
                null,
                null);

        transaction.executeAsync();
    }

    @Override
    public void deleteSegment(long segmentId) {
        final Uri segmentUri = SegmentTable.CONTENT_URI(segmentId);
        DownloadProvider downloadProvider = DownloadService.getInstance().getDownloadProvider();
        downloadProvider.delete(segmentUri, null, null);
    }

    @Override
    public void deleteSegments(List<Segment> segments) {
        // All deletes are batched into one transaction, one per segment id.
        final Transaction transaction = new Transaction();
        for (Segment segment : segments) {
            transaction.addDelete(SegmentTable.CONTENT_URI(segment.getId()),
                    null,
                    null);
        }
        transaction.execute();
    }

    @Override
    public void deleteSegments(Long taskId) {
        final Uri segmentUri = SegmentTable.CONTENT_URI();
        DownloadProvider downloadProvider = DownloadService.getInstance().getDownloadProvider();
        // Removes every segment row belonging to the task in a single provider call.
        downloadProvider.delete(segmentUri, "task_id=?", new String[]{taskId.toString()});
    }

    private static ContentValues convertToContentValues(Segment segment) {
        final ContentValues values = new ContentValues(16);

        // _ID is written only when the segment already has one, so a fresh segment lets the
        // provider assign it on insert.
        if (segment.getId() != null) {
            values.put(BaseColumns._ID, segment.getId());
        }

        values.put("task_id", segment.getTaskId());
        values.put("begin", segment.getBegin());
        values.put("end", segment.getEnd());
        values.put("loaded_size", segment.getLoadedSize());
        values.put("state", segment.getDownloadState().getState());
        values.put("last_updated_time", segment.getLastUpdatedTime());
        // A null ErrorInfo is stored as SQL NULL; otherwise its toString form is stored.
        values.put("error_info", segment.getErrorInfo() != null ? segment.getErrorInfo().toString() : null);

        return values;
    }

    private static Segment cursorToSegment(SegmentCursor cursor) {

        final Segment segment = new Segment(cursor.getTaskId());

        segment.setId(cursor.getId());

        segment.setDownloadState(cursor.getDownloadState());
        // The error text is parsed only for ERROR rows, so segments in any other state keep no
        // ErrorInfo, even if the column holds text.
        if (segment.getDownloadState() == DownloadState.ERROR) {
            segment.setErrorInfo(ErrorInfo.fromString(cursor.getErrorInfo()));
        }

        segment.setBegin(cursor.getBegin());
        segment.setEnd(cursor.getEnd());
        segment.setLoadedSize(cursor.getLoadedSize());
        segment.setLastUpdatedTime(cursor.getLastUpdatedTime());

        return segment;
    }

}
