/*
 * Builds a selection of three entries, one with a null first argument, and checks that it reads
 * back unchanged both from a Bundle holding JSON and from a Parcel holding a copy.
 */
package com.zalnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectedItemsTest {

    /**
     * The last check shows the boolean argument is part of an entry's identity: d1 added with
     * false does not match a query with true.
     */
    private static void assertSameSelection(SelectedItems read) {
        assertEquals(3, read.size());
        assertTrue(read.isSelected("p1", "f1", true));
        assertTrue(read.isSelected(null, "f2", true));
        assertTrue(read.isSelected("p1", "d1", false));
        assertFalse(read.isSelected("p1", "d1", true));
    }

    /** A selection survives a sync request (JSON in a Bundle) and a dialog argument (Parcel). */
    @Test
    public void selectionTravelsAsJsonAndParcel() {
        SelectedItems selected = new SelectedItems();
        selected.addSelection("p1", "f1", true);
        selected.addSelection(null, "f2", true);
        selected.addSelection("p1", "d1", false);
        // Toggling f3 twice adds it and then removes it, so the size checked later stays at 3.
        selected.toggleSelection("p1", "f3", true);
        selected.toggleSelection("p1", "f3", true);

        Bundle extras = new Bundle();
        selected.putToBundleAsJSON(extras);
        assertSameSelection(SelectedItems.fromBundleWithJSON(extras));

        Parcel parcel = Parcel.obtain();
        // A copy made by the copy constructor is written, so the Parcel round trip does not depend
        // on the original instance.
        parcel.writeParcelable(new SelectedItems(selected), 0);
        // Reading must restart at position 0, where the write began.
        parcel.setDataPosition(0);
        SelectedItems read = parcel.readParcelable(SelectedItems.class.getClassLoader());
        // The read object no longer needs the Parcel, so it can be recycled before the checks.
        parcel.recycle();
        assertSameSelection(read);
    }
}
