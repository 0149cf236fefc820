/*
 * Drives the app's Api facade against the test server that StandIns.pointAppAtStandIns sets up,
 * covering sign-in, folder listing, folder creation, upload, reading a file back through the sync
 * code, and public search. setUp sets the app context and server settings, recreates the Api so it
 * takes them up, then waits for the background work already queued, so a saved-login restore
 * cannot race the test's own sign-in. Every test but the search test signs in first with the fixed
 * credentials. The helpers sort names so the server's listing order never matters, and find a
 * child folder by its exact name.
 */
package com.zalnelia.forshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.lanvilor.sdk.exceptions.AuthenticationException;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.models.Sdk4Folder;
import com.zalnelia.StandIns;
import com.zalnelia.executor.Executor;
import com.zalnelia.syncadapter.SyncOperations;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.PackageUtils_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

/**
 * The cloud account jobs through the app's facade, against the cloud stand-in as the start points
 * the app at it: the DEV server chosen as TestingSettings chooses it gives the base domain, and the
 * SDK's DnsAdapter resolves its API hosts to the stand-in's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    /**
     * The only credentials these tests sign in with; the first test shows the server accepts this
     * pair and rejects another password.
     */
    private static final String EMAIL = "listener@cloud.test";
    private static final String PASSWORD = "listen-1234";

    private Api api;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextWrapper.setAppContext(app);
        PackageUtils_.getInstance_(app);
        StandIns.pointAppAtStandIns(app);
        // The facade takes up the server settings when it is (re-)created.
        api = Api.getInstance();
        // Must come after pointAppAtStandIns, since the comment above says the facade reads the
        // server settings only when it is created.
        api.recreateApi();
        // ... and restores the saved login in the background: let that finish before signing in.
        ThreadPoolExecutor background = Executor.getBackgroundExecutor();
        // Takes a snapshot of the queued task count, so tasks submitted later are not waited for;
        // if ten seconds pass first, the test goes on without failing.
        long submitted = background.getTaskCount();
        long deadline = System.currentTimeMillis() + 10_000;
        while (background.getCompletedTaskCount() < submitted && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    private static List<String> names(Sdk4File[] files) {
        // Sorting makes the result independent of order: "Morning Walk.wav" and "Evening Rain.wav"
        // always come back with "Evening Rain.wav" first.
        return Arrays.stream(files).map(Sdk4File::getName).sorted().collect(Collectors.toList());
    }

    private Sdk4Folder childFolder(String parentId, String name) throws Exception {
        // Only the children returned by this one call are searched, and a name not among them ends
        // in the AssertionError below.
        for (Sdk4Folder folder : api.folders().getChildren(parentId, 0, 100, null)) {
            if (folder.getName().equals(name)) {
                return folder;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    @Test
    public void signInTakesOnlyTheRightPassword() throws Exception {
        try {
            // The empty catch below is the passing path; any other exception type still fails the
            // test.
            api.authToken(EMAIL, "wrong-password");
            fail("signed in with a wrong password");
        } catch (AuthenticationException expected) {
        }

        assertTrue(api.authToken(EMAIL, PASSWORD).startsWith("oauth_token="));
        assertTrue(api.isLoggedIn());
        assertEquals(EMAIL, api.user().get().getEmail());
    }

    @Test
    public void listsTheFilesOfAFolder() throws Exception {
        api.authToken(EMAIL, PASSWORD);
        Sdk4Folder music = childFolder(api.user().get().getRootFolderId(), "Music");

        assertEquals(Arrays.asList("Evening Rain.wav", "Morning Walk.wav"),
                names(api.folders().getFiles(music.getId(), 0, 100, null)));
    }

    /** As the backup does it: a folder of its own, then the file sent in one range. */
    @Test
    public void uploadedFileIsListedInItsFolder() throws Exception {
        api.authToken(EMAIL, PASSWORD);
        String rootId = api.user().get().getRootFolderId();
        Sdk4Folder backup = api.createFolderWithRenameIfExists(rootId, "Backup");
        // An existing name gives the next free one instead of an error.
        assertNotEquals(backup.getName(), api.createFolderWithRenameIfExists(rootId, "Backup").getName());

        // 8 bytes for "#EXTM3U\n" plus 17 for "Morning Walk.wav\n" give 25, the length declared to
        // init and checked as the listed size.
        byte[] bytes = "#EXTM3U\nMorning Walk.wav\n".getBytes(StandardCharsets.UTF_8);
        Sdk4File created = api.uploads().init("playlist.m3u", backup.getId(), bytes.length);
        // Sends the whole content in one call, from offset 0 to bytes.length, against the size
        // already declared to init.
        api.uploads().upload(created.getId(), new ByteArrayInputStream(bytes), 0, bytes.length, bytes.length);

        Sdk4File[] files = api.folders().getFiles(backup.getId(), 0, 100, null);
        assertEquals(Collections.singletonList("playlist.m3u"), names(files));
        assertEquals(bytes.length, files[0].getSize());
    }

    /** A track sent up and read back as the sync reads a file: "ft" inside a word splits nothing off. */
    @Test
    public void uploadedTrackKeepsItsWholeTitle() throws Exception {
        api.authToken(EMAIL, PASSWORD);
        Sdk4Folder singles = api.createFolderWithRenameIfExists(api.user().get().getRootFolderId(), "Singles");
        // Four bytes that begin with the ID3 tag marker, enough to give the file an MP3-like
        // start.
        byte[] bytes = {'I', 'D', '3', 3};
        Sdk4File created = api.uploads().init("Left Behind.mp3", singles.getId(), bytes.length);
        api.uploads().upload(created.getId(), new ByteArrayInputStream(bytes), 0, bytes.length, bytes.length);

        // Reads the file back through SyncOperations, as the sync does, and expects the name
        // without its ".mp3" and with "Left" intact.
        assertEquals("Left Behind", SyncOperations.getFile(created.getId(), false).getName());
    }

    /** Public search, signed with the consumer key only: names of accounts that allow search. */
    @Test
    public void searchMatchesNamesOfSearchableFiles() throws Exception {
        // No sign-in here, and "rain" must match "Evening Rain.wav" alone, not "Morning Walk.wav",
        // from the same server data.
        Sdk4File[] found = api.search().searchCategory("rain", SearchRequestBuilder.CategorySearch.MUSIC, null, 0, 20);

        assertEquals(Collections.singletonList("Evening Rain.wav"), names(found));
    }
}
