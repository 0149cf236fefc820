/*
 * Hosts a tabbed search screen: a ViewPager with one search fragment per page supplied by
 * SearchController, plus a SearchBox overlay that shows history and remote suggestions. The query
 * is kept in the SearchParams singleton. parseIntent writes intent extras into it, and
 * performSearch, clearSearch, onResume and tab changes read it and forward it to whichever
 * fragment the pager currently shows. Views are not looked up here: pager, tabs, searchBox,
 * searchEditText, searchButton, playerView and toolbarWithActionMode must be assigned before
 * onInitSearch runs. Suggestions merge local history rows (fromHistory true) with remote rows
 * loaded by SuggestionsController.
 */
package com.zalnelia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.zalnelia.adapters.SearchPagerAdapter;
import com.zalnelia.controllers.IBottomPlayer;
import com.zalnelia.controllers.SearchController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GlobalSearchSuggestionProvider;
import com.zalnelia.forshared.SuggestionsController;
import com.zalnelia.fragments.ISearchFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.search.SearchParams;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.tips.TipsManager;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.ToolbarWithActionMode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements ISearchContainer so each search fragment can ask the activity for the current query,
 * view mode, cursor and preview selection.
 */
public class SearchActivity extends PreviewableSplitActivity implements ISearchFragment.ISearchContainer {
    /**
     * Intent extra keys. EXTRA_SEARCH_QUERY and EXTRA_SHOW_SEARCH_BOX are removed from the intent
     * once read, so each is applied only once.
     */
    public static String EXTRA_SEARCH_QUERY = "query";
    public static String EXTRA_SEARCH_CATEGORY = "category";
    public static String EXTRA_SHOW_SEARCH_BOX = "show_search_box";
    public static String EXTRA_GLOBAL_HEADERS = "global_headers";
    public static String EXTRA_SIMILAR_SEARCH = "similar_search";
    private static final String TAG = "SearchActivity";
    public static final String STATE_VIEW_MODE = "view_mode";
    protected ViewPager pager;
    protected View playerView;
    protected SearchBox searchBox;
    protected ImageView searchButton;
    protected TextView searchEditText;
    protected SearchPagerAdapter searchPagerAdapter;
    protected SuggestionsController suggestionsController;
    protected PagerSlidingTabStrip tabs;
    protected ToolbarWithActionMode toolbarWithActionMode;
    /**
     * Only reassigned when the subclass restores saved state; otherwise it stays UNDEFINED and is
     * handed to fragments through getCurrentViewMode.
     */
    protected ISearchFragment.ViewMode viewMode = ISearchFragment.ViewMode.UNDEFINED;
    /**
     * Decides whether onResume opens the search box; set from EXTRA_SHOW_SEARCH_BOX and cleared
     * when the user closes the box in onSearchClosing.
     */
    protected boolean showSearchBox = true;
    /**
     * True only for a fresh launch; onCreate sets it false when state is restored, so
     * updateSearchBoxState then just shows the box instead of auto-searching or auto-revealing.
     */
    protected boolean firstOpen = true;
    private SearchController mSearchController = new SearchController();
    /**
     * Chooses the initial tab; defaults to MUSIC unless the intent carries EXTRA_SEARCH_CATEGORY.
     */
    private ZalneLiaCategorySearch searchCategory = ZalneLiaCategorySearch.MUSIC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are parsed only on a fresh launch, never when the activity is recreated
        // from saved state.
        if (savedInstanceState != null) {
            this.firstOpen = false;
        } else {
            parseIntent();
        }
    }

    /**
     * Order matters: the action bar needs the toolbar, initTabs needs pager and tabs, and
     * initSearch needs the search views, so all of them must be bound first.
     */
    protected void onInitSearch() {
        initActionBar();
        initTabs();
        initSearch();
    }

    @Override
    protected void onDestroy() {
        // Listeners are detached so the views no longer reference this activity through the
        // anonymous listener classes; the adapter is also cleared.
        ViewUtils.unBindListeners(this.searchBox);
        ViewUtils.unBindListeners(this.searchEditText);
        ViewUtils.unBindListeners(this.searchButton);
        PagerSlidingTabStrip pagerSlidingTabStrip = this.tabs;
        if (pagerSlidingTabStrip != null) {
            pagerSlidingTabStrip.setOnPageChangeListener(null);
        }
        SearchBox searchBox = this.searchBox;
        if (searchBox != null) {
            searchBox.setSearchListener(null);
        }
        SearchPagerAdapter searchPagerAdapter = this.searchPagerAdapter;
        if (searchPagerAdapter != null) {
            searchPagerAdapter.clear();
        }
        this.suggestionsController = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the enum ordinal and whether the box is open at this moment; searchBox must
        // already be bound.
        outState.putInt(STATE_VIEW_MODE, this.viewMode.ordinal());
        outState.putBoolean(EXTRA_SHOW_SEARCH_BOX, this.searchBox.isSearchOpen());
    }

    /**
     * Handles a new search intent for a running instance: parseIntent updates SearchParams and
     * searchCategory, then the text field, selected tab and current fragment are synced to them.
     */
    public void procNewSearch(Intent intent) {
        parseIntent(intent);
        this.searchEditText.setText(SearchParams.getInstance().getSearchQuery());
        // The tab is switched before searching so that the query reaches the fragment of the
        // intent's category.
        this.pager.setCurrentItem(this.mSearchController.getPageIdxByCategory(this.searchCategory));
        performSearch(SearchParams.getInstance().getSearchQuery(), getCurrentParentIds());
    }

    private void initActionBar() {
        // Requires toolbarWithActionMode to be bound; without a resulting action bar only a
        // warning is logged.
        setSupportActionBar(this.toolbarWithActionMode.getToolbar());
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            Log.w(TAG, "ActionBar is null!");
            return;
        }
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
    }

    private void initTabs() {
        SearchPagerAdapter searchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), this.mSearchController);
        this.searchPagerAdapter = searchPagerAdapter;
        this.pager.setAdapter(searchPagerAdapter);
        // The limit equals the page count, so every page stays alive off-screen and switching tabs
        // does not recreate fragments or drop their results.
        this.pager.setOffscreenPageLimit(this.mSearchController.getPagesCount());
        this.tabs.setAllCaps(true);
        this.tabs.setViewPager(this.pager);
        // The tab strip is hidden when there is only one page.
        ViewUtils.setVisible(this.tabs, this.mSearchController.getPagesCount() > 1);
        this.pager.setCurrentItem(this.mSearchController.getPageIdxByCategory(this.searchCategory));
        this.tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // On a tab change, the text field's query is re-run against the newly selected
            // fragment with that page's parent ids.
            @Override
            public void onPageSelected(int position) {
                String query = SearchActivity.this.searchEditText.getText().toString();
                SearchActivity searchActivity = SearchActivity.this;
                searchActivity.performSearch(query, searchActivity.getCurrentParentIds());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A state of 0 is ViewPager.SCROLL_STATE_IDLE: once a swipe settles, the current
                // page's fragment is searched again.
                if (state == 0) {
                    String query = SearchActivity.this.searchEditText.getText().toString();
                    SearchActivity searchActivity = SearchActivity.this;
                    searchActivity.performSearch(query, searchActivity.getCurrentParentIds());
                }
            }
        });
    }

    /**
     * Stores the query globally and mirrors it into the text field even when empty, but only
     * non-empty queries reach the fragment. For example, performSearch("", ids) empties the field
     * yet leaves the fragment's results as they were.
     */
    protected void performSearch(String query, ArrayList<String> stackParentIds) {
        SearchParams.getInstance().setSearchQuery(query);
        // Text that already matches is not set again, which avoids needless text-change work.
        if (!TextUtils.equals(this.searchEditText.getText(), query)) {
            this.searchEditText.setText(query);
        }
        if (StringUtils.isEmpty(query)) {
            return;
        }
        ISearchFragment fragment = getCurrentSearchFragment();
        if (fragment != null) {
            fragment.performSearch(query, stackParentIds);
        }
    }

    @Override
    public Fragment getMasterFragment() {
        // Relies on the adapter's current fragment being both a Fragment and an ISearchFragment.
        return (Fragment) getCurrentSearchFragment();
    }

    private void initSearch() {
        this.searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Tapping the read-only text field opens the search box, revealed from that view's
                // position.
                SearchActivity.this.searchBox.revealFromMenuItem(R.id.searchEditText, SearchActivity.this);
            }
        });
        ViewUtils.setVisible(this.searchEditText, true);
        // The side button acts as a clear button: it wipes the query and reopens the box.
        this.searchButton.setImageResource(R.drawable.ic_clear);
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SearchActivity.this.clearSearch(true);
            }
        });
        this.searchBox.setSuggestionHistoryIconResId(R.drawable.search_history_50);
        this.searchBox.setSuggestionWebIconResId(R.drawable.search_50);
        // Resets the box to an empty state with no suggestions and an empty logo before prefilling
        // the field with the stored query.
        this.searchBox.clearFocus();
        this.searchBox.clearSearchable();
        this.searchBox.updateResults();
        this.searchBox.setLogoText("");
        this.searchEditText.setText(SearchParams.getInstance().getSearchQuery());
        this.searchBox.setSearchListener(new SearchBox.SearchListener() {
            @Override
            public void onSearchOpened() {
                loadSuggestions();
            }

            @Override
            public void onSearchClosed() {
            }

            @Override
            public void onSearchCleared() {
                SearchActivity.this.clearSearch(true);
            }

            @Override
            public void onSearchClosing() {
                SearchActivity searchActivity = SearchActivity.this;
                // Remembers that the user closed the box, so the next onResume does not reopen it.
                searchActivity.showSearchBox = false;
                searchActivity.searchBox.hideCircularly(SearchActivity.this);
                SearchActivity.this.searchBox.clearFocus();
            }

            @Override
            public void onSearchTermChanged() {
                loadSuggestions();
            }

            @Override
            public void onSearch(String searchTerm) {
                // A submitted term becomes the global query with null parent ids and is saved to
                // history. The current fragment is then searched directly, without going through
                // performSearch's empty-query check.
                SearchActivity.this.searchBox.clearFocus();
                SearchActivity.saveSearchParams(searchTerm, null);
                SearchActivity.this.searchEditText.setText(searchTerm);
                GlobalSearchSuggestionProvider.saveSuggestion(SearchActivity.this, searchTerm);
                ISearchFragment fragment = (ISearchFragment) SearchActivity.this.searchPagerAdapter.getCurrentFragment(SearchActivity.this.pager);
                if (fragment != null) {
                    fragment.performSearch(searchTerm, null);
                }
            }

            // For non-empty text, up to 2 history matches are put first and a remote load is
            // started with 0 and 5 passed to makeLoad. For empty text, any remote load is
            // cancelled and up to 5 history entries become the initial results.
            private void loadSuggestions() {
                String query = SearchActivity.this.searchBox.getSearchText();
                if (!StringUtils.isEmpty(query)) {
                    SearchActivity searchActivity = SearchActivity.this;
                    searchActivity.updateLocalSuggestion(searchActivity.getLocalSuggestions(query, 2));
                    SearchActivity.this.suggestionsController.makeLoad(SearchActivity.this.getSupportLoaderManager(), query, 0, 5);
                    return;
                }
                SearchActivity.this.suggestionsController.cancelLoading(SearchActivity.this.getSupportLoaderManager());
                SearchActivity.this.searchBox.setInitialResults(SearchActivity.this.getLocalSuggestions(query, 5));
            }
        });
        // Keep history entries and append the freshly loaded remote suggestions
        this.suggestionsController = new SuggestionsController(searchData -> {
            // Rebuilds the list around fresh remote results, so earlier remote rows are dropped.
            // For example, searchables [h1, r1] with searchData [a, b] give [h1, a, b].
            ArrayList<SearchResult> results = new ArrayList<>();
            for (SearchResult searchable : this.searchBox.getSearchables()) {
                if (searchable.fromHistory) {
                    results.add(searchable);
                }
            }
            for (String suggestion : searchData) {
                results.add(new SearchResult(suggestion, false));
            }
            this.searchBox.setSearchables(results);
            this.searchBox.updateResults();
        });
    }

    /**
     * Empties the global query, the text field and the box. The current fragment is then searched
     * with "" so it can reset; performSearch would skip an empty query. When show is true the box
     * is revealed if it is closed; when false it is hidden.
     */
    protected void clearSearch(boolean show) {
        SearchParams.getInstance().setSearchQuery("");
        this.searchEditText.setText("");
        this.searchBox.setSearchString("");
        this.searchBox.setLogoText("");
        this.searchBox.clearSearchable();
        this.searchBox.updateResults();
        ISearchFragment fragment = getCurrentSearchFragment();
        if (fragment != null) {
            fragment.performSearch("", SearchParams.getInstance().getSearchParentIds());
        }
        if (show) {
            if (!this.searchBox.isSearchOpen()) {
                this.searchBox.revealFromMenuItem(R.id.searchEditText, this);
                return;
            }
            return;
        }
        this.searchBox.hideCircularly(this);
        this.searchBox.clearFocus();
    }

    /**
     * The mirror of the remote merge: new history rows go first, then the existing non-history
     * rows. For example, searchables [h1, r1] with local rows [h2] give [h2, r1].
     */
    private void updateLocalSuggestion(ArrayList<SearchResult> localResults) {
        ArrayList<SearchResult> results = this.searchBox.getSearchables();
        ArrayList<SearchResult> newResults = new ArrayList<>(localResults);
        Iterator<SearchResult> it = results.iterator();
        while (it.hasNext()) {
            SearchResult result = it.next();
            if (!result.fromHistory) {
                newResults.add(result);
            }
        }
        this.searchBox.setSearchables(newResults);
        this.searchBox.updateResults();
    }

    private ArrayList<SearchResult> getLocalSuggestions(String query, int limit) {
        ArrayList<SearchResult> results = new ArrayList<>();
        for (String suggestion : GlobalSearchSuggestionProvider.getSuggestions(this, query, limit)) {
            // Every row built here is flagged fromHistory, which is how both merges tell history
            // rows from remote ones.
            SearchResult result = new SearchResult(suggestion, true);
            results.add(result);
        }
        return results;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only intents carrying a query are processed; any other intent is ignored and getIntent
        // keeps returning the old one.
        if (intent != null && intent.hasExtra(EXTRA_SEARCH_QUERY)) {
            setIntent(intent);
            procNewSearch(intent);
        }
    }

    private void parseIntent() {
        parseIntent(getIntent());
    }

    private void parseIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra(EXTRA_SEARCH_CATEGORY)) {
            this.searchCategory = (ZalneLiaCategorySearch) intent.getSerializableExtra(EXTRA_SEARCH_CATEGORY);
        }
        if (intent.hasExtra(EXTRA_SHOW_SEARCH_BOX)) {
            this.showSearchBox = intent.getBooleanExtra(EXTRA_SHOW_SEARCH_BOX, false);
            // Removed after reading so that a later parse of the same intent does not reopen the
            // box.
            intent.removeExtra(EXTRA_SHOW_SEARCH_BOX);
        }
        if (intent.hasExtra(EXTRA_SEARCH_QUERY)) {
            // For a similar search, the current search is saved before being overwritten, so
            // onBackPressed can restore it.
            if (intent.hasExtra(EXTRA_SIMILAR_SEARCH)) {
                SearchParams.getInstance().savePrevSearch();
            }
            SearchParams.getInstance().setSearchQuery(intent.getStringExtra(EXTRA_SEARCH_QUERY));
            intent.removeExtra(EXTRA_SEARCH_QUERY);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The list and grid view-type items are always hidden on this screen.
        MenuItem item = menu.findItem(R.id.menu_view_type_list);
        if (item != null) {
            item.setVisible(false);
        }
        MenuItem item2 = menu.findItem(R.id.menu_view_type_grid);
        if (item2 != null) {
            item2.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private ISearchFragment getCurrentSearchFragment() {
        // May return null when the adapter has no current fragment; callers null-check it.
        return (ISearchFragment) this.searchPagerAdapter.getCurrentFragment(this.pager);
    }

    private ArrayList<String> getCurrentParentIds() {
        return this.searchPagerAdapter.getParentIds(this.pager);
    }

    @Override
    public ISearchFragment.ViewMode getCurrentViewMode() {
        return this.viewMode;
    }

    @Override
    public String getQuery() {
        return SearchParams.getInstance().getSearchQuery();
    }

    @Override
    public Toolbar getMainToolbar() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cursor stays null when there is no fragment or when getContentsCursor throws
        // IllegalStateException; the result is dispatched to ContentsLogic either way.
        ContentsCursor contentsCursor = null;
        ISearchFragment fr = (ISearchFragment) this.searchPagerAdapter.getCurrentFragment(this.pager);
        if (fr != null) {
            try {
                contentsCursor = fr.getContentsCursor();
            } catch (IllegalStateException e) {
                Log.d(TAG, "onActivityResult get cursor failed: " + e.getMessage());
            }
        }
        ContentsLogic.getInstance().dispatchOnActivityResult(requestCode, resultCode, data, contentsCursor);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search box; only a second back leaves. The similar-search
        // extra is never removed, so it is still present here to trigger the restore.
        if (this.searchBox.isSearchOpen()) {
            this.searchBox.toggleSearch();
            return;
        }
        if (getIntent().hasExtra(EXTRA_SIMILAR_SEARCH)) {
            SearchParams.getInstance().restorePrevSearch();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        TipsManager.getInstance().unregisterActivity(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // playerView must implement IBottomPlayer, or the cast fails.
        updateSearchBoxState();
        ((IBottomPlayer) this.playerView).update();
        // Resuming re-runs the stored query with the stored parent ids, so results refresh after
        // returning from another screen.
        if (!StringUtils.isEmpty(SearchParams.getInstance().getSearchQuery())) {
            performSearch(SearchParams.getInstance().getSearchQuery(), SearchParams.getInstance().getSearchParentIds());
        }
    }

    protected void updateSearchBoxState() {
        if (this.showSearchBox) {
            // Posted, so it runs after the current UI work finishes rather than during onResume.
            this.searchBox.post(() -> {
                // On first open, a stored query is searched at once if a fragment exists;
                // otherwise a tap on the text field is simulated to reveal the box. Later resumes
                // just show the box.
                if (this.firstOpen) {
                    if (!StringUtils.isEmpty(SearchParams.getInstance().getSearchQuery()) && getCurrentSearchFragment() != null) {
                        getCurrentSearchFragment().performSearch(SearchParams.getInstance().getSearchQuery(), SearchParams.getInstance().getSearchParentIds());
                        return;
                    } else {
                        this.searchEditText.performClick();
                        return;
                    }
                }
                this.searchBox.show();
            });
        } else {
            this.searchBox.clearFocus();
        }
    }

    public ZalneLiaCategorySearch getCurrentCategory() {
        // Maps the pager's current index back to its page info to get the category.
        return this.mSearchController.getSearchPageInfo(this.pager.getCurrentItem()).getSearchCategory();
    }

    @Override
    public ContentsCursor getContentsCursor() {
        ISearchFragment searchFragment = getCurrentSearchFragment();
        if (searchFragment != null) {
            return searchFragment.getContentsCursor();
        }
        return null;
    }

    @Override
    public Uri getContentsCursorUri() {
        ISearchFragment fr = getCurrentSearchFragment();
        if (fr == null) {
            return null;
        }
        return fr.getContentsUri();
    }

    @Override
    public String getSelectedPreviewSourceId() {
        ISearchFragment fr = getCurrentSearchFragment();
        if (fr == null) {
            return null;
        }
        return fr.getSelectedSourceId();
    }

    /**
     * Parent ids may be null, as in onSearch; both values go into the shared SearchParams
     * singleton.
     */
    public static void saveSearchParams(String query, ArrayList<String> parentIds) {
        SearchParams.getInstance().setSearchQuery(query);
        SearchParams.getInstance().setSearchParentIds(parentIds);
    }
}
