/*
 * Serves as the static entry point for banner work. Each call is moved to the right thread and
 * forwarded to an IBannerManagerImpl built with AdsBannerManager's constructor. The flow-type
 * overloads first pick the next provider's BannerAdInfo and then reuse the BannerAdInfo overloads.
 * Preloading picks on a background thread and posts the preload to the UI thread, while showing
 * does both steps on the UI thread. The flow-type showBanner also sets the view's loading state
 * through AdsLoader and either reports a failure to the observer or hides the view.
 */
package zalnelia.adsbase.banner;

import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

import zalnelia.adsbase.base.AdLoadingState;
import zalnelia.adsbase.base.AdsBannerObserverImpl;
import zalnelia.adsbase.base.AdsLoader;
import zalnelia.adsbase.base.AdsObserver;
import zalnelia.adsbase.base.AdsProvider;
import zalnelia.adsbase.base.BannerAdInfo;
import zalnelia.adsbase.base.BannerFlowType;

public class BannerManager {
    private final static String TAG = "BannerManager";

    /**
     * Uses its own AdsBannerManager rather than AdsBannerManager.getInstance(), so banners shown
     * through this class are tracked only in this instance.
     */
    private final static SuspendValue<IBannerManagerImpl> sInstanceImpl = new SuspendValue<>(AdsBannerManager::new);

    public static void preloadBanner(
            final ViewGroup viewGroup,
            final BannerAdInfo bannerInfo,
            final AdsBannerObserverImpl adsObserver
    ) {
        Executor.runInUIThreadAsync(() -> getInstanceIml().preloadBanner(
                viewGroup,
                bannerInfo,
                adsObserver
        ));
    }

    public static void preloadBanner(
            final ViewGroup viewGroup,
            final BannerFlowType bannerFlowType,
            final AdsBannerObserverImpl adsObserver
    ) {
        // The provider is chosen on a background thread. The chosen info then goes through the
        // overload above, which posts the preload back to the UI thread.
        Executor.runInBackground(() -> {
            final BannerAdInfo bannerNextInfo = getNextBannerByBannerType(bannerFlowType);
            if (bannerNextInfo != null) {
                Log.d(TAG, "Choose provider for preload: ", bannerNextInfo.getAdsProvider());
                BannerManager.preloadBanner(
                        viewGroup,
                        bannerNextInfo,
                        adsObserver
                );
            } else {
                Log.d(TAG, "No provider for preload!");
            }
        });
    }

    public static void showBanner(
            final ViewGroup viewGroup,
            final BannerAdInfo bannerInfo,
            final AdsBannerObserverImpl adsObserver
    ) {
        Executor.runInUIThread(() -> getInstanceIml().showBanner(
                viewGroup,
                bannerInfo,
                adsObserver
        ));
    }

    public static void showBanner(
            final ViewGroup viewGroup,
            final BannerFlowType bannerFlowType,
            final AdsBannerObserverImpl adsObserver
    ) {
        Executor.runInUIThread(() -> {
            // When ads are off for the flow, the view is marked FAIL and hidden, and the observer
            // gets no callback.
            if (isShowAds(bannerFlowType)) {
                final BannerAdInfo bannerAdInfo = getNextBannerByBannerType(bannerFlowType);
                if (bannerAdInfo != null) {
                    Log.d(TAG, "Choose provider: ", bannerAdInfo.getAdsProvider());
                    AdsLoader.setLoadingType(viewGroup, AdLoadingState.START);
                    BannerManager.showBanner(
                            viewGroup,
                            bannerAdInfo,
                            adsObserver
                    );
                } else {
                    Log.d(TAG, "Unknown provider for type: ", bannerFlowType);
                    AdsLoader.setLoadingType(viewGroup, AdLoadingState.FAIL);
                    // The observer is called with NO_AD and a null second argument, so adsObserver
                    // must not be null on this path.
                    adsObserver.notifyUpdateAds(AdsObserver.Status.NO_AD, null);
                }
            } else {
                AdsLoader.setLoadingType(viewGroup, AdLoadingState.FAIL);
                ViewUtils.setVisible(viewGroup, false);
            }
        });
    }

    public static BannerAdInfo getDefaultAdInfo(AdsProvider adsProvider, BannerFlowType bannerType) {
        return getInstanceIml().getDefaultAdInfo(adsProvider, bannerType);
    }

    public static BannerAdInfo getNextBannerByBannerType(BannerFlowType bannerFlowType) {
        return getInstanceIml().getNextBannerByBannerType(bannerFlowType);
    }

    public static boolean isShowAds(BannerFlowType bannerFlowType) {
        return getInstanceIml().isShowAds(bannerFlowType);
    }

    public static boolean hasBanner(ViewGroup view) {
        return getInstanceIml().hasBanner(view);
    }

    public static void onPause(View view) {
        getInstanceIml().onPause(view);
    }

    public static void onResume(View view) {
        getInstanceIml().onResume(view);
    }

    public static void onDestroy(View view) {
        getInstanceIml().onDestroy(view);
    }

    private static IBannerManagerImpl getInstanceIml() {
        return sInstanceImpl.get();
    }
}
