/*
 * Drives Discovery's tabs in Robolectric from a launcher start. openTab follows SplashActivity's
 * launcher intent to CloudActivity and selects a ViewPager page. page reaches the current
 * discovery fragment's view, and shownItems finds the first visible list inside it. The artist
 * test waits for four rows and clicks the first. It then builds ArtistActivity from the intent
 * CloudActivity started and checks the order of that page's visible texts. GenreTilesTest reuses
 * the three static helpers.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalnelia.AppStartTest;
import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.fragments.NewDiscoveryFragment;
import com.zalnelia.lib.baseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** Discovery from the launcher, with the catalogue stand-in: a tab's items open their pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class DiscoveryTest {

    /** Top artists lists the catalogue's artists; an artist opens its page with top tracks and albums. */
    @Test
    public void anArtistOpensItsPageWithTracksAndAlbums() throws Exception {
        CloudActivity activity = openTab(2, R.string.discovery_top_artists_title);
        // Both calls re-run shownItems because the fragment or its list may not exist yet; the
        // null check keeps the row count from throwing.
        assertTrue(StandIns.runUntil(() -> shownItems(page(activity)) != null
                && shownItems(page(activity)).getChildCount() == 4, Duration.ofSeconds(30)));

        AbsListView artists = shownItems(page(activity));
        // The first visible text of the first row is the artist's name, which is compared later
        // with the artist page's first text.
        String name = AppStartTest.visibleTexts(artists.getChildAt(0)).get(0);
        artists.getChildAt(0).performClick();
        assertTrue(StandIns.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, Duration.ofSeconds(10)));
        Intent artistPage = shadowOf(activity).getNextStartedActivity();
        // The click only records the intent in the shadow, so the artist page is built by hand
        // from that intent.
        Activity artist = Robolectric.buildActivity(ArtistActivity.class, artistPage).setup().get();
        View decor = artist.getWindow().getDecorView();
        // The Albums tab title appearing marks the artist page as loaded.
        assertTrue(StandIns.runUntil(() -> AppStartTest.visibleTexts(decor).contains(artist.getString(R.string.tabs_albums)), Duration.ofSeconds(30)));

        List<String> shown = AppStartTest.visibleTexts(decor);
        assertEquals(name, shown.get(0));
        assertEquals(artist.getString(R.string.discovery_top_tracks_title), shown.get(1));
        // Expected order: the name at index 0, the top tracks title at 1, and the albums title at
        // index 3 or later, so at least one text lies between them.
        assertTrue(shown.indexOf(artist.getString(R.string.tabs_albums)) > 2);
    }

    /** Starts the app from the launcher and shows Discovery's tab at the given position, checking its title. */
    static CloudActivity openTab(int tab, int title) throws InterruptedException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // SplashActivity forwards the launcher intent, and the activity it starts next is
        // CloudActivity.
        Intent started = shadowOf(Robolectric.buildActivity(SplashActivity.class, main).setup().get()).getNextStartedActivity();
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class, started).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pager may have no adapter when setup returns, and the tab selection and title check
        // below need one.
        assertTrue(StandIns.runUntil(() -> pager.getAdapter() != null, Duration.ofSeconds(20)));
        // Passing false selects the page without a smooth scroll.
        pager.setCurrentItem(tab, false);
        assertEquals(activity.getString(title), pager.getAdapter().getPageTitle(tab));
        return activity;
    }

    static View page(CloudActivity activity) {
        // The casts assume the master fragment is a NewDiscoveryFragment and its current page a
        // Fragment; the method returns null while there is no current page.
        Object page = ((NewDiscoveryFragment) activity.getMasterFragment()).getCurrentDiscoveryFragment();
        return page == null ? null : ((Fragment) page).getView();
    }

    static AbsListView shownItems(View view) {
        // The search is depth first and returns the first visible AbsListView. A view that is not
        // VISIBLE cuts off its whole subtree. A null view gives null, so callers can pass page's
        // result straight in.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView list = shownItems(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
