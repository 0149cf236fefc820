/*
 * Manages banners. It resolves a provider's implementation class by name, creates banners,
 * preloads them into an AdsBannerCache and shows them on views, tracking which banner each view
 * holds. Preload places a fresh banner in the cache. Show takes a cached banner for the same
 * BannerAdInfo or creates one, records it against the view, then shows it on the UI thread. Cache
 * access is serialized on mSyncObject, and the nested BannerPlacementManager holds per-flow,
 * per-provider placement info and picks the next provider by weight.
 */
package zalnelia.adsbase.banner;

import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.ClassUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import zalnelia.adsbase.AdsManagerImpl;
import zalnelia.adsbase.base.AdInfo;
import zalnelia.adsbase.base.AdsBannerObserverImpl;
import zalnelia.adsbase.base.AdsProvider;
import zalnelia.adsbase.base.BannerAdInfo;
import zalnelia.adsbase.base.BannerFlowType;
import zalnelia.adsbase.base.IAdsBannerImpl;

public class AdsBannerManager implements IBannerManagerImpl {
    private final static String TAG = "AdsBannerManager";

    /**
     * Shared instance. BannerManager builds its own AdsBannerManager with the constructor, so that
     * instance's cache and shown-banner map are separate from this one's.
     */
    private final static SuspendValue<AdsBannerManager> mInstance = new SuspendValue<>(AdsBannerManager::new);
    private final Object mSyncObject = new Object();
    /**
     * Weak keys let an entry disappear once its view is garbage-collected. While an entry is
     * present, it blocks another banner on that view until onDestroy removes it.
     */
    private final WeakHashMap<View, IAdsBannerImpl> mShownBannersMap = new WeakHashMap<>();

    private final AdsBannerCache mLoadedBanners;

    public AdsBannerManager() {
        mLoadedBanners = new AdsBannerCache();
    }

    public static AdsBannerManager getInstance() {
        return mInstance.get();
    }

    /**
     * Only FACEBOOK maps to an implementation class, and every other provider yields null. The
     * class is loaded by name at runtime, so this package has no compile-time dependency on it.
     */
    private static String getAdsBannerImplClassName(AdsProvider adsProvider) {
        switch (adsProvider) {
            case FACEBOOK:
                return "zalnelia.banner.FacebookNativeBannerImpl";
            default:
                return null;
        }
    }

    private static Class<IAdsBannerImpl> getAdsBannerImplClass(AdsProvider adsProvider) {
        return Executor.getIfExists(getAdsBannerImplClassName(adsProvider), ClassUtils::getClassByName);
    }

    /**
     * Instantiates the provider's implementation reflectively and can give null, which callers
     * treat as no banner.
     */
    static IAdsBannerImpl createBanner(AdInfo adInfo) {
        return Executor.getIfExists(getAdsBannerImplClass(adInfo.getAdsProvider()),
                implClass -> Executor.getSafe(() -> ClassUtils.getInstance(implClass)));
    }

    /**
     * A null result means no default is available, and BannerPlacementManager.getDefaultAdInfo
     * then builds its own fallback.
     */
    static BannerAdInfo getDefaultBannerAdInfo(AdsProvider adsProvider, BannerFlowType bannerType) {
        // The implementation class provides its own defaults through a static method
        return Executor.getIfExists(getAdsBannerImplClass(adsProvider),
                implClass -> Executor.getSafe(() -> (BannerAdInfo) ClassUtils.invoke(implClass, "getDefaultAdInfo", bannerType)));
    }

    @Override
    public void preloadBanner(
            ViewGroup view,
            BannerFlowType bannerFlowType,
            AdsBannerObserverImpl adsObserver
    ) {
    }

    @Override
    public void preloadBanner(
            final ViewGroup viewGroup,
            final BannerAdInfo bannerInfo,
            final AdsBannerObserverImpl adsObserver
    ) {
        // createIfNotInCache returns null when a banner for this info is already cached, so a
        // repeated preload for the same info does not start a second load.
        Executor.doIfExists(createIfNotInCache(bannerInfo), banner -> banner.preloadBanner(viewGroup, bannerInfo, adsObserver));
    }

