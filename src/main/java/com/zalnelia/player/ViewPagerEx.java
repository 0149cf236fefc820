/*
 * Extends ViewPager so that it works only with an InfinitePagerAdapter and can switch between
 * bounded and infinite scrolling while keeping the same real page shown. Every page change goes
 * through setCurrentItem, which in infinity mode turns a real index into a jump relative to the
 * current base position, with no animation. An internal listener, registered on attach, copies
 * each selected position into the adapter and records the scroll state. Listeners added through
 * this class are also kept in a list, so a mode switch can detach them, move silently and then
 * reattach them.
 */
package com.zalnelia.player;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnelia.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerEx extends ViewPager {
	private final static String TAG = "ViewPagerEx";
	/**
	 * Last state passed to onPageScrollStateChanged; it starts at 0, which is SCROLL_STATE_IDLE.
	 */
	private int mCurState = 0;
	/**
	 * Mirrors the listeners added through this class so that offAllListeners and onAllListeners
	 * can replay them; a listener added twice is stored twice.
	 */
	private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
	final OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			getInfinitePagerAdapter().setCurrentInfinitePagePosition(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mCurState = state;
		}
	};


	
	public ViewPagerEx(Context context) {
		super(context);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// Read before the swap so the same index is re-applied through this class's setCurrentItem
		// once the new adapter is set.
		final int current = getCurrentItem();

		if (adapter != null && adapter instanceof InfinitePagerAdapter) {			
			super.setAdapter(adapter);
			setCurrentItem(current);
			adapter.notifyDataSetChanged();
		} else {
			// Anything else, null included, leaves the pager without an adapter, so the cast in
			// getInfinitePagerAdapter cannot fail; methods that call it need an adapter set first.
			super.setAdapter(null);
		}
	}

	/**
	 * Enable/Disable Infinity scroll mode
	 */
	public void setInfinityScroll(boolean infinityScroll) {
		final InfinitePagerAdapter adapter = getInfinitePagerAdapter();

		if (adapter.isInfinityScroll() != infinityScroll) {
			// The real index is taken while the old mode still applies, before the adapter's
			// mapping changes.
			final int index = adapter.getRealPosition(getCurrentItem());

			// Detached so the jump below reaches no listener, the internal one included, which is
			// why the adapter's position is stored by hand afterwards.
			offAllListeners();

			adapter.setInfinityScroll(infinityScroll);
			// The flag is held only for the jump, and finally clears it even if setCurrentItem
			// throws.
			adapter.setItemChanging(true);
			try {
				setCurrentItem(index);
			} finally {
				adapter.setItemChanging(false);
			}

			adapter.setCurrentInfinitePagePosition(getCurrentItem());

			onAllListeners();
		}
	}
	
	public void offAllListeners() {
		// Calls super so the tracked list stays intact and can be replayed by onAllListeners.
		for(OnPageChangeListener listener : listeners) {
			super.removeOnPageChangeListener(listener);
		}
	}
	
	public void onAllListeners() {
		for(OnPageChangeListener listener : listeners) {
			super.addOnPageChangeListener(listener);
		}
	}
	
	
	@Override
	public void addOnPageChangeListener(OnPageChangeListener listener) {
		super.addOnPageChangeListener(listener);
		listeners.add(listener);
	}
	
	@Override
	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		listeners.remove(listener);
		super.removeOnPageChangeListener(listener);
	}

	/**
	 * Get {@link InfinitePagerAdapter} from current pager
	 */
	public InfinitePagerAdapter getInfinitePagerAdapter() {
		return (InfinitePagerAdapter) super.getAdapter();
	}

	/**
	 * Get base adapter
	 */
	public PagerAdapter getBaseAdapter() {
		return super.getAdapter();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered through the tracking override, so a mode switch detaches it along with the
		// rest.
		addOnPageChangeListener(pageChangeListener);
	}
		
	@Override
	protected void onDetachedFromWindow() {
		removeOnPageChangeListener(pageChangeListener);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Go to next page unless the last page is already shown
	 */
	public void nextPage(boolean animate) {
		if (!isLastPage()) {
			setCurrentItem(getCurrentItem() + 1, animate);
		}
	}

	/**
	 * Go to previous page unless the first page is already shown
	 */
	public void prevPage(boolean animate) {
		if (!isFirstPage()) {
			setCurrentItem(getCurrentItem() - 1, animate);
		}
	}
	
	@SuppressWarnings("deprecation")
	public boolean isLastPage () {
		// In infinity mode no page counts as last, and isFirstPage matches it, so nextPage and
		// prevPage always move.
		return !getInfinitePagerAdapter().isInfinityScroll() && getCurrentItem() == getAdapter().getCount() - 1;
	}
	
	public boolean isFirstPage () {		
			return !getInfinitePagerAdapter().isInfinityScroll() && getCurrentItem() == 0;
		
	}
	
	public boolean isInProgress() {
		return mCurState != ViewPager.SCROLL_STATE_IDLE;
	}


	/**
	 * Set the currently selected page without animation. In infinity scroll
	 * mode the index is mapped onto the page nearest to the current one.
	 * 
	 * @param item
	 *        Item index to select
	 */
	public void setCurrentItem(int item) {
		Log.d(TAG, "Set current item: " + item);
		Log.d(TAG, "Real current item: " + this.getCurrentItem());		

		final InfinitePagerAdapter adapter = getInfinitePagerAdapter();
		
		if (adapter.isInfinityScroll()) {
			// A value below the real count is treated as a real index and shifted into the base
			// range by getFirstPosition; a larger value is taken as a base position already.
			if (item < adapter.getRealCount()) {
				item += adapter.getFirstPosition();

			}
			final int realTargetIndex = adapter.getRealPosition(item);

			final int currentBaseIndex = this.getCurrentItem();
			// At base position 0 the item is applied as it is. Otherwise the difference of real
			// indexes is added to the current base position. For example, if position 12 maps to
			// real 2 and the target is real 4, delta is 2 and the pager goes to 14.
			if (currentBaseIndex != 0) {
				final int currentRealIndex = adapter.getRealPosition(currentBaseIndex);
				
				final int delta = realTargetIndex - currentRealIndex;
				
				if (delta != 0) {
					Log.d(TAG, "Set real current item: " + String.valueOf(currentBaseIndex + delta));
					super.setCurrentItem(currentBaseIndex + delta, false);
				}
			} else {
				Log.d(TAG, "Set real current item: " + String.valueOf(item));
				super.setCurrentItem(item, false);
				
			}
		} else {
			if (this.getCurrentItem() != item) {
				Log.d(TAG, "Set real current item: " + String.valueOf(item));
				
				super.setCurrentItem(item, false);
			}
		}
	}

	/**
	 * Set the currently selected page.
	 * 
	 * @param item
	 *        Item index to select
	 * @param smoothScroll
	 *        Ignored; the transition is always immediate
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		setCurrentItem(item);
	}

	
	
	
}
