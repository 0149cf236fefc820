/*
 * Checks the merged MUSIC search over several catalogues, with the teltavik API and the SoundCloud
 * wrapper both pointed at one local catalogue server. The fill-rate setting splits the result
 * limit among providers by percentage. getSearchCloudFiles returns a list of lists, which the test
 * flattens into a set of source ids, so only which files came back matters, not their grouping or
 * order.
 */
package com.zalnelia.search;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.teltavik.api.Api;
import com.zalnelia.client.CloudFile;
import com.zalnelia.soundcloud.SoundCloudWrapper;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.PackageUtils_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import catalogue.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalFilesControllerTest {

    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextWrapper.setAppContext(app);
        PackageUtils_.getInstance_(app);
        server = CatalogueServer.start();
        Api.setBaseUrl(server.url());
        SoundCloudWrapper.getInstance().setApiUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * MUSIC search across the three song catalogues and SoundCloud, each provider cut to its share
     * of the limit (SoundCloud finds three, its 20 % of 10 keeps the best two).
     */
    @Test
    public void musicSearchMergesTheProvidersByFillRate() {
        // With a limit of 10, the shares come to 4 for teltavik and 2 each for fanskpop,
        // mexicorockea and soundcloud; the expected set has 3 GOMT, 1 FPOPT, 2 MROCKT and 2 SC
        // ids, so a provider that finds fewer than its share contributes only what it has.
        PackageUtils.getAppProperties().edit()
                .searchFillRate().put("{teltavik=40;fanskpop=20;mexicorockea=20;soundcloud=20}").apply();

        List<List<CloudFile>> results = GlobalFilesController.getSearchCloudFiles(0, null, "lantern", 0, 10, true);

        // A set drops order and grouping, and an id returned twice would count once.
        Set<String> ids = new HashSet<>();
        for (List<CloudFile> files : results) {
            for (CloudFile file : files) ids.add(file.getSourceId());
        }
        assertEquals(new HashSet<>(Arrays.asList("GOMT_303", "GOMT_304", "GOMT_306", "FPOPT_306",
                "MROCKT_303", "MROCKT_304", "SC_303", "SC_304")), ids);
    }
}
