/*
 * Robolectric test of the listening-history list opened from the drawer. Two device tracks are
 * scanned and recorded as listened to, one after the other, and the history list is opened. The
 * top row's popup menu is opened, and a new history record for the same track reloads the list
 * while the menu stays open. The test then checks that "Add to playlist" sends exactly that row's
 * track to the picker.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalnelia.SelectedItems;
import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudHistory;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.fragments.HistoryFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.HistoryProcessor;
import com.zalnelia.provider.tables.HistoryTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Listening history from the drawer: a row's menu acts on that row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StandInApp.class)
public class HistoryTest {

    @Test
    public void rowMenuAddsThatRowsTrackToAPlaylist() throws Exception {
        // Storage permission is granted before the music is placed, so the device scan can read
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StandIns.putMusicOnDevice("Harbour Song", "Kitchen Radio");
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Drawer position 4 is opened first; the wait below holds until both device files have
        // been scanned.
        drawer.performItemClick(null, 4, 4);
        waitFor(() -> FileProcessor.getLocalFiles().size() == 2);

        // Both device tracks were listened to, Kitchen Radio last: it is the top row.
        List<CloudFile> tracks = FileProcessor.getLocalFiles();
        // Sorting by name fixes the order Harbour Song, Kitchen Radio. Incrementing time then
        // gives Kitchen Radio the later stamp, so it is the top row.
        tracks.sort(Comparator.comparing(CloudFile::getName));
        long time = System.currentTimeMillis();
        for (CloudFile track : tracks) {
            listenedTo(track, time++);
        }
        drawer.performItemClick(null, 2, 2);
        waitFor(() -> MyPlaylistsTest.shown(activity, "Harbour Song") != null && MyPlaylistsTest.shown(activity, "Kitchen Radio") != null);

        // The top row's menu: its track goes to the playlist picker, not the row bound last.
        View row = MyPlaylistsTest.shown(activity, "Kitchen Radio");
        // Climbs from the title text to the enclosing row, the first ancestor holding an overflow
        // bar.
        while (row.findViewById(R.id.overflowBar) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.overflowBar).performClick();
        String add = activity.getString(R.string.add_to_playlist);
        waitFor(() -> MyPlaylistsTest.find(MyPlaylistsTest.popup(activity), add) != null);
        // Meanwhile the track is recorded again: the list reloads in the same order, menu open.
        HistoryFragment history = (HistoryFragment) activity.getMasterFragment();
        // The current cursor is kept so the reload can be detected by identity.
        ContentsCursor shown = history.getContentsCursor();
        // tracks.get(1) is Kitchen Radio, so the new record keeps it on top.
        listenedTo(tracks.get(1), time++);
        // Waits for a new cursor while the popup item is still there, so the tap below acts on a
        // menu opened before the reload.
        waitFor(() -> history.getContentsCursor() != shown && MyPlaylistsTest.find(MyPlaylistsTest.popup(activity), add) != null);
        MyPlaylistsTest.tap(MyPlaylistsTest.find(MyPlaylistsTest.popup(activity), add));

        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The picker is started for a result, with the chosen tracks in the "selected_items"
        // extra.
        SelectedItems picked = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("selected_items");
        // Exactly one source id, Kitchen Radio's, must be passed.
        assertEquals(Collections.singletonList(tracks.get(1).getSourceId()), new ArrayList<>(picked.getFileSourceIds()));
    }

    /** The history row the player records for a library track listened to. */
    private static void listenedTo(CloudFile track, long time) {
        // A library-track history record with id 0, the given time, and the track's source and
        // parent ids.
        HistoryProcessor.updateHistory(track.getSourceId(), new CloudHistory(0, HistoryTable.HistoryType.LIBRARY_TRACKS,
                time, track.getSourceId(), track.getParentId(), null, null, null), null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        assertTrue(StandIns.runUntil(done, Duration.ofSeconds(30)));
    }
}
