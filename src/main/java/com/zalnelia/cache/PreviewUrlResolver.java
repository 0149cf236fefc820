/*
 * Resolves a source id to a preview Uri. The id first goes through CloudSourceIdResolver, then the
 * first match of isSoundCloudSourceId, isTeltaVikProvider or is4sharedSourceId picks the provider.
 * Results are cached in the static previewsMap, except for SoundCloud ids, which are resolved
 * every time. The listener form of resolve deduplicates concurrent requests: the first caller for
 * an id starts a background task, and later callers wait in mListeners until it finishes.
 * resolve(String) runs on the calling thread.
 */
package com.zalnelia.cache;

import android.net.Uri;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudSourceIdResolver;
import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.Api;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.soundcloud.SoundCloudWrapper;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PreviewUrlResolver {
    public interface Listener {
        void onResolveCompletion(String sourceId, Uri url);

        void onResolveError(String sourceId);
    }

    private static final String TAG = "PreviewUrlResolver";

    /**
     * Source ids with a background resolution in flight; guarded by lock together with mListeners.
     */
    private static final HashSet<String> mTasks = new HashSet<>(64);
    /**
     * Holds one waiting listener per id, so a later caller replaces an earlier one; guarded by
     * lock.
     */
    private static final Map<String, Listener> mListeners = new LinkedHashMap<>(64);
    /**
     * Async results are keyed by the unresolved itemSourceId, while resolve(String) keys by the
     * resolved sourceId.
     */
    private static final ConcurrentHashMap<String, Uri> previewsMap =
            new ConcurrentHashMap<>(64);
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Returns the shared PreviewUrlResolver_ instance bound to the application context.
     */
    public static PreviewUrlResolver getInstance() {
        return PreviewUrlResolver_.getInstance_(PackageUtils.getAppContext());
    }

    protected void resolveInBackground(final String itemSourceId,
                                       final Listener listener) {
        Executor.runInBackgroundAsync(() -> {
            Uri previewUrl = PreviewUrlResolver.this.resolvePreviewUrl(itemSourceId);
            Listener waiting;
            // Clearing the task and taking the waiting listener under one write lock means a
            // concurrent resolve either sees the task and registers, or sees it gone and checks
            // previewsMap.
            lock.writeLock().lock();
            try {
                mTasks.remove(itemSourceId);
                waiting = mListeners.remove(itemSourceId);
                if (previewUrl != null && !CloudObject.isSoundCloudSourceId(itemSourceId))
                    previewsMap.put(itemSourceId, previewUrl);
            } finally {
                lock.writeLock().unlock();
            }
            // When the waiting listener is the caller's own listener, it is dropped so it is not
            // notified twice.
            if (waiting == listener)
                waiting = null;
            // Callbacks run outside the lock, on the thread the Executor runs this task on.
            if (previewUrl != null) {
                if (listener != null) {
                    PreviewUrlResolver.this.onResolvingCompleted
                            (previewUrl, itemSourceId, listener);
                }
                if (waiting != null)
                    PreviewUrlResolver.this.onResolvingCompleted(previewUrl, itemSourceId, waiting);
            } else {
                if (listener != null)
                    PreviewUrlResolver.this.onResolvingError(itemSourceId, listener);
                if (waiting != null)
                    PreviewUrlResolver.this.onResolvingError(itemSourceId, waiting);
            }
        });
    }

    /**
     * On ForsharedSdkException the id is logged, registered with
     * CloudSourceIdResolver.addIgnoreSourceId, and null is returned.
     */
    private Uri resolveForsharedUrl(final String itemSourceId) {
        Uri result = null;
        try {
            result = Api.getInstance().files().getPreview(itemSourceId, true, null);
        } catch (ForsharedSdkException e) {
            Log.e(TAG, e.getMessage(), e);
            CloudSourceIdResolver.addIgnoreSourceId(itemSourceId);
        }
        return result;
    }

    private Uri resolveSoundCloudUrl(final String itemSourceId) {
        return SoundCloudWrapper.getInstance().getStreamUrl(
                CloudObject.getSoundCloudId(itemSourceId));
    }

    /**
     * Looks up the CloudFile by source id first, then by link source id. Returns null when neither
     * is found or its download page is empty.
     */
    private Uri resolveTeltaVikUrl(final String itemSourceId) {
        CloudFile teltaVikObject = FileProcessor
                .<CloudFile>getCloudFile(itemSourceId);
        if (teltaVikObject == null)
            teltaVikObject = FileProcessor
                    .<CloudFile>getCloudFileByLinkSourceID(itemSourceId);
        return teltaVikObject == null || StringUtils.isEmpty(teltaVikObject.getDownloadPage()) ?
                null : Uri.parse(teltaVikObject.getDownloadPage());
    }

    /**
     * An empty resolved id, or one that matches no provider check, yields null.
     */
    private Uri resolvePreviewUrl(final String itemSourceId) {
        Uri result = null;
        String sourceId = CloudSourceIdResolver.resolveSourceId(itemSourceId, true);
        if (!StringUtils.isEmpty(sourceId)) {
            if (CloudFile.isSoundCloudSourceId(sourceId))
                result = resolveSoundCloudUrl(sourceId);
            else if (CloudFile.isTeltaVikProvider(sourceId))
                result = resolveTeltaVikUrl(sourceId);
            else if (CloudObject.is4sharedSourceId(sourceId))
                result = resolveForsharedUrl(sourceId);
        }
        return result;
    }

    /**
     * Package-private hooks through which every listener notification passes.
     */
    void onResolvingCompleted(final Uri previewUrl, final String sourceId,
                              final Listener listener) {
        listener.onResolveCompletion(sourceId, previewUrl);
    }

    void onResolvingError(final String sourceId, final Listener listener) {
        listener.onResolveError(sourceId);
    }

    /**
     * A cached hit notifies the listener at once on the caller's thread. When a task is already
     * pending, the listener is queued; a null listener is simply not registered.
     */
    public void resolve(final String itemSourceId, final Listener listener) {
        Uri previewUrl = !CloudObject.isSoundCloudSourceId(itemSourceId) ?
                previewsMap.get(itemSourceId) : null;
        if (previewUrl != null) {
            if (listener != null)
                listener.onResolveCompletion(itemSourceId, previewUrl);
        } else {
            lock.writeLock().lock();
            try {
                if (mTasks.contains(itemSourceId)) {
                    if (listener != null)
                        mListeners.put(itemSourceId, listener);
                } else {
                    mTasks.add(itemSourceId);
                    // The write lock is released before starting the background task, so other
                    // callers are not blocked while it is scheduled.
                    lock.writeLock().unlock();
                    resolveInBackground(itemSourceId, listener);
                }
            } finally {
                // Unlocks only on paths that still hold the lock, since the new-task branch has
                // already released it.
                if (lock.isWriteLockedByCurrentThread())
                    lock.writeLock().unlock();
            }
        }
    }

    /**
     * Blocks the caller while it resolves the id and, on a cache miss, queries the provider, then
     * caches the result under the resolved id.
     */
    public Uri resolve(final String itemSourceId) {
        Uri result = null;
        String sourceId = CloudSourceIdResolver.resolveSourceId(itemSourceId, true);
        if (!StringUtils.isEmpty(sourceId)) {
            result = !CloudObject.isSoundCloudSourceId(sourceId) ?
                    previewsMap.get(sourceId) : null;
            if (result == null) {
                result = resolvePreviewUrl(sourceId);
                if (result != null && !CloudObject.isSoundCloudSourceId(sourceId))
                    previewsMap.put(sourceId, result);
            }
        }
        return result;
    }

}
