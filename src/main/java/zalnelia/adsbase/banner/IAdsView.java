/*
 * Defines a view that hosts a banner and exposes its flow type, its observer, observer teardown
 * and its ViewGroup form.
 */
package zalnelia.adsbase.banner;

import android.view.ViewGroup;

import zalnelia.adsbase.base.AdsBannerObserverImpl;
import zalnelia.adsbase.base.BannerFlowType;

public interface IAdsView {
    BannerFlowType getBannerFlowType();
    AdsBannerObserverImpl getBannerObserver();
    void destroyAdsObserver();
    ViewGroup asView();
}
