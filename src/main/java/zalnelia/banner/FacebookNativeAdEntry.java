package zalnelia.banner;

import android.support.annotation.NonNull;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.zalnelia.executor.Executor;

import java.lang.ref.WeakReference;

import zalnelia.adsbase.base.NativeAdEntry;
import zalnelia.adsbase.base.RequestAdListener;

/**
 * Wraps a loaded Facebook NativeBannerAd so the shared native banner code can init, reset, reuse
 * and destroy it.
 */
public class FacebookNativeAdEntry extends NativeAdEntry<NativeBannerAd> {

    /**
     * Package-private: only code in zalnelia.banner makes entries.
     */
    FacebookNativeAdEntry(@NonNull NativeBannerAd nativeAd) {
        super(nativeAd);
    }

    @Override
    public void onInit(@NonNull RequestAdListener listener) {
        // Sets a new listener on every init, so events go to the latest request listener.
        getNativeAd().setAdListener(new EventListener(listener));
    }

    @Override
    public void destroy() {
        getNativeAd().destroy();
    }

    @Override
    public void reset() {
        // Unbinds the ad from its view, so a recycled ad no longer tracks the old one.
        Executor.doIfExists(getNativeAdView(), view -> getNativeAd().unregisterView());
        super.reset();
    }

    @Override
    public boolean alloyReuse() {
        // An invalidated ad cannot be shown again.
        return super.alloyReuse() && !getNativeAd().isAdInvalidated();
    }

    private static class EventListener implements NativeAdListener {

        /**
         * Held weakly so the ad does not keep the request listener alive.
         */
        final private WeakReference<RequestAdListener> listenerRef;

        EventListener(@NonNull RequestAdListener listener) {
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Once the request listener is collected, impressions and clicks are dropped.
            Executor.doIfExists(listenerRef.get(), RequestAdListener::onImpression);
        }

        @Override
        public void onAdClicked(Ad ad) {
            Executor.doIfExists(listenerRef.get(), RequestAdListener::onClick);
        }

        /**
         * Load, error and media events are not forwarded to the request listener.
         */
        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onError(Ad ad, AdError error) {
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
        }
    }
}
