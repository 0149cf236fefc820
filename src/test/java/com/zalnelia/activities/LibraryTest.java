/*
 * Puts one track into the platform's MediaStore with its file, opens the main screen under
 * StandInApp, clicks My library in the drawer, and pumps the app through StandIns.runUntil until
 * the track title is among the texts shown on screen.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalnelia.AppStartTest;
import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.lib.baseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** My library from the main screen: the music on the device is imported and listed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class LibraryTest {

    @Test
    public void deviceTracksAreImportedAndListedWhileShown() throws Exception {
        // Granted before the activity is built, so a storage permission check made during startup
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The MediaStore row and its file exist before the screen starts, so the app can find them
        // when it imports.
        StandIns.putMusicOnDevice("Copper Sky");
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Position 4 counts the header at 0, so it is My library.
        drawer.performItemClick(null, 4, 4);
        View decor = activity.getWindow().getDecorView();
        // Only shown TextViews count, so the title must be on the visible library screen, not
        // merely held in a hidden view.
        assertTrue(StandIns.runUntil(() -> AppStartTest.visibleTexts(decor).contains("Copper Sky"), Duration.ofSeconds(20)));
    }
}
