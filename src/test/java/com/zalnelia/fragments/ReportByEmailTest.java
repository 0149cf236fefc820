/*
 * Tests ReportByEmailActivity under App. The activity is set up in a field initializer, and each
 * test clicks the activity's first menu item through its shadow.
 */
package com.zalnelia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalnelia.App;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ReportByEmailTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity.
     */
    private final ReportByEmailFragment.ReportByEmailActivity activity =
            Robolectric.buildActivity(ReportByEmailFragment.ReportByEmailActivity.class).setup().get();

    /** Send with no text shows the alert instead of crashing. */
    @Test
    public void sendingEmptyTextShowsTheAlert() {
        shadowOf(activity).clickMenuItem(0);
        // Idling the main looper lets the alert's fragment transaction commit before it is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertTrue(alert.getDialog().isShowing());
    }

    /** A non-empty log goes to the mail app as a content URI it may read. */
    @Test
    public void theLogIsAttachedAsAReadableContentUri() throws Exception {
        // Writing a line makes the log file non-empty.
        try (FileWriter log = new FileWriter(CommonUtils.getLogFilePath())) {
            log.write("a log line");
        }
        ((EditText) activity.findViewById(R.id.editText1)).setText("The player stops after every track.");
        shadowOf(activity).clickMenuItem(0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // A chooser is unwrapped to the send intent it carries; any other started intent is used
        // as it is.
        Intent send = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
