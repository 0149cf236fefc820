package com.zalnelia.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.media.MediaRouter;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.lib.baseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import cast.CastDeviceProvider;

@RunWith(RobolectricTestRunner.class)
public class ListDevicesDialogTest {

    @Test
    public void castButtonListsTheDeviceOnTheNetworkAndSelectsIt() throws Exception {
        // Robolectric resets the platform's router between tests but not the library's
        // process-wide one, which would still hold the old platform router.
        Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        global.set(null, null);
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup().get();
        MediaRouter router = MediaRouter.getInstance(activity);
        router.addProvider(new CastDeviceProvider(activity, "Living Room TV"));

        activity.findViewById(R.id.streaming_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment devices = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ListDevicesDialog");
        AlertDialog dialog = (AlertDialog) devices.getDialog();
        ListView list = dialog.findViewById(R.id.contentListView);
        assertEquals(1, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        assertEquals("Living Room TV", title.getText().toString());

        list.performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Living Room TV", router.getSelectedRoute().getName());
    }
}
