/*
 * Holds fixed per-flow banner settings: the provider weights used by the weighted pick in
 * BannerPlacementManager, the download-button type and the refresh interval. Both search flows get
 * FACEBOOK with weight 100 and an INSTALL button. Other flows get no providers and UNKNOWN.
 */
package zalnelia.adsbase.banner;

import com.zalnelia.utils.Log;

import java.util.HashMap;
import java.util.Map;

import zalnelia.adsbase.base.AdsProvider;
import zalnelia.adsbase.base.BannerFlowType;

public class AdsBannersHelper {
    private final static String TAG = "AdsBannersHelper";

    /**
     * 70000 ms, that is 70 seconds.
     */
    private final static long DEFAULT_REFRESH_INTERVAL = 70000;

    /**
     * Builds a new map on each call. Weights are relative shares that the weighted pick sums.
     * Flows without a case get an empty map and a warning, and the next-banner pick then returns
     * null.
     */
    public static Map<AdsProvider, Integer> getAdsProvidersByBannerType(BannerFlowType bannerFlowType) {
        final HashMap<AdsProvider, Integer> _adsProviders = new HashMap<>();
        switch (bannerFlowType) {
            case ON_SEARCH_LIST:
            case ON_SEARCH_BANNER:
                _adsProviders.put(AdsProvider.FACEBOOK, 100);
                break;
        }

        if (_adsProviders.isEmpty()) {
            Log.w(TAG, "Not found Ads providers for ", bannerFlowType);
        }

        return _adsProviders;
    }

    public static AdDownloadButtonType getDownloadButtonType(BannerFlowType bannerFlowType) {
        switch (bannerFlowType) {
            case ON_SEARCH_LIST:
            case ON_SEARCH_BANNER:
                return AdDownloadButtonType.INSTALL;
        }

        return AdDownloadButtonType.UNKNOWN;
    }

    /**
     * Every flow, including the two search flows, falls through to the default interval.
     */
    public static long getRefreshIntervalMs(BannerFlowType bannerFlowType) {
        switch (bannerFlowType) {
            case ON_SEARCH_LIST:
            case ON_SEARCH_BANNER:
        }

        return DEFAULT_REFRESH_INTERVAL;
    }

    public static String getProvidersByFlow(BannerFlowType bannerFlowType) {
        return null;
    }
}
