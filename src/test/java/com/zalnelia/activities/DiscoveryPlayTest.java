/*
 * Robolectric tests of Discovery's Top hits opened from the launcher. topHits goes from the splash
 * screen to the main screen, waits for the remote settings and the Top hits rows, and stores the
 * main controller. The teardown then stops the shared player and pauses that controller. Each test
 * acts on the first shown row through helpers shared with other test classes. The tests wait with
 * polling conditions instead of fixed sleeps, so any step may take up to 30 seconds.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalnelia.AppStartTest;
import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Discovery's Top hits from the launcher, with the stand-ins: a tapped track (the first tap) is
 * looked up in the song catalogues of the remote settings and plays, and the next one follows;
 * "Find similar tracks" lists the tracks found for the hit, and a query typed there stays on return.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StandInApp.class,
        shadows = {PlayFromSearchTest.DeviceSleep.class, PlayFromSearchTest.AudioOutput.class})
public class DiscoveryPlayTest {

    // The player is a process-wide singleton, so playback started here would carry into later
    // tests unless the teardown stops it.
    private final AudioPlayer player = AudioPlayer.getInstance();
    // Set only by topHits. Every test must call topHits before the teardown pauses it.
    private ActivityController<CloudActivity> main;

    /** What plays stops, and the main screen leaves the app's bus (static, kept by later tests). */
    @After
    public void stopPlaying() throws Exception {
        player.stop();
        // The wait result is not asserted: teardown goes on after ten seconds whether or not
        // playback has stopped.
        StandIns.runUntil(() -> !player.isPlayingOrPreparing(), Duration.ofSeconds(10));
        main.pause();
    }

    @Test
    public void aTappedTopHitPlaysAtTheFirstTapAndTheNextFollows() throws Exception {
        CloudActivity activity = topHits();
        PlayFromSearchTest.startPlayerService();

        // Only the first row is used, because it is surely on screen; its first visible text is
        // the track title.
        View row = DiscoveryTest.shownItems(DiscoveryTest.page(activity)).getChildAt(0);
        String title = AppStartTest.visibleTexts(row).get(0);
        row.performClick();
        // The tapped track plays: the player started it and its position advances.
        await(() -> player.getCurrentTrack() != null && player.isPlaying() && player.getCurrentPosition() > 300);
        // A prefix match: the row's first text only has to begin the player's track name.
        assertTrue(player.getCurrentTrack().getName().startsWith(title));
        // The next track's id is read while the first one plays. The test then waits until the
        // player has moved to that source and its position has advanced past 300.
        String next = player.getNextTrack().getSourceId();
        await(() -> next.equals(player.getSourceId()) && player.isPlaying() && player.getCurrentPosition() > 300);
    }

    @Test
    public void findSimilarTracksListsTheTracksFoundForTheTopHitAndATypedQueryStays() throws Exception {
        CloudActivity activity = topHits();
        View row = DiscoveryTest.shownItems(DiscoveryTest.page(activity)).getChildAt(0);
        String title = AppStartTest.visibleTexts(row).get(0);
        row.findViewById(R.id.overflowBar).performClick();
        String similar = activity.getString(R.string.menu_find_similar_tracks);
        // The popup opens asynchronously, so the item is waited for before it is tapped.
        await(() -> MyPlaylistsTest.find(MyPlaylistsTest.popup(activity), similar) != null);
        MyPlaylistsTest.tap(MyPlaylistsTest.find(MyPlaylistsTest.popup(activity), similar));
        // The started search screen (the hit also plays, and a tip may open over the main screen).
        Intent[] intent = new Intent[1];
        await(() -> {
            // Drains started activities one by one and keeps only the search screen's intent.
            // Others, such as a tip over the main screen, are consumed and dropped.
            for (Intent next; intent[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                intent[0] = SearchActivity_.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return intent[0] != null;
        });
        ActivityController<SearchActivity_> search = Robolectric.buildActivity(SearchActivity_.class, intent[0]).setup();
        View pages = search.get().findViewById(R.id.pager);
        // The search screen is seeded with the hit, so its title appears among the pager's texts
        // once results load.
        await(() -> AppStartTest.visibleTexts(pages).contains(title));

        // A query typed in the box stays when the screen is left and resumed before its results come.
        TextView field = search.get().findViewById(R.id.searchEditText);
        // Tapping the field opens the search box whose EditText takes the typed query.
        field.performClick();
        EditText box = PlayFromSearchTest.find(search.get().findViewById(R.id.search_box), EditText.class);
        box.setText("wav");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search.pause().resume();
        // The condition is always false, so this just runs the main looper for one second with the
        // screen resumed.
        StandIns.runUntil(() -> false, Duration.ofSeconds(1));
        assertEquals("wav", field.getText().toString());
        // The typed query's results arrive later; "Morning Walk" must be among them.
        await(() -> names(search.get()).contains("Morning Walk"));
        search.pause();
    }

    /** The names of the search screen's current result rows. */
    private static List<String> names(SearchActivity search) {
        List<String> names = new ArrayList<>();
        ContentsCursor rows = search.getContentsCursor();
        // A null cursor gives an empty list; otherwise positions are read until moveToPosition
        // fails past the last row.
        for (int i = 0; rows != null && rows.moveToPosition(i); i++) {
            names.add(rows.getName());
        }
        return names;
    }

    /** The main screen from the launcher with the remote settings loaded, on Discovery's Top hits with its rows. */
    private CloudActivity topHits() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The splash screen built with the launcher intent starts the main screen; that started
        // intent builds the main controller.
        Intent started = shadowOf(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get()).getNextStartedActivity();
        main = Robolectric.buildActivity(CloudActivity.class, started).setup();
        CloudActivity activity = main.get();
        // A last-updated stamp above 0 means the remote settings have been loaded.
        await(() -> PackageUtils.getAppProperties().lastUpdated().get() > 0);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        await(() -> pager.getAdapter() != null);
        // Discovery opens on the page seen last, so the page titled Top hits is chosen explicitly.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            if (activity.getString(R.string.discovery_top_hits_title).contentEquals(pager.getAdapter().getPageTitle(page))) {
                pager.setCurrentItem(page, false);
            }
        }
        // The rows are shown asynchronously; both the list and at least one row must exist before
        // the first row is used.
        await(() -> DiscoveryTest.shownItems(DiscoveryTest.page(activity)) != null
                && DiscoveryTest.shownItems(DiscoveryTest.page(activity)).getChildCount() > 0);
        return activity;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Every wait fails the test if its condition does not hold within 30 seconds.
        assertTrue(StandIns.runUntil(condition, Duration.ofSeconds(30)));
    }
}