    @Override
    public void showBanner(
            ViewGroup view,
            BannerFlowType bannerFlowType,
            AdsBannerObserverImpl adsObserver
    ) {
    }

    @Override
    public void showBanner(final ViewGroup viewGroup, final BannerAdInfo bannerInfo, final AdsBannerObserverImpl adsObserver) {
        // The view's current banner is checked before anything is created, so each view holds at
        // most one banner at a time.
        if (getShownBanner(viewGroup) == null) {
            final IAdsBannerImpl adsBanner = getLoadedOrCreateBanner(bannerInfo);
            if (adsBanner != null) {
                // The view is recorded before the asynchronous show is posted, so a second call
                // for the same view is rejected even if the first show has not run yet.
                mShownBannersMap.put(viewGroup, adsBanner);
                Executor.runInUIThreadAsync(() -> adsBanner.showBanner(viewGroup, bannerInfo, adsObserver));
            }
        } else {
            Log.w(TAG, "Ad already exists on view ", "[", bannerInfo.getBannerType(), "]");
        }
    }

    @Override
    public boolean hasBanner(ViewGroup view) {
        return getShownBanner(view) != null;
    }

    @Override
    public void onPause(View view) {
        Executor.doIfExists(getShownBanner(view), IAdsBannerImpl::onPause);
    }

    @Override
    public void onResume(View view) {
        Executor.doIfExists(getShownBanner(view), IAdsBannerImpl::onResume);
    }

    @Override
    public void onDestroy(View view) {
        Executor.doIfExists(getShownBanner(view), (adsBanner) -> {
            adsBanner.onDestroy();
            // Removing the entry after destroy lets the view host a new banner on the next
            // showBanner call.
            mShownBannersMap.remove(view);
        });
    }

    @Override
    public BannerAdInfo getNextBannerByBannerType(BannerFlowType bannerFlowType) {
        return BannerPlacementManager.getNextBannerByBannerType(bannerFlowType);
    }

    @Override
    public boolean isShowAds(BannerFlowType bannerFlowType) {
        // The checks run in order and stop at the first false. The last check rebuilds the
        // placement table through BannerPlacementManager.hasBannerInfo.
        return AdsManagerImpl.getInstance().isShowAds() // Ads Manager allows to use banners
                && isBannersEnabled() // Banner can be showed
                && BannerPlacementManager.hasBannerInfo(bannerFlowType);
    }

    private boolean isBannersEnabled() {
        // true is passed to getOr as the value to use when the property gives none.
        return PackageUtils.getAppProperties().bannersEnabled().getOr(true);
    }

    @Override
    public BannerAdInfo getDefaultAdInfo(AdsProvider adsProvider, BannerFlowType bannerType) {
        return getDefaultBannerAdInfo(adsProvider, bannerType);
    }

    private IAdsBannerImpl getShownBanner(View view) {
        return mShownBannersMap.get(view);
    }

    /**
     * The check and the insert happen under one lock, so two concurrent preloads for the same info
     * create only one banner. The existence check evicts an errored cached banner, so a fresh one
     * replaces it. Returns the banner only when it was created here; otherwise it returns null,
     * and the caller skips preloading.
     */
    private IAdsBannerImpl createIfNotInCache(BannerAdInfo bannerInfo) {
        synchronized (mSyncObject) {
            if (!mLoadedBanners.isPreloadedBannerExists(bannerInfo)) {
                final IAdsBannerImpl adsBanner = createBanner(bannerInfo);
                if (adsBanner != null) {
                    mLoadedBanners.addPreloadedBanner(bannerInfo, adsBanner);
                    Log.d(TAG, "Create new to preload: ", bannerInfo.getAdsProvider(), " [", bannerInfo.getBannerType(), "]");
                    return adsBanner;
                }
            } else {
                Log.d(TAG, "Has already in cache and loading: ", bannerInfo.getAdsProvider(), " [", bannerInfo.getBannerType(), "]");
            }
        }
        return null;
    }

