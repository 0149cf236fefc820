/*
 * Runs the search-suggestion loader against a local catalogue server that is started before each
 * test and stopped after it. setUp first sets the app context and the generated preferences
 * holder, then waits for the connectivity check to report online, since the loader asks only when
 * online. The test writes the suggestion provider and its URL into the app properties and builds a
 * new SuggestionsController after each change. It then calls loadInBackground directly on the
 * loader from onCreateLoader, so the result list is checked on the test thread with no loader
 * manager involved.
 */
package com.zalnelia.forshared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.ConnectUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.PackageUtils_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import catalogue.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsControllerTest {

    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextWrapper.setAppContext(app);
        PackageUtils_.getInstance_(app);
        server = CatalogueServer.start();
        // The loader asks only when online; the connection state starts unknown until checked.
        ConnectUtils.init();
        // The wait is capped at ten seconds; if the check never reports online, setUp returns
        // anyway and the loads below run offline.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!CheckConnectionUtils.isOnline() && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs connection callbacks posted there, and the sleep gives
            // background checks time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Loader arguments: the typed text and a limit of 10 suggestions.
     */
    private static Bundle query(String text) {
        Bundle args = new Bundle();
        args.putString(ICustomSearch.SEARCH_ARG_QUERY, text);
        args.putInt(ICustomSearch.SEARCH_ARG_LIMIT, 10);
        return args;
    }

    /**
     * Mixer suggestions from the URL in the remote settings; a failing mixer gives no suggestions
     * rather than an error.
     */
    @Test
    public void mixerSuggestionsComeFromTheConfiguredUrl() {
        // The URL setting is a list of name=url pairs joined by semicolons; the mixer entry points
        // at the server's /suggest path, where "pa" yields exactly one title.
        PackageUtils.getAppProperties().edit().searchSuggestionsProvider().put("mixer")
                .searchSuggestionsUrl().put("mixer=" + server.url() + "/suggest;4shared=" + server.url()).apply();
        SuggestionsController controller = new SuggestionsController(null);
        assertEquals(Collections.singletonList("Paper Planets"),
                ((SuggestionsLoader) controller.onCreateLoader(0, query("pa"))).loadInBackground());

        // Only the URL is rewritten and the provider stays "mixer" from the first apply, so this
        // checks that a failing mixer request gives an empty list.
        PackageUtils.getAppProperties().edit().searchSuggestionsUrl().put("mixer=" + server.url() + "/missing").apply();
        controller = new SuggestionsController(null);
        assertEquals(Collections.emptyList(),
                ((SuggestionsLoader) controller.onCreateLoader(0, query("pa"))).loadInBackground());
    }
}
