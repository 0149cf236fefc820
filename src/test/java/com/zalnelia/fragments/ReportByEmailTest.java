package com.zalnelia.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.zalnelia.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ReportByEmailTest {

    private final ReportByEmailFragment.ReportByEmailActivity activity =
            Robolectric.buildActivity(ReportByEmailFragment.ReportByEmailActivity.class).setup().get();

    /** Send with no text shows the alert instead of crashing. */
    @Test
    public void sendingEmptyTextShowsTheAlert() {
        shadowOf(activity).clickMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertTrue(alert.getDialog().isShowing());
    }
}
