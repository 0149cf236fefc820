/*
 * Drives uploads on a single background thread: each loop picks the first waiting upload whose
 * type is not paused, sends it and stores the outcome, sleeping on a condition variable when the
 * queue is empty or the device is offline. Pause, cancel and resume arrive from other threads. For
 * the upload in progress they only set a shared stop status, which the chunk stream checks before
 * every read, so the transfer fails and the worker itself records the requested status. Progress,
 * status and the finished file flow back through the service's store and broadcasts.
 */
package com.lanvilor.sdk.upload;

import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.sdk.ForsharedApi;
import com.lanvilor.sdk.apis.UploadsRequestBuilder;
import com.lanvilor.sdk.client.ConnectivityUtils;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.upload.exceptions.UploadEmptyDataException;
import com.lanvilor.sdk.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.EnumSet;

/**
 * Runs the waiting uploads one after another, in priority order, skipping paused upload types.
 * An upload is created on the upload host (init) and its file sent in chunks of
 * {@link UploadConfig#getMaxSegmentSize()}; an upload that has an id continues at the offset the
 * server reports. Sleeps until woken when there is nothing to do or no connection.
 */
public class UploadWorkerThread extends Thread {

    private static final String TAG = "UploadWorkerThread";
    /**
     * First page size for the queue scan; it doubles whenever a full page holds only uploads of
     * paused types.
     */
    private static final int QUEUE_SCAN_SIZE = 64;

    private final UploadService mService;
    private final ConditionVariable mWakeUp = new ConditionVariable(false);
    private volatile boolean mShutdown = false;
    /**
     * The upload being sent; stop calls on other threads read it to choose between interrupting
     * the transfer and editing its stored row.
     */
    private volatile UploadInfo mActiveUpload;
    /**
     * Status that pause, cancel or shutdown asked for the active upload; null while it may go on.
     */
    private volatile UploadInfo.UploadStatus mStopStatus;

    public UploadWorkerThread(UploadService service) {
        super(TAG);
        mService = service;
    }

    public void wakeUp() {
        mWakeUp.open();
    }

    /**
     * Stops the worker; an upload in progress goes back to the queue.
     */
    public void shutdown() {
        mShutdown = true;
        // A transfer in progress sees this at its next read and is stored back as queued rather
        // than failed.
        mStopStatus = UploadInfo.UploadStatus.IN_QUEUE;
        mWakeUp.open();
    }

    @Override
    public void run() {
        while (!mShutdown) {
            // Closed before the scan, so a wake-up during the scan is not lost.
            mWakeUp.close();
            final UploadInfo upload = nextUpload();
            if (upload == null) {
                // Sleeps until wakeUp or shutdown opens the variable; the loop then rescans from
                // the start.
                mWakeUp.block();
            } else if (!ConnectivityUtils.isOnline(false)) {
                // The status is written and broadcast only when it changes, so repeated offline
                // loops do not send the same event again.
                setStatus(upload, UploadInfo.UploadStatus.WAIT_CONNECT);
                mWakeUp.block();
            } else {
                process(upload);
            }
        }
    }

    private UploadProvider getProvider() {
        return mService.getUploadProvider();
    }

    private UploadInfo nextUpload() {
        int limit = QUEUE_SCAN_SIZE;
        while (true) {
            // Each pass re-queries from the first upload with the larger limit. Example: 64 rows
            // all of paused types fill the page, so 128 are read; a page of 100 rows then means
            // the queue is exhausted, and null is returned.
            final UploadInfo[] uploads = getProvider().query(UploadInfo.UploadStatus.ACTIVE_STATUS, null, limit);
            for (UploadInfo upload : uploads) {
                if (!mService.getUploadConfig().isPaused(upload.getUploadType())) {
                    return upload;
                }
            }
            if (uploads.length < limit) {
                return null;
            }
            limit *= 2;
        }
    }

