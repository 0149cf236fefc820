/*
 * Wraps one native ad object T with its creation time, a weakly held view and one-way clicked and
 * shown flags; subclasses supply initialisation and destruction.
 */
package zalnelia.adsbase.base;

import android.os.SystemClock;
import android.view.View;

import com.zalnelia.executor.ValueUtils;

import java.lang.ref.WeakReference;

public abstract class NativeAdEntry<T> {
    private final T nativeAd;
    private WeakReference<View> nativeAdViewRef;
    private boolean isClicked = false;
    private boolean isShown = false;
    /**
     * elapsedRealtime at construction, unaffected by wall-clock changes.
     */
    private final long timestamp;

    public NativeAdEntry(T nativeAd) {
        this.nativeAd = nativeAd;
        this.timestamp = SystemClock.elapsedRealtime();
    }

    public T getNativeAd() {
        return nativeAd;
    }

    public abstract void onInit(RequestAdListener adsListener);

    public abstract void destroy();

    /**
     * Returns the entry's age rather than a limit: created at 5000 ms and read at 65000 ms gives
     * 60000.
     */
    public long getTimeout() {
        return SystemClock.elapsedRealtime() - timestamp;
    }

    public void setNativeAdViewRef(View adsContainer) {
        // Held weakly, so caching the entry does not keep the view alive.
        nativeAdViewRef = new WeakReference<>(adsContainer);
    }

    public View getNativeAdView() {
        return ValueUtils.getRef(nativeAdViewRef);
    }

    public void reset() {
        nativeAdViewRef = null;
    }

    /**
     * Reuse is allowed until the ad is clicked; being shown does not block it.
     */
    public boolean alloyReuse() {
        return !isClicked();
    }

    public void setClicked() {
        isClicked = true;
    }

    public void setShown() {
        isShown = true;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public boolean isShown() {
        return isShown;
    }
}
