/*
 * Checks CloudActivity without the StandIns servers. Clicks on drawer rows swap the fragment that
 * getMasterFragment returns, and a value of 7 under Utils.PREFERENCES_KEY_ADD_RECENTLY_PLAYED in
 * the default preferences makes the screen open on HistoryFragment. After each change the main
 * looper is idled so that posted work runs before the check.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zalnelia.app.SettingsActivityFragment;
import com.zalnelia.core.Utils;
import com.zalnelia.fragments.CloudListFragment;
import com.zalnelia.fragments.HistoryFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {

    @Test
    public void drawerEntriesSwitchTheShownFragment() {
        // No application is configured, so the manifest's own Application runs here.
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);

        // Drawer positions: 0 header, 1 Discovery, 2 history, 3 playlists, 4 library, 5 settings.
        click(drawer, 3);
        assertTrue(activity.getMasterFragment() instanceof CloudListFragment);
        click(drawer, 4);
        assertTrue(activity.getMasterFragment() instanceof LibraryActivityFragment);
        click(drawer, 5);
        assertTrue(activity.getMasterFragment() instanceof SettingsActivityFragment);
        // Returning to history after settings shows that switching works from any entry, not only
        // from Discovery.
        click(drawer, 2);
        assertTrue(activity.getMasterFragment() instanceof HistoryFragment);
    }

    @Test
    public void opensOnListeningHistoryWhenSomethingWasPlayedRecently() {
        // commit() writes synchronously, so the value is in place before setup() runs the
        // activity.
        PackageUtils.getDefaultSharedPreferences().edit().putInt(Utils.PREFERENCES_KEY_ADD_RECENTLY_PLAYED, 7).commit();
        try {
            CloudActivity activity = Robolectric.buildActivity(CloudActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup().get();
            // Runs whatever the activity posted during setup before its fragment is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getMasterFragment() instanceof HistoryFragment);
        } finally {
            // Removed in finally so the key is gone even when the assertion fails.
            PackageUtils.getDefaultSharedPreferences().edit().remove(Utils.PREFERENCES_KEY_ADD_RECENTLY_PLAYED).commit();
        }
    }

    private static void click(ListView drawer, int position) {
        // The position passed counts the drawer header, and the id is simply set equal to it. A
        // null view is enough for the item click listener to receive the position.
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
