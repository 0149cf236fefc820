/*
 * Checks GlobalSearchActivity.tryToOpenLocalSearchFolder on three hand-made rows. Only the row
 * with source id local_search_albums42 and content_type 0 returns true and starts
 * SearchMoreActivity_ with that id, the row's name and the MUSIC category. A row with another
 * source id and a row of content_type 1 both return false and start nothing.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {

    @Test
    public void aLibraryFolderOpensItsTracksWhileCatalogueFoldersAndTracksAreLeftToTheCaller() {
        // A bare Activity is enough here: the method is static and starts from the context it is
        // given, and the activity's shadow records that start.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "source_id", "content_type", "name"});
        rows.addRow(new Object[]{1, "local_search_albums42", 0, "Blue album"});
        rows.addRow(new Object[]{2, "DZAL_7", 0, "Catalogue album"});
        rows.addRow(new Object[]{3, "local_search_albums42", 1, "A track"});
        ContentsCursor cursor = new ContentsCursor(rows);

        // The method reads the cursor's current row, so the cursor is moved to the row first.
        cursor.moveToPosition(0);
        assertTrue(GlobalSearchActivity.tryToOpenLocalSearchFolder(activity, cursor, null));
        // Popping this start is needed so that the final assertNull sees only starts made by the
        // two false calls.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchMoreActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals("local_search_albums42", started.getStringExtra(SearchMoreActivity_.PARENT_ID_EXTRA));
        assertEquals("Blue album", started.getStringExtra(SearchMoreActivity_.PARENT_TITLE_EXTRA));
        assertEquals(ZalneLiaCategorySearch.MUSIC, started.getSerializableExtra(SearchMoreActivity_.CATEGORY_EXTRA));

        cursor.moveToPosition(1);
        assertFalse(GlobalSearchActivity.tryToOpenLocalSearchFolder(activity, cursor, null));
        cursor.moveToPosition(2);
        assertFalse(GlobalSearchActivity.tryToOpenLocalSearchFolder(activity, cursor, null));
        // A null here means neither of the calls that returned false started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
