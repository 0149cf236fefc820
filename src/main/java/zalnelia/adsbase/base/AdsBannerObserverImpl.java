/*
 * Base for banner observers that remembers the banner flow it was created for, leaving
 * notifyUpdateAds to subclasses.
 */
package zalnelia.adsbase.base;

public abstract class AdsBannerObserverImpl implements AdsObserver {

    private final BannerFlowType bannerType;

    public AdsBannerObserverImpl(BannerFlowType bannerType) {
        this.bannerType = bannerType;
    }

    public BannerFlowType getBannerType() {
        return bannerType;
    }
}
