/*
 * Wraps a MoPub NativeAd as a reusable entry for the shared native banner framework. onInit
 * attaches a listener that passes impressions and clicks on to the requesting RequestAdListener
 * through a weak reference. reset removes that listener and clears the ad from its view before the
 * base reset runs. Reuse is allowed only while the wrapped ad has not been destroyed.
 */
package zalnelia.banner;

import android.support.annotation.NonNull;
import android.view.View;

import com.mopub.nativeads.NativeAd;
import com.zalnelia.executor.Executor;

import java.lang.ref.WeakReference;

import zalnelia.adsbase.base.NativeAdEntry;
import zalnelia.adsbase.base.RequestAdListener;

public class MopubNativeAdEntry extends NativeAdEntry<NativeAd> {

    MopubNativeAdEntry(@NonNull NativeAd nativeAd) {
        super(nativeAd);
    }

    @Override
    public void onInit(@NonNull RequestAdListener listener) {
        getNativeAd().setMoPubNativeEventListener(new MoPubNativeEventListener(listener));
    }

    @Override
    public void destroy() {
        getNativeAd().destroy();
    }

    @Override
    public void reset() {
        getNativeAd().setMoPubNativeEventListener(null);
        // clear runs only when the entry has a non-null ad view, so an entry never bound to a view
        // skips it.
        Executor.doIfExists(getNativeAdView(), getNativeAd()::clear);
        super.reset();
    }

    @Override
    public boolean alloyReuse() {
        return super.alloyReuse() && !getNativeAd().isDestroyed();
    }

    private static class MoPubNativeEventListener implements NativeAd.MoPubNativeEventListener {

        /**
         * Held weakly, so once the requester is collected, impression and click callbacks are
         * dropped by doIfExists.
         */
        final private WeakReference<RequestAdListener> listenerRef;

        MoPubNativeEventListener(@NonNull RequestAdListener listener) {
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onImpression(View view) {
            Executor.doIfExists(listenerRef.get(), RequestAdListener::onImpression);
        }

        @Override
        public void onClick(View view) {
            Executor.doIfExists(listenerRef.get(), RequestAdListener::onClick);
        }
    }
}
