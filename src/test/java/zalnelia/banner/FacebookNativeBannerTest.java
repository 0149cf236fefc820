/*
 * Follows the real start-up path: the splash activity from a launcher intent, the main activity
 * built from the intent the splash recorded, and the search activity built from the intent the
 * search button recorded. A shadow on NativeAdBase logs the placement id on each load and on each
 * onError the app's listener receives, while still running the SDK's own methods through a
 * reflector. The test waits on polled conditions capped at 30 seconds rather than fixed sleeps,
 * compares the logs with the placement id BannerManager gives for Facebook on the search list, and
 * then searches again with banners off to check that the adapter gets no ads view.
 */
package zalnelia.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.zalnelia.AppStartTest;
import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.activities.CloudActivity;
import com.zalnelia.activities.GlobalSearchActivity;
import com.zalnelia.activities.PlayFromSearchTest;
import com.zalnelia.activities.SplashActivity;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.recyclerView.IAdsContentsAdapter;
import com.zalnelia.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import zalnelia.adsbase.banner.BannerManager;
import zalnelia.adsbase.base.AdsProvider;
import zalnelia.adsbase.base.BannerFlowType;

/**
 * The search list's banner from the launcher with the stand-ins: with banners on, a search from
 * the main screen's search button has the Facebook native banner ask the Audience Network SDK for
 * an ad with its placement id, and the SDK's error (no network here) leaves the results as they
 * were; with banners off the list gets no banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StandInApp.class, shadows = FacebookNativeBannerTest.SdkAds.class)
public class FacebookNativeBannerTest {

    /** The SDK's native ads, run as they are: the placement id of each load and of each error the app was told of. */
    @Implements(NativeAdBase.class)
    public static class SdkAds {
        /**
         * Static, so entries from every ad's shadow land in one place; the copy-on-write lists let
         * the polling reads run while entries are added.
         */
        static final List<String> loaded = new CopyOnWriteArrayList<>();
        static final List<String> failed = new CopyOnWriteArrayList<>();
        @RealObject
        private NativeAdBase ad;
        /**
         * Kept from the constructor so the listener proxy and loadAd can tag their entries with
         * this ad's placement.
         */
        private String placementId;

        @Implementation
        protected void __constructor__(Context context, String placementId) {
            this.placementId = placementId;
            // The @Direct reflector call reaches NativeAdBase's original constructor instead of
            // this shadow method again.
            reflector(Sdk.class, ad).__constructor__(context, placementId);
        }

        @Implementation
        protected void setAdListener(NativeAdListener listener) {
            // The app's listener is wrapped in a dynamic proxy that forwards every callback
            // unchanged; the id is logged only after onError has returned, so a wait on failed
            // means the app has already handled the error.
            reflector(Sdk.class, ad).setAdListener((NativeAdListener) Proxy.newProxyInstance(NativeAdListener.class.getClassLoader(),
                    new Class<?>[]{NativeAdListener.class}, (proxy, method, args) -> {
                        Object result = method.invoke(listener, args);
                        if (method.getName().equals("onError")) {
                            failed.add(placementId);
                        }
                        return result;
                    }));
        }

        @Implementation
        protected void loadAd() {
            // Logged before the real load starts, so the id is recorded even when the load then
            // fails.
            loaded.add(placementId);
            reflector(Sdk.class, ad).loadAd();
        }

        @ForType(NativeAdBase.class)
        interface Sdk {
            @Direct
            void __constructor__(Context context, String placementId);

            @Direct
            void setAdListener(NativeAdListener listener);

            @Direct
            void loadAd();
        }
    }

    /**
     * Kept as a field so search() can reach the main activity's button and the intents it starts.
     */
    private ActivityController<CloudActivity> main;

    @Test
    public void withBannersOnTheSearchListAsksFacebookForItsBannerAndKeepsItsResultsWhenTheLoadFails() throws Exception {
        // Built from a launcher intent, as the home screen would start it; the splash then records
        // the intent that opens the main activity.
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        main = Robolectric.buildActivity(CloudActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // The remote settings (the stand-in's turn banners off) are in; then banners are on.
        await(() -> PackageUtils.getAppProperties().lastUpdated().get() > 0);
        // Applied only after the settings have arrived, since those settings turn banners off and
        // would overwrite an earlier value.
        PackageUtils.getAppProperties().edit().bannersEnabled().put(true).apply();
        // The placement id the SDK is expected to be asked for.
        String placementId = BannerManager.getDefaultAdInfo(AdsProvider.FACEBOOK, BannerFlowType.ON_SEARCH_LIST).getPlacementId();

        RecyclerView list = search("in");
        // Waits until the SDK's error has reached the app's listener.
        await(() -> SdkAds.failed.contains(placementId));
        // Exactly one load, for this placement, and no other native ad.
        assertEquals(List.of(placementId), SdkAds.loaded);
        List<String> texts = AppStartTest.visibleTexts(list);
        // The message lists the texts actually shown if the results are missing after the failed
        // load.
        assertTrue(texts.toString(), texts.containsAll(List.of("Morning Light", "Evening Rain", "Morning Walk")));
        // The ads view shows no text, since no ad arrived.
        assertEquals(List.of(), AppStartTest.visibleTexts(((IAdsContentsAdapter) list.getAdapter()).getAdsView()));

        PackageUtils.getAppProperties().edit().bannersEnabled().put(false).apply();
        // A second search opens a new search activity, which reads the banners-off setting.
        IAdsContentsAdapter adapter = (IAdsContentsAdapter) search("Walk").getAdapter();
        assertFalse(adapter.isShowAds());
        // With banners off there is no ads view at all, not only an empty one.
        assertNull(adapter.getAdsView());
    }

    /** Opens the search from the main screen's search button and searches; its list once Morning Walk shows. */
    private RecyclerView search(String query) throws Exception {
        // Under Robolectric the click only records the search activity's intent on the main
        // activity; the test builds that activity itself.
        main.get().findViewById(R.id.fab).performClick();
        GlobalSearchActivity search = Robolectric.buildActivity(GlobalSearchActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        EditText box = PlayFromSearchTest.find(search.findViewById(R.id.search_box), EditText.class);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = search.findViewById(R.id.listView);
        // "Morning Walk" matches both queries used here, "in" and "Walk", so the same wait fits
        // both calls.
        await(() -> AppStartTest.visibleTexts(list).contains("Morning Walk"));
        return list;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // runUntil gives false when the 30 seconds pass before the condition holds, which fails
        // the test here.
        assertTrue(StandIns.runUntil(condition, Duration.ofSeconds(30)));
    }
}
