package com.zalnelia.core;

import static org.junit.Assert.assertEquals;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.AppContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * File icons come from xml/mimetypes, then from the "type/*" family, then from xml/extensions by
 * the file name; anything else gets the unknown-file icon.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsFileIconTest {

    @Before
    public void setUp() {
        AppContextWrapper.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void iconFollowsMimeTypeThenFamilyThenExtension() {
        assertEquals(R.drawable.file_image, Utils.getImageForMimeType("image/png"));
        assertEquals(com.zalnelia.R.drawable.icon_list_thumbnail_track, Utils.getImageForMimeType("audio/mpeg"));
        assertEquals(R.drawable.file_video, Utils.getImageForMimeType("application/octet-stream", "clip.mkv"));
        assertEquals(R.drawable.file_unknown, Utils.getImageForMimeType("application/octet-stream", "notes.xyz"));
        assertEquals(R.drawable.file_unknown, Utils.getImageForMimeType(null));
    }
}
