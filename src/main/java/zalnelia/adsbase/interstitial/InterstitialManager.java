/*
 * Decides whether, where and with which provider an interstitial is shown. A call first passes the
 * enabled check and, for "if ready" requests, the minimum-gap check on the caller's thread. The
 * lookup and the show then run on the UI thread. The lookup reuses the cached interstitial for the
 * flow type while its activity lives, or builds a new one by reflection from a randomly drawn
 * provider. The shared last-shown stamp is set by a listener whenever any interstitial reports
 * SHOWN, and both the "if ready" path and the resume path compare against it.
 */
package zalnelia.adsbase.interstitial;

import android.app.Activity;

import com.zalnelia.activities.OnResumeActivity;
import com.zalnelia.executor.EventsController;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.ActivityLifecycleManager;
import com.zalnelia.utils.ClassUtils;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.SettingsEntry;
import com.zalnelia.utils.SettingsParseUtils;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import zalnelia.adsbase.AdsManagerImpl;
import zalnelia.adsbase.base.AdsProvider;
import zalnelia.adsbase.base.BaseInterstitialImpl;
import zalnelia.adsbase.base.InterstitialAdInfo;
import zalnelia.adsbase.base.InterstitialFlowType;
import zalnelia.adsbase.base.InterstitialShowType;
import zalnelia.adsbase.base.InterstitialState;

/**
 * Static facade for interstitials: one interstitial per flow type, bound to the top activity and
 * made by the implementation class (loaded by name, like the banners) of a provider drawn by the
 * remote percents. An interstitial offered "if ready", or on the app's resume, is shown no sooner
 * than the remote minimum frequency after the last one.
 */
public class InterstitialManager {
    private static final String TAG = "InterstitialManager";

    /**
     * Subscriber key for the static event listener; it only needs a stable identity.
     */
    private static final Object holder = new Object();
    /**
     * Epoch millis of the last shown interstitial, written by the listener and the public setters
     * and read by callers on any thread. Starting at 0 lets the first check pass as soon as the
     * gap since the epoch exceeds the minimum frequency.
     */
    private static final AtomicLong lastTimeShowInterstitial = new AtomicLong(0L);
    /**
     * Touched on the UI thread only.
     */
    private static final Map<InterstitialFlowType, BaseInterstitialImpl<?>> interstitials = new EnumMap<>(InterstitialFlowType.class);

    static {
        // Any interstitial that reaches the screen counts as the last shown one.
        EventsController.onReceiveEventAsync(holder, OnInterstitialStateChanged.class, event -> {
            // Only SHOWN moves the stamp, so a failed or skipped show does not delay the next one.
            if (event.getState() == InterstitialState.SHOWN) {
                setLastTimeShowInterstitialAsNow();
            }
        });
    }

    public static void showIfReady(InterstitialFlowType flowType) {
        tryShowInterstitial(flowType, InterstitialShowType.SHOW_IF_READY);
    }

    /**
     * Only SHOW_IF_READY is held back by the frequency gap; other show types go straight to the UI
     * thread once interstitials are enabled.
     */
    public static void tryShowInterstitial(InterstitialFlowType flowType, InterstitialShowType showType) {
        if (!isInterstitialsEnabled()) {
            Log.d(TAG, "Interstitials are disabled: ", flowType);
            return;
        }
        // Both checks run before posting, so a refused call never touches the UI thread or builds
        // an interstitial.
        if (showType == InterstitialShowType.SHOW_IF_READY && !isTimeToShow()) {
            Log.d(TAG, "Too early for interstitial: ", flowType);
            return;
        }
        // The SDK objects are created and shown on the UI thread.
        Executor.runInUIThreadAsync(() -> Executor.doIfExists(getInterstitial(flowType),
                interstitial -> interstitial.showInterstitial(showType)));
    }

    /**
     * The app came back to the foreground: the resume screen opens over the activity and wraps
     * the RESUME interstitial.
     */
    public static void showOnResume(Activity activity) {
        // The visibility check keeps a second resume screen from opening over one already showing.
        if (isInterstitialsEnabled() && isTimeToShow() && !OnResumeActivity.isVisible()) {
            Executor.runInUIThreadAsync(() -> OnResumeActivity.showAds().showWrapper(activity, InterstitialFlowType.RESUME));
        }
    }

    public static void setLastTimeShowInterstitialAsNow() {
        lastTimeShowInterstitial.set(System.currentTimeMillis());
    }

    public static void resetLastTimeShowInterstitial() {
        // Resetting to 0 makes the gap the whole epoch time, so the next frequency check passes
        // unless the minimum is larger than that.
        lastTimeShowInterstitial.set(0L);
    }

    private static boolean isInterstitialsEnabled() {
        // Both the global ads switch and the remote interstitial switch must be on.
        return AdsManagerImpl.getInstance().isShowAds()
                && PackageUtils.getAppProperties().interstitialsEnabled().get();
    }

