/*
 * Maps content URIs under the BaseTable authority to the integer codes declared here, so provider
 * code can switch on what a URI addresses. The matcher is built once through CloudUriMatcher_,
 * whose init calls initUriMatcher to register every path, and the static helpers then classify a
 * URI by the code it matches.
 */
package com.zalnelia.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.zalnelia.provider.tables.BaseTable;
import com.zalnelia.utils.PackageUtils;

public class CloudUriMatcher extends UriMatcher {
    /**
     * Codes must stay distinct, since match returns one int per URI; the numbers are not
     * contiguous, so check every constant here before picking a new one.
     */
    public static final int TRACKS = 1;
    public static final int TRACK_ID = 2;
    public static final int PLAY_LISTS = 3;
    public static final int PLAY_LIST_ID = 4;
    public static final int PLAY_LIST_TRACKS = 5;
    public static final int PLAY_LIST_SUBPLAY_LISTS = 6;
    public static final int PLAY_LIST_CONTENTS = 9;
    public static final int PLAY_LIST_SUBPLAY_LIST_ID = 8;
    public static final int CONTENTS_TRACK = 39;
    public static final int SEARCH_TRACK_SOURCE_ID = 40;
    public static final int SEARCH_TRACKS = 25;
    public static final int SEARCH_TRACKS_CATEGORY = 27;
    public static final int SEARCH_PLAYLISTS = 57;
    public static final int SEARCH_PLAYLIST_SOURCE_ID_CONTENTS = 67;
    public static final int SEARCH_PLAYLIST_SOURCE_ID = 58;
    public static final int LOCAL_PLAY_LIST_CONTENTS = 42;
    public static final int MEDIA_STORE_CONTENTS = 43;
    public static final int PLAY_LIST_TRACK_SOURCE_ID = 44;
    public static final int DEEP_LINK_CONTENT_ID = 47;
    public static final int POSITIONS = 48;
    public static final int POSITIONS_SOURCE_ID = 49;
    public static final int LIBRARY = 50;
    public static final int CATEGORIES = 51;
    public static final int HISTORY = 52;
    public static final int HISTORY_SOURCE_ID = 53;
    public static final int HISTORY_VIEW = 54;
    public static final int HISTORY_VIEW_SOURCE_ID = 55;
    public static final int HISTORY_SOURCE_ID_PATH = 56;
    public static final int HISTORY_PARENT_ID = 59;
    public static final int HISTORY_VIEW_PARENT_ID = 60;
    public static final int ARTIST_CONTENTS = 65;
    public static final int SEARCH_ARTIST_CONTENTS = 66;
    public static final int CONTENTS_ALBUMS_TYPE = 61;
    public static final int CONTENTS_PLAYLIST_TYPE = 62;
    public static final int CONTENTS_ALBUMS_TYPE_SOURCE_ID = 63;
    public static final int CONTENTS_PLAYLIST_TYPE_SOURCE_ID = 64;
    public static final int GLOBAL_SEARCH_CONTENTS = 68;
    public static final int TRASH = 69;
    public static final int TRASH_DATA = 70;
    public static final int TRASH_DATA_INFO = 71;

