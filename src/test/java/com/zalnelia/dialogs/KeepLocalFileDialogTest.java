/*
 * Checks, under Robolectric, that when two keep-or-remove dialogs are open on one host activity,
 * pressing Keep in the first one reports back only that dialog's own local path. The Host activity
 * implements the dialog's listener and records each answer as a string. ask opens one dialog with
 * the app's real texts and a single path. The test idles the main looper before it reads the
 * fragments, then clicks the first dialog's Keep button.
 */
package com.zalnelia.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnelia.SelectedItems;
import com.zalnelia.lib.baseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepLocalFileDialogTest {

    /** A screen that takes the dialog's answer, as the dialog requires of its host. */
    public static class Host extends FragmentActivity implements KeepLocalFileDialog.OnKeepRemoveListener {
        /**
         * Each callback appends one "keep <path>" or "remove <path>" entry, so the list shows both
         * which button reached the host and which dialog's path it carried.
         */
        final List<String> answers = new ArrayList<>();

        @Override
        public void onUserConfirmedKeep(int tag, boolean doItAlways, SelectedItems selectedItems, String[] existOnLocalItems) {
            // Only element 0 is read, which is enough because ask always passes a one-element path
            // array.
            answers.add("keep " + existOnLocalItems[0]);
        }

        @Override
        public void onUserConfirmedRemove(int tag, boolean doItAlways, SelectedItems selectedItems, String[] existOnLocalItems) {
            answers.add("remove " + existOnLocalItems[0]);
        }
    }

    @Test
    public void keepInTheFirstOfTwoOpenDialogsKeepsThatLocalCopy() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ask(host, "commute", "/music/Commute");
        ask(host, "home", "/music/Home");
        // Runs the pending main-thread work, so the fragment transactions from both showDialog
        // calls have run before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Index 0 is taken as the dialog opened first, for "commute", and the second dialog is
        // left unanswered.
        DialogFragment first = (DialogFragment) host.getSupportFragmentManager().getFragments().get(0);
        first.getDialog().findViewById(R.id.buttonKeep).performClick();

        // Exactly one entry means the click reached the host once, with the first dialog's path
        // and not "/music/Home".
        assertEquals(List.of("keep /music/Commute"), host.answers);
    }

    /** Opens the dialog with the texts the app deletes a playlist with. */
    private static void ask(Host host, String playlist, String path) {
        SelectedItems selectedItems = new SelectedItems();
        // Each dialog gets its own selection, holding one playlist name under the "playlists" key.
        selectedItems.addSelection("playlists", playlist, false);
        // Both dialogs use tag 1, so only the path in the answer tells them apart.
        KeepLocalFileDialog.showDialog(host.getSupportFragmentManager(), 1,
                host.getString(R.string.dialog_keep_or_delete_title),
                host.getString(R.string.dialog_keep_or_delete_message),
                host.getString(R.string.dialog_button_keep),
                host.getString(R.string.dialog_button_remove),
                host.getString(R.string.dialog_keep_or_delete_checkbox),
                false, selectedItems, new String[]{path});
    }
}
