package com.zalnelia.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateApplicationDialogFragmentTest {

    private static final String APK_URL = "http://127.0.0.1/music-99.0.apk";

    @Test
    public void mainScreenOffersANewerVersionWhoseDownloadIsEnqueued() throws Exception {
        PackageUtils.getAppProperties().edit().updateFileVersion().put("99.0").updateFileUrl().put(APK_URL).apply();
        try {
            CloudActivity activity = Robolectric.buildActivity(CloudActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            DialogFragment update = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UpdateApplicationDialog");
            assertTrue(update.getDialog().isShowing());
            update.getDialog().findViewById(R.id.confirmButton).performClick();

            // The generated UpdateApplicationDialogFragment_ runs startLoad in the background: it
            // enqueues the download, then saves its id.
            for (int i = 0; i < 100 && PackageUtils.getDefaultSharedPreferences().getLong("PREF_DOWNLOAD_FILE_ID", -1) < 0; i++) {
                Thread.sleep(50);
            }
            ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(1, downloads.getRequestCount());
            long id = PackageUtils.getDefaultSharedPreferences().getLong("PREF_DOWNLOAD_FILE_ID", -1);
            assertEquals(Uri.parse(APK_URL), shadowOf(downloads.getRequest(id)).getUri());
        } finally {
            PackageUtils.getAppProperties().edit().updateFileVersion().remove().updateFileUrl().remove().apply();
            PackageUtils.getDefaultSharedPreferences().edit().clear().commit();
        }
    }
}
