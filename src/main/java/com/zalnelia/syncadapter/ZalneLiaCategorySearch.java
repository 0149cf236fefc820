/*
 * Search categories identified by ordinal: fromInt and fromStr map an ordinal or its decimal
 * string back to a constant and fall back to NONE, so reordering constants changes which constant
 * a number decodes to. The predicates group categories for callers. getCategoryFromParentStack
 * moves between a listing category and its album or track level, depending on how many parents are
 * on the stack.
 */
package com.zalnelia.syncadapter;

import com.zalnelia.utils.ArrayUtils;

import java.util.ArrayList;

public enum ZalneLiaCategorySearch {
    NONE, USER, MUSIC,
    DEEZER_ARTISTS, DEEZER_ALBUMS, DEEZER_PLAYLISTS, DEEZER_ARTIST_ALBUMS, DEEZER_ALBUM_TRACKS, DEEZER_PLAYLIST_TRACKS,
    GLOBAL, SEARCH_LIBRARY;

    public static ZalneLiaCategorySearch fromInt(int i) {
        for (ZalneLiaCategorySearch category : ZalneLiaCategorySearch.values()) {
            if (category.ordinal() == i) {
                return category;
            }
        }
        return ZalneLiaCategorySearch.NONE;
    }

    public static ZalneLiaCategorySearch fromStr(String categoryStr) {
        for (ZalneLiaCategorySearch category : ZalneLiaCategorySearch.values()) {
            // Example: "2" gives MUSIC, while null, "02" or "-1" give NONE.
            if (String.valueOf(category.ordinal()).equals(categoryStr)) {
                return category;
            }
        }
        return ZalneLiaCategorySearch.NONE;
    }

    public boolean isValidCategory() {
        // NONE and USER are the only categories rejected.
        return this != NONE && this != USER;
    }

    public boolean isFolderCategory() {
        switch (this) {
            case DEEZER_ARTISTS:
            case DEEZER_ALBUMS:
            case DEEZER_PLAYLISTS:
            case DEEZER_ARTIST_ALBUMS:
            case GLOBAL:
                return true;
            default:
                return false;
        }
    }

    public boolean isAlbumCategory() {
        switch (this) {
            case DEEZER_ALBUMS:
            case DEEZER_ARTIST_ALBUMS:
                return true;
            default:
                return false;
        }
    }

    public static ZalneLiaCategorySearch getCategoryFromParentStack(ZalneLiaCategorySearch category, ArrayList<String> titles, ArrayList<String> parents) {
        // With no parents, a child category maps back to its listing; DEEZER_ALBUM_TRACKS goes to
        // DEEZER_ARTISTS when exactly two titles are present, else to DEEZER_ALBUMS.
        if (ArrayUtils.isEmpty(parents)) {
            switch (category) {
                case DEEZER_ARTIST_ALBUMS:
                    return DEEZER_ARTISTS;
                case DEEZER_ALBUM_TRACKS:
                    if (!ArrayUtils.isEmpty(titles) && titles.size() == 2) {
                        return DEEZER_ARTISTS;
                    }
                    return DEEZER_ALBUMS;
                case DEEZER_PLAYLIST_TRACKS:
                    return DEEZER_PLAYLISTS;
            }
        } else {
            switch (category) {
                case DEEZER_ARTISTS:
                    // Two parents give DEEZER_ALBUM_TRACKS; any other non-empty count gives
                    // DEEZER_ARTIST_ALBUMS.
                    if (parents.size() == 2) {
                        return ZalneLiaCategorySearch.DEEZER_ALBUM_TRACKS;
                    } else {
                        return ZalneLiaCategorySearch.DEEZER_ARTIST_ALBUMS;
                    }
                case DEEZER_ALBUMS:
                    return ZalneLiaCategorySearch.DEEZER_ALBUM_TRACKS;
                case DEEZER_PLAYLISTS:
                    return ZalneLiaCategorySearch.DEEZER_PLAYLIST_TRACKS;
            }
        }
        // Any category without a case in the switch taken comes back unchanged.
        return category;
    }
}
