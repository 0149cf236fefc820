/*
 * Launches through the splash under StandInApp as a launcher would, waits until the app reports
 * being online, presses the main screen's search button and opens the GlobalSearchActivity it
 * recorded. A query with no match is then sent with the keyboard's search action, and the app is
 * pumped until the two-part nothing-found text is shown.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalnelia.AppStartTest;
import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.CheckConnectionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** A search with no match, from the main screen's search button with the stand-ins, says so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StandInApp.class)
public class SearchNothingFoundTest {

    @Test
    public void aSearchWithNoMatchSaysNothingFound() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The main screen is built from the intent the splash recorded, as on a real launch.
        ActivityController<CloudActivity> main = Robolectric.buildActivity(CloudActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // The app knows it is online (a search is skipped offline).
        assertTrue(StandIns.runUntil(CheckConnectionUtils::isOnline, Duration.ofSeconds(30)));
        // The button only records the start of the search screen; the recorded intent is taken
        // next and used to build it.
        main.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused before the search screen resumes, so only one screen is
        // resumed at a time, as on a device.
        main.pause();
        ActivityController<GlobalSearchActivity> search = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup();

        // The editable box is taken from inside the R.id.search_box view.
        EditText box = PlayFromSearchTest.find(search.get().findViewById(R.id.search_box), EditText.class);
        box.setText("Zzyzx Quokka");
        // Sends the same action the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The placeholder is one text made of two strings joined by a newline, so the check must
        // match that single TextView's whole text.
        String nothingFound = search.get().getString(R.string.placeholder_search_not_found) + "\n"
                + search.get().getString(R.string.placeholder_search_not_found_additional);
        assertTrue(StandIns.runUntil(() -> AppStartTest.visibleTexts(search.get().getWindow().getDecorView())
                .contains(nothingFound), Duration.ofSeconds(30)));
        // Pausing the search screen ends its resumed state before the next test, in the same way
        // as the main screen was paused above.
        search.pause();
    }
}