    /**
     * Returns the shared instance built by CloudUriMatcher_ from the application context;
     * synchronized on the class, so only one thread at a time can run the lazy creation.
     */
    public static synchronized CloudUriMatcher getInstance() {
        return CloudUriMatcher_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * The context is not kept here; NO_MATCH makes match return -1 for any URI that fits no
     * registered path.
     */
    public CloudUriMatcher(Context context) {
        super(UriMatcher.NO_MATCH);
    }

    public void addURI(String path, int code) {
        addURI(BaseTable.AUTHORITY(), path, code);
    }

    /**
     * Must run once before match is used, otherwise every URI yields NO_MATCH;
     * CloudUriMatcher_.init calls it.
     */
    protected void initUriMatcher() {
//        Add uri matchers for all paths in the provider
        addURI("tracks", TRACKS);
        // In these patterns * matches one path segment of any text and # one segment of digits
        // only, so the path tracks/abc gives TRACK_ID while tracks/abc/contents, having three
        // segments, gives CONTENTS_TRACK.
        addURI("tracks/*", TRACK_ID);
        addURI("playlists", PLAY_LISTS);
        addURI("playlists/*", PLAY_LIST_ID);
        addURI("playlists/*/tracks", PLAY_LIST_TRACKS);
        addURI("playlists/*/playlists", PLAY_LIST_SUBPLAY_LISTS);
        addURI("playlists/*/contents", PLAY_LIST_CONTENTS);
        addURI("tracks/*/contents", CONTENTS_TRACK);
        addURI("playlists/*/track/*", PLAY_LIST_TRACK_SOURCE_ID);
        addURI("playlists/*/playlist/*", PLAY_LIST_SUBPLAY_LIST_ID);
        addURI("search", SEARCH_TRACKS);
        addURI("search/*", SEARCH_TRACK_SOURCE_ID);
        // Only numeric categories match: search_category/12 gives SEARCH_TRACKS_CATEGORY, while
        // search_category/pop gives NO_MATCH.
        addURI("search_category/#", SEARCH_TRACKS_CATEGORY);
        addURI("search_playlist", SEARCH_PLAYLISTS);
        addURI("search_playlist/*", SEARCH_PLAYLIST_SOURCE_ID);
        addURI("search_playlist/*/contents", SEARCH_PLAYLIST_SOURCE_ID_CONTENTS);
        addURI("local_playlists", LOCAL_PLAY_LIST_CONTENTS);
        addURI("media_store", MEDIA_STORE_CONTENTS);
        addURI("media_store", MEDIA_STORE_CONTENTS);
        addURI("deep_link/*", DEEP_LINK_CONTENT_ID);
        addURI("positions", POSITIONS);
        addURI("positions/*", POSITIONS_SOURCE_ID);
        addURI("library/*", LIBRARY);
        addURI("history", HISTORY);
        addURI("history/*", HISTORY_SOURCE_ID);
        addURI("history/*/path/*", HISTORY_SOURCE_ID_PATH);
        addURI("history_view", HISTORY_VIEW);
        addURI("history_view/*", HISTORY_VIEW_SOURCE_ID);
        addURI("history_view/*/parent_id/*", HISTORY_VIEW_PARENT_ID);
        addURI("history/*/parent_id/*", HISTORY_PARENT_ID);
        addURI("artist_contents/*/contents", ARTIST_CONTENTS);
        addURI("search_artist_contents/*/contents", SEARCH_ARTIST_CONTENTS);
        addURI("contents_albums_type", CONTENTS_ALBUMS_TYPE);
        addURI("contents_playlists_type", CONTENTS_PLAYLIST_TYPE);
        addURI("contents_albums_type/*/contents", CONTENTS_ALBUMS_TYPE_SOURCE_ID);
        addURI("contents_playlists_type/*/contents", CONTENTS_PLAYLIST_TYPE_SOURCE_ID);
        addURI("global_search", GLOBAL_SEARCH_CONTENTS);
        addURI("trash", TRASH);
        addURI("trash/*", TRASH_DATA);
        addURI("trash/*/info/*", TRASH_DATA_INFO);
    }

    public static boolean isFromSearch(Uri uri) {
        int match = getInstance().match(uri);
        return match == SEARCH_TRACKS || match == SEARCH_TRACKS_CATEGORY || match == SEARCH_TRACK_SOURCE_ID
                || match == SEARCH_PLAYLISTS || match == SEARCH_PLAYLIST_SOURCE_ID;
    }

    public static boolean isFromHistory(Uri uri) {
        int match = getInstance().match(uri);
        switch (match) {
            case HISTORY_VIEW:
            case HISTORY_VIEW_SOURCE_ID:
            case HISTORY:
            case HISTORY_SOURCE_ID:
            case HISTORY_SOURCE_ID_PATH:
                return true;
            default:
                return false;
        }
    }

    /**
     * Gives SEARCH_ARTIST_CONTENTS when the flag is set, otherwise ARTIST_CONTENTS.
     */
    public static int getArtistContentsMatch(boolean isSearchUri) {
        return isSearchUri ? SEARCH_ARTIST_CONTENTS : ARTIST_CONTENTS;
    }
}
