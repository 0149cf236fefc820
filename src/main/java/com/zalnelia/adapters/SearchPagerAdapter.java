/*
 * Asks the SearchController for the page count and for each page's category and title, and builds
 * a SearchFragment per page with that category as its argument. The base class remembers
 * instantiated pages, so getParentIds can read the shown page, and clear empties the controller
 * before dropping those pages.
 */
package com.zalnelia.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalnelia.controllers.SearchController;
import com.zalnelia.fragments.ISearchFragment;
import com.zalnelia.fragments.SearchFragment;
import com.zalnelia.fragments.SearchFragment_;

import java.util.ArrayList;

/**
 * One search fragment per search tab of the controller, in its order, titled by the tab.
 */
public class SearchPagerAdapter extends ZalneLiaPageAdapter {

    private final SearchController searchController;

    public SearchPagerAdapter(FragmentManager fm, SearchController searchController) {
        super(fm);
        this.searchController = searchController;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the fragment manager has no fragment for the
        // position; a restored page keeps the arguments it was built with.
        return SearchFragment_.builder()
                .arg(SearchFragment.ARG_SEARCH_CATEGORY, searchController.getSearchPageInfo(position).getSearchCategory())
                .build();
    }

    @Override
    public int getCount() {
        return searchController.getPagesCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return searchController.getSearchPageInfo(position).getTitle();
    }

    /**
     * The parent stack of the shown search page; null while it is not instantiated.
     */
    public ArrayList<String> getParentIds(ViewPager pager) {
        Fragment fragment = getCurrentFragment(pager);
        // A shown page that is not an ISearchFragment also gives null.
        return fragment instanceof ISearchFragment ? ((ISearchFragment) fragment).getParentIds() : null;
    }

    @Override
    public void clear() {
        // The controller is cleared first, then the remembered fragments are dropped.
        searchController.clear();
        super.clear();
    }
}
