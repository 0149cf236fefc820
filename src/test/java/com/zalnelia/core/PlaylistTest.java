package com.zalnelia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zalnelia.utils.AppContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Uri FOLDER = Uri.parse("content://test.provider/contents/folder1");

    @Before
    public void setUp() {
        AppContextWrapper.setAppContext(RuntimeEnvironment.getApplication());
    }

    /** Four tracks t0..t3 as listed by a folder, the user having opened t1. */
    private static ContentsCursor folderOpenedAt(int position) {
        ContentsCursor tracks = ContentsCursor.createMutableContentsCursor(4);
        MemoryCursor rows = tracks.openCursor();
        for (int i = 0; i < 4; i++) {
            rows.newRow();
            rows.setValue("content_type", 1);
            rows.setValue("source_id", "t" + i);
            rows.setValue("parent_id", "folder1");
        }
        tracks.setNotificationUri(FOLDER);
        tracks.moveToPosition(position);
        return tracks;
    }

    private static String sourceId(ContentsCursor track) {
        try {
            return track.getSourceId();
        } finally {
            track.close();
        }
    }

    /** Next/previous stop at the ends without losing the current track (repeat off relies on it). */
    @Test
    public void movesStopAtTheEndsKeepingTheCurrentTrack() {
        Playlist playlist = new Playlist(null);
        playlist.setShuffleMode(false);
        ContentsCursor folder = folderOpenedAt(1);
        playlist.updateCursor(folder, true);
        folder.close();

        assertEquals("t1", playlist.getCurrentSourceId());
        assertEquals("t2", sourceId(playlist.getNextTrack()));
        assertEquals("t0", sourceId(playlist.getPrevTrack()));
        assertTrue(playlist.moveToPrevious());
        assertFalse(playlist.moveToPrevious());
        assertEquals("t0", playlist.getCurrentSourceId());
        assertNull(playlist.getPrevTrack());

        assertTrue(playlist.moveToLast());
        assertFalse(playlist.moveToNext());
        assertEquals("t3", playlist.getCurrentSourceId());
        assertEquals(3, playlist.findPosition("t3"));
        assertTrue(playlist.isCurrentUri(FOLDER));
        assertFalse(playlist.checkFullUpdate(folderOpenedAt(0)));

        // The current track handed out is a copy: closing it leaves the queue intact.
        playlist.getCurrentTrack().close();
        assertTrue(playlist.isValidCurrentTrack());
    }

    /** Shuffle starts with the current track, plays every track once, and is kept in PlayerPrefs. */
    @Test
    public void shuffleOrderStartsAtCurrentTrackAndCoversAll() {
        Playlist playlist = new Playlist(null);
        playlist.setShuffleMode(false);
        ContentsCursor folder = folderOpenedAt(2);
        playlist.updateCursor(folder, true);
        folder.close();

        playlist.setShuffleMode(true);
        assertEquals("t2", playlist.getCurrentSourceId());
        assertEquals(0, playlist.getCurrentPosition());
        List<String> order = new ArrayList<>();
        order.add(playlist.getCurrentSourceId());
        while (playlist.moveToNext()) {
            order.add(playlist.getCurrentSourceId());
        }
        assertEquals(4, new HashSet<>(order).size());
        assertEquals(order.get(3), playlist.getCurrentSourceId());
        for (int i = 0; i < 4; i++) {
            assertEquals(i, playlist.findPosition(order.get(i)));
            assertEquals(order.get(i), sourceId(playlist.getTrackByPosition(i)));
        }

        // A copy (saved playlist, offline walk) keeps the order and moves on its own.
        playlist.moveToPosition(1);
        Playlist copy = playlist.copy();
        assertTrue(copy.isShuffleMode());
        assertEquals(order.get(1), copy.getCurrentSourceId());
        assertTrue(copy.moveToNext());
        assertEquals(order.get(2), copy.getCurrentSourceId());
        assertEquals(order.get(1), playlist.getCurrentSourceId());
        copy.clear();

        assertTrue(new Playlist(null).isShuffleMode());
        playlist.setShuffleMode(false);
        assertEquals(order.get(1), playlist.getCurrentSourceId());
        assertEquals(Integer.parseInt(order.get(1).substring(1)), playlist.getCurrentPosition());
    }
}
