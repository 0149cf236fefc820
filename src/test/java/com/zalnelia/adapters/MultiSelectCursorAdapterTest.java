package com.zalnelia.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zalnelia.forshared.Api;
import com.zalnelia.upload.ChooseMediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Tapping a media row checks it by its _id; a second tap unchecks it; the upload takes the checked rows. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectCursorAdapterTest {

    @Test
    public void tapsToggleTheRowsThatAreUploaded() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> counts = new ArrayList<>();
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data"});
        rows.addRow(new Object[]{7L, "/music/a.mp3"});
        rows.addRow(new Object[]{9L, "/music/b.mp3"});
        // counts::add receives the number of checked rows after each change.
        MultiSelectCursorAdapter adapter = new MultiSelectCursorAdapter(context, android.R.layout.simple_list_item_1,
                rows, new String[0], new int[0], 0, counts::add) {
            // With empty from and to arrays there are no columns to map. This override does
            // nothing.
            @Override
            protected void updateColumnIndices(Cursor c) {
            }
        };
        View row = new View(context);
        // The cursor is on the second row (_id 9) when the view is bound, so taps on the view
        // toggle that row.
        rows.moveToPosition(1);
        adapter.bindView(row, context, rows);

        row.performClick();
        List<Api.MediaInfo> selected = ChooseMediaUtils.getSelectedMediaInfos(adapter);
        assertEquals(1, selected.size());
        // The upload takes the path from the checked row's _data.
        assertEquals("/music/b.mp3", selected.get(0).file.getPath());

        row.performClick();
        assertTrue(adapter.getCheckedItems().isEmpty());
        // The checked count went from 1 to 0, one report per tap.
        assertEquals(Arrays.asList(1, 0), counts);
    }
}
