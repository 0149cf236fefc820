/*
 * Full-screen gate that shows an interstitial ad. It prepares an ad in onStart and plays an intro
 * animation in onResume. When the user taps continue, it waits up to five seconds for the ad to
 * load, then either forces the ad to show or finishes. Ad state arrives as
 * OnInterstitialStateChanged events on an async listener, which updates atomic flags and a
 * ConditionVariable read by the waiting background thread. The stored result code, OK after
 * continue and CANCELED after back, decides whether later lifecycle calls close the screen at
 * once.
 */
package com.zalnelia.activities;

import android.os.ConditionVariable;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalnelia.executor.EventHolder;
import com.zalnelia.executor.EventsController;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ActivityLifecycleManager;
import com.zalnelia.utils.AnimateUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ProgressDialogUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import zalnelia.adsbase.base.InterstitialFlowType;
import zalnelia.adsbase.base.InterstitialShowType;
import zalnelia.adsbase.interstitial.IInterstitialWrapperCallback;
import zalnelia.adsbase.interstitial.InterstitialManager;
import zalnelia.adsbase.interstitial.OnInterstitialStateChanged;

public class OnResumeActivity extends BaseActivity {

    public static final int REQUEST_CODE_EXIT_APP = 3;
    private static final String TAG = Log.getTag(OnResumeActivity.class);
    private static final long SHOW_AD_TIMEOUT = 5000L; // 5 s

    /**
     * Callback that launches this screen for a given flow type, using REQUEST_CODE_EXIT_APP as the
     * request code.
     */
    public static IInterstitialWrapperCallback showAds() {
        return (activity, flowType) -> OnResumeActivity_
                .intent(activity)
                .flowType(flowType)
                .startForResult(REQUEST_CODE_EXIT_APP);
    }

    /**
     * True only when the activity that ActivityLifecycleManager reports as visible is this class
     * or a subclass.
     */
    public static boolean isVisible() {
        return ActivityLifecycleManager.getInstance().getVisibleActivity() instanceof OnResumeActivity;
    }

    protected InterstitialFlowType flowType;

    protected ConstraintLayout rootLayout;

    protected TextView title;

    protected TextView desc;

    protected TextView captionContinue;

    /**
     * Opened on LOADED so that the continue wait ends early, and closed again in finish.
     */
    private final ConditionVariable adsStartLoading = new ConditionVariable();
    private final AtomicBoolean adsLoaded = new AtomicBoolean(false);
    private final AtomicBoolean adsShown = new AtomicBoolean(false);
    private final AtomicBoolean adsStartedToShow = new AtomicBoolean(false);
    /**
     * Mirrors the value passed to setResult, because Activity has no getter for it. It starts at
     * 0, which equals RESULT_CANCELED.
     */
    private final AtomicInteger result = new AtomicInteger(0);
    private EventHolder stateChangedEventHolder;

    protected void onInit() {
        // Registered once the views are bound and unregistered in onDestroy.
        stateChangedEventHolder = EventsController
                .onReceiveEventAsync(this, OnInterstitialStateChanged.class, state -> {
                    switch (state.getState()) {
                        case LOADED: {
                            adsStartLoading.open();
                            adsLoaded.set(true);
                            break;
                        }

                        // After a show or a close the ad counts as used, so nextActivity will not
                        // request it again.
                        case SHOWN:
                        case CLOSE: {
                            adsShown.set(true);
                            adsLoaded.set(false);
                            break;
                        }

                        case FAILED: {
                            adsShown.set(true);
                            adsLoaded.set(false);
                            // A failed ad closes the screen only if continue has already set
                            // RESULT_OK. Otherwise the user can still tap continue.
                            closeIfResultOk();
                            break;
                        }

                        default:
                            // ignore all other events
                    }
                });
    }

    protected void startAnimationOldApi() {
        // Starts the fade-in half a second after the call.
        Executor.runInUIThreadAsync(this::animateStep1, 500L);
    }