    /**
     * Taking a banner from the cache removes its entry, so one preloaded banner never goes to two
     * views. onUseCached runs inside the lock. Creating a new banner happens outside the lock, and
     * that banner is not cached. The result can be null, and then showBanner records nothing.
     */
    private IAdsBannerImpl getLoadedOrCreateBanner(BannerAdInfo bannerInfo) {
        IAdsBannerImpl adsBanner = null;
        synchronized (mSyncObject) {
            adsBanner = mLoadedBanners.findPreloadedBannerAndRemoveIt(bannerInfo);
            if (adsBanner != null) {
                adsBanner.onUseCached(bannerInfo);
                Log.d(TAG, "Use cached: ", bannerInfo.getAdsProvider(), " [", bannerInfo.getBannerType(), "]");
            }
        }

        if (adsBanner == null) {
            adsBanner = createBanner(bannerInfo);
            Log.d(TAG, "Use created: ", bannerInfo.getAdsProvider(), " [", bannerInfo.getBannerType(), "]");
        }

        return adsBanner;
    }

    public static class BannerPlacementManager {
        private final static String TAG = "BannerPlacementManager";
        /**
         * Maps flow type to provider to placement info, rebuilt from defaults by updatePlacements.
         */
        private final static Map<BannerFlowType, Map<AdsProvider, BannerAdInfo>> placements = new ConcurrentHashMap<>();

        /**
         * Clears and refills the whole table under its own monitor, with one FACEBOOK entry each
         * for ON_SEARCH_LIST and ON_SEARCH_BANNER. Every getBannerInfo call runs this first, so
         * each lookup sees freshly built defaults.
         */
        public static void updatePlacements() {
            synchronized (placements) {
                placements.clear();
                final Map<AdsProvider, BannerAdInfo> _onPlayerPlacements = new Hashtable<>();

                final BannerAdInfo _listScreenBanner = getDefaultAdInfo(BannerFlowType.ON_SEARCH_LIST, AdsProvider.FACEBOOK);
                _onPlayerPlacements.put(AdsProvider.FACEBOOK, _listScreenBanner);
                placements.put(BannerFlowType.ON_SEARCH_LIST, _onPlayerPlacements);

                final Map<AdsProvider, BannerAdInfo> _bannerPlacements = new Hashtable<>();
                final BannerAdInfo _bannerScreenBanner = getDefaultAdInfo(BannerFlowType.ON_SEARCH_BANNER, AdsProvider.FACEBOOK);
                _bannerPlacements.put(AdsProvider.FACEBOOK, _bannerScreenBanner);
                placements.put(BannerFlowType.ON_SEARCH_BANNER, _bannerPlacements);
            }
        }

        /**
         * Asks BannerManager, and through it the implementation class, for defaults. When that
         * gives null, it builds a BannerAdInfo from the flow, the provider, "default" and false.
         */
        private static BannerAdInfo getDefaultAdInfo(BannerFlowType bannerFlowType, AdsProvider adsProvider) {
            BannerAdInfo bannerAdInfo = BannerManager.getDefaultAdInfo(adsProvider, bannerFlowType);
            if (bannerAdInfo == null) {
                bannerAdInfo = new BannerAdInfo(
                        bannerFlowType,
                        adsProvider,
                        "default",
                        false
                );
            }

            return bannerAdInfo;
        }

