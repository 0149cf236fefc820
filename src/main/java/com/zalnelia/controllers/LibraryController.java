/*
 * Keeps the library's fixed page list and the currently selected category, and maps between page
 * indices and categories. The pages are built once per instance in the order My Device, Tracks,
 * Albums, Artists, with titles resolved from string resources at that moment. Index and category
 * lookups both rely on that order. The shared instance comes from the LibraryController_
 * singleton. LibraryCategory pairs each category with a numeric code and a lowercase key used to
 * look categories up by name.
 */
package com.zalnelia.controllers;

import com.zalnelia.client.ICloudData;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LibraryController {
    private final List<PageInfo> mPages = getPages();
    /**
     * Starts on TRACKS, which sits at page index 1.
     */
    private LibraryCategory mCurCategory = getDefaultCategory();

    /**
     * Synchronized on the LibraryController class, so concurrent first calls made through here
     * cannot each create an instance inside the unsynchronized LibraryController_.getInstance_.
     */
    public static synchronized LibraryController getInstance() {
        return LibraryController_.getInstance_(PackageUtils.getAppContext());
    }

    public LibraryCategory getCurCategory() {
        return mCurCategory;
    }

    public void setCurCategory(LibraryCategory category) {
        mCurCategory = category;
    }

    /**
     * Get page info from it's index
     *
     * @param index index of the page
     * @return page
     */
    public PageInfo getPageInfo(final int index) {
        // Valid indices are 0 to getPagesCount() - 1, which is 0..3 with the four built pages;
        // anything else throws rather than returning null.
        if (index >= 0 && index < mPages.size()) {
            return mPages.get(index);
        }

        throw new IllegalArgumentException("No page for index: " + index);
    }

    /**
     * Linear scan in page order by identity: ALBUMS gives 2, while DEFAULT or any category without
     * a page gives -1.
     */
    public int getPageIdxByCategory(final LibraryCategory searchCategory) {
        if (mPages.size() > 0) {
            int idx = 0;
            for (final PageInfo page : mPages) {
                if (page.mCategory == searchCategory) {
                    return idx;
                }
                ++idx;
            }
        }

        return -1;
    }

    public PageInfo getPageInfo(final LibraryCategory targetCategory) {
        // A category with no page yields index -1, so this throws IllegalArgumentException instead
        // of returning null.
        return getPageInfo(getPageIdxByCategory(targetCategory));
    }

    public int getPagesCount() {
        return mPages.size();
    }

    private static List<PageInfo> getPages() {
        return createPages();
    }

    public static LibraryCategory getDefaultCategory() {
        return LibraryCategory.TRACKS;
    }

    private static List<PageInfo> createPages() {
        final List<PageInfo> pages = new ArrayList<>(4);

        pages.add(new PageInfo(LibraryCategory.MY_DEVICE, R.string.library_tab_my_device));
        pages.add(new PageInfo(LibraryCategory.TRACKS, R.string.library_tab_tracks));
        pages.add(new PageInfo(LibraryCategory.ALBUMS, R.string.library_tab_albums));
        pages.add(new PageInfo(LibraryCategory.ARTISTS, R.string.library_tab_artists));

        return pages;
    }

    public static class PageInfo {
        private LibraryCategory mCategory;
        private String mTitle;
        /**
         * Stays null until setCategoryValue is called.
         */
        private String mCategoryValue;

        public PageInfo(final LibraryCategory category, final String title) {
            mCategory = category;
            mTitle = title;
        }

        public PageInfo(final LibraryCategory category, final int titleRes) {
            // The resource is looked up once here and stored as text.
            this(category, PackageUtils.getString(titleRes));
        }

        /**
         * @return category of the library page
         */
        public LibraryCategory getCategory() {
            return mCategory;
        }

        /**
         * @return displayed title of the page
         */
        public String getTitle() {
            return mTitle;
        }

        public String getCategoryValue() {
            return mCategoryValue;
        }

        public void setCategoryValue(String categoryValue) {
            mCategoryValue = categoryValue;
        }
    }

    public enum LibraryCategory implements ICloudData {
        DEFAULT(0, ""),
        MY_DEVICE(1, "my_device"),
        TRACKS(2, "tracks"),
        ALBUMS(3, "albums"),
        ARTISTS(4, "artists");

        private int category;
        /**
         * This private key is what category.name reads below; it is separate from Enum.name(),
         * which returns the constant's identifier.
         */
        private String name;

        LibraryCategory(int category, String name) {
            this.category = category;
            this.name = name;
        }

        public int getCategory() {
            return category;
        }

        public String getCategoryName() {
            return name;
        }

        /**
         * This overloads equals(Object) rather than overriding it, so it is only chosen when the
         * argument's static type is LibraryCategory. It compares the numeric codes and throws
         * NullPointerException for a null argument.
         */
        public boolean equals(LibraryCategory category) {
            return this.category == category.getCategory();
        }

        /**
         * Matches the lowercase key, not the constant name: "albums" gives ALBUMS, while "ALBUMS"
         * or any unknown text falls back to DEFAULT.
         */
        public static LibraryCategory getLibraryCategory(String name) {
            for (LibraryCategory category : values()) {
                if (StringUtils.equals(category.name, name)) {
                    return category;
                }
            }
            return DEFAULT;
        }
    }
}
