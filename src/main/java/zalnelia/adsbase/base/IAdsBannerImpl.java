/*
 * Contract for a provider's banner: show or preload into a parent view while reporting to an
 * observer, lifecycle hooks, error and loading-state queries, and onUseCached.
 */
package zalnelia.adsbase.base;

import android.view.ViewGroup;

public interface IAdsBannerImpl {
    void showBanner(ViewGroup parent, BannerAdInfo adInfo, AdsBannerObserverImpl observer);

    void preloadBanner(ViewGroup parent, BannerAdInfo adInfo, AdsBannerObserverImpl observer);

    void onResume();

    void onPause();

    void onDestroy();

    boolean hasError();

    AdLoadingState getLoadingState();

    void onUseCached(BannerAdInfo bannerAdInfo);
}
