/*
 * Loads MoPub native ads for one placement and layout, and turns them into ad entries and views
 * for the base loader. The constructor creates a MoPubNative bound to the network listener,
 * registers a MoPub static renderer and a Facebook renderer on the same layout, and then builds an
 * AdapterHelper. makeRequest asks for a fixed set of assets on the UI thread. A loaded ad is
 * wrapped in MopubNativeAdEntry and handed to onAdLoaded. A failure first tries the cache and
 * otherwise reports onFail to the current ad listener.
 */
package zalnelia.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRendererEx;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.mopub.nativeads.facebook.FacebookNativeAdRenderer;
import com.mopub.nativeads.facebook.FacebookViewBinder;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.Log;

import java.util.EnumSet;

import zalnelia.adsbase.base.NativeAdEntry;
import zalnelia.adsbase.base.NativeBannerLoader;
import zalnelia.adsbase.base.RequestAdListener;
import zalnelia.mopub.R;

public class MopubNativeBannerLoader extends NativeBannerLoader<NativeAd> {

    final private static String TAG = Log.getTag(MopubNativeBannerLoader.class);

    /**
     * Assets requested with every ad; the renderers below bind the title, text, icon and
     * call-to-action into the layout.
     */
    final private static EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
            RequestParameters.NativeAdAsset.TITLE,
            RequestParameters.NativeAdAsset.TEXT,
            RequestParameters.NativeAdAsset.ICON_IMAGE,
            RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
            RequestParameters.NativeAdAsset.MAIN_IMAGE,
            RequestParameters.NativeAdAsset.STAR_RATING);

    private AdapterHelper adapterHelper;
    private MoPubNative moPubNative;

    public MopubNativeBannerLoader(@NonNull Context context, @NonNull String placementId, int layoutId) {
        super(context, placementId, layoutId);

        // Instance field initializers, including moPubNativeNetworkListener declared further down,
        // run after super(...) returns and before this line, so the listener passed here is
        // already set.
        this.moPubNative = new MoPubNative(context.getApplicationContext(), placementId, moPubNativeNetworkListener);
        // Renderers are registered on moPubNative, so this must come after the line above creates
        // it.
        initRenders();
        adapterHelper = new AdapterHelper(context.getApplicationContext(), 0, 3);
    }

    @Override
    @NonNull
    public View createAdView(@NonNull Context context, @NonNull NativeAdEntry<NativeAd> adEntry, @NonNull RequestAdListener listener) {
        // AdapterHelper fills the ad view for this ad, using the listener's current native view
        // and its ads layout as the container.
        return adapterHelper.getAdView(listener.getNativeAdView(), listener.getAdsLayout(), adEntry.getNativeAd());
    }

    private void initRenders() {
        initMoPubRenderer();
        initFBRenderer();
    }

    private void initMoPubRenderer() {
        ViewBinder.Builder viewBinderBuilder = new ViewBinder.Builder(getLayoutResId())
                .iconImageId(R.id.banner_icon)
                .titleId(R.id.banner_title)
                .textId(R.id.banner_descriptions)
                .callToActionId(R.id.banner_install)
                .privacyInformationIconImageId(R.id.sponsoredIcon);

        MoPubStaticNativeAdRendererEx moPubAdRenderer = new MoPubStaticNativeAdRendererEx(viewBinderBuilder.build());
        moPubNative.registerAdRenderer(moPubAdRenderer);
    }

    private void initFBRenderer() {
        // Uses the same layout as the MoPub renderer, so that layout must contain every view id
        // bound here as well as those bound above.
        FacebookViewBinder.Builder fbViewBinderBuilder = new FacebookViewBinder.Builder(getLayoutResId())
                .adIconLayoutId(R.id.icon_layout)
                .adMediaLayoutId(R.id.media_layout)
                .titleId(R.id.banner_title)
                .advertiserNameId(R.id.banner_title)
                .textId(R.id.banner_descriptions)
                .callToActionId(R.id.banner_install)
                .adChoicesLayoutId(R.id.sponsored_layout);

        FacebookNativeAdRenderer fbAdRenderer = new FacebookNativeAdRenderer(fbViewBinderBuilder.build());
        moPubNative.registerAdRenderer(fbAdRenderer);
    }

    @Override
    public void makeRequest() {
        RequestParameters requestParameters = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();

        // Runs on the UI thread, and doIfExists skips the request if destroy has already cleared
        // moPubNative by the time the task runs.
        Executor.runInUIThread(() -> Executor.doIfExists(moPubNative, mpn -> mpn.makeRequest(requestParameters)));
    }

    @Override
    public void destroy() {
        super.destroy();
        // The base destroy runs first, and then the SDK object is destroyed and the references are
        // dropped.
        Executor.doIfExists(moPubNative, MoPubNative::destroy);

        moPubNative = null;
        adapterHelper = null;
        moPubNativeNetworkListener = null;
    }

    private MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {

        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            Log.i(TAG, "onNativeLoad: ", getPlacementId());
            onAdLoaded(new MopubNativeAdEntry(nativeAd));
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            Log.w(TAG, "onNativeFail: ", getPlacementId(), "; Error: ", errorCode);
            // onFail reaches the listener only when no cached ad can stand in for the failed
            // request.
            if (!tryLoadFromCache(false)) {
                Executor.doIfExists(getAdListener(), RequestAdListener::onFail);
            }
        }
    };
}
