package zalnelia.adsbase.interstitial;

import android.app.Activity;

import zalnelia.adsbase.base.InterstitialFlowType;

/**
 * Opens the screen that wraps an interstitial of the given flow type (see OnResumeActivity.showAds).
 */
public interface IInterstitialWrapperCallback {
    /**
     * InterstitialManager.showOnResume calls this on the UI thread with flow type RESUME.
     */
    void showWrapper(Activity activity, InterstitialFlowType flowType);
}
