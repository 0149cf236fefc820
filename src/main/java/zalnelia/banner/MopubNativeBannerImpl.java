/*
 * Connects MoPub native ads to the shared native banner framework, and loading the class starts
 * MoPub SDK initialization in the static block. The id helpers pick a test or production ad unit
 * from MopubSDK.isDebugId(). Only the ON_SEARCH_LIST and ON_SEARCH_BANNER flows get an id and a
 * layout. createBannerLoader asks NativeBannerManager for a loader keyed by placement and layout,
 * passing a factory that builds a MopubNativeBannerLoader from the banner view's context.
 */
package zalnelia.banner;

import android.support.annotation.Keep;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.zalnelia.executor.Executor;

import zalnelia.adsbase.base.BannerAdInfo;
import zalnelia.adsbase.base.BannerFlowType;
import zalnelia.adsbase.base.NativeBannerImpl;
import zalnelia.adsbase.base.NativeBannerLoader;
import zalnelia.adsbase.base.NativeBannerManager;
import zalnelia.mopub.MopubSDK;
import zalnelia.mopub.R;

@Keep
public class MopubNativeBannerImpl extends NativeBannerImpl {

    static {
        MopubSDK.onInit();
    }

    public static final String TEST_BANNER_ID = "YOUR_MOPUB_TEST_AD_UNIT_ID";
    public static final String DEF_BANNER_ID = "YOUR_MOPUB_AD_UNIT_ID";

    @Keep
    @NonNull
    public static MopubNativeBannerImpl getInstance() {
        return new MopubNativeBannerImpl();
    }

    @NonNull
    public static String getBannerId() {
        return (MopubSDK.isDebugId() ? TEST_BANNER_ID : DEF_BANNER_ID);
    }

    @Nullable
    public static String getDefaultPlacementId(@NonNull BannerFlowType bannerType) {
        // Stays null for every flow type other than the two search cases, so callers must handle a
        // missing placement.
        String placementId = null;

        switch (bannerType) {
            case ON_SEARCH_LIST:
            case ON_SEARCH_BANNER:
                placementId = getBannerId();
                break;
        }
        return placementId;
    }

    @Keep
    @Nullable
    public static BannerAdInfo getDefaultAdInfo(@NonNull BannerFlowType bannerType) {
        return Executor.getIfExists(getDefaultPlacementId(bannerType),
                placementId -> null);
    }

    @Override
    @LayoutRes
    public int getLayoutResId(@NonNull BannerFlowType bannerType) {
        // -1 marks "no layout", since a real layout resource id is positive.
        int layoutId = -1;

        switch (bannerType) {
            case ON_SEARCH_LIST:
            case ON_SEARCH_BANNER:
                layoutId = R.layout.mopub_native_ad_top_layout;
                break;
        }

        // For example, ON_SEARCH_BANNER gets mopub_native_ad_top_layout, while any other type
        // keeps -1 and falls through to the exception.
        if (layoutId > 0)
            return layoutId;

        throw new IllegalArgumentException("Not found layout for banner type: " + bannerType);
    }

    @Override
    @NonNull
    public NativeBannerLoader createBannerLoader(@NonNull ViewGroup bannerView, @NonNull BannerAdInfo bannerAdInfo) {
        // The layout is resolved before the lookup, so an unsupported banner type throws here
        // rather than creating a loader.
        return NativeBannerManager.getInstance().getBannerLoader(bannerAdInfo.getPlacementId(), getLayoutResId(bannerAdInfo.getBannerType()),
                (placementId, layoutResId) -> new MopubNativeBannerLoader(bannerView.getContext(), placementId, layoutResId));
    }

    @Override
    public boolean allowNextRequest() {
        // Waits for MopubSDK initialization before every request and never refuses one.
        MopubSDK.waitInitialization();
        return true;
    }
}
