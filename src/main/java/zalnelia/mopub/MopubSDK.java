/*
 * Starts the MoPub ad SDK once per process and lets callers check or wait for it to finish. onInit
 * claims a one-shot flag, then schedules setup on the UI thread: Facebook test-device settings,
 * location awareness, and an SdkConfiguration built from the debug-dependent ad unit id and log
 * level. The SDK's completion callback logs consent state and sets initFinished, which
 * isInitialized and waitInitialization read.
 */
package zalnelia.mopub;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.facebook.ads.AdSettings;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.logging.MoPubLog;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class MopubSDK {

    private static final String TAG = "MopubSDK";

    public static final String TEST_AD_UNIT_ID = "YOUR_MOPUB_TEST_AD_UNIT_ID";

    public static final String DEF_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

    /**
     * The test ad unit id is chosen only when this flag is true and the package is a debug build.
     */
    private static boolean USE_DBG_TEST_ID = true;

    /**
     * initStarted blocks repeated initialization, while initFinished is set only by the completion
     * callback, so the first can be true while the second is still false.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    private static final AtomicBoolean initFinished = new AtomicBoolean(false);

    public static void onInit() {
        // Only the first caller wins the compare-and-set; later calls return at once, even before
        // initialization has finished.
        if (initStarted.compareAndSet(false, true)) {
            initMoPub();
        }
    }

    public static boolean isDebugId() {
        return USE_DBG_TEST_ID && PackageUtils.isDebugVersion();
    }

    @NonNull
    public static String getAdUnitId() {
        return isDebugId() ? TEST_AD_UNIT_ID : DEF_AD_UNIT_ID;
    }

    @NonNull
    public static MoPubLog.LogLevel getLogLevel() {
        return PackageUtils.isDebugVersion() ? MoPubLog.LogLevel.DEBUG : MoPubLog.LogLevel.INFO;
    }

    private static void initMoPub() {
        Executor.runInUIThreadAsync(() -> {
            Log.i(TAG, "onInit");

            initFB();

            MoPub.setLocationAwareness(MoPub.LocationAwareness.NORMAL);

            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getAdUnitId())
                    .withLogLevel(getLogLevel())
                    .build();

            MoPub.initializeSdk(AppContextWrapper.getAppContext(), sdkConfiguration, () -> {

                Executor.doIfExists(MoPub.getPersonalInformationManager(), m -> {
                    Log.i(TAG, "getPersonalInfoConsentStatus: ", m.getPersonalInfoConsentStatus());
                    Log.i(TAG, "canCollectPersonalInformation: ", m.canCollectPersonalInformation());
                    Log.i(TAG, "gdprApplies: ", m.gdprApplies());
                    Log.i(TAG, "shouldShowConsentDialog: ", m.shouldShowConsentDialog());
                });

                initFinished.set(true);
                Log.i(TAG, "onInitializationFinished");
            });
        });
    }

    private static void initFB() {
        Executor.runInUIThreadAsync(() -> {
            if (isDebugId()) {
                AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
            } else {
                AdSettings.clearTestDevices();
            }
        });
    }

    public static boolean isInitialized() {
        return initFinished.get();
    }

    // Blocks the calling thread until the SDK reports that initialization has finished.
    public static void waitInitialization() {
        while (!isInitialized()) {
            // Polls every 100 ms with no timeout. It returns only after onInit has run and the
            // callback has fired, and since setup is posted to the UI thread, calling this on that
            // thread would block it.
            SystemClock.sleep(100);
        }
    }
}
