package com.lanvilor.sdk.download.core.tasks;

import android.net.Uri;
import android.util.Log;

import com.lanvilor.sdk.client.HttpHeaders;
import com.lanvilor.sdk.download.Segment;
import com.lanvilor.sdk.download.SegmentProcessor;
import com.lanvilor.sdk.download.Task;
import com.lanvilor.sdk.download.core.DownloadKeepAlive;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.IDownloadController;
import com.lanvilor.sdk.exceptions.BadResponseException;
import com.lanvilor.sdk.exceptions.RestStatusCodeException;
import com.lanvilor.sdk.utils.BufferedRandomAccessFile;
import com.lanvilor.sdk.utils.Utils;

import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Response;

/**
 * Downloads one segment of a task into the temp file with a Range request, from
 * {@link Segment#getStartFrom()} to the segment's end (to the end of the file when the end is
 * unknown, -1). Runs while the task is DOWNLOADING; on leaving that state it keeps what it has
 * loaded and stops.
 */
public class SegmentTask implements ITaskRunnable {

    private static final String TAG = "SegmentTask";

    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Progress is saved and reported after each 512 KiB, as CopyFileTask does.
     */
    private static final int MIN_PROGRESS = 512 * 1024;

    private final IDownloadController downloadController;
    private final Task task;
    private final Segment segment;

    public SegmentTask(IDownloadController downloadController, Task task, Segment segment) {
        this.downloadController = downloadController;
        this.task = task;
        this.segment = segment;
    }

    @Override
    public Task getTask() {
        return task;
    }

    @Override
    public void run() {
        setState(DownloadState.DOWNLOADING);
        try {
            if (download()) {
                setState(DownloadState.COMPLETED);
            } else {
                // The segment takes WAIT_FOR_CONNECT when the task has that state, and PAUSED for
                // any other state the task has left to.
                setState(task.getDownloadState() == DownloadState.WAIT_FOR_CONNECT
                        ? DownloadState.WAIT_FOR_CONNECT
                        : DownloadState.PAUSED);
            }
        } catch (Exception e) {
            Log.e(TAG, "Segment " + segment + " fail: " + e.getMessage(), e);
            segment.setErrorInfo(new ErrorInfo(e));
            setState(DownloadState.ERROR);
        }
        // Progress is reported after every outcome, including an error.
        downloadController.downloadProgress(task);
    }

    private void setState(DownloadState state) {
        downloadController.setSegmentState(task, segment, state);
    }

    /**
     * @return true when the whole segment is in the file, false when the task left DOWNLOADING
     */
    private boolean download() throws Exception {
        final long startFrom = segment.getStartFrom();
        final long end = segment.getEnd();

        final HttpHeaders headers = new HttpHeaders();
        // The end is inclusive: start 1000 and end 1999 give "bytes=1000-1999", which is 1000
        // bytes. An end of -1 gives "bytes=1000-", which runs to the end of the file.
        headers.put("Range", "bytes=" + startFrom + "-" + (end >= 0 ? String.valueOf(end) : ""));
        headers.put("Connection", task.getKeepAlive() == DownloadKeepAlive.WITHOUT ? "close" : "Keep-Alive");

        // A direct download URL is used whenever the task has one.
        final Uri uri = task.hasDirectDownloadUrl() ? task.getDirectDownloadUrl() : task.getDownloadUrl();
        final Response response = downloadController.getCloudRequestExecutor().request(uri, headers);
        try {
            switch (response.code()) {
                case HttpURLConnection.HTTP_PARTIAL:
                    break;
                case HttpURLConnection.HTTP_OK:
                    // The whole file: usable only when the segment starts the file.
                    if (startFrom == 0) {
                        break;
                    }
                    // For a later segment, a full-file 200 would write the start of the file at
                    // this segment's offset.
                    throw new BadResponseException(new IllegalStateException("Range is ignored by " + uri));
                default:
                    throw RestStatusCodeException.fromResponse(response);
            }
            return write(response.body().byteStream(), startFrom, end);
        } finally {
            // The response is closed on every path; write also closes the body stream.
            response.close();
        }
    }

    private boolean write(InputStream is, long startFrom, long end) throws Exception {
        final BufferedRandomAccessFile file = new BufferedRandomAccessFile(task.getTmpFile(), "rw", BUFFER_SIZE);
        try {
            // Segments share one temp file, and each one writes only at its own offsets.
            file.seek(startFrom);
            final byte[] buffer = new byte[BUFFER_SIZE];
            long position = startFrom;
            long unreported = 0;
            // The end is inclusive, so a segment from 0 to 999 stops once position reaches 1000.
            while (end < 0 || position <= end) {
                // State is checked before each read, so a pause takes effect within one buffer.
                // Bytes already written stay in the file.
                if (task.getDownloadState() != DownloadState.DOWNLOADING) {
                    file.flush();
                    return false;
                }
                int read = is.read(buffer);
                if (read == -1) {
                    if (end < 0) {
                        break;
                    }
                    // If the end is known, reaching it early is an error, not a partial success.
                    throw new EOFException("Segment ends at " + position + ", expected " + end);
                }
                if (end >= 0) {
                    // Bytes past the end are dropped. With end 999 and position 990, a 64 KiB read
                    // is cut to 10 bytes.
                    read = (int) Math.min(read, end + 1 - position);
                }
                file.write(buffer, 0, read);
                position += read;

                // A resumed segment starts one byte before its loaded end, so only bytes past
                // the loaded size count.
                final long loaded = position - segment.getBegin();
                // Take begin 0 and a loaded size of 500, resumed from 499: after 100 bytes,
                // position is 599, loaded is 599 and added is 99.
                final long added = loaded - segment.getLoadedSize();
                if (added > 0) {
                    segment.setLoadedSize(loaded);
                    task.incLoadedSize(added);
                    unreported += added;
                }
                // 512 KiB is 524288 bytes, so with 64 KiB reads this runs at most once every 8
                // reads.
                if (unreported >= MIN_PROGRESS) {
                    // The bytes are on disk before the loaded size that counts them is saved.
                    file.flush();
                    SegmentProcessor.getInstance().updateSegmentLoadedSize(segment.getId(), segment.getLoadedSize());
                    downloadController.downloadProgress(task);
                    unreported = 0;
                }
            }
            // Every byte is in the file before true is returned.
            file.flush();
            return true;
        } finally {
            // Both the file and the body stream are closed on every path, including errors.
            Utils.closeStream(file);
            Utils.closeStream(is);
        }
    }
}
