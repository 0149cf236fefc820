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
    private static final long INIT_TIMEOUT = 30000L; // 30 s

    /**
     * initStarted lets onInit start the SDK once; initFinished is set by the SDK's callback and
     * read by waiting threads.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    private static final AtomicBoolean initFinished = new AtomicBoolean(false);

    public static void onInit() {
        // Only the first caller starts initialization.
        if (initStarted.compareAndSet(false, true)) {
            initFacebook();
        }
    }

    private static void initFacebook() {
        // onInit returns at once; the setup runs later on the UI thread.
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

    // Blocks the calling thread until the SDK reports that initialization has finished, at most
    // INIT_TIMEOUT: an SDK that never reports leaves the ad requests to report their own errors.
    public static void waitInitialization() {
        // elapsedRealtime is not moved by wall-clock changes. Polling every 100 ms returns up to
        // 100 ms after the finish; if onInit was never called, it waits the full 30 s.
        long deadline = SystemClock.elapsedRealtime() + INIT_TIMEOUT;
        while (!isInitialized() && SystemClock.elapsedRealtime() < deadline) {
            SystemClock.sleep(100);
        }
    }
}
