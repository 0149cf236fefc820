/*
 * Drives a global search screen. A search box collects the query with history and provider
 * suggestions; performSearch saves the query, asks the sync service for results and restarts one
 * cursor loader on the search table with the query as a URI parameter. The list then follows the
 * stored results, and a flag set for each search lets onLoadFinished tell an early empty load from
 * a real empty result. The query survives recreation through saved state, which reattaches the
 * loader instead of searching again. Taps play tracks through the preview, open library or
 * catalogue folders, or open the full results of one kind.
 */
package com.zalnelia.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.client.CloudObject;
import com.zalnelia.controllers.DiscoveryMenuCallback;
import com.zalnelia.controllers.IBottomPlayer;
import com.zalnelia.controllers.MediaSuggestionsController;
import com.zalnelia.controllers.MediaSuggestionsController_;
import com.zalnelia.core.ComplexViewType;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GlobalSearchSuggestionProvider;
import com.zalnelia.forshared.SuggestionsController;
import com.zalnelia.fragments.SearchFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.recyclerView.IAdsContentsAdapter;
import com.zalnelia.recyclerView.IComplexContentsAdapter;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.items.ItemsView;

import java.util.ArrayList;

import zalnelia.adsbase.banner.BannerManager;
import zalnelia.adsbase.base.BannerFlowType;

/**
 * Searches everything at once (the library, tracks, artists, albums and playlists) and lists the
 * first results of each kind under its header; a kind's footer opens all its results. Tracks play,
 * artists, albums and playlists open their own screen. The list holds a banner row while banners
 * are shown.
 */
public class GlobalSearchActivity extends PreviewableSplitActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ItemsView.IItemsViewHolder {

    /**
     * Key both for the starting intent and for the saved state, so either source feeds the same
     * start-up path in onCreate.
     */
    private static final String EXTRA_QUERY = "query";
    private static final int LOADER_ID = 0;

    private TextView searchEditText;
    private SearchBox searchBox;
    private TextView placeholder;
    private IBottomPlayer playerView;
    private IComplexContentsAdapter adapter;
    private SuggestionsController suggestionsController;
    /** Set while shown with remote audio suggestions on: alike tracks follow the played one. */
    private MediaSuggestionsController mediaSuggestions;
    private String query;
    /** Set by a search until its first load, which comes before the search's results. */
    private boolean searchStarted;

    public static void start(Activity activity) {
        start(activity, null);
    }

    public static void start(Activity activity, String query) {
        Intent intent = new Intent(activity, GlobalSearchActivity.class);
        // An empty query is left out, so the screen opens with the search box ready for typing.
        if (!StringUtils.isEmpty(query)) {
            intent.putExtra(EXTRA_QUERY, query);
        }
        activity.startActivity(intent);
    }

