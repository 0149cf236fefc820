/*
 * Runs search, playback, queueing and liking end to end in Robolectric, with native graphics and a
 * fixed screen size. Four shadows replace platform behaviour: real sleeps off the main looper,
 * searchable info read from the manifest, audio tracks that advance with the clock, and media
 * buttons routed to the last active session. startFromLauncher starts the app and records in
 * started each track that the service's base player starts, and openSearch opens
 * GlobalSearchActivity from the main screen's button. Tests take a mark in started and read the
 * entries after it to tell which track a tap, key or notification action started. stopPlaying then
 * stops the shared player.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnelia.AppStartTest;
import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.IMediaPlayer;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.core.MediaProxyService;
import com.zalnelia.executor.EventsController;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.player.BottomPlayerView;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.PackageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.ForType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Search, play, queue and like as a user does them from the main screen's search button, with the
 * catalogue and cloud stand-ins (StandInApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StandInApp.class,
        shadows = {PlayFromSearchTest.DeviceSleep.class, PlayFromSearchTest.Searchables.class, PlayFromSearchTest.MediaKeys.class,
                PlayFromSearchTest.AudioOutput.class})
public class PlayFromSearchTest {

    /** As on a device, a thread that sleeps waits (Robolectric moves the clock for it instead). */
    @Implements(SystemClock.class)
    public static class DeviceSleep extends ShadowPausedSystemClock {
        /**
         * On the main looper the paused clock's simulated sleep is kept. Other threads truly block
         * for the given time.
         */
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(millis);
                return;
            }
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // An interrupt during the real sleep is restored on the thread rather than
                // swallowed.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The platform's searchables (Robolectric has none): the android.app.searchable of an
     * activity that handles ACTION_SEARCH.
     */
    @Implements(SearchManager.class)
    public static class Searchables {
        /**
         * Returns searchable info only for a component that resolves ACTION_SEARCH, and null for
         * any other.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
            for (ResolveInfo searchable : packages.queryIntentActivities(new Intent(Intent.ACTION_SEARCH), 0)) {
                if (searchable.activityInfo.name.equals(name.getClassName())) {
                    // GET_META_DATA is needed so the activity info carries the meta-data that
                    // getActivityMetaData reads.
                    return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(),
                            packages.getActivityInfo(name, PackageManager.GET_META_DATA), 0);
                }
            }
            return null;
        }
    }

    /** A device's audio output: a track plays at its sample rate as the clock moves, not at once. */
    @Implements(AudioTrack.class)
    public static class AudioOutput extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        /**
         * Frames played before the current run of play.
         */
        private long played;
        /**
         * Uptime in milliseconds when play started, or -1 while not playing.
         */
        private long playingSince = -1;

        /**
         * The count is the banked frames plus elapsed uptime times the sample rate. Example: at
         * 44100 Hz, 500 ms after play with 1000 banked, it is 1000 + 500*44100/1000 = 23050.
         */
        private long frames() {
            return played + (playingSince < 0 ? 0 : (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000);
        }

        @Implementation
        protected void play() {
            super.play();
            // The clock starts after the base shadow's play.
            playingSince = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            // This calls AudioTrack's own pause directly rather than the base shadow's. The frames
            // are banked before playingSince is cleared, because frames() reads it, so the
            // position stays where it paused.
            reflector(Direct.class, track).pause();
            played = frames();
            playingSince = -1;
        }

        @Implementation
        protected void flush() {
            super.flush();
            played = 0;
            // A flush drops the banked frames. A playing track counts again from now, and a paused
            // one stays at -1.
            playingSince = playingSince < 0 ? -1 : SystemClock.uptimeMillis();
        }

        @Implementation
        protected int getPlaybackHeadPosition() {
            // The head is the smaller of the base shadow's position and the clock-based count, so
            // it only moves forward as uptime passes.
            return (int) Math.min(super.getPlaybackHeadPosition(), frames());
        }

        @ForType(AudioTrack.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void pause();
        }
    }

    /**
     * The platform's media session service: a headset key goes to the session last made active
     * (the player makes its own active again on each start, to stay the target).
     */
    @Implements(MediaSession.class)
    public static class MediaKeys extends ShadowMediaSession {
        /**
         * Shared by all sessions: the session most recently set active.
         */
        private static MediaSession target;
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setActive(boolean active) {
            // The real setActive runs first. Only activation changes the target; deactivating a
            // session leaves it as the target.
            reflector(Direct.class, session).setActive(active);
            if (active) {
                target = session;
            }
        }

        static void press(int keyCode) {
            // Calls MediaSession's dispatchMediaButton by reflection, passing a null
            // RemoteUserInfo and an ACTION_MEDIA_BUTTON intent that carries a key-down event.
            ReflectionHelpers.callInstanceMethod(target, "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, null),
                    ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))));
        }

        @ForType(MediaSession.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setActive(boolean active);
        }
    }

    private ActivityController<CloudActivity> main;
    private ActivityController<GlobalSearchActivity> search;
    private MediaPlayerService service;
    // The same AudioPlayer the app plays through; the tests read its queue, modes and position
    // directly.
    private final AudioPlayer player = AudioPlayer.getInstance();
    /** The tracks the player started, in order. */
    private final List<String> started = new CopyOnWriteArrayList<>();

    @Before
    public void startFromLauncher() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The main screen is built from the intent the splash started, as a launcher start would.
        main = Robolectric.buildActivity(CloudActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // Remote settings loaded, and the app knows it is online.
        await(() -> PackageUtils.getAppProperties().lastUpdated().get() > 0 && CheckConnectionUtils.isOnline());
        service = startPlayerService();
        // Only STATE_STARTED events from the service's base player are recorded, so starts of any
        // other player never enter started.
        EventsController.onReceiveEventAsync(this, IMediaPlayer.OnChangeState.class, event -> {
            if (event.state == IMediaPlayer.State.STATE_STARTED && event.mediaPlayer == service.getBaseMediaPlayer()) {
                started.add(player.getSourceId());
            }
        });
    }

    /**
     * AudioPlayer, one per process, starts the player service once, in the first test that plays:
     * a later test's app gets it started as that process start did.
     */
    static MediaPlayerService startPlayerService() throws InterruptedException {
        // The service is started when none exists or when it belongs to an earlier test's
        // application. The wait then holds until the instance is bound to this test's application.
        if (MediaPlayerService.getInstance() == null || MediaPlayerService.getInstance().getApplication() != RuntimeEnvironment.getApplication()) {
            RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class));
        }
        await(() -> MediaPlayerService.getInstance().getApplication() == RuntimeEnvironment.getApplication());
        return MediaPlayerService.getInstance();
    }

    /** The service runs on, as on a device; what it plays stops. */
    @After
    public void stopPlaying() throws Exception {
        // search stays null in a test that never opened the search screen.
        if (search != null) {
            search.pause();
        }
        player.stop();
        // The wait's result is not asserted, so a player that keeps playing does not fail the test
        // here.
        StandIns.runUntil(() -> !player.isPlayingOrPreparing(), Duration.ofSeconds(10));
    }

    @Test
    public void suggestionsShowWhileTypingAndPastQueriesComeBack() throws Exception {
        GlobalSearchActivity search = openSearch();
        type(search, "Mor");
        await(() -> suggestions(search).contains("Morning Walk"));
        // Submitting "wav" stores it as a past query; clicking the box and typing "w" must bring
        // it back among the suggestions.
        submit(search, "wav");
        search.findViewById(R.id.searchEditText).performClick();
        type(search, "w");
        await(() -> suggestions(search).contains("wav"));
        this.search.pause();
        search.finish();

        // Points suggestions at the catalogue's /suggest URL under the mixer provider. Search is
        // then reopened from a restarted main screen and typed into again.
        PackageUtils.getAppProperties().edit().searchSuggestionsProvider().put("mixer")
                .searchSuggestionsUrl().put("mixer=" + StandIns.catalogueUrl() + "/suggest").apply();
        main.restart().resume();
        GlobalSearchActivity mixed = openSearch();
        type(mixed, "Sil");
        await(() -> suggestions(mixed).contains("Silver Morning"));
    }

    @Test
    public void aTappedTrackPlaysAndNextShuffleRepeatAndHeadsetWorkThroughTheResultTracksOnly() throws Exception {
        // Remote audio suggestions off (the stand-in's settings turn them on).
        PackageUtils.getAppProperties().edit().audioSuggestionsEnabled().put(false).apply();
        GlobalSearchActivity search = openSearch();
        submit(search, "wav");
        Map<String, String> tracks = tracks(search);
        // ids keeps the result order, since tracks returns a LinkedHashMap.
        List<String> ids = new ArrayList<>(tracks.keySet());
        // Marked at the tap: the app's start may restore and start the last test's track first.
        int tapped = started.size();
        tap(search, "Morning Walk");
        // The first start after the mark is the tapped track, so a track restored earlier does not
        // count.
        assertEquals("Morning Walk", tracks.get(startedAfter(tapped)));
        List<String> queue = new ArrayList<>();
        for (int i = 0; i < player.getCount(); i++) {
            queue.add(player.getTrackByPosition(i).getSourceId());
        }
        // The player's queue must hold exactly the result tracks, in list order.
        assertEquals(ids, queue);
        View bar = search.findViewById(R.id.player_bar);
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        // A down and an up event at the bar's centre make a tap on the player bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        awaitPlaying();
        // Polls until the service's foreground notification exists and shows these four actions in
        // this order.
        await(() -> notification() != null && "[Previous, Pause, Next, Close]".equals(titles(notification())));
        // The media server turns away a request without its security id, whatever Host it names.
        HttpURLConnection request = (HttpURLConnection) new URL(
                MediaProxyService.getServerUri("cache/" + player.getSourceId()).toString()).openConnection();
        assertEquals(HttpURLConnection.HTTP_FORBIDDEN, request.getResponseCode());

        // The headset's play/pause key pauses, and plays the same track on.
        MediaKeys.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        await(player::isPaused);
        String paused = player.getSourceId();
        long pausedAt = player.getCurrentPosition();
        MediaKeys.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // A position beyond the paused one shows that the track went on from where it paused.
        await(() -> player.isPlaying() && player.getCurrentPosition() > pausedAt);
        assertEquals(paused, player.getSourceId());

        // The player's next button and the notification's next play the following result track;
        // with repeat on (the default) the first follows the last.
        awaitPlaying();
        int mark = started.size();
        String current = player.getSourceId();
        search.findViewById(R.id.player_next_track).performClick();
        // With two result tracks, 1 - index maps 0 to 1 and 1 to 0, so the expected track is the
        // other one. Restarts of the current track are skipped.
        assertEquals(ids.get(1 - ids.indexOf(current)), startedAfter(mark, current));
        awaitPlaying();
        mark = started.size();
        current = player.getSourceId();
        action(notification(), R.string.player_next).send();
        assertEquals(ids.get(1 - ids.indexOf(current)), startedAfter(mark, current));

        // Repeat off: nothing follows the last track; shuffled, the other track does.
        while (player.getRepeatMode() != IMediaPlayer.RepeatMode.REPEAT_OFF) {
            search.findViewById(R.id.repeat).performClick();
        }
        awaitPlaying();
        // First moves to the last result track unless it is already playing, so the later next is
        // pressed at the end of the list.
        if (!ids.get(1).equals(player.getSourceId())) {
            mark = started.size();
            action(notification(), R.string.player_next).send();
            assertEquals(ids.get(1), startedAfter(mark, ids.get(0)));
            awaitPlaying();
        }
        MediaKeys.press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        await(player::isPaused);
        mark = started.size();
        action(notification(), R.string.player_next).send();
        // A condition that never holds makes this a fixed two-second wait with its result ignored.
        // During it, no new start may happen.
        StandIns.runUntil(() -> false, Duration.ofSeconds(2));
        assertEquals(mark, started.size());
        assertEquals(ids.get(1), player.getSourceId());
        // With shuffle on, next from the last track must start the first one even with repeat off.
        search.findViewById(R.id.shuffle).performClick();
        await(player::isShuffleMode);
        action(notification(), R.string.player_next).send();
        assertEquals(ids.get(0), startedAfter(mark, ids.get(1)));
    }

    @Test
    public void withRemoteAudioSuggestionsAnAlikeTrackIsUpNext() throws Exception {
        GlobalSearchActivity search = openSearch();
        submit(search, "Walk", 1);
        int tapped = started.size();
        tap(search, "Morning Walk");
        // The tapped track's id, which the next track must differ from.
        String walk = startedAfter(tapped);
        // The cloud's files/{id}/alike answer for the only result track follows it.
        await(() -> player.getNextTrack() != null && !walk.equals(player.getNextTrack().getSourceId()));
        assertEquals("Evening Rain", player.getNextTrack().getName());
        String alike = player.getNextTrack().getSourceId();
        int mark = started.size();
        search.findViewById(R.id.player_next_track).performClick();
        // The alike track must be among the starts after the mark.
        await(() -> started.subList(mark, started.size()).contains(alike));
        // The expanded player shows it too (its next page was built while the list held one track);
        // drawing runs the panel's slide.
        ((BottomPlayerView) search.findViewById(R.id.playerView)).expandPlayerLayout();
        View decor = search.getWindow().getDecorView();
        // The bitmap matches the decor's size, so a draw covers the whole window on each poll.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue(StandIns.runUntil(() -> {
            decor.draw(canvas);
            return AppStartTest.visibleTexts(decor).stream().anyMatch(text -> text.endsWith("/ 00:09"));
        }, Duration.ofSeconds(3)));
    }

    @Test
    public void likingThePlayingTrackKeepsItInTheLikedPlaylistWithItsAudioAndUnlikingRemovesIt() throws Exception {
        // Remote audio suggestions off: their controller resets the player for a new query's list.
        PackageUtils.getAppProperties().edit().audioSuggestionsEnabled().put(false).apply();
        GlobalSearchActivity search = openSearch();
        submit(search, "wav");
        int tapped = started.size();
        tap(search, "Evening Rain");
        startedAfter(tapped);
        awaitPlaying();
        MediaKeys.press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        await(player::isPaused);
        String id = player.getSourceId();
        // The FileCache key of the track's preview audio; liking must make its LIKED entry valid.
        String audio = FileCache.getKey(id, CacheFileType.PREVIEW);
        search.findViewById(R.id.playerFav).performClick();
        // Both the favourite playlist and the LIKED cache entry must agree, first after liking and
        // then after unliking.
        await(() -> FileProcessor.isTrackInFavouritePlaylist(id)
                && FileCache.getInstance().getInfo(audio, CacheType.LIKED).isValid());
        search.findViewById(R.id.playerFav).performClick();
        await(() -> !FileProcessor.isTrackInFavouritePlaylist(id)
                && !FileCache.getInstance().getInfo(audio, CacheType.LIKED).isValid());
    }

    /** Playing, past the start (and its buffering). */
    private void awaitPlaying() throws Exception {
        // Both checks sit in one condition, so a pause between them fails that poll.
        await(() -> player.isPlaying() && player.getCurrentPosition() > 300);
    }

    /**
     * The first track other than the given one that the player started after the mark-th start
     * (a start that only confirms the playing track is no move).
     */
    private String startedAfter(int mark, String other) throws Exception {
        // The wait runs first, then the same sublist is filtered again; started only grows, so the
        // match seen while waiting is still there.
        await(() -> started.subList(mark, started.size()).stream().anyMatch(id -> !id.equals(other)));
        return started.subList(mark, started.size()).stream().filter(id -> !id.equals(other)).findFirst().get();
    }

    /** The first track the player started after the mark-th start. */
    private String startedAfter(int mark) throws Exception {
        await(() -> started.size() > mark);
        // The entry at index mark is the first start after the mark.
        return started.get(mark);
    }

    private Notification notification() {
        // The last notification the service posted in the foreground.
        return shadowOf(service).getLastForegroundNotification();
    }

    private static PendingIntent action(Notification notification, int title) {
        for (Notification.Action action : notification.actions) {
            // Action titles are CharSequences, so the localized string is compared with
            // contentEquals.
            if (RuntimeEnvironment.getApplication().getString(title).contentEquals(action.title)) {
                return action.actionIntent;
            }
        }
        // The failure message lists the action titles that are present.
        throw new AssertionError("No action " + titles(notification));
    }

    private GlobalSearchActivity openSearch() throws Exception {
        main.get().findViewById(R.id.fab).performClick();
        // The fab's click only records an intent, and the search activity is built from it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // main pauses before search is set up and stops after it, as in an activity switch.
        main.pause();
        search = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup();
        main.stop();
        // A fixed 200 ms wait whose result is ignored.
        StandIns.runUntil(() -> false, Duration.ofMillis(200));
        return search.get();
    }

    private static void type(GlobalSearchActivity search, String text) {
        // Only sets the text without submitting, so the search box can offer suggestions.
        find(search.findViewById(R.id.search_box), EditText.class).setText(text);
    }

    /** Types the query, searches and waits for its two result tracks ("wav" finds the cloud's two files). */
    private static void submit(GlobalSearchActivity search, String query) throws Exception {
        submit(search, query, 2);
    }

    private static void submit(GlobalSearchActivity search, String query, int tracks) throws Exception {
        EditText box = find(search.findViewById(R.id.search_box), EditText.class);
        box.setText(query);
        // IME_ACTION_SEARCH acts as the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait needs an exact count, so extra or missing result tracks time out.
        await(() -> tracks(search).size() == tracks);
    }

    private static List<String> suggestions(GlobalSearchActivity search) {
        // The suggestions are read from the first ListView inside the search box.
        ListAdapter list = find(search.findViewById(R.id.search_box), ListView.class).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf turns each item, even a null one, into text.
            texts.add(String.valueOf(list.getItem(i)));
        }
        return texts;
    }

    /** The result tracks (source id to name), in list order. */
    private static Map<String, String> tracks(GlobalSearchActivity search) {
        Map<String, String> tracks = new LinkedHashMap<>();
        ContentsCursor rows = search.getContentsCursor();
        // A null cursor gives an empty map, and the loop ends when moveToPosition fails. Only file
        // rows with view_type 0 count as tracks.
        for (int i = 0; rows != null && rows.moveToPosition(i); i++) {
            if (rows.isFile() && rows.getInt("view_type", 0) == 0) {
                tracks.put(rows.getSourceId(), rows.getName());
            }
        }
        return tracks;
    }

    /** Taps the result row that shows the name, once the rows show the current results. */
    private static void tap(GlobalSearchActivity search, String name) throws InterruptedException {
        RecyclerView list = search.findViewById(R.id.listView);
        // Waits until the RecyclerView has applied and laid out its updates, so its children are
        // the current result rows.
        await(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStartTest.visibleTexts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The failure names the row that was not found.
        throw new AssertionError("No row " + name);
    }

    private static String titles(Notification notification) {
        List<CharSequence> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title);
        }
        return titles.toString();
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children. A null view gives null, since
        // isInstance(null) is false and null is no ViewGroup.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class allows 30 seconds and fails the test on timeout.
        assertTrue(StandIns.runUntil(condition, Duration.ofSeconds(30)));
    }
}
