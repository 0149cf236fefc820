/*
 * Contract that BannerManager forwards to and AdsBannerManager implements. Preload and show each
 * come in two forms: one takes a BannerFlowType, and the other takes a concrete BannerAdInfo. The
 * lifecycle calls act on the banner recorded for a given view.
 */
package zalnelia.adsbase.banner;

import android.view.View;
import android.view.ViewGroup;

import zalnelia.adsbase.base.AdsBannerObserverImpl;
import zalnelia.adsbase.base.AdsProvider;
import zalnelia.adsbase.base.BannerAdInfo;
import zalnelia.adsbase.base.BannerFlowType;

public interface IBannerManagerImpl {
    void preloadBanner(ViewGroup viewGroup, BannerFlowType bannerFlowType, AdsBannerObserverImpl adsObserver);
    void preloadBanner(ViewGroup viewGroup, BannerAdInfo bannerInfo, AdsBannerObserverImpl adsObserver);
    void showBanner(ViewGroup viewGroup, BannerFlowType bannerFlowType, AdsBannerObserverImpl adsObserver);
    void showBanner(ViewGroup viewGroup, BannerAdInfo bannerInfo, AdsBannerObserverImpl adsObserver);
    boolean hasBanner(ViewGroup view);
    void onPause(View view);
    void onResume(View view);
    void onDestroy(View view);
    BannerAdInfo getDefaultAdInfo(AdsProvider adsProvider, BannerFlowType bannerType);
    /**
     * Returns null when no enabled provider is found for the flow, and BannerManager checks for
     * that.
     */
    BannerAdInfo getNextBannerByBannerType(BannerFlowType bannerFlowType);
    boolean isShowAds(BannerFlowType bannerFlowType);
}
