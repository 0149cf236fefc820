/*
 * Hosts a tab strip and ViewPager whose pages come from LibraryController by position, plus a
 * search box whose text is pushed to each ILibraryFragment child. The pager and the controller's
 * current category stay in step both ways: the pager opens on the stored category and each page
 * change writes the new one back. onInit must run after the view exists; it looks up the views and
 * sets the adapter that updateTitle, hasSearchButton and onBackPressed read. Because the query is
 * static, it outlives this fragment and is put back into the box on the next onInit.
 */
package com.zalnelia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quinny898.library.persistentsearch.SearchBox;
import com.zalnelia.adapters.ZalneLiaPageAdapter;
import com.zalnelia.controllers.LibraryController;
import com.zalnelia.core.MediaStoreService_;
import com.zalnelia.executor.Executor;
import com.zalnelia.fragments.IFragment;
import com.zalnelia.fragments.ILibraryFragment;
import com.zalnelia.fragments.LibraryFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;

/**
 * The main screen's "My library" tab: one LibraryFragment page per library category and a search
 * box that filters them. The query is static, so every page (and a page created later) reads the
 * same one through getSearchQuery().
 */
public class LibraryActivityFragment extends Fragment implements IFragment {

    /**
     * Starts empty and is reset to empty by clearSearch; performSearch stores whatever text the
     * box reports.
     */
    protected static String mSearchQuery = "";
    /**
     * Set when the box is opened and cleared when it starts closing, so onInit can reopen the box
     * on a recreated view.
     */
    protected boolean showSearchBox = false;

    protected PagerSlidingTabStrip tabs;
    protected ViewPager pager;
    protected SearchBox searchBox;
    protected ImageView searchButton;
    /**
     * Null until onInit runs; getCurrentPage checks for that.
     */
    private LibraryPagerAdapter pagerAdapter;

    public static String getSearchQuery() {
        return mSearchQuery;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; finding the views and wiring them waits for onInit.
        return inflater.inflate(R.layout.fragment_library_activity, container, false);
    }

    /**
     * Runs once the view exists.
     */
    protected void onInit() {
        // Requires the view to exist already; before onCreateView has returned, getView() is null
        // and this line throws.
        View view = getView();
        tabs = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);
        searchBox = view.findViewById(R.id.search_box);
        searchButton = view.findViewById(R.id.searchButton);

