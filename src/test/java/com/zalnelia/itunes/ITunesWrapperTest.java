/*
 * Checks that the top-hits feed fetched through ITunesWrapper from a local catalogue server turns
 * into CloudFile tracks. setUp points the feed API's base URL at the server before any request,
 * and tearDown stops it after each test.
 */
package com.zalnelia.itunes;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cytefen.api.Api;
import com.cytefen.object.Feed;
import com.zalnelia.client.CloudFile;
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
public class ITunesWrapperTest {

    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextWrapper.setAppContext(app);
        PackageUtils_.getInstance_(app);
        server = CatalogueServer.start();
        // Set before the wrapper is first used, so its feed request goes to the local server.
        Api.setBaseUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Top hits: the feed, best first, and its first entry as a feed track. */
    @Test
    public void topHitsFeedBecomesFeedTracks() throws Exception {
        Feed feed = ITunesWrapper.getInstance().updateFeed();
        assertEquals(8, feed.entry.length);

        // The conversion gives a source id with an FE_ prefix, ID3 album, artist and genre from
        // the entry, and a large thumbnail under the server URL.
        CloudFile first = CloudFile.fromFeedEntry(feed.entry[0]);
        assertEquals("FE_301", first.getSourceId());
        assertEquals("Harbour Lights", first.getId3().album);
        assertEquals("Nora Vale", first.getId3().artist);
        assertEquals("Pop", first.getId3().genre);
        assertEquals(server.url() + "/images/album/21/big.png", first.getLargeThumbnail());
    }
}
