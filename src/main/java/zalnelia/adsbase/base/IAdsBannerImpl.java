package zalnelia.adsbase.base;

import android.view.ViewGroup;

/**
 * Provider-specific banner implementation.
 */
public interface IAdsBannerImpl {
    void showBanner(ViewGroup adsContainer, BannerAdInfo bannerType, AdsBannerObserverImpl onAdsLoader);

    void preloadBanner(ViewGroup adsContainer, BannerAdInfo bannerType, AdsBannerObserverImpl onAdsLoader);

    void onResume();

    void onPause();

    void onDestroy();

    boolean hasError();

    AdLoadingState getLoadingState();

    /**
     * Called when a cached banner is reused for the given info.
     */
    void onUseCached(BannerAdInfo bannerAdInfo);
}
