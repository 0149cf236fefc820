/*
 * Drives banner display for one container view, throttling refreshes and pausing the banner on
 * reset. Loading state and provider live as tags on the container, so the static helpers and any
 * other code holding the view share them. updateAdsContent schedules a check through Executor that
 * skips while loading or paused, defers plain refreshes within a 30 s window, and otherwise asks
 * BannerManager to show. The inner observer records each shown banner's time and may schedule a
 * forced refresh of that same banner.
 */
package zalnelia.adsbase.base;

import android.os.SystemClock;
import android.view.ViewGroup;

import com.zalnelia.executor.Executor;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.concurrent.atomic.AtomicLong;

import zalnelia.adsbase.R;
import zalnelia.adsbase.banner.BannerManager;

public class AdsLoader {

    /**
     * Minimum gap in milliseconds between a shown banner and the next plain refresh;
     * AD_UPDATE_ON_ERR_TIMEOUT is the retry interval while that gap has not yet passed.
     */
    private static final long AD_UPDATE_TIMEOUT = 30000L;
    private static final long AD_UPDATE_ON_ERR_TIMEOUT = 10000L;

    private final BannerFlowType bannerType;
    private ViewGroup adsContainer;
    private final AdsBannerObserverImpl adsObserver;
    /**
     * Uptime in ms of the last SHOW callback, 0 meaning none; written by the observer and read by
     * the scheduled check.
     */
    private final AtomicLong lastAdUpdated = new AtomicLong(0);
    private static final String TAG = "AdsLoader";

    public AdsLoader(ViewGroup adsContainer, BannerFlowType bannerType) {
        this.adsContainer = adsContainer;
        this.bannerType = bannerType;
        this.adsObserver = new LoaderAdsObserver(bannerType);
    }

    /**
     * True for NONE, FAIL and LOADED; LOADING, PAUSE, RESUME and START block a new show.
     */
    public static boolean readyToShowAd(ViewGroup adsContainer) {
        AdLoadingState loadingType = getLoadingType(adsContainer);
        return loadingType == AdLoadingState.NONE ||
                loadingType == AdLoadingState.FAIL ||
                loadingType == AdLoadingState.LOADED;
    }

    /**
     * A null container, a missing tag or a tag of another type all read as NONE.
     */
    public static AdLoadingState getLoadingType(ViewGroup adsContainer) {
        if (adsContainer != null) {
            Object adsLoadingType = adsContainer.getTag(R.id.ads_loading_type);
            if (adsLoadingType instanceof AdLoadingState) {
                return (AdLoadingState) adsLoadingType;
            }
        }
        return AdLoadingState.NONE;
    }

    /**
     * Throws NullPointerException for a null container, unlike the getters.
     */
    public static void setLoadingType(ViewGroup adsContainer, AdLoadingState adLoadingState) {
        adsContainer.setTag(R.id.ads_loading_type, adLoadingState);
    }

    public static AdsProvider getProvider(ViewGroup adsContainer) {
        if (adsContainer != null) {
            Object adsProvider = adsContainer.getTag(R.id.ads_provider);
            if (adsProvider instanceof AdsProvider) {
                return (AdsProvider) adsProvider;
            }
        }
        return AdsProvider.NO_ADS;
    }

    public static void setProvider(ViewGroup adsContainer, AdsProvider adsProvider) {
        adsContainer.setTag(R.id.ads_provider, adsProvider);
    }

    private boolean isAdLoading() {
        return getLoadingType(adsContainer) == AdLoadingState.LOADING;
    }

    public boolean isAdPaused() {
        return getLoadingType(adsContainer) == AdLoadingState.PAUSE;
    }

    private boolean isAdLoaded() {
        return getLoadingType(adsContainer) == AdLoadingState.LOADED;
    }

    @Deprecated
    public void changeAdsContainer(ViewGroup adsContainer) {
        this.adsContainer = adsContainer;
    }

    public void updateAdsContent() {
        updateAdsContent(0L);
    }

    /**
     * Clearing lastAdUpdated lets the first update on a new container skip the 30 s wait.
     */
    public void resetAdsContent() {
        Log.d(TAG, "resetAdsContent");
        Executor.doIfExists(adsContainer, BannerManager::onPause);
        adsContainer = null;
        lastAdUpdated.set(0L);
    }

    private static boolean allowAutoUpdate(AdInfo adInfo) {
        adInfo.getAdsProvider().ordinal();
        return true;
    }

    private void updateAdsContent(long delayedMillis) {
        updateAdsContent(delayedMillis, null);
    }

    private void updateAdsContent(long delayedMillis, BannerAdInfo bannerAdInfo) {
        Log.d(TAG, "updateAdsContent: ", bannerAdInfo);
        // The lambda's adsContainer parameter shadows the field: the state checks read the field,
        // while showBanner receives the parameter.
        Executor.runInUIThreadAsync(adsContainer, adsContainer -> {
            if (isAdLoading()) {
                Log.d(TAG, "updateAdsContent: ", "Skip update. ", "Loading");
            } else if (isAdPaused()) {
                Log.d(TAG, "updateAdsContent: ", "Skip update. ", "Paused");
            } else if (bannerAdInfo == null && SystemClock.uptimeMillis() - lastAdUpdated.get() < AD_UPDATE_TIMEOUT) {
                Log.d(TAG, "updateAdsContent: ", "Skip update. ", "Check Timeout");
                updateAdsContent(AD_UPDATE_ON_ERR_TIMEOUT);
            } else {
                Log.i(TAG, "updateAdsContent: ", "Show banner");
                if (bannerAdInfo != null) {
                    BannerManager.showBanner(adsContainer, bannerAdInfo, adsObserver);
                } else {
                    BannerManager.showBanner(adsContainer, bannerType, adsObserver);
                }
            }
        }, delayedMillis);
    }

    private class LoaderAdsObserver extends AdsBannerObserverImpl {
        LoaderAdsObserver(BannerFlowType bannerType) {
            super(bannerType);
        }

        @Override
        public void notifyUpdateAds(Status status, AdInfo adInfo) {
            switch (status) {
                // Failures and empty results are only logged; no retry is scheduled from here.
                case TIMEOUT:
                case ERROR:
                    Log.e(TAG, "Banner load fail. Do not try again. ", adInfo);
                    break;

                case NO_AD:
                    Log.e(TAG, "No banner for ON_SEARCH_LIST ", adInfo);
                    break;

                case SHOW:
                    if (adInfo instanceof BannerAdInfo) {
                        Log.i(TAG, "Banner show: ", adInfo);
                        lastAdUpdated.set(SystemClock.uptimeMillis());
                        if (allowAutoUpdate(adInfo)) {
                            // A delay of 0 or less turns the forced refresh off; with 60000 the
                            // same BannerAdInfo is shown again a minute later, skipping the
                            // timeout check.
                            long timeout = PackageUtils.getAppProperties().bannerForceRefreshDelay().get();
                            if (timeout > 0) {
                                updateAdsContent(timeout, (BannerAdInfo) adInfo);
                            }
                        }
                    }
                    break;

                case CLICKED:
                default:
                    break;
            }
        }
    }
}