    private void process(UploadInfo upload) {
        // Cleared for each upload so that a stop aimed at an earlier transfer cannot abort this
        // one.
        mStopStatus = null;
        mActiveUpload = upload;
        try {
            upload(upload);
            upload.setFinished(new Date());
            upload.setStatus(UploadInfo.UploadStatus.COMPLETED);
            getProvider().update(upload);
            if (upload.getUploadedFile() != null) {
                mService.putUploadedFile(upload.getUploadId(), upload.getUploadedFile());
            }
            mService.sendStatusEvent(upload);
        } catch (Exception e) {
            // A requested stop decides first, whatever exception the interrupted transfer surfaced
            // as; next, an offline device parks the upload; only then is it a real error, with its
            // exception class and message stored.
            final UploadInfo.UploadStatus stopStatus = mStopStatus;
            if (stopStatus != null) {
                setStatus(upload, stopStatus);
            } else if (!ConnectivityUtils.isOnline(false)) {
                setStatus(upload, UploadInfo.UploadStatus.WAIT_CONNECT);
            } else {
                Log.e(TAG, "Upload fail: " + upload, e);
                upload.getErrorInfo()
                        .setErrorType(e.getClass().getName())
                        .setErrorMessage(e.getMessage());
                upload.setStatus(UploadInfo.UploadStatus.ERROR);
                getProvider().update(upload);
                mService.sendStatusEvent(upload);
            }
        } finally {
            mActiveUpload = null;
        }
    }

    private void upload(UploadInfo upload) throws Exception {
        final File file = new File(upload.getLocalFileName());
        // Missing or zero-length files throw here, before any request, and are handled by the
        // catch in process.
        if (!file.isFile()) {
            throw new FileNotFoundException(upload.getLocalFileName());
        }
        final long size = file.length();
        if (size == 0) {
            throw new UploadEmptyDataException();
        }
        upload.setSize(size);
        // The first start time is kept when a paused or interrupted upload is sent again.
        if (upload.getStarting() == null) {
            upload.setStarting(new Date());
        }
        setStatus(upload, UploadInfo.UploadStatus.STARTING);

        final UploadsRequestBuilder uploads = ForsharedApi.getInstance(mService).uploads();
        long offset;
        // An empty id means the upload was never created on the server: init makes it and returns
        // the file record that later goes to the service's map; otherwise the status call's range
        // supplies where to go on.
        if (TextUtils.isEmpty(upload.getUploadId())) {
            final Sdk4File created = uploads.init(upload.getName(), upload.getFolderId(), size);
            upload.setUploadId(created.getId());
            upload.setUploadedFile(created);
            offset = 0;
        } else {
            offset = getNextOffset(uploads.status(upload.getUploadId()));
        }
        upload.setProgress(offset);
        setStatus(upload, UploadInfo.UploadStatus.IN_WORK);

        // Each chunk reopens the file and skips to its offset. Example: a size of 2500 and a
        // segment of 1000 send lengths 1000, 1000 and 500 at offsets 0, 1000 and 2000; after each
        // chunk only the progress field is stored and broadcast.
        while (offset < size) {
            final long length = Math.min(mService.getUploadConfig().getMaxSegmentSize(), size - offset);
            final InputStream is = new ProgressInputStream(new FileInputStream(file), upload, offset);
            try {
                // skip is not overridden by the progress stream, so the skipped bytes pass
                // straight to the file stream and are not counted as sent; base already accounts
                // for them.
                if (is.skip(offset) != offset) {
                    throw new IOException("Cannot seek to " + offset + " in " + file);
                }
                uploads.upload(upload.getUploadId(), is, offset, length, size);
            } finally {
                Utils.closeStream(is);
            }
            offset += length;
            upload.setProgress(offset);
            getProvider().updateField(upload, UploadProvider.Field.PROGRESS);
            mService.sendProgressEvent(upload);
        }
    }

