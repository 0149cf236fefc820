/*
 * Walks the mood section of the discovery catalogue through MelriToWrapper against a local server:
 * the first mood category, the first playlist in it, then that playlist's songs. Each step passes
 * the previous result's Uid to the next call (category Uid to getCategoryContent, playlist Uid to
 * getPlayListContent), both under the "moods" section name, so the expected values depend on the
 * order the server returns.
 */
package com.zalnelia.melrito;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melrito.api.Api;
import com.melrito.object.Category;
import com.melrito.object.Playlist;
import com.melrito.object.Song;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.PackageUtils_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import catalogue.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class MelriToWrapperTest {

    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextWrapper.setAppContext(app);
        PackageUtils_.getInstance_(app);
        server = CatalogueServer.start();
        // Set before the wrapper singleton is asked for anything, so every request goes to the
        // server.
        Api.setBaseUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Discovery moods: the categories, a category's playlists, and a playlist's songs. */
    @Test
    public void moodPlaylistsAndTheirSongs() throws Exception {
        MelriToWrapper melrito = MelriToWrapper.getInstance();
        Category calm = melrito.getMoods()[0];
        assertEquals("Calm", calm.Name);
        // The category's Image value resolves to a medium-size image URI under the server URL.
        assertEquals(server.url() + "/images/category/calm/medium.png", melrito.getImageUri(calm.Image).toString());

        Playlist playlist = melrito.getCategoryContent("moods", calm.Uid)[0];
        assertEquals("Late Evening", playlist.Name);

        Song[] songs = melrito.getPlayListContent("moods", playlist.Uid);
        assertEquals(3, songs.length);
        assertEquals("Tidewater", songs[0].SongName);
        // ResourceUniqueId holds a bare number, unlike the prefixed source ids CloudFile uses.
        assertEquals("302", songs[0].ResourceUniqueId);
    }
}