        /**
         * Collects the enabled placement of each provider that has a weight for this flow. If
         * exactly one provider is enabled, its placement is returned directly; otherwise a
         * provider is drawn at random by weight. Returns null when the flow has no configured
         * provider.
         */
        public static BannerAdInfo getNextBannerByBannerType(BannerFlowType bannerFlowType) {
            final Map<AdsProvider, Integer> _adsProviderWeightInfo = AdsBannersHelper.getAdsProvidersByBannerType(bannerFlowType);
            final BannerAdInfo[] _bannerStorage = new BannerAdInfo[1];
            if (!_adsProviderWeightInfo.isEmpty()) {
                final AdsProvider[] _adsProviders = ArrayUtils.toArray(_adsProviderWeightInfo.keySet(), AdsProvider.class);
                final Map<AdsProvider, BannerAdInfo> _enabledBanners = new ConcurrentHashMap<>();
                for (int index = 0; index < _adsProviders.length; ++index) {
                    // Each call rebuilds the placement table, so a flow with n weighted providers
                    // rebuilds it n times here.
                    BannerAdInfo bannerInfo = getBannerInfoIfEnabled(bannerFlowType, _adsProviders[index]);
                    if (bannerInfo != null) {
                        _enabledBanners.put(_adsProviders[index], bannerInfo);
                    }
                }

                if (!_adsProviderWeightInfo.isEmpty()) {
                    final AdsProvider[] _enabledProviders = ArrayUtils.toArray(_enabledBanners.keySet(), AdsProvider.class);
                    if (_enabledProviders.length == 1) {
                        _bannerStorage[0] = _enabledBanners.get(_enabledProviders[0]);
                    } else {
                        // Pick a provider at random, weighted by its configured share
                        final AtomicInteger _totalAdsWeight = new AtomicInteger(0);
                        _adsProviderWeightInfo.values()
                                .forEach(_weight -> _totalAdsWeight.addAndGet(_weight));
                        // Draws a value from 1 up to the sum of all configured weights. The sum
                        // must be positive, because Random.nextInt rejects a bound of zero.
                        int randomWeightValue = new Random().nextInt(_totalAdsWeight.get()) + 1;
                        // Subtracts each enabled provider's weight until the value reaches zero or
                        // below. Example with weights A=30 and B=70: a draw of 45 gives 45-30=15,
                        // which stays positive, then 15-70=-55, which picks B, while draws 1 to 30
                        // pick A. If the loop ends above zero, the result stays null.
                        for (int index = 0; index < _enabledProviders.length; ++index) {
                            randomWeightValue -= _adsProviderWeightInfo.get(_enabledProviders[index]);
                            if (randomWeightValue <= 0) {
                                Log.d(TAG, "Next provider: ", _enabledProviders[index], " for banner type: ", bannerFlowType);
                                _bannerStorage[0] = _enabledBanners.get(_enabledProviders[index]);
                                break;
                            }
                        }
                    }
                }
            }

            return _bannerStorage[0];
        }

        private static Map<AdsProvider, BannerAdInfo> getBannerInfo(BannerFlowType bannerFlowType) {
            updatePlacements();
            return placements.get(bannerFlowType);
        }

        /**
         * Returns true as soon as any provider's placement for the flow is enabled, and false when
         * none is.
         */
        public static boolean hasBannerInfo(BannerFlowType bannerFlowType) {
            final Map<AdsProvider, BannerAdInfo> bannerInfoMap = getBannerInfo(bannerFlowType);
            if (!ArrayUtils.isEmpty(bannerInfoMap)) {
                for (BannerAdInfo bannerAdInfo : bannerInfoMap.values()) {
                    if (bannerAdInfo.isEnabled()) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Returns the provider's placement for the flow only when it exists and is enabled;
         * otherwise returns null.
         */
        private static BannerAdInfo getBannerInfoIfEnabled(BannerFlowType bannerFlowType, AdsProvider adsProvider) {
            final Map<AdsProvider, BannerAdInfo> bannerInfoMap = getBannerInfo(bannerFlowType);
            if (bannerInfoMap != null) {
                BannerAdInfo bannerAdInfo = bannerInfoMap.get(adsProvider);
                if (bannerAdInfo != null && bannerAdInfo.isEnabled()) {
                    return bannerAdInfo;
                }
            }

            return null;
        }

        private static String getPlacementsIds(AdsProvider adsProvider) {
            return null;
        }

        private static void parsePlacements(AdsProvider adsProvider, String placements) {
        }
    }
}
