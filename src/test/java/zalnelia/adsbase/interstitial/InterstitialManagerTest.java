/*
 * Launches the main activity, turns interstitials on with a provider weight map, and turns the
 * view pager's pages so the page interstitial is offered. A Robolectric shadow on the Audience
 * Network InterstitialAd records each placement id passed to its constructor, then runs the real
 * constructor, so the count of recorded ids shows whether the Facebook provider was chosen. With
 * facebook=0;mopub=100 nothing is recorded; after the weights change to facebook=100;mopub=0 and
 * another page turn, one id is. The finally block removes both settings.
 */
package zalnelia.adsbase.interstitial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.InterstitialAd;
import com.zalnelia.activities.CloudActivity;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * instrumentedPackages has Robolectric instrument the SDK's classes so the shadow can intercept
 * their constructor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InterstitialManagerTest.FacebookInterstitials.class, instrumentedPackages = "com.facebook.ads")
public class InterstitialManagerTest {

    /** The Audience Network SDK's interstitials the app makes, by placement id. */
    @Implements(InterstitialAd.class)
    public static class FacebookInterstitials {
        /**
         * Static because Robolectric creates one shadow per ad object; nothing here clears it, so
         * the counts assume no other ad is built in this test class.
         */
        static final List<String> made = new ArrayList<>();
        @RealObject
        private InterstitialAd ad;

        @Implementation
        protected void __constructor__(Context context, String placementId) {
            made.add(placementId);
            // Runs the SDK's own constructor on the real object, so the ad is built just as it
            // would be without the shadow.
            Shadow.invokeConstructor(InterstitialAd.class, ad,
                    ClassParameter.from(Context.class, context), ClassParameter.from(String.class, placementId));
        }
    }

    @Test
    public void theAdsSettingsChooseTheInterstitialProvider() throws Exception {
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup().get();
        // Lets startup work posted to the main looper finish before the settings change.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = activity.findViewById(R.id.viewPager);
        PackageUtils.getAppProperties().edit().interstitialsEnabled().put(true)
                .adsInterstitialProviders().put("{facebook=0;mopub=100}").apply();
        InterstitialManager.resetLastTimeShowInterstitial();
        try {
            // Turning a Discovery page offers the page interstitial: MoPub's is drawn (it has no
            // placement in this version), so no Facebook interstitial is made.
            pages.setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, FacebookInterstitials.made.size());

            PackageUtils.getAppProperties().edit().adsInterstitialProviders().put("{facebook=100;mopub=0}").apply();
            // A page different from the current one, so the page change fires again under the new
            // weights.
            pages.setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, FacebookInterstitials.made.size());
        } finally {
            // Both keys are removed so later tests read their defaults.
            PackageUtils.getAppProperties().edit().interstitialsEnabled().remove().adsInterstitialProviders().remove().apply();
        }
    }
}
