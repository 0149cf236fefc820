/*
 * Adapts Facebook Audience Network interstitials to the shared interstitial base, and the static
 * block starts Facebook SDK initialization. getDefaultAdInfo gives the PAGE and RESUME flows an
 * info with a test or production placement, and returns null for any other flow. load waits for
 * the SDK on a background thread and then, on the UI thread, loads only when no valid ad is held.
 * AdListenerEx turns SDK callbacks into the base's loaded, shown, closed and failed events. A
 * click finishes the top activity unless it is one of the app's IBaseActivity screens.
 */
package zalnelia.interstitial;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zalnelia.executor.Executor;
import com.zalnelia.ui.IBaseActivity;
import com.zalnelia.utils.ActivityLifecycleManager;
import com.zalnelia.utils.ClassUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import zalnelia.FacebookSDK;
import zalnelia.adsbase.base.AdsProvider;
import zalnelia.adsbase.base.BaseInterstitialImpl;
import zalnelia.adsbase.base.InterstitialAdInfo;
import zalnelia.adsbase.base.InterstitialFlowType;

@Keep
public class FacebookInterstitialImpl extends BaseInterstitialImpl<InterstitialAd> {
    static {
        FacebookSDK.onInit();
    }

    final private static String TAG = Log.getTag(FacebookInterstitialImpl.class);

    private final static String TEST_PLACEMENT_ID = "YOUR_FACEBOOK_TEST_PLACEMENT_ID";

    @Keep
    public FacebookInterstitialImpl(@NonNull Activity activity, @NonNull InterstitialAdInfo adInfo) {
        super(activity, adInfo);
    }

    @Nullable
    private static String getDefaultPlacementId(@NonNull InterstitialFlowType interstitialType) {
        // The flow type is not used here; only the build type decides, so debug builds always get
        // the test placement.
        return PackageUtils.isDebugVersion() ? TEST_PLACEMENT_ID :
                "YOUR_FACEBOOK_PLACEMENT_ID";
    }

    @Keep
    @Nullable
    public static InterstitialAdInfo getDefaultAdInfo(@NonNull InterstitialFlowType interstitialType) {
        switch (interstitialType) {
            case PAGE:
            case RESUME:
                // A non-null placement is wrapped into an info with the FACEBOOK provider for this
                // flow.
                return Executor.getIfExists(getDefaultPlacementId(interstitialType),
                        placementId -> new InterstitialAdInfo(interstitialType, AdsProvider.FACEBOOK, placementId, true));
        }
        return null;
    }

    @Override
    @NonNull
    public InterstitialAd createInterstitial() {
        InterstitialAd instance = new com.facebook.ads.InterstitialAd(getActivity(), getAdInfo().getPlacementId());
        // Every created interstitial gets its own listener, whose callbacks feed this impl's base
        // events.
        instance.setAdListener(new AdListenerEx());
        return instance;
    }

    private void tryCloseInterstitial() {
        Executor.doIfExists(ActivityLifecycleManager.getInstance().getTopActivity(),
                // Close the top activity unless it is one of the app's own activities.
                activity -> {
                    if (!ClassUtils.isInstanceOf(activity, IBaseActivity.class)) {
                        activity.finish();
                    }
                });
    }

    @Override
    public void load() {
        Executor.runInBackground(() -> {
            // The SDK wait stays off the UI thread, and the ad itself is touched only after
            // posting back to it.
            FacebookSDK.waitInitialization();

            Executor.runInUIThread(() -> Executor.doIfExists(getInterstitial(), ad -> {
                        // For example, an ad that is loaded and not invalidated is kept as is,
                        // while an unloaded or invalidated one triggers loadNext.
                        if (!ad.isAdLoaded() || ad.isAdInvalidated())
                            loadNext();
                    }
            ));
        });
    }

    private void loadNext() {
        // The interstitial is read again inside the UI task, so nothing happens if it is gone by
        // then.
        Executor.runInUIThread(() -> Executor.doIfExists(getInterstitial(), InterstitialAd::loadAd));
    }

    @Override
    public boolean isLoaded() {
        // Gives false when there is no interstitial; it checks isAdLoaded only, without the
        // invalidation check that show uses.
        return Executor.getIfExists(getInterstitial(), InterstitialAd::isAdLoaded, false);
    }

    @Override
    public void show() {
        Executor.doIfExists(getInterstitial(), ad -> {
            // An unloaded or invalidated ad is skipped silently, with no event sent to the base.
            if (ad.isAdLoaded() && !ad.isAdInvalidated())
                ad.show();
        });
    }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    public void onReset() {
        reset();
    }

    private class AdListenerEx implements InterstitialAdListener {

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            onInterstitialShown();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            onInterstitialClose();
        }

        @Override
        public void onError(Ad ad, AdError error) {
            Log.e(TAG, "onAdFailedToLoad: ", getAdInfo(), "; Error: [", error.getErrorCode(), "] ", error.getErrorMessage());
            onInterstitialFailed();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Checks the interstitial currently held, not the ad passed to the callback, before
            // reporting it as loaded.
            Executor.doIfExists(getInterstitial(), nonNullInterstitial -> {
                if (nonNullInterstitial.isAdLoaded())
                    onInterstitialLoaded();
            });
        }

        @Override
        public void onAdClicked(Ad ad) {
            // A click on the ad finishes the top non-app activity instead of reporting a click.
            tryCloseInterstitial();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }
}