        final LibraryController controller = LibraryController.getInstance();
        pagerAdapter = new LibraryPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabs.setAllCaps(true);
        tabs.setViewPager(pager);
        // A negative index from the controller is clamped to the first page; for example -1
        // becomes 0.
        pager.setCurrentItem(Math.max(0, controller.getPageIdxByCategory(controller.getCurCategory())));
        // The listener is set on the strip, which passes the pager's page changes on to it.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Writing the category back makes the next onInit open on this page.
                controller.setCurCategory(controller.getPageInfo(position).getCategory());
                updateTitle();
            }
        });

        // The flag is set before the reveal, so a view rebuilt while searching opens with the box
        // shown.
        searchButton.setOnClickListener(v -> {
            showSearchBox = true;
            searchBox.revealFromMenuItem(R.id.searchButton, getActivity());
        });
        initSearchBox();
        if (showSearchBox) {
            searchBox.show();
        }

        updateMediaStore();
        updateTitle();
    }

    private void initSearchBox() {
        searchBox.setLogoText("");
        // Puts the static query back into a freshly bound box, so the text survives leaving the
        // tab.
        searchBox.setSearchString(mSearchQuery);
        searchBox.setSearchListener(new SearchBox.SearchListener() {
            @Override
            public void onSearchOpened() {
            }

            @Override
            public void onSearchClosed() {
            }

            @Override
            public void onSearchCleared() {
                // The box's clear action keeps it open for a new query.
                clearSearch(true);
            }

            @Override
            public void onSearchClosing() {
                showSearchBox = false;
                searchBox.hideCircularly(getActivity());
                searchBox.clearFocus();
            }

            @Override
            public void onSearchTermChanged() {
                // Fires on each text change; performSearch drops unchanged text, so pages reload
                // only when the query really changes.
                performSearch(searchBox.getSearchText());
            }

            @Override
            public void onSearch(String searchTerm) {
                searchBox.clearFocus();
                performSearch(searchTerm);
            }
        });
    }

    public SearchBox getSearchBox() {
        return searchBox;
    }

    private void performSearch(String query) {
        // Same text as stored means no work; for example "" after "" reaches no page.
        if (!StringUtils.equals(mSearchQuery, query)) {
            mSearchQuery = query;
            searchPages();
        }
    }

    private void searchPages() {
        // Only pages that exist in the child fragment manager are told here.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ILibraryFragment) {
                ((ILibraryFragment) fragment).performSearch(mSearchQuery);
            }
        }
    }

    /**
     * With shouldSetFocus the box is opened for a new query, otherwise it is closed.
     */
    protected void clearSearch(boolean shouldSetFocus) {
        // The static query is reset before the pages are told, so each page and getSearchQuery()
        // agree on the empty query.
        mSearchQuery = "";
        searchBox.setSearchString("");
        searchPages();
        if (shouldSetFocus) {
            if (!searchBox.isSearchOpen()) {
                searchBox.revealFromMenuItem(R.id.searchButton, getActivity());
            }
        } else {
            searchBox.hideCircularly(getActivity());
            searchBox.clearFocus();
        }
    }

    /**
     * Brings the device music recently added to the MediaStore into the library.
     */
    protected void updateMediaStore() {
        // Starts the service on each onInit, meaning every time the tab's view is set up.
        MediaStoreService_.intent(getActivity()).updateFromMediaStore().start();
    }

    /**
     * A drilled-down page (an album, artist or folder) titles the screen and shows a back arrow;
     * at the top level the title is the tab's and the up button opens the drawer.
     */
    public void updateTitle() {
        // Nothing is changed when the host yields no action bar.
        ActionBar actionBar = Executor.getIfCast(getActivity(), AppCompatActivity.class, AppCompatActivity::getSupportActionBar);
        if (actionBar == null) {
            return;
        }
        // An empty category title means the current page is at its top level.
        String categoryTitle = Executor.getIfCast(getCurrentPage(), ILibraryFragment.class, ILibraryFragment::getCategoryTitle);
        // A subtitle left by another screen is cleared.
        actionBar.setSubtitle(null);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (StringUtils.isNotEmpty(categoryTitle)) {
            actionBar.setTitle(categoryTitle);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
        } else {
            actionBar.setTitle(R.string.navmenu_my_library);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_menu);
        }
    }

    private Fragment getCurrentPage() {
        // Null before onInit, when no adapter exists yet.
        return pagerAdapter != null ? pagerAdapter.getCurrentFragment(pager) : null;
    }

    /**
     * An open search box closes first, then the current page goes back (leaves an album, artist
     * or folder), then a remaining query is cleared.
     */
    @Override
    public boolean onBackPressed() {
        if (searchBox != null && searchBox.isSearchOpen()) {
            searchBox.toggleSearch();
            return true;
        }
        Fragment page = getCurrentPage();
        // The page changed its level, so the title and the up indicator are refreshed.
        if (page instanceof IFragment && ((IFragment) page).onBackPressed()) {
            updateTitle();
            return true;
        }
        // clearSearch(false) also closes the box and reloads the pages with an empty query.
        if (StringUtils.isNotEmpty(mSearchQuery)) {
            clearSearch(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasSearchButton() {
        Fragment page = getCurrentPage();
        // False when there is no page yet or the page is not an IFragment.
        return page instanceof IFragment && ((IFragment) page).hasSearchButton();
    }

    /**
     * Count, titles and categories are all read from LibraryController by position, so page i
     * always shows the controller's category at index i.
     */
    private static class LibraryPagerAdapter extends ZalneLiaPageAdapter {

        LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // The category is passed as a Serializable argument, so a page rebuilt by the fragment
            // manager keeps it.
            args.putSerializable(LibraryFragment.ARG_CATEGORY, LibraryController.getInstance().getPageInfo(position).getCategory());
            LibraryFragment fragment = new LibraryFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return LibraryController.getInstance().getPagesCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return LibraryController.getInstance().getPageInfo(position).getTitle();
        }
    }
}
