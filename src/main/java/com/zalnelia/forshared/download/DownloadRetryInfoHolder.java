/*
 * Schedules delayed download retries and hands each due one to a registered callback. addInfo
 * records a source id with its destination and attempt count, then posts a check to the main
 * thread after the delay. removeInfo and clearInfos drop entries, so a pending check finds nothing
 * and skips. The map and the static lock are shared by the posting thread and the main-thread
 * check, and nothing is scheduled until setDownloadRetryCallback has been called.
 */
package com.zalnelia.forshared.download;

import android.os.Handler;
import android.os.Looper;

import com.zalnelia.utils.Log;

import java.util.LinkedHashMap;

public class DownloadRetryInfoHolder {

    private static final int RETRY_LIMIT = 3;
    private static final long RETRY_DELAY = 3000;
    /**
     * Static, so the lock is shared by every instance, not just this one.
     */
    private static final Object mLock = new Object();

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LinkedHashMap<String, DownloadRetryInfo> mDownloadRetryInfo = new LinkedHashMap<String, DownloadRetryInfo>();
    private IDownloadRetryCallback mDownloadRetryCallback;

    public void addInfo(final String sourceId, final String destination) {
        synchronized (mLock) {
            if(mDownloadRetryCallback == null) {
                Log.i("DownloadRetryInfoHolder", "No callback to process retry");
                return;
            }
            int retryCount = 0;
            if (mDownloadRetryInfo.containsKey(sourceId)) {
                // Each repeat call for the same id bumps the count: calls one to three store 0, 1
                // and 2, and a fourth computes 3, fails the limit and leaves the id removed.
                retryCount = mDownloadRetryInfo.get(sourceId).mRetryCount + 1;
                mDownloadRetryInfo.remove(sourceId);
            }
            if(retryCount < RETRY_LIMIT) {
                mDownloadRetryInfo.put(sourceId, new DownloadRetryInfo(sourceId, destination, retryCount));
                mHandler.postDelayed(new Runnable() {
                    final String id = sourceId;
                    @Override
                    public void run() {
                        // The entry is looked up at run time, so the retry uses the latest
                        // destination and is skipped if the id was removed meanwhile.
                        final DownloadRetryInfo downloadRetryInfo = mDownloadRetryInfo.get(id);
                        if(downloadRetryInfo != null) {
                            doRetry(downloadRetryInfo);
                        }
                    }
                }, RETRY_DELAY);
            }
        }
    }

    public void removeInfo(String sourceId) {
        synchronized (mLock) {
            mDownloadRetryInfo.remove(sourceId);
        }
    }

    public void clearInfos() {
        synchronized (mLock) {
            mDownloadRetryInfo.clear();
        }
    }

    public void doRetry(DownloadRetryInfo downloadRetryInfo) {
        if(mDownloadRetryCallback != null) {
            mDownloadRetryCallback.onRetry(downloadRetryInfo);
        }
    }

    public void setDownloadRetryCallback(IDownloadRetryCallback downloadRetryCallback) {
        this.mDownloadRetryCallback = downloadRetryCallback;
    }

    public class DownloadRetryInfo {
        String mSourceId;
        String mDestination;
        int mRetryCount;
        public DownloadRetryInfo(String sourceId, String destination, int retryCount) {
            mSourceId = sourceId;
            mDestination = destination;
            mRetryCount = retryCount;
        }

        public String getSourceId() {
            return mSourceId;
        }
        public String getDestination() {
            return mDestination;
        }
        public void setmDestination(String mDestination) {
            this.mDestination = mDestination;
        }
    }

    public interface IDownloadRetryCallback {
        public void onRetry(DownloadRetryInfo downloadRetryInfo);
    }
}
