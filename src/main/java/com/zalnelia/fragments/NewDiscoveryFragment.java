/*
 * Hosts a tabbed pager of discovery category pages and forwards back presses, search-button
 * queries, UI refreshes and title updates to whichever page is current. The adapter is created
 * inside a UI-thread runnable. The starting tab is then worked out on a background thread, from
 * the URI argument if there is one, otherwise from the last remembered discovery page. It is
 * applied back on the UI thread, where the URI is handed to the chosen page. Selecting a page
 * records its category in HistoryController and may show a page interstitial. Detaching empties
 * the adapter's page list.
 */
package com.zalnelia.fragments;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.zalnelia.activities.OnResumeActivity;
import com.zalnelia.activities.PreviewableSplitActivity;
import com.zalnelia.adapters.ZalneLiaPageAdapter;
import com.zalnelia.core.Utils;
import com.zalnelia.executor.Executor;
import com.zalnelia.history.HistoryController;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.provider.tables.DiscoveryUtils;
import com.zalnelia.runnable.RunnableOnFragment;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import zalnelia.adsbase.base.InterstitialFlowType;
import zalnelia.adsbase.interstitial.InterstitialManager;

/**
 * Discovery fragment with view pager
 */
public class NewDiscoveryFragment extends FragmentWithRateBar implements IFragment {
    private static final String TAG = NewDiscoveryFragment.class.getName();
    /**
     * Arguments key for a Uri; when present it picks the starting tab through getPageNumFromUri
     * and is then passed to that page's openContentUri.
     */
    public static final String ARG_URI = "uri";

    protected PagerSlidingTabStrip tabs;
    protected ViewPager viewPager;
    protected Toolbar toolbar;

