/*
 * Adapts MoPub interstitials to the shared interstitial base, and the static block starts MoPub
 * SDK initialization. getDefaultAdInfo returns null for every flow type. load waits for the SDK on
 * a background thread and then, on the UI thread, either resets and force-refreshes an ad that was
 * shown or has expired, or simply loads it. onResume and onPause pass the activity to MoPub, and
 * onDestroy detaches the listener and destroys the ad before the base cleanup. The inner listener
 * reports a load only when the ad is ready, and after a click it finishes an MraidActivity left on
 * top.
 */
package zalnelia.interstitial;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MraidActivity;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.ActivityLifecycleManager;
import com.zalnelia.utils.ClassUtils;
import com.zalnelia.utils.Log;

import zalnelia.adsbase.base.BaseInterstitialImpl;
import zalnelia.adsbase.base.InterstitialAdInfo;
import zalnelia.adsbase.base.InterstitialFlowType;
import zalnelia.mopub.MopubSDK;

@Keep
public class MopubInterstitialImpl extends BaseInterstitialImpl<MoPubInterstitial> {
    static {
        MopubSDK.onInit();
    }

    final private static String TAG = "MopubInterstitialImpl";

    @Keep
    public MopubInterstitialImpl(@NonNull Activity activity, @NonNull InterstitialAdInfo adInfo) {
        super(activity, adInfo);
    }

    @Keep
    @Nullable
    public static InterstitialAdInfo getDefaultAdInfo(@NonNull InterstitialFlowType interstitialType) {
        InterstitialAdInfo adInfo = null;

        switch (interstitialType) {
            case RESUME:
            case PAGE:
                break;
        }
        return adInfo;
    }

    private void tryCloseInterstitial() {
        Executor.doIfExists(ActivityLifecycleManager.getInstance().getTopActivity(), topActivity -> {
                    if (ClassUtils.isInstanceOf(topActivity, MraidActivity.class) ||
                            ClassUtils.isInstanceOf(topActivity, MraidActivity.class)) {
                        // Close the ad activity left on top after the click.
                        topActivity.finish();
                    }
                }
        );
    }

    @NonNull
    @Override
    public MoPubInterstitial createInterstitial() {
        // Each interstitial is created with its own listener, which sends SDK events to this impl.
        MoPubInterstitial interstitial = new MoPubInterstitial(getActivity(), getAdInfo().getPlacementId());
        interstitial.setInterstitialAdListener(new MopubInterstitialAdListener());
        return interstitial;
    }
    @Override
    public void load() {
        Executor.runInBackground(() -> {

            // The SDK wait stays off the UI thread, and the ad is used only inside the posted UI
            // task.
            MopubSDK.waitInitialization();

            Executor.runInUIThreadAsync(() ->
                    Executor.doIfExists(getInterstitial(), interstitial -> {
                        // For example, once an ad has been shown, isShown() is true, so the base
                        // state is reset first and then forceRefresh fetches a new ad instead of
                        // calling load again.
                        if (isShown() || isExpired()) {
                            reset();
                            interstitial.forceRefresh();

                        } else
                            interstitial.load();
                    }));
        });
    }

    @Override
    public boolean isLoaded() {
        // Gives false when there is no interstitial; otherwise it reports MoPub's isReady.
        return Executor.getIfExists(getInterstitial(), MoPubInterstitial::isReady, false);
    }

    @Override
    public void show() {
        Executor.doIfExists(getInterstitial(), MoPubInterstitial::show);
    }

    @Override
    public void onResume() {
        // Forwards the host activity's resume to MoPub when an activity is present, and onPause
        // does the same for pause.
        Executor.doIfExists(getActivity(), MoPub::onResume);
    }

    @Override
    public void onPause() {
        Executor.doIfExists(getActivity(), MoPub::onPause);
    }

    @Override
    public void onReset() {
        reset();
    }

    @Override
    public void onDestroy() {
        Executor.doIfExists(getInterstitial(), interstitial -> {
            Log.i(TAG, "Destroy interstitial: ", getAdInfo());
            // The listener is cleared first, so nothing the ad emits while being destroyed reaches
            // this impl.
            interstitial.setInterstitialAdListener(null);
            interstitial.destroy();
        });
        // The base cleanup runs only after the ad itself has been released.
        super.onDestroy();
    }

    private class MopubInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // A load callback for an ad that is not yet ready is only logged, and the base is not
            // told.
            if (interstitial.isReady()) {
                MopubInterstitialImpl.this.onInterstitialLoaded();
            }
            else {
                Log.i(TAG, "onInterstitialLoading: ", getAdInfo());
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            Log.e(TAG, "onInterstitialFailed: ", getAdInfo(), "; Error: ", errorCode);
            // Every SDK failure is logged with its error code and reported to the base as a failed
            // interstitial.
            MopubInterstitialImpl.this.onInterstitialFailed();
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            MopubInterstitialImpl.this.onInterstitialShown();
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            Log.i(TAG, "onInterstitialClicked: ", getAdInfo());
            // After a click, an MraidActivity still on top is finished, and other activities are
            // left open.
            tryCloseInterstitial();
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            Log.i(TAG, "onInterstitialDismissed: ", getAdInfo());
            // Dismissal maps to the base close event.
            onInterstitialClose();
        }
    }
}
