/*
 * Sends Google Analytics event, exception and screen hits through one tracker per TrackerType,
 * after passing each event through configurable filters. initialize reads tracking ids, sample
 * rates, send switches and filter settings from app properties, with string resources as fallback.
 * It must run before any hit can reach a tracker, because a hit for a type with no tracker is
 * dropped. eventAction and eventException check a filter set and a once-per-day set, both keyed by
 * normalized "category.action" text, and then hand the hit to event, which picks a tracker from
 * the action and label and sends on a background thread. The filter sets and the per-day
 * timestamps are static and shared; tracker access is serialized on mLock.
 */
package com.zalnelia.utils;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalnelia.executor.Executor;
import com.zalnelia.kernel.R;
import com.zalnelia.prefs.Properties_;

import org.androidannotations.annotations.EBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Singleton scope: AndroidAnnotations generates GoogleAnalyticsUtils_ and keeps one instance, and
 * getInstance reaches it through that class.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GoogleAnalyticsUtils implements IAnalytics {

    /**
     * Category for every hit sent by the eventAction overloads. Exception hits use the exception
     * class name as their category instead.
     */
    public static final String CATEGORY_EVENT = "Event";
    /**
     * Action names. Callers pass one as the first eventAction argument, which becomes the hit's
     * action and the category part of the filter keys. Discovery, Playlists, Device, Playlist,
     * Search and Application also steer the choice of tracker in getTrackerTypeByActionAndLabel.
     */
    public static final String EVENT_ACTION_DETAILS = "Details";
    public static final String EVENT_ACTION_PLAYLIST = "Playlist";
    public static final String EVENT_ACTION_TIPS = "Tips";
    public static final String EVENT_ACTION_ALBUM = "Album";
    public static final String EVENT_ACTION_ARTIST = "Artist";
    public static final String EVENT_ACTION_GENRES = "Genres - Playlists";
    public static final String EVENT_ACTION_MOODS = "Moods - Playlists";
    public static final String EVENT_ACTION_FEED = "Feed";
    public static final String EVENT_ACTION_REFERRAL = "Referral";
    public static final String EVENT_ACTION_ACCOUNT = "Account";
    public static final String EVENT_ACTION_DEVICE = "Device";
    public static final String EVENT_ACTION_PLAYLISTS = "Playlists";
    public static final String EVENT_ACTION_SEARCH_BUTTON = "Search button";
    public static final String EVENT_ACTION_SEARCH = "Search";
    public static final String EVENT_ACTION_SETTINGS = "Settings";
    public static final String EVENT_ACTION_DISCOVERY = "Discovery";
    public static final String EVENT_ACTION_APPLICATION = "Application";
    public static final String EVENT_ACTION_BACKUP_RESTORE = "Backup and restore";
    public static final String EVENT_ACTION_BACKUP_REMINDER = "Backup and restore - Bar";
    public static final String EVENT_ACTION_RECENTLY_PLAYED = "Recently played";
    public static final String EVENT_ACTION_TOP_HITS = "Top Hits";
    public static final String EVENT_ACTION_TOP_ALBUMS = "Top albums";
    public static final String EVENT_ACTION_TOP_ARTISTS = "Top artists";
    public static final String EVENT_ACTION_TOP_PLAYLISTS = "Top playlists - Playlists";
    public static final String EVENT_ACTION_MY_LIBRARY = "My library";
    public static final String EVENT_ACTION_FILE_OPERATION = "File operation";
    public static final String EVENT_ACTION_NOTIFICATION = "Notification";
    public static final String EVENT_ACTION_DEEP_LINK = "Deep Links";
    public static final String EVENT_ACTION_RINGTONES = "Ringtones";
    public static final String EVENT_ACTION_DLNA = "DLNA";
    public static final String EVENT_ACTION_FILE_PREVIEW = "File Preview";
    public static final String EVENT_ACTION_FILE_PREVIEW_LOCAL = "File Preview - Local";
    public static final String EVENT_ACTION_FILE_PREVIEW_SEARCH = "File Preview - Search";
    public static final String EVENT_ACTION_FILE_PREVIEW_AUDIO = "Player - Extended";
    public static final String EVENT_ACTION_FILE_PLAYER_AUDIO = "Player - Small";
    public static final String EVENT_ACTION_RATING = "Rate app";
    public static final String EVENT_ACTION_UPDATE = "Update";
    public static final String EVENT_ACTION_PUSH_NOTIFICATION = "Push notification";

    /**
     * Label texts, passed as the second eventAction argument. Entries holding %s or %d are
     * String.format patterns; for example, EVENT_LABEL_GENRES with "Rock" gives "Genre - Rock".
     */
    public static final String EVENT_LABEL_TOP_PLAYLIST = "Top playlists - Playlist";
    public static final String EVENT_LABEL_ALBUMS = "albums";
    public static final String EVENT_LABEL_TOP_ALBUMS = "Top albums - Album";
    public static final String EVENT_LABEL_ARTISTS = "artists";
    public static final String EVENT_LABEL_TOP_ARTISTS = "Top artists - Artist";
    public static final String EVENT_LABEL_TOP_HITS_TRACK = "Top Hits - Track";
    public static final String EVENT_LABEL_PLAYLISTS = "playlists";
    public static final String EVENT_LABEL_TRACKS = "tracks";
    public static final String EVENT_LABEL_NOTIFICATION_OPEN = "Open";
    public static final String EVENT_LABEL_MAIN_PAGE = "Main - %s";
    public static final String EVENT_LABEL_GENRES = "Genre - %s";
    public static final String EVENT_LABEL_GENRE = "Genre";
    public static final String EVENT_LABEL_MOODS = "Mood - %s";
    public static final String EVENT_LABEL_MAIN_VIEW_MORE = "Main - View more %s";
    public static final String EVENT_LABEL_ACTION_FEED = "Action - Feed";
    public static final String EVENT_LABEL_VIEW_FEED = "View - Feed";
    public static final String EVENT_LABEL_VIEW_SHARE = "View - Share";
    public static final String EVENT_LABEL_VIEW_LONGTAP = "View - Longtap";
    public static final String EVENT_LABEL_ADD_TO_MY_ACCOUNT = "Add to my account";
    public static final String EVENT_LABEL_DOWNLOAD_START = "Download - Start";
    public static final String EVENT_LABEL_DOWNLOAD_FINISH = "Download - Finish";
    public static final String EVENT_LABEL_DOWNLOAD = "Download";
    public static final String EVENT_LABEL_ALBUMS_FORMAT = "Album - %s";
    public static final String EVENT_LABEL_ARTISTS_FORMAT = "Artist - %s";
    public static final String EVENT_LABEL_MENU_ADD_TO_FAVORITES = "Menu - Add to favorites";
    public static final String EVENT_LABEL_MENU_SHARE = "Menu - Share";
    public static final String EVENT_LABEL_MENU_SHUFFLE_PLAY = "Menu - Shuffle play";
    public static final String EVENT_LABEL_MENU_FIND_SIMILAR_TRACKS = "Menu - Find similar tracks";
    public static final String EVENT_LABEL_MENU_ADD_TO_PLAYLIST = "Menu - Add to playlist";
    public static final String EVENT_LABEL_MENU_SEND_FILE = "Menu - Send file";
    public static final String EVENT_LABEL_MENU_SAVE_TO_MY_PLAYLISTS = "Menu - Save to my playlists";
    public static final String EVENT_LABEL_MENU_DOWNLOAD = "Menu - Download";
    public static final String EVENT_LABEL_RINGTONE_MENU = "Search - Menu";
    public static final String EVENT_LABEL_MENU_COPY_MOVE = "Menu - Copy/move";
    public static final String EVENT_LABEL_MENU_RENAME = "Menu - Rename";
    public static final String EVENT_LABEL_MENU_DELETE = "Menu - Delete";
    public static final String EVENT_LABEL_MENU_DETAILS = "Menu - Details";
    public static final String EVENT_LABEL_EDIT_PROFILE = "Edit profile";
    public static final String EVENT_LABEL_EDIT_PROFILE_CHANGE_PROFILE_IMAGE = "Edit profile - Change profile image";
    public static final String EVENT_LABEL_EDIT_PROFILE_CHANGE_NAME = "Edit profile - Change name";
    public static final String EVENT_LABEL_EDIT_PROFILE_CHANGE_EMAIL = "Edit profile - Change email";
    public static final String EVENT_LABEL_EDIT_PROFILE_CHANGE_PASSWORD = "Edit profile - Change password";
    public static final String EVENT_LABEL_SEND_FILE = "Send file";

    public static final String EVENT_LABEL_VIEW_TRASH = "View trash bin";
    public static final String EVENT_LABEL_SAVE_TO_LIBRARY = "Save to library";
    public static final String EVENT_LABEL_DELETE = "Delete";
    public static final String EVENT_LABEL_VIEW_ADD_TO_ACCOUNT_FLOW1 = "View - Add to account - Flow1";
    public static final String EVENT_LABEL_VIEW_ADD_TO_ACCOUNT_FLOW3 = "View - Add to account - Flow3";
    public static final String EVENT_LABEL_VIEW_SEARCH_FLOW1 = "View - Search - Flow1";
    public static final String EVENT_LABEL_VIEW_SEARCH_FLOW3 = "View - Search - Flow1";
    public static final String EVENT_LABEL_VIEW_OFFLINE_FLOW1 = "View - Offline - Flow1";
    public static final String EVENT_LABEL_VIEW_OFFLINE_FLOW3 = "View - Offline - Flow3";
    public static final String EVENT_LABEL_VIEW_UPLOAD = "View - Upload";
    public static final String EVENT_LABEL_UPLOAD = "Upload";
    public static final String EVENT_LABEL_UPLOAD_CAMERA = "Upload - Camera";
    public static final String EVENT_LABEL_PLAY_TRACK = "Track";
    public static final String EVENT_LABEL_ALBUM = "Album";
    public static final String EVENT_LABEL_ARTIST = "Artist";
    public static final String EVENT_LABEL_PLAYLIST = "Playlist";
    public static final String EVENT_LABEL_SHUFFLE_PLAY = "Shuffle play";
    public static final String EVENT_LABEL_BUTTON_ADD_TO_PLAYLIST = "Add to playlist";
    public static final String EVENT_LABEL_FILE_OPEN = "File open";
    public static final String EVENT_LABEL_ADD_FILES_TO_SEARCH = "Add files to search";
    public static final String EVENT_LABEL_SAVE_TO_MY_4SHARED = "Save to My files";
    public static final String EVENT_LABEL_REMOVE_FROM_DEVICE = "Remove from device";
    public static final String EVENT_LABEL_COPY_MOVE = "Copy/Move";
    public static final String EVENT_LABEL_USER_PLAYLIST = "User playlist";
    /**
     * Under the Application action, this label routes the hit to APP_INSTALL_TRACKER, and the next
     * one, Active, routes it to ACTIVE_USER_TRACKER.
     */
    public static final String EVENT_LABEL_INSTALL = "Install";
    public static final String EVENT_LABEL_ACTIVE = "Active";
    public static final String EVENT_LABEL_SIGNUP = "Signup";
    public static final String EVENT_LABEL_SHOW = "Show";
    public static final String EVENT_LABEL_REQUEST = "Request";
    public static final String EVENT_LABEL_SEARCH = "Search";
    public static final String EVENT_LABEL_SHUFFLE = "Shuffle";
    public static final String EVENT_LABEL_ADD_NEW_FOLDER = "Add - New playlist";
    public static final String EVENT_LABEL_ADD_FROM_DEVICE = "Add - From device";
    public static final String EVENT_LABEL_ADD_FROM_LIBRARY = "Add - From library";
    public static final String EVENT_LABEL_PLAYLIST_VIEW_MORE = "Playlist - View more";
    public static final String EVENT_LABEL_PLAYLIST_PLAY = "Playlist - Play";
    public static final String EVENT_LABEL_PLAYLIST_ADD_TO_PLAYLIST = "Playlist - Add to playlist";
    public static final String EVENT_LABEL_PLAYLIST_SHUFFLE_PLAY = "Playlist - Shuffle play";
    public static final String EVENT_LABEL_PLAYLIST_SAVE_TO_MY_PLAYLIST = "Playlist - Save to my playlists";
    public static final String EVENT_LABEL_PLAYLIST_SHUFFLE = "Playlist - Shuffle play";
    public static final String EVENT_LABEL_ALBUM_SHUFFLE_PLAY = "Album - Shuffle play";
    public static final String EVENT_LABEL_ALBUM_VIEW_MORE = "Album - View more";
    public static final String EVENT_LABEL_ALBUM_PLAY = "Album - Play";
    public static final String EVENT_LABEL_ALBUM_ADD_TO_PLAYLIST = "Album - Add to playlist";
    public static final String EVENT_LABEL_ALBUM_SHUFFLE = "Album - Shuffle play";
    public static final String EVENT_LABEL_ALBUM_SAVE_TO_MY_PLAYLIST = "Album - Save to my playlists";
    public static final String EVENT_LABEL_ARTIST_SHUFFLE = "Artist - Shuffle play";
    public static final String EVENT_LABEL_ARTIST_ADD_TO_PLAYLIST = "Artist - Add to playlist";
    public static final String EVENT_LABEL_FOLDER_ADD_TO_PLAYLIST = "Folder - Add to playlist";
    public static final String EVENT_LABEL_FOLDER_SHUFFLE = "Folder - Shuffle play";
    public static final String EVENT_LABEL_TRACK_VIEW_MORE = "Track - View more";
    public static final String EVENT_LABEL_TRACK_PLAY = "Track - Play";
    public static final String EVENT_LABEL_TRACK_SHARE = "Track - Share";
    public static final String EVENT_LABEL_TRACK_FIND_SIMILAR_TRACKS = "Track - Find similar tracks";
    public static final String EVENT_LABEL_TRACK_ADD_TO_PLAYLIST = "Track - Add to playlist";
    public static final String EVENT_LABEL_TRACK_ADD_TO_MY_LIBRARY = "Track - Add to my library";
    public static final String EVENT_LABEL_TRACK_SEND = "Track - Send";
    public static final String EVENT_LABEL_TRACK_NOT_FOUND = "Track not found";
    public static final String EVENT_LABEL_BACKUP_NOW = "Backup - Back up now";
    public static final String EVENT_LABEL_BACKUP_REMINDER_TURN_ON = "Turn on";
    public static final String EVENT_LABEL_BACKUP_REMINDER_LATER = "Later";
    public static final String EVENT_LABEL_CHANGE_SETTINGS = "Change settings";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_DOWNLOAD_FOLDER = "Change settings - Download folder";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_CACHE_LIMIT = "Change settings - Cache limit";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_CLEAR_CACHE = "Change settings - Clear cache";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_UPLOAD_USING_WIFI_OR_DATA_PLAN = "Change settings - Upload using - WiFi or data plan";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_UPLOAD_USING_WIFI = "Change settings - Upload using - WiFi";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_CAMERA_UPLOAD = "Change settings - Camera upload";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_UPLOAD_EXISTING = "Change settings - Upload existing";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_NOTIFICATIONS = "Change settings - Notifications";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_NOTIFICATIONS_SOUND = "Change settings - Notification sound";
    public static final String EVENT_LABEL_CHANGE_SETTINGS_ASK_DOWNLOAD_FOLDER_LOCATION = "Change settings - Ask download folder location";
    public static final String EVENT_LABEL_KEEP_ON_DEVICE_REMOVE = "Keep files on device - Remove";
    public static final String EVENT_LABEL_KEEP_ON_DEVICE_KEEP = "Keep files on device - Keep";
    public static final String EVENT_LABEL_KEEP_ON_DEVICE_ASK = "Keep files on device - Ask";
    /**
     * Integer format pattern, so a rating of 4 gives "Rate - 4".
     */
    public static final String EVENT_LABEL_RATED = "Rate - %d";
    public static final String EVENT_LABEL_SECOND_FRAME_YES = "Yes - Second frame";
    public static final String EVENT_LABEL_SECOND_FRAME_NO = "No - Second frame";
    public static final String EVENT_LABEL_RATED_SECOND_FRAME = "Rate - Second frame";
    public static final String EVENT_LABEL_RATE_DELAYED_SECOND_FRAME = "Later - Second Frame";
    public static final String EVENT_LABEL_FIRST_FRAME_YES = "Yes - First frame";
    public static final String EVENT_LABEL_FIRST_FRAME_NO = "No - First frame";
    public static final String EVENT_LABEL_RATE_DELAYED = "Later";
    public static final String EVENT_LABEL_BACKUP_GOOGLE = "Backup - Google";
    public static final String EVENT_LABEL_BACKUP_RESTORE = "Backup - Restore";
    public static final String EVENT_LABEL_BACKUP_SD_CARD = "Backup - SDCard only";
    public static final String EVENT_LABEL_BACKUP_FACEBOOK = "Backup - Facebook";
    public static final String EVENT_LABEL_RESTORE_GOOGLE = "Restore - Google";
    public static final String EVENT_LABEL_RESTORE_FACEBOOK = "Restore - Facebook";
    public static final String EVENT_LABEL_RESTORE_SD_CARD = "Restore - SDCard only";
    public static final String EVENT_LABEL_DAILY_BACKUP_ENABLED = "Backup - Enable daily - On";
    public static final String EVENT_LABEL_DAILY_BACKUP_DISABLE = "Backup - Enable daily - Off";
    public static final String EVENT_LABEL_LOCAL = "Local";
    public static final String EVENT_LABEL_4SHARED = "4shared";
    public static final String EVENT_LABEL_SOUNDCLOUD = "Soundcloud";
    public static final String EVENT_LABEL_TELTAVIK = "teltavik.fm";
    public static final String EVENT_LABEL_SUGGESTED_LIST = "Suggested - List";
    public static final String EVENT_LABEL_SUGGESTED_SONG = "Suggested - Song";

    public static final String EVENT_LABEL_PLAY_ARTIST = "Artist";
    public static final String EVENT_LABEL_SHARE_LINK = "Share link";
    public static final String EVENT_LABEL_ABOUT = "About";
    public static final String EVENT_LABEL_ABOUT_HELP_CENTER = "About - Help center";
    public static final String EVENT_LABEL_ABOUT_CONTACTS = "About - Contacts";
    public static final String EVENT_LABEL_ABOUT_ATTRIBUTIONS = "About - Attributions";
    public static final String EVENT_LABEL_ABOUT_TERMS = "About - Disclaimer and Terms of Use";

    public static final String EVENT_LABEL_PLAY_ALBUM = "Album";
    public static final String EVENT_LABEL_PLAY_LOCAL_FOLDER = "Local folder";
    public static final String EVENT_LABEL_PLAY_PLAYLIST = "Playlist";
    public static final String EVENT_LABEL_PLAY_FOLDER = "Folder";
    public static final String EVENT_LABEL_DETAILS_OPEN_WITH = "Open with";
    public static final String EVENT_LABEL_LIKED_PLAYLIST = "Liked";
    public static final String EVENT_LABEL_UNLIKE = "Unlike";
    public static final String EVENT_LABEL_REPEAT = "Repeat";
    public static final String EVENT_LABEL_RADIO = "Radio";
    public static final String EVENT_LABEL_CAST = "Cast";
    public static final String EVENT_LABEL_LIKE = "Like";
    public static final String EVENT_LABEL_SHARE = "Share";
    /**
     * A formatted radio label such as "Radio - Jazz" starts with the prefix below. For the routed
     * actions, that prefix sends the hit to TOP_RADIO_TRACKER.
     */
    public static final String EVENT_LABEL_RADIOS = "Radio - %s";
    public static final String EVENT_LABEL_RADIOS_PREFIX = "Radio - ";

    public static final String EVENT_LABEL_RENAME = "Rename";
    /**
     * getTrackerTypeByActionAndLabel matches these eight Start and Finish labels exactly and
     * routes their hits to STREAMED_FILES_TRACKER.
     */
    public static final String EVENT_LABEL_START_SOUNDCLOUD = "Start - Soundcloud";
    public static final String EVENT_LABEL_FINISH_SOUNDCLOUD = "Finish - Soundcloud";
    public static final String EVENT_LABEL_START_4SHARED = "Start - 4shared";
    public static final String EVENT_LABEL_FINISH_4SHARED = "Finish - 4shared";
    public static final String EVENT_LABEL_START_LOCAL = "Start - Local";
    public static final String EVENT_LABEL_FINISH_LOCAL = "Finish - Local";
    public static final String EVENT_LABEL_START_TELTAVIK = "Start - teltavik.fm";
    public static final String EVENT_LABEL_FINISH_TELTAVIK = "Finish - teltavik.fm";
    /**
     * Fixed text that begins each of the Start and Finish labels above.
     */
    public static final String EVENT_LABEL_START_PREFIX = "Start - ";
    public static final String EVENT_LABEL_FINISH_PREFIX = "Finish - ";

    public static final String EVENT_LABEL_REFERRAL_SETTINGS_INVITE = "Settings - Invite friends";
    public static final String EVENT_LABEL_REFERRAL_SETTINGS_EXTRA = "Settings - Get extra month";
    public static final String EVENT_LABEL_REFERRAL_BANNER_GET = "Banner - Get";
    public static final String EVENT_LABEL_REFERRAL_BANNER_CLOSE = "Banner - Close";
    public static final String EVENT_LABEL_REFERRAL_POPUP_SEND = "Popup - Send invite";
    public static final String EVENT_LABEL_REFERRAL_POPUP_CLOSE = "Popup - Close";
    public static final String EVENT_LABEL_LOGIN_FACEBOOK = "Login - Facebook";
    public static final String EVENT_LABEL_LOGIN_GOOGLE = "Login - Google";
    public static final String EVENT_LABEL_LOGIN = "Login - Email";


    private static final String TAG = "GoogleAnalyticsUtils";
    private static final String LOG_MESSAGE_EXCEPTION = "GA Exception";

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000), the gap allowSendPerDay requires between two
     * sends of the same key.
     */
    static final long DAY_TIMEOUT = 86400000L;
    /**
     * Suffixes appended by getEventLabelWithFlag to mark a switched setting.
     */
    private static final String BOOLEAN_TRUE = " - On";
    private static final String BOOLEAN_FALSE = " - Off";

    /**
     * Keys that eventAction mutes unless the per-day rule lets them through. The field is static,
     * so filters added through any instance apply everywhere.
     */
    private static final HashSet<String> eventFilter = new HashSet<>(64);
    /**
     * Keys that eventException mutes, built from the exception class name and the method or
     * message text.
     */
    private static final HashSet<String> exceptionFilter = new HashSet<>(64);
    /**
     * Keys whose hits may go out once per DAY_TIMEOUT. allowSendPerDay also holds this set's
     * monitor while it reads and writes eventsSendOnePerDayInfo.
     */
    private static final HashSet<String> eventsSendOnePerDay = new HashSet<>(64);
    /**
     * Last allowed send time per full normalized key, in epoch milliseconds. clearFilters leaves
     * it intact, so throttling carries over when initialize runs again.
     */
    private static final Hashtable<String, Long> eventsSendOnePerDayInfo = new Hashtable<>(64);
    /**
     * Used between nested traces in getNestedExceptions and after each kept line in
     * prepareTraceStack.
     */
    private static final String LINE_SEPARATOR =
            System.getProperty("line.separator");
    /**
     * One wrapper per TrackerType, filled by initialize. Each call to initialize replaces the
     * entries with new trackers.
     */
    private Map<TrackerType, TrackerGA> mTrackers = new HashMap<>();
    /**
     * Serializes tracker setup, configuration and sends between caller threads and background
     * tasks.
     */
    private final Object mLock = new Object();
    /**
     * Set from properties in initialize. When false, eventAction returns before any filter check;
     * the exception and screen switches below gate eventException and setScreenName the same way.
     */
    private boolean isSendEventEnabled = true;
    private boolean isSendExceptionEnabled = true;
    private boolean isSendScreenEnabled = true;

    /**
     * Example: ("Change settings - Notifications", true) gives "Change settings - Notifications -
     * On".
     */
    public static String getEventLabelWithFlag(String label, boolean flag) {
        return label + (flag ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    }


    /**
     * initialize builds one tracker for each constant. For event overloads that name no type,
     * getTrackerTypeByActionAndLabel chooses among them.
     */
    public enum TrackerType {
        /**
         * Tracker used only in the app.
         */
        APP_TRACKER,

        /**
         * Tracker used only for active user details
         */
        ACTIVE_USER_TRACKER,

        /**
         * Tracker used only for counting install
         */
        APP_INSTALL_TRACKER,

        /**
         * Tracker used for counting Streamed files
         */
        STREAMED_FILES_TRACKER,

        /**
         * Tracker used for counting Top Radio songs
         */
        TOP_RADIO_TRACKER
    }

    /**
     * The order matters: initialize must create APP_TRACKER before setAutoActivityTracking runs,
     * or that call finds no tracker and does nothing.
     */
    protected void onInit() {
        initialize();

        ExceptionWrapper.setAnalytics(this);
        setAutoActivityTracking(true);
    }

    /**
     * Static and synchronized; resolves the singleton through the generated class, using the
     * context from PackageUtils.
     */
    public static synchronized GoogleAnalyticsUtils getInstance() {
        return GoogleAnalyticsUtils_.getInstance_(PackageUtils.getAppContext());
    }

    private static void addToFilter(HashSet<String> filter, String s) {
        if (!StringUtils.isEmpty(s)) {
            filter.add(s);
        }
    }

    /**
     * Locks each set in turn, so the three clears are not atomic as a group. Stored per-day
     * timestamps are kept.
     */
    public void clearFilters() {
        synchronized (eventsSendOnePerDay) {
            eventsSendOnePerDay.clear();
        }
        synchronized (eventFilter) {
            eventFilter.clear();
        }
        synchronized (exceptionFilter) {
            exceptionFilter.clear();
        }
    }

    /**
     * Requires a length above 2, so a bare "''" counts as unquoted and checkQuoted wraps it again.
     */
    private static boolean isQuoted(String s, char _char) {
        return (s.length() > 2 && s.charAt(0) == _char && s.charAt(s.length() - 1) == _char);
    }

    /**
     * Wraps the text in single quotes unless it is already quoted, so "search" and "'search'" give
     * the same key.
     */
    private static String checkQuoted(String s) {
        if (!isQuoted(s, '\'')) {
            s = "'" + s + "'";
        }

        return s;
    }

    /**
     * Builds the key shared by all three sets: each part is trimmed, quoted and lowercased, then
     * the parts are joined with a dot. Example: (" Event ", "Search") gives "'event'.'search'",
     * and ("X", "*") gives the wildcard form "'x'.'*'".
     */
    private static String normalizeValue(String category, String action) {
        return checkQuoted(category.trim()).toLowerCase()
                + "." + checkQuoted(action.trim()).toLowerCase();
    }

    /**
     * A key already in the set stays there once; adding it again changes nothing.
     */
    public void addEventFilter(String eventCategory, String eventAction) {
        synchronized (eventFilter) {
            String s = normalizeValue(eventCategory, eventAction);
            addToFilter(eventFilter, s);
            Log.d(TAG, String.format("Add event filter: %s", s));
        }
    }

    /**
     * Each entry from SettingsParseUtils.parseSettings adds one key. An entry with an empty value
     * becomes the wildcard "*", which mutes every action under that category.
     */
    public void addEventsFilter(String settings) {
        List<SettingsEntry> entries = SettingsParseUtils.parseSettings(settings);

        for (SettingsEntry entry : entries) {
            addEventFilter(entry.getKey(), StringUtils.isEmpty(entry.getValue()) ? "*" : entry.getValue());
        }
    }

    /**
     * Same key shape as event filters, built from the exception class name and the method or
     * message text.
     */
    public void addExceptionFilter(String exceptionClass, String methodName) {
        synchronized (exceptionFilter) {
            String s = normalizeValue(exceptionClass, methodName);
            addToFilter(exceptionFilter, s);
            Log.d(TAG, String.format("Add exception filter: %s", s));
        }
    }

    /**
     * An empty value becomes "*", which mutes every method or message for that exception class.
     */
    public void addExceptionsFilter(String settings) {
        List<SettingsEntry> entries = SettingsParseUtils.parseSettings(settings);

        for (SettingsEntry entry : entries) {
            addExceptionFilter(entry.getKey(), StringUtils.isEmpty(entry.getValue()) ? "*" : entry.getValue());
        }
    }

    /**
     * Only registers the key; no timestamp exists until allowSendPerDay first lets the hit
     * through.
     */
    public void addEventSendOnePerDay(String eventCategory, String eventAction) {
        synchronized (eventsSendOnePerDay) {
            String s = normalizeValue(eventCategory, eventAction);
            addToFilter(eventsSendOnePerDay, s);
            Log.d(TAG, String.format("Add event send one day filter: %s", s));
        }
    }

    /**
     * An empty value becomes "*". Timestamps are stored per full key, not per wildcard, so each
     * action under that category gets its own 24-hour limit.
     */
    public void addEventsSendOnePerDay(String settings) {
        List<SettingsEntry> entries = SettingsParseUtils.parseSettings(settings);

        for (SettingsEntry entry : entries) {
            addEventSendOnePerDay(entry.getKey(), StringUtils.isEmpty(entry.getValue()) ? "*" : entry.getValue());
        }
    }

    /**
     * Matches either the exact key or the category wildcard. Case and surrounding spaces are
     * ignored because both sides go through normalizeValue.
     */
    public boolean hasEventFilter(String eventCategory, String eventAction) {
        synchronized (eventFilter) {
            return eventFilter.contains(normalizeValue(eventCategory, eventAction))
                    || eventFilter.contains(normalizeValue(eventCategory, "*"));
        }
    }

    public boolean hasExceptionFilter(String exceptionClass, String methodName) {
        synchronized (exceptionFilter) {
            return exceptionFilter.contains(normalizeValue(exceptionClass, methodName))
                    || exceptionFilter.contains(normalizeValue(exceptionClass, "*"));
        }
    }

    /**
     * allowSendPerDay calls this while already holding the same monitor, which works because Java
     * monitors are reentrant.
     */
    public boolean hasEventsSendOnePerDay(String eventCategory, String eventAction) {
        synchronized (eventsSendOnePerDay) {
            return eventsSendOnePerDay.contains(normalizeValue(eventCategory, eventAction))
                    || eventsSendOnePerDay.contains(normalizeValue(eventCategory, "*"));
        }
    }

    /**
     * Returns true only for a key in the once-per-day set that has no stored time or whose stored
     * time is more than DAY_TIMEOUT old. A true result stores the current time, so the check
     * itself uses up the day's allowance. Keys outside the set always get false. Example: after a
     * send at t=0, a call at 86,400,000 ms is refused and one at 86,400,001 ms is allowed and
     * becomes the new start.
     */
    public boolean allowSendPerDay(String eventCategory, String eventAction) {
        boolean allow = false;

        synchronized (eventsSendOnePerDay) {
            if (hasEventsSendOnePerDay(eventCategory, eventAction)) {
                String action = normalizeValue(eventCategory, eventAction);
                Long t2 = System.currentTimeMillis();

                Hashtable<String, Long> tt = eventsSendOnePerDayInfo;

                if (tt.containsKey(action)) {
                    Long t1 = tt.get(action);

                    allow = t2 - t1 > DAY_TIMEOUT;
                } else {
                    allow = true;
                }

                if (allow) {
                    tt.put(action, t2);
                }
            }
        }

        return allow;
    }

    /**
     * Replaces any tracker already stored for the type; the TrackerGA constructor creates a new GA
     * Tracker for the id.
     */
    private void addTracker(TrackerType trackerType, String trackingId) {
        mTrackers.put(trackerType, new TrackerGA(trackingId, trackerType));
    }

    /**
     * Null for a type that initialize has not yet added.
     */
    private TrackerGA getTracker(TrackerType trackerType) {
        return mTrackers.get(trackerType);
    }

    /**
     * Runs under mLock, so event sends, which take the same lock, never see a half-built tracker
     * map. The tracking id comes from properties first, then from the ga_trackingId resource. If
     * both are empty, IllegalStateException is thrown before any filter or tracker is touched.
     */
    public void initialize() {
        synchronized (mLock) {
            Properties_ properties = PackageUtils.getAppProperties();

            String trackingId = properties.trackingId().getOr("");

            if (StringUtils.isEmpty(trackingId)) {
                trackingId = PackageUtils.getString(R.string.ga_trackingId);

                if (StringUtils.isEmpty(trackingId)) {
                    throw new IllegalStateException("set ga_trackingId!");
                }
            }

            // Clears the filters before reloading them, so a second initialize replaces the
            // earlier settings instead of adding to them.
            clearFilters();
            addEventsSendOnePerDay(properties.eventsSendOnePerDay().get());
            addEventsFilter(properties.eventsFilter().get());
            addExceptionsFilter(properties.exceptionsFilter().get());

            enableSendEvent(properties.isSendEvent().get());
            enableSendException(properties.isSendException().get());
            enableSendScreen(properties.isSendScreen().get());
            // Only APP_TRACKER takes its sample rate from properties. The other four trackers are
            // fixed at 100, meaning GA keeps every hit.
            addTracker(TrackerType.APP_TRACKER, trackingId);
            setSampleRate(TrackerType.APP_TRACKER, properties.sampleRate().get());

            //install tracker
            addTracker(TrackerType.APP_INSTALL_TRACKER, PackageUtils.getString(R.string.id_app_install_tracker));
            setSampleRate(TrackerType.APP_INSTALL_TRACKER, 100);

            //active users tracker
            String activeUserTracker = properties.activeTrackingId().get();
            // An empty property falls back to a resource id, as it does for streamed files below.
            // The install and top-radio ids come only from resources.
            if (StringUtils.isEmpty(activeUserTracker)) {
                activeUserTracker = PackageUtils.getString(R.string.id_active_user_tracker);
            }
            addTracker(TrackerType.ACTIVE_USER_TRACKER, activeUserTracker);
            setSampleRate(TrackerType.ACTIVE_USER_TRACKER, 100);

            //Streamed files count
            String streamedFilesTracker= properties.streamedFilesTrackingId().get();
            if (StringUtils.isEmpty(streamedFilesTracker)) {
                streamedFilesTracker = PackageUtils.getString(R.string.id_streamed_files_tracker);
            }
            addTracker(TrackerType.STREAMED_FILES_TRACKER, streamedFilesTracker);
            setSampleRate(TrackerType.STREAMED_FILES_TRACKER, 100);

            //TOP Radio files count
            String topRadioTracker= PackageUtils.getString(R.string.id_top_radio_tracker);
            addTracker(TrackerType.TOP_RADIO_TRACKER, topRadioTracker);
            setSampleRate(TrackerType.TOP_RADIO_TRACKER, 100);
        }
    }

    /**
     * Builds the combined stack text and reports it through eventException, with the class name as
     * the category and the exception message in the method slot. A null or empty message becomes
     * "exception" there.
     */
    @Override
    public void exception(Throwable ex) {
        StringBuilder stackTrace = new StringBuilder();
        getNestedExceptions(stackTrace, ex);
        eventException(ex.getClass().getName(), ex.getMessage(), stackTrace.toString());
    }

    /**
     * Works out the tracker type off the caller's thread. The five-argument overload then
     * schedules a second background task that builds and sends the hit. Exceptions in either task
     * are logged, never rethrown.
     */
    protected void event(final String eventCategory, final String eventAction,
                         final String eventLabel, final Long eventValue) {
        Executor.runInBackgroundAsync(() -> {
            try {
                synchronized (mLock) {
                    event(getTrackerTypeByActionAndLabel(eventAction,eventLabel), eventCategory,
                            eventAction, eventLabel, eventValue);
                }
            } catch (Exception e) {
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);
            }
        });
    }

    /**
     * Builds and sends while holding mLock. A null eventValue leaves the value unset instead of
     * sending 0.
     */
    protected void event(final TrackerType trackerType,
                         final String eventCategory, final String eventAction,
                         final String eventLabel, final Long eventValue) {
        Executor.runInBackgroundAsync(() -> {
            try {
                synchronized (mLock) {
                    Log.d(TAG, "TrackerType: " + trackerType.name() + "; Category: " + eventCategory +
                            "; Action: " + eventAction + "; Label: " + eventLabel);
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                            .setCategory(eventCategory)
                            .setAction(eventAction)
                            .setLabel(eventLabel);

                    if (eventValue != null) {
                        builder.setValue(eventValue);
                    }

                    // With no tracker for the type, the hit is dropped; only the debug log line
                    // above records it.
                    TrackerGA trackerGA = getTracker(trackerType);
                    if (trackerGA != null) {
                        trackerGA.getTracker().send(builder.build());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);
            }
        });
    }

    /**
     * Keeps the first line, normally the exception class and message, and after it only frame
     * lines that begin with a tab, "at " and the text from PackageUtils.getPackageName(). Example:
     * a header, "\tat <pkg>.Foo.run(Foo.java:10)" and "\tat android.os.Handler..." reduce to the
     * header plus the Foo line. Null or empty input is returned unchanged.
     */
    private String prepareTraceStack(String stackTrace) {
        if (!StringUtils.isEmpty(stackTrace)) {
            StringBuilder stackTraceNew = new StringBuilder(stackTrace.length());

            Scanner scanner = new Scanner(stackTrace);
            if (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                stackTraceNew.append(line);
                stackTraceNew.append(LINE_SEPARATOR);

                String packageName = "\tat " + PackageUtils.getPackageName();
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    if (line.startsWith(packageName)) {
                        stackTraceNew.append(line);
                        stackTraceNew.append(LINE_SEPARATOR);
                    }
                }
            }
            scanner.close();

            stackTrace = stackTraceNew.toString();
        }
        return stackTrace;
    }

    /**
     * Sends only when exception sending is on and the class name is non-empty. The hit then goes
     * out if the per-day rule allows it or no filter key matches: a key only in the filter is
     * never sent, one in both sets at most once per 24 hours, and one in neither every time.
     */
    public void eventException(String exceptionClass, String methodName, String stackTrace) {
        if (StringUtils.isEmpty(methodName)) {
            methodName = "exception";
        }

        if (isSendExceptionEnabled && !StringUtils.isEmpty(exceptionClass)) {
            // allowSendPerDay is evaluated first, so it stores a timestamp whenever it returns
            // true, even for keys no filter would block.
            if (allowSendPerDay(exceptionClass, methodName)
                    || !hasExceptionFilter(exceptionClass, methodName)) {
                event(exceptionClass, methodName, prepareTraceStack(stackTrace), 0L);
            }
        }
    }

    /**
     * The first argument becomes the hit action and the category part of the filter key, and the
     * second becomes the hit label. Sending follows the same rule as eventException. The tracker
     * is picked later from that action and label.
     */
    public void eventAction(String eventLabel, String eventAction) {
        if (isSendEventEnabled) {
            if (allowSendPerDay(eventLabel, eventAction)
                    || !hasEventFilter(eventLabel, eventAction)) {
                event(CATEGORY_EVENT, eventLabel, eventAction, null);
            }
        }

    }

    /**
     * Same rule as the overload above, but the caller fixes the tracker, so
     * getTrackerTypeByActionAndLabel is skipped.
     */
    public void eventAction(TrackerType trackerType, String eventLabel, String eventAction) {
        if (isSendEventEnabled) {
            if (allowSendPerDay(eventLabel, eventAction)
                    || !hasEventFilter(eventLabel, eventAction)) {
                event(trackerType, CATEGORY_EVENT, eventLabel, eventAction, null);
            }
        }

    }

    /**
     * Sets the APP_TRACKER screen name without sending a screen view, then goes through the plain
     * eventAction path.
     */
    public void eventAction(String screenName, String eventLabel, String eventAction) {
        synchronized (mLock) {
            setScreenName(screenName, false);
            eventAction(eventLabel, eventAction);
        }
    }

    /**
     * Affects only APP_TRACKER; before initialize there is no tracker and the call does nothing.
     */
    public void setAutoActivityTracking(boolean autoActivityTracking) {
        try {
            synchronized (mLock) {
                TrackerGA trackerGA = getTracker(TrackerType.APP_TRACKER);
                if (trackerGA != null) {
                    trackerGA.getTracker().enableAutoActivityTracking(autoActivityTracking);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);
        }
    }

    /**
     * Does nothing while screen sending is disabled. Errors from the tracker are logged rather
     * than thrown.
     */
    private void setScreenName(String screenName, boolean sendScreenView) {
        try {
            if (isSendScreenEnabled) {
                TrackerGA tracker = getTracker(TrackerType.APP_TRACKER);
                synchronized (mLock) {
                    if (tracker != null) {
                        tracker.setScreenName(screenName, sendScreenView);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);
        }
    }

    /**
     * Checked at the start of each eventAction call, so hits already scheduled are still sent.
     */
    public void enableSendEvent(boolean sendEvent) {
        isSendEventEnabled = sendEvent;
    }

    public void enableSendException(boolean sendException) {
        isSendExceptionEnabled = sendException;
    }

    public void enableSendScreen(boolean sendScreen) {
        isSendScreenEnabled = sendScreen;
    }

    /**
     * Percentage of hits GA keeps for that tracker. Ignored when the type has no tracker yet.
     */
    public void setSampleRate(TrackerType trackerType, double sampleRate) {
        try {
            synchronized (mLock) {
                TrackerGA trackerGA = getTracker(trackerType);
                if (trackerGA != null) {
                    trackerGA.setSampleRate(sampleRate);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);
        }
    }

    /**
     * For Discovery, Playlists, Device, Playlist and Search: a label starting with "Radio - "
     * gives TOP_RADIO_TRACKER, one of the eight Start or Finish labels gives
     * STREAMED_FILES_TRACKER, and anything else gives APP_TRACKER. Example: ("Search", "Radio -
     * Jazz") goes to TOP_RADIO_TRACKER, and ("Playlist", "Start - 4shared") to
     * STREAMED_FILES_TRACKER.
     */
    private TrackerType getTrackerTypeByActionAndLabel(String action, String label){
        switch (action) {
            case EVENT_ACTION_DISCOVERY:
            case EVENT_ACTION_PLAYLISTS:
            case EVENT_ACTION_DEVICE:
            case EVENT_ACTION_PLAYLIST:
            case EVENT_ACTION_SEARCH:
                return StringUtils.isEmpty(label) || !label.startsWith(EVENT_LABEL_RADIOS_PREFIX)
                        ? !label.equals(EVENT_LABEL_START_TELTAVIK)
                        && !label.equals(EVENT_LABEL_FINISH_TELTAVIK)
                        && !label.equals(EVENT_LABEL_START_SOUNDCLOUD)
                        && !label.equals(EVENT_LABEL_FINISH_SOUNDCLOUD)
                        && !label.equals(EVENT_LABEL_START_4SHARED)
                        && !label.equals(EVENT_LABEL_FINISH_4SHARED)
                        && !label.equals(EVENT_LABEL_START_LOCAL)
                        && !label.equals(EVENT_LABEL_FINISH_LOCAL) ?
                        TrackerType.APP_TRACKER : TrackerType.STREAMED_FILES_TRACKER : TrackerType.TOP_RADIO_TRACKER;
            // Application labels other than Install and Active fall through to the default branch
            // and go to APP_TRACKER.
            case EVENT_ACTION_APPLICATION:
                switch (label){
                    case EVENT_LABEL_INSTALL:
                        return TrackerType.APP_INSTALL_TRACKER;
                    case EVENT_LABEL_ACTIVE:
                        return TrackerType.ACTIVE_USER_TRACKER;
                }
            default: return TrackerType.APP_TRACKER;
        }
    }

    /**
     * Recurses to the deepest cause first. For A caused by B, the text is a line separator, then
     * B's trace, then A's trace; each level with a cause adds one separator before that cause's
     * text.
     */
    private void getNestedExceptions(StringBuilder stringBuilder, Throwable ex) {
        if (ex.getCause() != null) {
            stringBuilder.append(LINE_SEPARATOR);
            getNestedExceptions(stringBuilder, ex.getCause());
        }
        stringBuilder.append(Log.getStackTraceString(ex));
    }

    /**
     * Pairs one GA Tracker with its id and type, and remembers the last screen name so the same
     * screen view is not sent twice in a row.
     */
    private static class TrackerGA {
        private final String trackingId;
        private final TrackerType trackerType;
        private final Tracker tracker;

        /**
         * Compared ignoring case in setScreenName; stays null until the first non-empty name
         * arrives.
         */
        private String curScreenName = null;

        public TrackerGA(String trackingId, TrackerType trackerType) {
            this.trackingId = trackingId;
            this.trackerType = trackerType;
            this.tracker = GoogleAnalytics.getInstance(PackageUtils.getAppContext()).newTracker(trackingId);
            Log.d(TAG, "Create tracker " + trackerType.name() + " [" + trackingId + "]");
        }

        public Tracker getTracker() {
            return tracker;
        }

        public TrackerType getTrackerType() {
            return trackerType;
        }

        public String getTrackingId() {
            return trackingId;
        }

        public void setSampleRate(double sampleRate) {
            Log.d(TAG, "Tracker " + trackerType.name() + " setSampleRate = " + String.valueOf(sampleRate));
            tracker.setSampleRate(sampleRate);
        }

        /**
         * Always sets the tracker's screen name, even when it is empty. A screen view is sent only
         * when the name is non-empty, differs from the last one ignoring case, and sendScreenView
         * is true. The remembered name updates even when no view is sent, so a later call with the
         * same name and true sends nothing.
         */
        public void setScreenName(String screenName, boolean sendScreenView) {
            tracker.setScreenName(screenName);

            if (!StringUtils.isEmpty(screenName) && !screenName.equalsIgnoreCase(curScreenName)) {
                curScreenName = screenName;
                if (sendScreenView) {
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                }
            }
        }
    }


}
