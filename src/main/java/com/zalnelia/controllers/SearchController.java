/*
 * Builds the ordered list of search tabs once per controller and lets callers look a page up by
 * position or by category. The constructor reads the app properties through createMusicPages. The
 * library and tracks pages always come first, followed by the artists, albums and playlists pages
 * in that order, each added only when its property is true or unset. The list is kept for the
 * controller's lifetime and only emptied by clear. After clear, every index lookup throws and
 * category lookup returns -1.
 */
package com.zalnelia.controllers;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.utils.PackageUtils;

import java.util.ArrayList;

public class SearchController {

    /**
     * A tab's position in this list is the page index that getSearchPageInfo returns from and
     * getPageIdxByCategory reports.
     */
    private final ArrayList<SearchPageInfo> mSearchPages;

    public SearchController() {
        mSearchPages = getSearchPages();
    }

    public void clear() {
        mSearchPages.clear();
    }

    public SearchPageInfo getSearchPageInfo(int idx) {
        // Indexes outside 0..size-1 throw IllegalArgumentException instead of the list's own
        // exception, and once clear has run every index fails.
        if (idx < 0 || idx >= mSearchPages.size()) {
            throw new IllegalArgumentException("No page for index: " + idx);
        }
        return mSearchPages.get(idx);
    }

    public int getPageIdxByCategory(ZalneLiaCategorySearch category) {
        if (mSearchPages != null && mSearchPages.size() > 0) {
            int i = 0;
            // A linear scan that returns the position of the first page whose category is the same
            // enum constant. With all three optional pages disabled, MUSIC gives 1 and
            // DEEZER_ARTISTS gives -1.
            for (SearchPageInfo info : mSearchPages) {
                if (info.mSearchCategory == category) {
                    return i;
                }
                ++i;
            }
        }

        return -1;
    }

    public int getPagesCount() {
        return mSearchPages.size();
    }

    private static ArrayList<SearchPageInfo> getSearchPages() {
        return createMusicPages();
    }

    private static ArrayList<SearchPageInfo> createMusicPages() {
        Properties_ appProperties = PackageUtils.getAppProperties();
        // getOr(true) makes each optional page default to shown when its property was never set.
        boolean isEnabledArtists = appProperties.searchArtistsEnabled().getOr(true);
        boolean isEnabledAlbums = appProperties.searchAlbumsEnabled().getOr(true);
        boolean isEnabledPlaylists = appProperties.searchPlaylistsEnabled().getOr(true);

        ArrayList<SearchPageInfo> list = new ArrayList<SearchPageInfo>();
        list.add(new SearchPageInfo(ZalneLiaCategorySearch.SEARCH_LIBRARY, R.string.tabs_search_library));
        list.add(new SearchPageInfo(ZalneLiaCategorySearch.MUSIC, R.string.tabs_tracks));

        if (isEnabledArtists)
            list.add(new SearchPageInfo(ZalneLiaCategorySearch.DEEZER_ARTISTS, R.string.tabs_artists));
        if (isEnabledAlbums)
            list.add(new SearchPageInfo(ZalneLiaCategorySearch.DEEZER_ALBUMS, R.string.tabs_albums));
        if (isEnabledPlaylists)
            list.add(new SearchPageInfo(ZalneLiaCategorySearch.DEEZER_PLAYLISTS, R.string.tabs_playlists));

        return list;
    }

    public static class SearchPageInfo {
        private ZalneLiaCategorySearch mSearchCategory;
        private String mTitle;

        /**
         * The title is stored as given, and the int constructor below turns a string resource into
         * this text once, at construction.
         */
        public SearchPageInfo(ZalneLiaCategorySearch categorySearch, String title) {
            mSearchCategory = categorySearch;
            mTitle = title;
        }

        public SearchPageInfo(ZalneLiaCategorySearch category, int resid) {
            this(category, PackageUtils.getString(resid));
        }

        public ZalneLiaCategorySearch getSearchCategory() {
            return mSearchCategory;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
