/*
 * Keeps preloaded banners in a concurrent map keyed by AdInfo so that a later show can reuse one.
 * Both lookups discard a banner that reports an error, so callers get either a banner without
 * error or null, and an errored entry is removed on its first lookup.
 */
package zalnelia.adsbase.banner;

import com.zalnelia.utils.Log;

import java.util.concurrent.ConcurrentHashMap;

import zalnelia.adsbase.base.AdInfo;
import zalnelia.adsbase.base.IAdsBannerImpl;

public class AdsBannerCache {
    private final static String TAG = "IAdsBanner_AdsBannerCache";
    private final LoadedBanners mLoadedBannersMap;

    public AdsBannerCache() {
        mLoadedBannersMap = new LoadedBanners();
    }

    public IAdsBannerImpl findPreloadedBannerAndRemoveIt(AdInfo info) {
        return getBannerFromCache(info, true);
    }

    public boolean isPreloadedBannerExists(AdInfo info) {
        return getBannerFromCache(info, false) != null;
    }

    /**
     * remove chooses between taking a healthy banner out and only checking for it. An errored
     * banner is evicted in both modes and reported as absent.
     */
    private IAdsBannerImpl getBannerFromCache(AdInfo info, boolean remove) {
        IAdsBannerImpl adsBanner = mLoadedBannersMap.get(info);
        if (adsBanner != null) {
            if (adsBanner.hasError()) {
                adsBanner = null;
                Log.d(TAG, "Has error: ", info.getAdsProvider());
                remove = true;
            }

            if (remove) {
                mLoadedBannersMap.remove(info);
            }
        }

        return adsBanner;
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so both arguments must be non-null. A second
     * put for an equal AdInfo replaces the earlier banner.
     */
    public void addPreloadedBanner(AdInfo info, IAdsBannerImpl iNativeBanner) {
        mLoadedBannersMap.put(info, iNativeBanner);
    }

    private static class LoadedBanners extends ConcurrentHashMap<AdInfo, IAdsBannerImpl> {
    }
}