    /**
     * Created only inside initTabs' UI runnable, so it stays null until that runs; every reader
     * here checks it for null first.
     */
    private NewDiscoveryAdapter discoveryAdapter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_discovery, container, false);
    }

    /**
     * The pager and tabs are wired asynchronously, so right after this returns the adapter may
     * still be null and getCurrentDiscoveryFragment returns null.
     */
    protected void initViews() {
        initTabs();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the current page consumed the press; with no adapter or pager
        // yet, or no current page, it reports false.
        IDiscoveryFragment discoveryFragment = getCurrentDiscoveryFragment();

        if (discoveryFragment != null) {
            return discoveryFragment.onBackPressed();
        }

        return false;
    }

    @Override
    public boolean hasSearchButton() {
        IDiscoveryFragment discoveryFragment = getCurrentDiscoveryFragment();

        if (discoveryFragment != null) {
            return discoveryFragment.hasSearchButton();
        }

        return false;
    }

    @Nullable
    public IDiscoveryFragment getCurrentDiscoveryFragment() {
        // Null unless both the adapter and the pager exist; every page comes from getItem, so the
        // cast relies on DiscoveryItemFragment implementing IDiscoveryFragment.
        IDiscoveryFragment fragment = null;

        if (discoveryAdapter != null && viewPager != null) {
            fragment = (IDiscoveryFragment) discoveryAdapter.getCurrentFragment(viewPager);
        }

        return fragment;
    }

    private void initTabs() {
        Executor.runInUIThreadAsync(new RunnableOnFragment(this) {
            @Override
            public void run(@NonNull Fragment fragment) {
                // Child fragment manager, so the page fragments belong to this fragment rather
                // than to the activity.
                discoveryAdapter = new NewDiscoveryAdapter(getChildFragmentManager());
                viewPager.setAdapter(discoveryAdapter);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Records the newly selected page's category type so HistoryController
                        // knows which discovery tab is current.
                        NewDiscoveryAdapter.PageInfo pageInfo = discoveryAdapter.getPageInfo(position);
                        if (pageInfo != null) {
                            HistoryController.setCurrentCategory(pageInfo.categoryType);
                        }
                        // A page interstitial is requested only while OnResumeActivity.isVisible()
                        // reports false.
                        if (!OnResumeActivity.isVisible()) {
                            InterstitialManager.showIfReady(InterstitialFlowType.PAGE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                tabs.setAllCaps(true);
                // Must follow setAdapter, because the tab strip builds its tabs from the pager's
                // adapter.
                tabs.setViewPager(viewPager);

                // Start-tab lookup runs off the UI thread. Example with all three optional pages
                // enabled: the order is top_albums, trendings, top_artists, top_hits, radio,
                // genres, moods, so a last page of "genres" gives index 5. A category missing from
                // the list, such as "radio" with radio disabled, gives -1 and falls back to 0.
                Executor.runInBackgroundAsync(() -> {
                    int pageNum = 0;
                    Uri uri = (Uri) getArguments().get(ARG_URI);
                    if (uri != null) {
                        pageNum = getPageNumFromUri(uri);
                    } else {
                        String categoryType = Utils.getLastDiscoveryPage("top_hits");
                        pageNum = discoveryAdapter.getPageIdxByCategoryType(categoryType);
                        if (pageNum < 0) {
                            pageNum = 0;
                        }
                    }
                    final int finalTab = pageNum;
                    // Back on the UI thread to touch the pager; the uri local is captured for use
                    // inside the runnable.
                    Executor.runInUIThreadAsync(new RunnableOnFragment(NewDiscoveryFragment.this) {
                        @Override
                        public void run(@NonNull Fragment fragment) {
                            // Switches without animation, so the current page is already the
                            // target when openContentUri is called just below.
                            viewPager.setCurrentItem(finalTab, false);
                            if (uri != null) {
                                final IDiscoveryFragment discoveryFragment = getCurrentDiscoveryFragment();
                                if (discoveryFragment != null) {
                                    discoveryFragment.openContentUri(uri);
                                }
                            }
                        }
                    });
                });
            }
        });
    }

    @Override
    public void onDetach() {
        // Empties the page list before the superclass detaches, which leaves getCount at 0 for the
        // pager.
        if (discoveryAdapter != null) {
            discoveryAdapter.clear();
        }

        super.onDetach();
    }

    protected int getPageNumFromUri(@NonNull Uri uri) {
        // Reads the second path segment. It is mapped to a category id (-1 means unknown), then
        // back to a category name, then to a tab index. Any failed step returns 1: with albums
        // enabled that is trendings; with albums disabled it is top_artists, or top_hits when
        // artists are also disabled.
        String str = uri.getPathSegments().get(1);
        int id = DiscoveryUtils.getDiscoveryCategoryType(str);
        if (id != -1) {
            String categoryType = DiscoveryUtils.getDiscoveryCategoryTypeName(id);
            if (!StringUtils.isEmpty(categoryType)) {
                int pageNum = discoveryAdapter.getPageIdxByCategoryType(categoryType);
                if (pageNum >= 0) {
                    return pageNum;
                }
            }
        }
        return 1;
    }

    private AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) getActivity();
    }

    @Nullable
    protected PreviewableSplitActivity getPreviewableActivity() {
        return (PreviewableSplitActivity) getActivity();
    }

    /**
     * Returns early when there is no host activity, no main toolbar or no support action bar; the
     * local toolbar comes from the activity and shadows the field. With no current page yet, only
     * the up button and the background colour are applied.
     */
    public void updateTitle(@NonNull String title) {
        if (getPreviewableActivity() == null) {
            return;
        }
        Toolbar toolbar = getPreviewableActivity().getMainToolbar();

        if (toolbar == null) {
            return;
        }

        ActionBar supportActionBar = getAppCompatActivity().getSupportActionBar();

        if (supportActionBar == null) {
            return;
        }

        supportActionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        IDiscoveryFragment fragment = getCurrentDiscoveryFragment();

        if (fragment != null) {
            // Pages that allow going back show a back arrow, the given title and no tabs; other
            // pages restore the menu icon, the discovery title and the tab strip.
            if (fragment.allowToBack()) {
                supportActionBar.setHomeAsUpIndicator(R.drawable.back);
                supportActionBar.setTitle(title);
                ViewUtils.setVisible(tabs, false);
            } else {
                supportActionBar.setHomeAsUpIndicator(R.drawable.icon_menu);
                supportActionBar.setTitle(R.string.discovery_title);
                ViewUtils.setVisible(tabs, true);
            }
        }
    }

    public void updateUI() {
        final IDiscoveryFragment fragment = getCurrentDiscoveryFragment();

        if (fragment != null) {
            fragment.updateUI();
        }
    }

    /**
     * Page list is built once, when the adapter is constructed, from app properties. Four pages
     * are fixed (trendings, top_hits, genres, moods) and up to three more are optional, so there
     * are 4 to 7 tabs in a fixed order.
     */
    private static class NewDiscoveryAdapter extends ZalneLiaPageAdapter {
        private List<PageInfo> pagesInfo = createPageInfo();

        public NewDiscoveryAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new page fragment and gives it the category type stored at that
            // position.
            DiscoveryItemFragment fragment = DiscoveryItemFragment_.builder().build();

            fragment.setCategoryType(pagesInfo.get(position).categoryType);

            return fragment;
        }

        @Override
        public void clear() {
            // Clears the page list before the base class clears its own state, so getCount drops
            // to 0.
            pagesInfo.clear();

            super.clear();
        }

        @Override
        public int getCount() {
            return pagesInfo.size();
        }

        private PageInfo getPageInfo(int position) {
            return pagesInfo.get(position);
        }

        public int getPageIdxByCategoryType(String categoryType) {
            // Linear search that returns the first matching index, or -1 when no page has that
            // category type; callers treat a negative result as "not found".
            for (int i = 0; i < getCount(); i++) {
                if (StringUtils.equals(getPageInfo(i).categoryType, categoryType)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getPageInfo(position).title;
        }

        private static List<PageInfo> createPageInfo() {
            final Resources resources = PackageUtils.getAppContext().getResources();

            List<PageInfo> pagesInfo = new ArrayList<>();

            if (PackageUtils.getAppProperties().discoveryAlbumsEnabled().get()) {
                pagesInfo.add(new PageInfo(resources.getString(R.string.discovery_top_albums_title), "top_albums"));
            }

            pagesInfo.add(new PageInfo(resources.getString(R.string.discovery_top_playlists_title), "trendings"));

            if (PackageUtils.getAppProperties().discoveryArtistsEnabled().get()) {
                pagesInfo.add(new PageInfo(resources.getString(R.string.discovery_top_artists_title), "top_artists"));
            }

            pagesInfo.add(new PageInfo(resources.getString(R.string.discovery_top_hits_title), "top_hits"));

            if (PackageUtils.getAppProperties().discoveryRadioEnabled().get()) {
                pagesInfo.add(new PageInfo(resources.getString(R.string.discovery_radio_title), "radio"));
            }

            pagesInfo.add(new PageInfo(resources.getString(R.string.discovery_genres_title), "genres"));
            pagesInfo.add(new PageInfo(resources.getString(R.string.discovery_moods_title), "moods"));

            return pagesInfo;
        }

        /**
         * Pairs a tab's displayed title with its category type key, which is used for history,
         * index lookup and configuring the page fragment.
         */
        private static class PageInfo {
            private String title;
            private String categoryType;

            public PageInfo(String title, String categoryType) {
                this.title = title;
                this.categoryType = categoryType;
            }
        }
    }
}