    /**
     * The status call answers with the Range the server holds, e.g. "bytes=0-1023", so the upload
     * goes on at 1024; no range means nothing is held yet.
     */
    static long getNextOffset(String range) {
        // Worked case: "bytes=0-" leaves an empty tail, parseLong throws, and the upload starts
        // again at 0, as it does for any range that cannot be parsed.
        if (TextUtils.isEmpty(range)) {
            return 0;
        }
        try {
            return Long.parseLong(range.substring(range.lastIndexOf('-') + 1).trim()) + 1;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setStatus(UploadInfo upload, UploadInfo.UploadStatus status) {
        if (upload.getStatus() != status) {
            upload.setStatus(status);
            getProvider().update(upload);
            mService.sendStatusEvent(upload);
        }
    }

    /**
     * The id is the upload's local id, matched against getLocalId, not the server's upload id.
     */
    public void pauseUpload(long uploadId) {
        stopUpload(uploadId, UploadInfo.UploadStatus.ACTIVE_STATUS, UploadInfo.UploadStatus.PAUSED);
    }

    public void cancelUpload(long uploadId) {
        stopUpload(uploadId, UploadInfo.UploadStatus.MAY_CANCEL_STATUS, UploadInfo.UploadStatus.CANCEL);
    }

    public void resumeUpload(long uploadId) {
        final UploadInfo upload = getProvider().query(uploadId);
        // Uploads outside MAY_RESUME_STATUS, or no longer stored, are left as they are, and the
        // worker is not woken.
        if (upload != null && UploadInfo.UploadStatus.MAY_RESUME_STATUS.contains(upload.getStatus())) {
            setStatus(upload, UploadInfo.UploadStatus.IN_QUEUE);
            wakeUp();
        }
    }

    /**
     * Pausing a type also keeps its new uploads waiting until the type is resumed.
     */
    public void pauseUpload(String uploadType) {
        mService.getUploadConfig().setPaused(uploadType, true);
        stopUploads(uploadType, UploadInfo.UploadStatus.ACTIVE_STATUS, UploadInfo.UploadStatus.PAUSED);
    }

    public void cancelUpload(String uploadType) {
        stopUploads(uploadType, UploadInfo.UploadStatus.MAY_CANCEL_STATUS, UploadInfo.UploadStatus.CANCEL);
    }

    public void resumeUpload(String uploadType) {
        mService.getUploadConfig().setPaused(uploadType, false);
        // Unpausing comes first because nextUpload skips a paused type even when its rows are
        // queued.
        getProvider().updateStatus(uploadType, UploadInfo.UploadStatus.MAY_RESUME_STATUS, UploadInfo.UploadStatus.IN_QUEUE);
        mService.sendListChangedEvent();
        wakeUp();
    }

    private void stopUpload(long uploadId, EnumSet<UploadInfo.UploadStatus> from, UploadInfo.UploadStatus to) {
        final UploadInfo active = mActiveUpload;
        if (active != null && active.getLocalId() == uploadId) {
            // The transfer stops at its next read and the worker stores the status.
            mStopStatus = to;
            return;
        }
        // Any other upload changes only if its stored status is in from; an id that is not found
        // is ignored.
        final UploadInfo upload = getProvider().query(uploadId);
        if (upload != null && from.contains(upload.getStatus())) {
            setStatus(upload, to);
        }
    }

    private void stopUploads(String uploadType, EnumSet<UploadInfo.UploadStatus> from, UploadInfo.UploadStatus to) {
        final UploadInfo active = mActiveUpload;
        // The active upload of that type is interrupted, and its stored rows are updated in one
        // store call; a single list-changed event replaces the per-upload status events.
        if (active != null && TextUtils.equals(active.getUploadType(), uploadType)) {
            mStopStatus = to;
        }
        getProvider().updateStatus(uploadType, from, to);
        mService.sendListChangedEvent();
    }

    /**
     * File stream of one chunk: reports progress every {@link UploadConfig#getUpdateProgressDelta()}
     * bytes and fails the transfer once the upload is asked to stop.
     */
    private class ProgressInputStream extends FilterInputStream {
        private final UploadInfo upload;
        private final long base;
        private long sent = 0;
        private long unreported = 0;

        ProgressInputStream(InputStream in, UploadInfo upload, long offset) {
            super(in);
            this.upload = upload;
            this.base = offset;
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads go through the array read so that the stop check and the byte
            // counting apply to them too.
            final byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Checked before each read, so a stop takes effect within one read of being asked,
            // even in the middle of a chunk.
            if (mStopStatus != null) {
                throw new InterruptedIOException("Upload stopped: " + mStopStatus);
            }
            final int read = super.read(b, off, len);
            if (read > 0) {
                sent += read;
                unreported += read;
                // Example: with a delta of 65536 and reads of 8192 bytes, progress is reported
                // after every eighth read; base plus sent gives the position in the whole file,
                // not in the chunk.
                if (unreported >= mService.getUploadConfig().getUpdateProgressDelta()) {
                    unreported = 0;
                    upload.setProgress(base + sent);
                    mService.sendProgressEvent(upload);
                }
            }
            return read;
        }
    }
}