    private boolean closeIfResultOk() {
        // Finishes on the UI thread and returns true, so callers know to skip their remaining
        // work.
        if (getActivityResult() == RESULT_OK) {
            Executor.runInUIThread(this, OnResumeActivity::finish);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the screen returns from a shown interstitial, the result is already OK, so it
        // closes instead of preparing another ad.
        if (!closeIfResultOk()) {
            prepareInterstitial();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!closeIfResultOk()) {
            startAnimationOldApi();
        }
    }

    @Override
    protected void onDestroy() {
        if (stateChangedEventHolder != null) {
            EventsController.unregister(stateChangedEventHolder);
            stateChangedEventHolder = null;
        }
        super.onDestroy();
    }

    /**
     * Fades the root in over 300 ms after a 400 ms delay. 750 ms later it passes the root to
     * Executor.doIfCast, with transitionToEnd as the MotionLayout branch and animateStep2Api16 as
     * the other branch.
     */
    protected void animateStep1() {
        AnimateUtils.fadeNonlinear(rootLayout, true, 300, 400, () -> {
            Executor.runInUIThreadAsync(() -> {
                Executor.doIfCast(rootLayout, MotionLayout.class, MotionLayout::transitionToEnd, this::animateStep2Api16);
            }, 750);
        });
    }

    protected void animateStep2Api16() {
        AnimateUtils.fadeNonlinear(title, true, 300, 0L, null);
        AnimateUtils.fadeNonlinear(desc, true, 300, 0L, null);
        AnimateUtils.fadeNonlinear(captionContinue, true, 300, 0L, null);
    }

    protected void captionContinueClicked() {
        waitAdsLoaded();
    }

    private void waitAdsLoaded() {
        showProgress();
        Executor.runInBackground(() -> {
            // Blocks a background thread, not the UI thread, for at most 5000 ms, and returns
            // early once LOADED opens the condition.
            adsStartLoading.block(SHOW_AD_TIMEOUT);
            Executor.runInUIThread(() -> {
                hideProgress();
                nextActivity();
            });
        });
    }

    private void showProgress() {
        ProgressDialogUtils.showProgress(this, R.string.please_wait);
    }

    private void hideProgress() {
        ProgressDialogUtils.hideProgress(this);
    }

    private void setActivityResult(int result) {
        this.result.set(result);
        setResult(result);
    }

    private int getActivityResult() {
        return this.result.get();
    }

    private void nextActivity() {
        // Guards against repeated taps: a second continue after RESULT_OK only finishes the
        // screen.
        if (closeIfResultOk()) {
            return;
        }
        setActivityResult(RESULT_OK);
        // Shows only an ad that is loaded, not yet shown and not already requested; otherwise the
        // screen finishes at once. For example, if the 5 s wait times out with no LOADED event,
        // adsLoaded is false and the screen finishes with RESULT_OK.
        if (adsLoaded.get() && !adsShown.get() && !adsStartedToShow.get()) {
            adsStartedToShow.set(true);
            showInterstitial();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // finish stamps the last-show time as now, and the reset call right after it then clears
        // that stamp for a back press.
        setActivityResult(RESULT_CANCELED);
        finish();
        InterstitialManager.resetLastTimeShowInterstitial();
    }

    @Override
    public void finish() {
        super.finish();
        // Closing the condition makes any later wait block again. adsShown is reset here as well.
        adsStartLoading.close();
        adsShown.set(false);
        InterstitialManager.setLastTimeShowInterstitialAsNow();
    }

    private void prepareInterstitial() {
        Executor.runInBackground(() -> {
            Log.d(TAG, "Prepare interstitial");
            // PREPARE_ONLY loads the ad without showing it, while showInterstitial below asks with
            // SHOW_FORCED.
            InterstitialManager.tryShowInterstitial(flowType, InterstitialShowType.PREPARE_ONLY);
        });
    }

    private void showInterstitial() {
        Executor.runInBackground(() -> {
            Log.d(TAG, "Prepare interstitial");
            InterstitialManager.tryShowInterstitial(flowType, InterstitialShowType.SHOW_FORCED);
        });
    }
}
