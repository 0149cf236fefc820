package com.zalnelia.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vpaliy.soundcloud.model.TrackEntity;
import com.zalnelia.client.CloudFile;
import com.zalnelia.soundcloud.SoundCloudWrapper;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.PackageUtils_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import catalogue.CatalogueServer;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class AudioConnectionControllerTest {

    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextWrapper.setAppContext(app);
        PackageUtils_.getInstance_(app);
        server = CatalogueServer.start();
        SoundCloudWrapper.getInstance().setApiUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Playback fetch of a found SoundCloud track: its stream, from a byte range on. */
    @Test
    public void soundCloudTrackStreamsFromTheRangeAsked() throws Exception {
        TrackEntity track = SoundCloudWrapper.getInstance().findTrack("neon rain", null, 0, 1).get(0);
        String sourceId = CloudFile.fromSCTrack(track).getSourceId();

        try (Response response = AudioConnectionController.openPreviewConnection(sourceId, sourceId, 0, 3)) {
            assertEquals(206, response.code());
            assertEquals("bytes 0-3/8044", response.header("Content-Range"));
            assertArrayEquals("RIFF".getBytes(), response.body().bytes());
        }
    }
}