    private static boolean isTimeToShow() {
        // With a minimum frequency of 60000 and the last show at t=1000, a new "if ready" show
        // passes from t=61000. A value at exactly the minimum counts as due.
        return System.currentTimeMillis() - lastTimeShowInterstitial.get()
                >= PackageUtils.getAppProperties().interstitialMinFrequency().get();
    }

    /**
     * Keeps the interstitial while its activity lives; otherwise a new one is made on the top
     * activity. Null when there is no activity or no enabled placement for the flow type.
     */
    private static BaseInterstitialImpl<?> getInterstitial(InterstitialFlowType flowType) {
        // Runs on the UI thread only, which is the only thread that touches the cache.
        BaseInterstitialImpl<?> interstitial = interstitials.get(flowType);
        if (interstitial != null) {
            if (isAlive(interstitial.getActivity())) {
                return interstitial;
            }
            // The stale entry leaves the map before it is destroyed, so the flow type gets a fresh
            // interstitial below.
            interstitials.remove(flowType);
            interstitial.onDestroy();
        }

        Activity activity = ActivityLifecycleManager.getInstance().getTopActivity();
        if (!isAlive(activity)) {
            Log.w(TAG, "No activity for interstitial: ", flowType);
            return null;
        }

        // A null result is not cached, so the next request draws a provider again and retries.
        interstitial = createInterstitial(activity, flowType);
        if (interstitial != null) {
            interstitials.put(flowType, interstitial);
        }
        return interstitial;
    }

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static String getInterstitialImplClassName(AdsProvider adsProvider) {
        // A provider with no class name here, NO_ADS among them, leaves createInterstitial with no
        // class, so no interstitial is made.
        switch (adsProvider) {
            case FACEBOOK:
                return "zalnelia.interstitial.FacebookInterstitialImpl";
            case MOPUB:
                return "zalnelia.interstitial.MopubInterstitialImpl";
            default:
                return null;
        }
    }

    /**
     * Draws a provider by the remote percents, e.g. "{facebook=70;mopub=30}"; unknown names count
     * as NO_ADS. Facebook when none is given.
     */
    private static AdsProvider getNextAdsProvider() {
        Map<AdsProvider, Integer> percents = new EnumMap<>(AdsProvider.class);
        int total = 0;
        // An absent setting reads as empty, so no entries are parsed and the draw falls back to
        // FACEBOOK.
        for (SettingsEntry entry : SettingsParseUtils.parseSettings(PackageUtils.getAppProperties().adsInterstitialProviders().getOr(""))) {
            int percent = ConvertUtils.strToInt(entry.getValue(), 0);
            // Values that convert to zero or less are skipped and add nothing to the total.
            // Repeated keys add up through merge, so "facebook=20;facebook=30" weighs 50.
            if (percent > 0) {
                percents.merge(AdsProvider.getValue(entry.getKey()), percent, Integer::sum);
                total += percent;
            }
        }
        if (total == 0) {
            return AdsProvider.FACEBOOK;
        }
        // The draw lies in [0, total). Entries are walked in the enum's declaration order. With
        // facebook=70 and mopub=30, and FACEBOOK first, a draw of 85 gives 85−70=15, then
        // 15−30=−15, which picks MOPUB. Draws of 0..69 pick FACEBOOK.
        int draw = new Random().nextInt(total);
        for (Map.Entry<AdsProvider, Integer> percent : percents.entrySet()) {
            draw -= percent.getValue();
            if (draw < 0) {
                return percent.getKey();
            }
        }
        // The percents sum to total, which is greater than the draw, so the loop returns before
        // reaching this line.
        return AdsProvider.NO_ADS;
    }

    private static BaseInterstitialImpl<?> createInterstitial(Activity activity, InterstitialFlowType flowType) {
        AdsProvider adsProvider = getNextAdsProvider();
        Log.d(TAG, "Next provider: ", adsProvider, " for interstitial: ", flowType);
        // getIfExists skips the lookup when the class name is null.
        Class<?> implClass = Executor.getIfExists(getInterstitialImplClassName(adsProvider), ClassUtils::getClassByName);
        if (implClass == null) {
            return null;
        }

        // The implementation class provides its own placement through a static method.
        InterstitialAdInfo adInfo = Executor.getSafe(() -> (InterstitialAdInfo) ClassUtils.invoke(implClass, "getDefaultAdInfo", flowType));
        // A placement that is missing, fails to load, or is switched off for this flow type ends
        // the attempt before any constructor runs.
        if (adInfo == null || !adInfo.isEnabled()) {
            Log.w(TAG, "No interstitial placement for ", flowType);
            return null;
        }

        // The implementation class must expose a public (Activity, InterstitialAdInfo)
        // constructor. Any reflection failure is logged and gives null, like a missing placement.
        try {
            return (BaseInterstitialImpl<?>) implClass
                    .getConstructor(Activity.class, InterstitialAdInfo.class)
                    .newInstance(activity, adInfo);
        } catch (Exception e) {
            Log.e(TAG, "Create interstitial failed: ", e);
            return null;
        }
    }
}
