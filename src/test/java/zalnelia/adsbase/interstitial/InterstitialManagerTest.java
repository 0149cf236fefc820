package zalnelia.adsbase.interstitial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zalnelia.mopub.MopubSDK;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {

    @Test
    public void theAdsSettingsChooseTheInterstitialProvider() throws Exception {
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PackageUtils.getAppProperties().edit().interstitialsEnabled().put(true)
                .adsInterstitialProviders().put("{facebook=0;mopub=100}").apply();
        InterstitialManager.resetLastTimeShowInterstitial();
        try {
            // Turning a Discovery page offers the page interstitial; only MoPub's is made, which
            // sets its SDK going.
            ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
            for (int i = 0; i < 200 && !MopubSDK.isInitialized(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(MopubSDK.isInitialized());
        } finally {
            PackageUtils.getAppProperties().edit().interstitialsEnabled().remove().adsInterstitialProviders().remove().apply();
        }
    }
}