    /**
     * A result found in the user's own music (an artist, album or playlist of the library) opens
     * the list of its matching tracks; anything else is left to the caller. A null title shows the
     * folder's name.
     */
    public static boolean tryToOpenLocalSearchFolder(Activity activity, ContentsCursor cursor, String title) {
        String sourceId = cursor.getSourceId();
        if (cursor.isFile() || !(CloudObject.isLocalSearchArtist(sourceId)
                || CloudObject.isLocalSearchAlbum(sourceId)
                || CloudObject.isLocalSearchPlaylist(sourceId))) {
            return false;
        }
        // The matching tracks open in the more-results screen of the music category, under the
        // folder's source id and title.
        SearchMoreActivity_.intent(activity)
                .category(ZalneLiaCategorySearch.MUSIC)
                .parentId(sourceId)
                .parentTitle(title != null ? title : cursor.getName())
                .start();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // The toolbar title is hidden; the search text view shows the query in its place.
        ab.setDisplayShowTitleEnabled(false);

        placeholder = findViewById(R.id.placeholder);
        playerView = findViewById(R.id.playerView);
        searchEditText = findViewById(R.id.searchEditText);
        searchBox = findViewById(R.id.search_box);
        searchEditText.setOnClickListener(v -> openSearchBox());
        ImageView searchButton = findViewById(R.id.searchButton);
        searchButton.setImageResource(R.drawable.search_white);
        searchButton.setOnClickListener(v -> openSearchBox());
        searchBox.setLogoText("");
        searchBox.setSuggestionHistoryIconResId(R.drawable.search_history_50);
        searchBox.setSuggestionWebIconResId(R.drawable.search_50);
        // As in SearchActivity: recent queries first, the provider's suggestions after them.
        suggestionsController = new SuggestionsController(searchData -> {
            // The controller hands over the provider's suggestions for the latest text: the box's
            // history entries are kept in order, its older provider entries are dropped, and the
            // new ones are appended with the history flag off.
            ArrayList<SearchResult> results = suggestions(false);
            for (String suggestion : searchData) {
                results.add(new SearchResult(suggestion, false));
            }
            searchBox.setInitialResults(results);
        });
        searchBox.setSearchListener(new SearchBox.SearchListener() {
            @Override
            public void onSearchOpened() {
                loadSuggestions();
            }

            @Override
            public void onSearchClosed() {
            }

            @Override
            public void onSearchCleared() {
            }

            @Override
            public void onSearchClosing() {
                // Closing hides the box with its circular animation and drops its focus.
                searchBox.hideCircularly(GlobalSearchActivity.this);
                searchBox.clearFocus();
            }

            @Override
            public void onSearchTermChanged() {
                loadSuggestions();
            }

            @Override
            public void onSearch(String searchTerm) {
                searchBox.clearFocus();
                performSearch(searchTerm);
            }
        });

        IAdsContentsAdapter adsAdapter = IAdsContentsAdapter.askFor();
        // Whether the banner row shows is decided once, when the screen is created.
        adsAdapter.setAdsVisible(BannerManager.isShowAds(BannerFlowType.ON_SEARCH_LIST));
        adapter = adsAdapter;
        adapter.setItemsViewHolder(this);
        adapter.setMenuCallback(new DiscoveryMenuCallback(new DiscoveryMenuCallback.IDiscoveryMenuHolder() {
            @Override
            public FragmentActivity getHolderActivity() {
                return GlobalSearchActivity.this;
            }

            @Override
            public ContentsCursor getHolderContentsCursor() {
                return adapter.getContentsCursor();
            }
        }));
        RecyclerView listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter((RecyclerView.Adapter<?>) adapter);

        // Saved state wins over the intent, so a recreated screen keeps the last searched query
        // rather than the one it was opened with.
        String startQuery = savedInstanceState != null
                ? savedInstanceState.getString(EXTRA_QUERY)
                : getIntent().getStringExtra(EXTRA_QUERY);
        if (StringUtils.isEmpty(startQuery)) {
            ViewUtils.setVisible(placeholder, true);
            // Nothing to search yet: the box opens for typing once the screen is laid out.
            searchBox.post(this::openSearchBox);
        } else if (savedInstanceState != null) {
            // A recreated screen reattaches to its loader without a new sync request or history
            // entry; searchStarted stays false, so an empty result shows the not-found text at
            // once.
            query = startQuery;
            searchEditText.setText(query);
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            performSearch(startQuery);
        }
    }

    private void openSearchBox() {
        // The box opens holding the current query, so it can be edited rather than typed again.
        searchBox.setSearchString(StringUtils.isEmpty(query) ? "" : query);
        searchBox.revealFromMenuItem(R.id.searchEditText, this);
    }

    /**
     * With text, two recent queries at once and five suggestions of the provider to follow;
     * without, five recent queries.
     */
    private void loadSuggestions() {
        String text = searchBox.getSearchText();
        ArrayList<SearchResult> results = new ArrayList<>();
        // History entries carry the history flag, which suggestions() later uses to tell them
        // apart from the provider's.
        for (String suggestion : GlobalSearchSuggestionProvider.getSuggestions(this, text, StringUtils.isEmpty(text) ? 5 : 2)) {
            results.add(new SearchResult(suggestion, true));
        }
        if (StringUtils.isEmpty(text)) {
            // With no text, only history shows, and any provider load in flight is cancelled.
            suggestionsController.cancelLoading(getSupportLoaderManager());
        } else {
            // The provider entries already in the box stay until the new load's callback replaces
            // them.
            results.addAll(suggestions(true));
            suggestionsController.makeLoad(getSupportLoaderManager(), text, 0, 5);
        }
        searchBox.setInitialResults(results);
    }

