package zalnelia;

import android.os.SystemClock;

import com.facebook.ads.AudienceNetworkAds;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Facebook Audience Network setup, started once per process (sibling of MopubSDK).
 */
public class FacebookSDK {

    private static final String TAG = "FacebookSDK";

    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    private static final AtomicBoolean initFinished = new AtomicBoolean(false);

    public static void onInit() {
        // Only the first caller starts initialization.
        if (initStarted.compareAndSet(false, true)) {
            initFacebook();
        }
    }

    private static void initFacebook() {
        Executor.runInUIThreadAsync(() -> {
            Log.i(TAG, "onInit");

            AudienceNetworkAds.buildInitSettings(AppContextWrapper.getAppContext())
                    .withInitListener(result -> {
                        // A failed setup also finishes: ad requests then report their own errors.
                        Log.i(TAG, "onInitializationFinished: ", result.isSuccess(), "; ", result.getMessage());
                        initFinished.set(true);
                    })
                    .initialize();
        });
    }

    private static boolean isInitialized() {
        return initFinished.get();
    }

    // Blocks the calling thread until the SDK reports that initialization has finished.
    public static void waitInitialization() {
        while (!isInitialized()) {
            SystemClock.sleep(100);
        }
    }
}
