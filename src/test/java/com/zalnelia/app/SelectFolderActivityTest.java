package com.zalnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zalnelia.App;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.PlayListSelected;
import com.zalnelia.core.CurrentFolder;
import com.zalnelia.fragments.BaseListFilesFoldersFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SelectFolderActivityTest {

    /** ContentsLogic's add-to-playlist request comes back with its own extras and the tapped playlist. */
    @Test
    public void tappingAPlaylistReturnsItWithTheRequest() throws Exception {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), SelectFolderActivity.class)
                .putExtra(ContentsLogic.EXTRA_URI, Uri.parse("content://provider/search_category/2"))
                .putExtra("from_search", true)
                .putExtra(ContentsLogic.EXTRA_FOLDER_ID, "my_account")
                .putExtra(ContentsLogic.EXTRA_DIALOG_TYPE, SelectFolderActivity.SelectDialogType.ADD_TO_ACCOUNT.toInt());
        SelectFolderActivity activity = Robolectric.buildActivity(SelectFolderActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // What the playlists list does on a tap in its picking mode: record the folder, post the event.
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        Field current = BaseListFilesFoldersFragment.class.getDeclaredField("mCurrentFolder");
        current.setAccessible(true);
        current.set(list, new CurrentFolder("playlist1", "my_account", null, "Road trip", null, null));
        BusProvider.getInstance().post(new PlayListSelected());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("playlist1", result.getStringExtra("select.folder.folder_id"));
        assertEquals(SelectFolderActivity.SelectDialogType.ADD_TO_ACCOUNT,
                SelectFolderActivity.SelectDialogType.fromInt(result.getIntExtra(ContentsLogic.EXTRA_DIALOG_TYPE, -1)));
        assertEquals(Uri.parse("content://provider/search_category/2"), result.getParcelableExtra(ContentsLogic.EXTRA_URI));
        assertTrue(result.getBooleanExtra("from_search", false));
    }
}
