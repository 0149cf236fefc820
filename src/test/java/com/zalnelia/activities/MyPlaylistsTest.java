/*
 * Robolectric tests of the user's playlists: creating, filling, renaming and deleting tracks
 * through the real screens. The activity field names the screen that the find and tap helpers
 * search. open swaps it to a screen started from the main one after pausing main, and backTo swaps
 * it back and resumes main. Results of screens started for a result are fed back to main by hand.
 * The static helpers (shown, find, tap, popup) are also used by other test classes. Every wait
 * polls up to 30 seconds.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalnelia.AppStartTest;
import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.app.SelectFolderActivity;
import com.zalnelia.app.SelectFromLibraryActivity_;
import com.zalnelia.fragments.IFolderContent;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.provider.tables.TracksTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * My playlists from the launcher, with the stand-ins: two playlists are made (a blank name is
 * refused), a Discovery top hit goes to one through the playlist picker and two device tracks to
 * the other through "Add - from library"; each opens in the Playlists tab with its tracks, one is
 * renamed; a deleted track comes back with Undo, and deleted again it is gone once the bar goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StandInApp.class)
public class MyPlaylistsTest {

    /**
     * The screen currently searched by find and acted on by the menu helpers; changed only by
     * openPlaylists, open and backTo.
     */
    private Activity activity;

    @Test
    public void playlistsOpenTakeTracksAndUndoADelete() throws Exception {
        ActivityController<CloudActivity> main = openPlaylists();
        Dialog dialog = menuDialog(R.id.newFolder);
        ((EditText) dialog.findViewById(R.id.editName)).setText("  ");
        // A name of only spaces must leave OK disabled.
        assertFalse(dialog.findViewById(R.id.btnOk).isEnabled());
        type(dialog, "Commute");
        waitFor(() -> find("Commute") != null);
        type(menuDialog(R.id.newFolder), "Home");
        waitFor(() -> find("Home") != null);

        // Discovery's top hits: one goes to Commute through the playlist picker.
        drawer(1);
        // Discovery opens on the page seen last; Top hits is chosen. Its rows are shuffled: the
        // first row is the one that is surely on screen.
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Discovery opens on the page seen last, so the Top hits page is selected by title.
        waitFor(() -> pager.getAdapter() != null);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            if (activity.getString(R.string.discovery_top_hits_title).contentEquals(pager.getAdapter().getPageTitle(page))) {
                pager.setCurrentItem(page, false);
            }
        }
        waitFor(() -> DiscoveryTest.shownItems(DiscoveryTest.page((CloudActivity) activity)) != null
                && DiscoveryTest.shownItems(DiscoveryTest.page((CloudActivity) activity)).getChildCount() > 0);
        View firstRow = DiscoveryTest.shownItems(DiscoveryTest.page((CloudActivity) activity)).getChildAt(0);
        String hit = AppStartTest.visibleTexts(firstRow).get(0);
        // Add to playlist starts the playlist picker for a result.
        rowMenu(firstRow, R.string.add_to_playlist);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from the intent main sent, and main is paused as if the picker were
        // in front.
        Activity picker = open(main, SelectFolderActivity.class, request.intent);
        waitFor(() -> find("Commute") != null);
        tap(find("Commute"));
        // Tapping a playlist finishes the picker with its result.
        waitFor(picker::isFinishing);
        backTo(main);
        // The picker's result is handed back to main the way the framework would on return.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The Playlists tab opens Commute with its track; it is renamed.
        drawer(3);
        waitFor(() -> find("Commute") != null);
        tap(find("Commute"));
        waitFor(() -> find(hit) != null);
        // Rename opens a name dialog; the action bar title shows the new name once saved.
        type(menuDialog(R.id.menu_rename), "Drive");
        waitFor(() -> "Drive".equals(title()));

        // Home takes two device tracks through "Add - from library".
        activity.onBackPressed();
        waitFor(() -> find("Home") != null);
        tap(find("Home"));
        waitFor(() -> "Home".equals(title()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandIns.putMusicOnDevice("Harbour Song", "Kitchen Radio");
        // The upload item starts the library picker with a plain start, not for a result.
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity library = open(main, SelectFromLibraryActivity_.class, shadowOf(activity).getNextStartedActivity());
        // Kitchen Radio being shown means the library list has loaded both tracks.
        waitFor(() -> find("Kitchen Radio") != null);
        tap(find("Harbour Song"));
        tap(find("Kitchen Radio"));
        View upload = library.findViewById(R.id.uploadButton);
        // The upload button is enabled only after tracks are selected.
        waitFor(upload::isEnabled);
        upload.performClick();
        waitFor(library::isFinishing);
        backTo(main);
        waitFor(() -> find("Harbour Song") != null && find("Kitchen Radio") != null);

        // Drive: a deleted track comes back with Undo; deleted again, it is gone once the bar goes.
        activity.onBackPressed();
        waitFor(() -> find("Drive") != null);
        tap(find("Drive"));
        waitFor(() -> find(hit) != null);
        // The playlist's source id is kept to count its rows in the database directly.
        String drive = ((IFolderContent) ((CloudActivity) activity).getMasterFragment()).getCurrentFolder().getSourceId();
        String deleted = activity.getString(R.string.track_was_deleted);
        rowMenu(find(hit), R.string.menu_delete);
        // The deleted row disappears at once while the bar with Undo shows.
        waitFor(() -> find(deleted) != null && find(hit) == null);
        tap(find(activity.getString(R.string.button_undo)));
        waitFor(() -> find(hit) != null);
        rowMenu(find(hit), R.string.menu_delete);
        waitFor(() -> find(deleted) != null);
        // While the bar is shown, the deleted track's row is still in the database.
        assertEquals(1, tracks(drive));
        // Once the bar is gone, no row remains for the playlist.
        waitFor(() -> find(deleted) == null && tracks(drive) == 0);
        main.pause();
    }

    @Test
    public void aPlaylistIsMadeAfterTheNameDialogWasLeftWithBack() throws Exception {
        ActivityController<CloudActivity> main = openPlaylists();
        // The first dialog is dismissed with Back; a second one opened from the same item must
        // still create the playlist.
        menuDialog(R.id.newFolder).onBackPressed();
        type(menuDialog(R.id.newFolder), "Gym");
        waitFor(() -> find("Gym") != null);
        main.pause();
    }

    /** The main screen from the launcher, on the user's playlists once the list knows its folder. */
    private ActivityController<CloudActivity> openPlaylists() throws InterruptedException {
        // The splash screen built with the launcher intent starts the main screen; its started
        // intent builds main.
        Intent started = shadowOf(Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()).getNextStartedActivity();
        ActivityController<CloudActivity> main = Robolectric.buildActivity(CloudActivity.class, started).setup();
        activity = main.get();
        // The "Top hits" text being shown means the main screen has loaded its first content.
        waitFor(() -> find("Top hits") != null);
        drawer(3);
        // The list knows its folder (the user's playlists) once it has loaded.
        waitFor(() -> ((IFolderContent) ((CloudActivity) activity).getMasterFragment()).getCurrentFolder() != null);
        return main;
    }

    private void drawer(int position) throws InterruptedException {
        // The shown fragment is captured so the wait can require a different fragment with its
        // view created.
        Object shown = ((CloudActivity) activity).getMasterFragment();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        waitFor(() -> ((CloudActivity) activity).getMasterFragment() != shown
                && ((CloudActivity) activity).getMasterFragment().getView() != null);
    }

    private String title() {
        // String.valueOf turns a missing title into "null" rather than throwing.
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    /** The dialog that the menu item opens. */
    private Dialog menuDialog(int item) throws InterruptedException {
        // The latest dialog before the click is kept so the wait can require a newer one.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(item);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editName)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /** The overflow bar of the row (around the view) opens its popup menu; the item is tapped there. */
    private void rowMenu(View view, int item) throws InterruptedException {
        while (view.findViewById(R.id.overflowBar) == null) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.overflowBar).performClick();
        String title = activity.getString(item);
        // The popup is a separate window, so its items are searched in that window, not in the
        // activity's screen.
        waitFor(() -> find(popup(activity), title) != null);
        tap(find(popup(activity), title));
    }

    /** The window shown last over the activity: a popup menu. */
    static View popup(Activity activity) {
        // The window manager lists views in the order added; the last one is taken as the popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return windows.get(windows.size() - 1);
    }

    /** Another screen over the main one, started from the intent the main screen sent. */
    private <T extends Activity> T open(ActivityController<CloudActivity> main, Class<T> screen, Intent intent) {
        // Main is paused before the other screen is built, as if that screen had come to the
        // front.
        main.pause();
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        activity = opened;
        return opened;
    }

    private void backTo(ActivityController<CloudActivity> main) {
        activity = main.get();
        main.resume();
    }

    /** Rows of the playlist's tracks in the app's database, trashed ones too. */
    private static int tracks(String playlist) {
        // The cursor is closed by try-with-resources after counting.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                TracksTable.CONTENT_URI(false), null, "parent_id=?", new String[]{playlist}, null)) {
            return cursor.getCount();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        assertTrue(StandIns.runUntil(done, Duration.ofSeconds(30)));
    }

    /** The shown text on the current screen, laid out at the phone's size. */
    private TextView find(String text) {
        return shown(activity, text);
    }

    /** The shown text on the activity's screen, laid out at the phone's size. */
    static TextView shown(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 1080×1920 px, which is 360×640 dp at
        // the xxhdpi factor of 3. This makes isShown and the children reflect the phone screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return find(decor, text);
    }

    static TextView find(View view, String text) {
        // A hidden view prunes its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        // contentEquals also matches styled text, which is not a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Depth-first in child order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on a text: the nearest view around it that takes clicks, else its list row. */
    static void tap(View view) {
        // Climbs until a view with its own click listener, or a row whose parent is a list.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // A list row is clicked through its list, with the position and id the adapter
            // reports, as a real tap would do.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }
}
