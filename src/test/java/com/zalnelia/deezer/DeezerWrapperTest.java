package com.zalnelia.deezer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garlemex.api.Api;
import com.garlemex.object.Artist;
import com.garlemex.object.RadioData;
import com.garlemex.object.Track;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.PackageUtils_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.stream.Collectors;

import catalogue.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class DeezerWrapperTest {

    private CatalogueServer server;
    private DeezerWrapper deezer;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextWrapper.setAppContext(app);
        PackageUtils_.getInstance_(app);
        server = CatalogueServer.start();
        Api.setBaseUrl(server.url());
        deezer = DeezerWrapper.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Discovery tabs: top albums and playlists, the top radio and its tracks, genres with radios. */
    @Test
    public void discoveryChartsRadiosAndGenres() throws Exception {
        assertEquals("Harbour Lights", deezer.findTopAlbums(0, 100).data.get(0).title);
        assertEquals("Road Trip", deezer.findTopPlaylists(0, 100).data.get(0).title);

        RadioData topRadio = deezer.getTopRadio().data.get(0);
        assertEquals("Pop Radio", topRadio.title);
        assertEquals(Arrays.asList("Silver Morning", "Tidewater"), titles(deezer.getRadioTracks(topRadio.id, 0, -1).data));
        assertEquals(topRadio.id, deezer.findGenres().data.get(0).radios.get(0).id);
    }

    /** Artist search, then the artist page: albums, playlists holding the artist, top tracks. */
    @Test
    public void artistSearchLeadsToTheArtistPage() throws Exception {
        Artist found = deezer.findArtists("lantern", 0, -1).data.get(0);
        Artist artist = deezer.getArtist(found.id);

        assertEquals("The Lantern Keys", artist.name);
        String albumId = deezer.getArtistAlbums(artist.id, 0, -1).data.get(0).id;
        assertEquals(Arrays.asList("Paper Planets", "Gravel Road"), titles(deezer.getAlbumTracks(albumId, 0, -1).data));
        assertEquals(2, deezer.getArtistPlaylists(artist.id, 0, -1).total);
        assertEquals(Arrays.asList("Paper Planets", "Gravel Road"), titles(deezer.getArtistTopTracks(artist.id, 0, -1).data));
    }

    private static java.util.List<String> titles(java.util.List<Track> tracks) {
        return tracks.stream().map(t -> t.title).collect(Collectors.toList());
    }
}
