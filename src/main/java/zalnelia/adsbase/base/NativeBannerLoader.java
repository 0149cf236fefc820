/*
 * Serves native ads for one placement and layout to any number of banner slots through their
 * RequestAdListener. loadNext queues the caller's listener weakly. It then reuses a cached ad not
 * yet shown; failing that, it makes a real request through the subclass's makeRequest, but only if
 * more than REQUEST_TIMEOUT has passed since the last one, and otherwise it reuses any cached ad.
 * onAdLoaded gives each entry to the first queued listener still LOADING, builds its view on the
 * UI thread and records the view-to-entry pair in activeAdsMap. Unclaimed entries and entries from
 * reset views go to a bounded cache.
 */
package zalnelia.adsbase.base;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.zalnelia.executor.Executor;
import com.zalnelia.executor.ValueUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class NativeBannerLoader<T> {
    /**
     * When an add pushes the size past this, one entry is taken from the head. A shown entry is
     * destroyed; an unshown one goes back to the tail. For example, with 11 entries and a shown
     * head, 10 remain; with an unshown head, there are still 11.
     */
    private static final int MAX_CACHE_SIZE = 10; // More max cache items will be removed

    private static final String TAG = Log.getTag(NativeBannerLoader.class);

    /**
     * The minimum gap between real requests. lastRequested starts at 0, so the first check
     * measures elapsed time since boot.
     */
    private static final long REQUEST_TIMEOUT = TimeUnit.SECONDS.toMillis(70);

    private final AtomicLong lastRequested = new AtomicLong(0);

    /**
     * Weak references let a discarded banner's listener be collected; getAdListener skips the
     * cleared ones.
     */
    private final Queue<WeakReference<RequestAdListener>> queue = new ConcurrentLinkedQueue<>();
    private final Queue<NativeAdEntry<T>> cache = new ConcurrentLinkedQueue<>();
    /**
     * Maps each view handed out to its entry, by view identity, so impression and click lookups
     * and resetAdView can find it.
     */
    private final Map<View, NativeAdEntry<T>> activeAdsMap = new ConcurrentHashMap<>(32);

    private final String placementId;
    private final int layoutResId;

    public String getPlacementId() {
        return placementId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    abstract public View createAdView(Context context, NativeAdEntry<T> adEntry, RequestAdListener requestAdListener);

    abstract public void makeRequest();

    protected void onResetAdView(View adView) {
        // Nothing
    }

    public NativeBannerLoader(Context context, String placementId, int layoutResId) {
        this.placementId = placementId;
        this.layoutResId = layoutResId;
    }

    public void loadNext(RequestAdListener requestAdListener) {
        // The listener is queued before any cache attempt, so that onAdLoaded, including the cache
        // path, can find it. When no ad is served now, the listener waits for the next loaded
        // entry.
        queue.add(new WeakReference<>(requestAdListener));

        if (tryLoadFromCache(true)) {
            Log.w(TAG, "Load from cache. Exists not shown Ad.");
            return;
        }

        if (!checkRequestTimeout()) {
            Log.w(TAG, "Request Timeout. Try load from cache.");
            // Take any cached Ad, shown or not
            tryLoadFromCache(false);
            return;
        }

        Log.w(TAG, "Make new request");
        lastRequested.set(SystemClock.elapsedRealtime());
        makeRequest();
    }

    public NativeAdEntry<T> getNativeAdEntry(View adsView) {
        return activeAdsMap.get(adsView);
    }

    public void onAdLoaded(NativeAdEntry<T> adEntry) {
        // isAdUsed is the result of the nested doIfExists calls, and it is false when no LOADING
        // listener is found.
        boolean isAdUsed = Executor.getIfExists(getAdListener(), requestAdListener -> Executor.doIfExists(requestAdListener.getAdsLayout(), ads -> {
            adEntry.onInit(requestAdListener);
            Log.i(TAG, "onAdLoaded: ", adEntry.getNativeAd());
            Context context = ads.getContext();
            Executor.runInUIThreadAsync(() -> {
                View adView = createAdView(context, adEntry, requestAdListener);
                adEntry.setNativeAdViewRef(adView);
                // The pair is recorded before onLoad, so that click and impression lookups made by
                // the listener already resolve.
                activeAdsMap.put(adView, adEntry);
                requestAdListener.onLoad(adView);
            });
        }), false);

        // Use Ad for recycling
        if (!isAdUsed && addAdToCache(adEntry)) {
            // Trimming happens only when the entry was actually added.
            removeOldAdsFromCache();
        }
    }

    public boolean tryLoadFromCache(boolean isNotShownOnly) {
        // A cached entry goes through onAdLoaded like a fresh one; if no listener claims it, it
        // returns to the cache.
        return Executor.doIfExists(getCachedAd(isNotShownOnly), adEntry -> {
            Log.i(TAG, "Use cached Ad: ", getPlacementId(), "; isShown: ", adEntry.isShown(), "; In cache: ", cache.size());
            onAdLoaded(adEntry);
        });
    }

    private NativeAdEntry<T> getCachedAd(boolean isNotShownOnly) {
        // The lock makes scan-and-remove atomic against the other cache operations that also lock
        // it. Entries are scanned oldest first.
        synchronized (cache) {
            if (isNotShownOnly) {
                for (final Iterator<NativeAdEntry<T>> iterator = cache.iterator(); iterator.hasNext(); ) {
                    NativeAdEntry<T> adEntry = iterator.next();
                    if (adEntry.isShown()) {
                        continue;
                    }
                    iterator.remove();
                    return adEntry;
                }
                return null;
            }
            return cache.poll();
        }
    }

    private boolean addAdToCache(NativeAdEntry<T> adEntry) {
        // Entries whose alloyReuse is false are dropped: nothing is added and no trim follows.
        if (adEntry.alloyReuse()) {
            Log.i(TAG, "Add Ad to cache: ", placementId, "; IsShown: ", adEntry.isShown(), "; In cache: ", cache.size() + 1);
            synchronized (cache) {
                return cache.add(adEntry);
            }
        }
        return false;
    }

    private void removeOldAdsFromCache() {
        if (cache.size() > MAX_CACHE_SIZE) {
            Executor.doIfExists(getCachedAd(false), adEntry -> {
                if (adEntry.isShown()) {
                    adEntry.destroy();
                } else {
                    addAdToCache(adEntry);
                }
            });
        }
    }

    public RequestAdListener getAdListener() {
        RequestAdListener requestAdListener = null;
        // Polls and discards listeners until one is LOADING; cleared references give null and are
        // passed over. For example, a queue of [A paused, cleared, B loading, C] returns B and
        // leaves C queued. If the queue runs out first, the result is null.
        while (!queue.isEmpty() && (requestAdListener == null || requestAdListener.getLoadingState() != AdLoadingState.LOADING)) {
            requestAdListener = ValueUtils.getRef(queue.poll());
        }
        return requestAdListener != null && requestAdListener.getLoadingState() == AdLoadingState.LOADING ? requestAdListener : null;
    }

    private boolean checkRequestTimeout() {
        return (SystemClock.elapsedRealtime() - lastRequested.get()) > REQUEST_TIMEOUT;
    }

    public void resetAdView(View adView) {
        Log.d(TAG, "resetAdView: ", placementId);

        // The view is detached before the subclass hook and the recycling of its entry. A view not
        // in the map is only detached and passed to the hook.
        ViewUtils.detachView(adView);
        onResetAdView(adView);
        Executor.doIfExists(activeAdsMap.remove(adView), adEntry -> {
            adEntry.reset();
            // Use Ad instance again
            if (addAdToCache(adEntry)) {
                removeOldAdsFromCache();
            }
        });
    }

    public void destroy() {
        // Drops pending listeners and cached entries; views in activeAdsMap stay mapped until
        // resetAdView.
        queue.clear();
        synchronized (cache) {
            cache.clear();
        }
    }
}
