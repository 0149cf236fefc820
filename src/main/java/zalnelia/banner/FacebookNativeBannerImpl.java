package zalnelia.banner;

import android.support.annotation.Keep;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.zalnelia.executor.Executor;
import com.zalnelia.utils.PackageUtils;

import zalnelia.FacebookSDK;
import zalnelia.adsbase.R;
import zalnelia.adsbase.base.AdsProvider;
import zalnelia.adsbase.base.BannerAdInfo;
import zalnelia.adsbase.base.BannerFlowType;
import zalnelia.adsbase.base.NativeBannerImpl;
import zalnelia.adsbase.base.NativeBannerLoader;
import zalnelia.adsbase.base.NativeBannerManager;

/**
 * Facebook Audience Network native banner for the search placements; AdsBannerManager creates it
 * by name for AdsProvider.FACEBOOK.
 */
@Keep
public class FacebookNativeBannerImpl extends NativeBannerImpl {

    static {
        // Starts Facebook SDK setup when the class is first loaded, before any instance can
        // request an ad.
        FacebookSDK.onInit();
    }

    private final static String TEST_PLACEMENT_ID = "YOUR_FACEBOOK_TEST_PLACEMENT_ID";

    /**
     * Kept for creation by name; every call returns a new instance.
     */
    @Keep
    @NonNull
    public static FacebookNativeBannerImpl getInstance() {
        return new FacebookNativeBannerImpl();
    }

    @Nullable
    private static String getDefaultPlacementId(@NonNull BannerFlowType bannerType) {
        // Types not listed in the switch get null: this provider has no placement for them.
        switch (bannerType) {
            case ON_SEARCH_LIST:
            case ON_SEARCH_BANNER:
                // Debug builds always use the test placement.
                return PackageUtils.isDebugVersion() ? TEST_PLACEMENT_ID :
                        "YOUR_FACEBOOK_NATIVE_BANNER_PLACEMENT_ID";
        }
        return null;
    }

    /**
     * Only ON_SEARCH_LIST and ON_SEARCH_BANNER have a placement here, so only those types can
     * yield ad info for AdsProvider.FACEBOOK.
     */
    @Keep
    @Nullable
    public static BannerAdInfo getDefaultAdInfo(@NonNull BannerFlowType bannerType) {
        return Executor.getIfExists(getDefaultPlacementId(bannerType),
                placementId -> new BannerAdInfo(bannerType, AdsProvider.FACEBOOK, placementId, true));
    }

    @Override
    @LayoutRes
    public int getLayoutResId(@NonNull BannerFlowType bannerType) {
        // Must cover the same types as getDefaultPlacementId, since createBannerLoader calls this
        // and would throw for a type that has a placement but no layout.
        switch (bannerType) {
            case ON_SEARCH_LIST:
            case ON_SEARCH_BANNER:
                return R.layout.mopub_native_ad_top_layout;
        }

        // Unsupported banner types fail fast instead of inflating a missing layout.
        throw new IllegalArgumentException("Not found layout for banner type: " + bannerType);
    }

    /**
     * bannerView is used only for its context, and only when the factory runs; a loader handed
     * back again keeps the context it was first made with.
     */
    @Override
    @NonNull
    public NativeBannerLoader createBannerLoader(@NonNull ViewGroup bannerView, @NonNull BannerAdInfo bannerAdInfo) {
        // The manager supplies the loader for this placement and layout; the factory runs only
        // when it needs a new one.
        return NativeBannerManager.getInstance().getBannerLoader(bannerAdInfo.getPlacementId(), getLayoutResId(bannerAdInfo.getBannerType()),
                (placementId, layoutResId) -> new FacebookNativeBannerLoader(bannerView.getContext(), placementId, layoutResId));
    }

    @Override
    public boolean allowNextRequest() {
        // Blocks until Facebook setup finishes, so this must not be called on the UI thread.
        FacebookSDK.waitInitialization();
        // The only condition on a next request is finished setup, so once the wait returns the
        // answer is always yes.
        return true;
    }
}