    /** The box's entries that are (or are not) the provider's. */
    private ArrayList<SearchResult> suggestions(boolean remote) {
        ArrayList<SearchResult> results = new ArrayList<>();
        for (SearchResult result : searchBox.getSearchables()) {
            if (result.fromHistory != remote) {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Asks the sync adapter for every kind of result and (re)loads the list, which follows the
     * results as they are stored.
     */
    protected void performSearch(String searchQuery) {
        // An empty query changes nothing, not even the shown text or the placeholder.
        if (StringUtils.isEmpty(searchQuery)) {
            return;
        }
        query = searchQuery;
        searchEditText.setText(query);
        ViewUtils.setVisible(placeholder, false);
        // Marks the next load as this search's first, which onLoadFinished will not treat as
        // nothing found.
        searchStarted = true;
        GlobalSearchSuggestionProvider.saveSuggestion(this, query);
        // Every kind is fetched in one global request, with the search fragment's limit.
        SyncService.requestGlobalSearchSync(ZalneLiaCategorySearch.GLOBAL, null, query, null, 0, SearchFragment.SEARCH_LIMIT);
        // restartLoader rather than initLoader, because onCreateLoader reads query only when the
        // loader is created.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // query may be null here when no search ran; the restore then takes the empty branch and
        // opens the box again.
        outState.putString(EXTRA_QUERY, query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.update();
        // Media suggestions are set up on each resume while the property is on and torn down in
        // onPause, so onItemSelected uses them only while the screen is shown.
        if (PackageUtils.getAppProperties().audioSuggestionsEnabled().get()) {
            mediaSuggestions = MediaSuggestionsController_.getInstance_(this);
            mediaSuggestions.setLoaderManager(getSupportLoaderManager());
            mediaSuggestions.registerReceivers();
        }
    }

    @Override
    protected void onPause() {
        if (mediaSuggestions != null) {
            mediaSuggestions.unregisterReceivers();
            mediaSuggestions = null;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search box first, then lets the player panel take it, and only then
        // leaves the screen.
        if (searchBox.isSearchOpen()) {
            searchBox.toggleSearch();
            return;
        }
        if (playerView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public ContentsCursor getContentsCursor() {
        return adapter.getContentsCursor();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query goes in as a URI parameter, so each query has its own loader URI; this loader
        // is created only after a query is set, by the saved-state path or by performSearch.
        Uri uri = SearchTable.CONTENT_GLOBAL_SEARCH_URI().buildUpon()
                .appendQueryParameter("global_files_query", query).build();
        return new ContentCursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // An empty list after the search's first load: nothing found, as SearchFragment says it.
        boolean nothingFound = !searchStarted && data != null && data.getCount() == 0;
        // Worked trace: performSearch sets the flag; the first load, empty before the results are
        // stored, keeps the placeholder hidden and clears the flag; a later empty load shows not
        // found, and any load with rows hides it again.
        searchStarted = false;
        if (nothingFound) {
            // The text and image are set before showing, because the same placeholder also shows,
            // without them being set, while no query has been given yet.
            placeholder.setText(getString(R.string.placeholder_search_not_found) + "\n" + getString(R.string.placeholder_search_not_found_additional));
            placeholder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.placehldrs_search_notfound, 0, 0);
        }
        ViewUtils.setVisible(placeholder, nothingFound);
        notifyDataCursorChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    // -- ItemsView.IItemsViewHolder

    @Override
    public void onItemSelected(View view, int position) {
        ContentsCursor cursor = adapter.getContentsCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        if (cursor.isFile()) {
            if (mediaSuggestions != null) {
                // A query's tracks and their alike ones make one list; another query starts anew.
                mediaSuggestions.setCategoryId(query);
            }
            // The preview gets the tracks-only copy, not the mixed result list.
            openPreview(tracks(cursor));
        } else if (!tryToOpenLocalSearchFolder(this, cursor, null)) {
            ArtistActivity.open(this, cursor.getSourceId(), cursor.isFromSearch());
        }
    }

    /**
     * The row's play button plays a track as a tap does, or shuffles an album or playlist; an
     * artist opens.
     */
    @Override
    public void onItemButtonClicked(View view, int position, boolean isFile, String sourceId, int buttonId) {
        // Every button of a row acts the same way; buttonId is not consulted.
        ContentsCursor cursor = adapter.getContentsCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        if (cursor.isFile() || CloudObject.isArtist(cursor.getSourceId())) {
            onItemSelected(view, position);
        } else {
            ContentsLogic.getInstance().play(cursor);
        }
    }

    /** The result tracks alone (no headers, albums, artists or playlists), standing at the tapped one. */
    private static ContentsCursor tracks(ContentsCursor cursor) {
        return cursor.copyCursor(row -> cursor.isFile()
                && cursor.getInt("view_type", 0) == ComplexViewType.CONTENT.getValue());
    }

    @Override
    public void onItemFooterSelected(int viewType) {
        ZalneLiaCategorySearch category;
        // Each footer type opens the matching search category with the current query; header,
        // content and other types do nothing.
        switch (ComplexViewType.fromInt(viewType)) {
            case TRACKS_FOOTER:
                category = ZalneLiaCategorySearch.MUSIC;
                break;
            case ARTIST_FOOTER:
                category = ZalneLiaCategorySearch.DEEZER_ARTISTS;
                break;
            case ALBUMS_FOOTER:
                category = ZalneLiaCategorySearch.DEEZER_ALBUMS;
                break;
            case PLAYLIST_FOOTER:
                category = ZalneLiaCategorySearch.DEEZER_PLAYLISTS;
                break;
            default:
                return;
        }
        ContentsLogic.getInstance().openMoreSearchResults(this, category, query);
    }

    @Override
    public void onItemHeaderSelected(String header) {
    }

    /**
     * Search results offer no multiple selection, per-row progress, loading state or favourites
     * button.
     */
    @Override
    public boolean allowMultipleSelection(String itemId, boolean isFile) {
        return false;
    }

    @Override
    public boolean showProgress(String sourceId, boolean isFile) {
        return false;
    }

    @Override
    public long showContentLoading(String sourceId, boolean isFile) {
        return 0;
    }

    @Override
    public boolean showFavouritesButton(int position) {
        return false;
    }

    @Override
    public void onItemProgressCancelled(int position) {
    }
}
