package com.zalnelia.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Fragment pager that remembers the page fragments it has instantiated (new or restored by the
 * fragment manager), so the fragment shown by a pager can be asked for. Pages get the user
 * visible hint, which the page fragments read.
 */
public abstract class ZalneLiaPageAdapter extends FragmentPagerAdapter {

    /**
     * Keyed by page position. It holds only pages between instantiateItem and destroyItem.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public ZalneLiaPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // For a page the fragment manager already holds, super returns that fragment rather than a
        // new one, so restored pages are recorded too.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A torn-down page is forgotten, so getCurrentFragment gives null for it instead of a
        // detached fragment.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null while the current page has not been instantiated.
     */
    public Fragment getCurrentFragment(ViewPager pager) {
        return fragments.get(pager.getCurrentItem());
    }

    /**
     * Drops the references to the page fragments.
     */
    public void clear() {
        fragments.clear();
    }
}
