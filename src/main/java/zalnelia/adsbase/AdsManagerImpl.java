/*
 * Provides one shared ads manager, held in a SuspendValue built from the private constructor, that
 * records initialization in a static flag and answers whether ads may be shown.
 */
package zalnelia.adsbase;

import com.zalnelia.executor.SuspendValue;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdsManagerImpl implements IAdsManagerImpl {
    private final static SuspendValue<AdsManagerImpl> mInstance = new SuspendValue<>(AdsManagerImpl::new);

    private static AtomicBoolean isInitialized = new AtomicBoolean(false);

    public static AdsManagerImpl getInstance() {
        return mInstance.get();
    }

    private AdsManagerImpl() {
    }

    @Override
    public void onInit() {
        // compareAndSet changes the flag only on the first call, so repeated init calls leave it
        // true and have no further effect.
        isInitialized.compareAndSet(false, true);
    }

    @Override
    public boolean isShowAds() {
        // Returns true in every case, so AdsBannerManager.isShowAds decides only by its other
        // checks.
        return true;
    }
}
