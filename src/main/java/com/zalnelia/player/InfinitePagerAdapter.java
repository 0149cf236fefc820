/*
 * Wraps PlayerPagerAdapter so that in infinite mode it reports a fixed 10000 pages and starts in
 * the middle. Each page index maps onto the real list modulo its size, and page callbacks pass the
 * mapped index to the parent.
 */
package com.zalnelia.player;

import android.view.ViewGroup;

import com.zalnelia.utils.StringUtils;

/**
 * Pager adapter which wraps around the playlist for infinite scrolling
 */
public class InfinitePagerAdapter extends PlayerPagerAdapter
{
	private boolean isInfinityScroll = false;
	private boolean isItemChanging = false;

	public InfinitePagerAdapter()
	{
		super();
	}

	@Override
	public int getCount()
	{
		if(isInfinityScroll)
		{
			return 10000;
		}
		else
		{
			return getRealCount();
		}
	}

	public boolean isInfinityScroll()
	{
		return isInfinityScroll;
	}

	public void setInfinityScroll(boolean isInfinityScroll)
	{
		if (this.isInfinityScroll != isInfinityScroll)
		{
			this.isInfinityScroll = isInfinityScroll;
			// Only a real change of mode refreshes the pager, because the page count jumps between
			// 10000 and the real size.
			notifyDataSetChanged();
		}
	}

	public int getFirstPosition()
	{
		// In infinite mode this is 10000 / 2 = 5000.
		return isInfinityScroll ? getCount() / 2 : 0;
	}

	public int getRealCount()
	{
		return super.getCount();
	}

	/**
	 * Example with 3 real items: page 4998 gives delta -2, and -2 % 3 = -2, plus 3 makes 1. Page
	 * 5004 gives 4 % 3 = 1. An empty list gives -1. Outside infinite mode the position comes back
	 * unchanged.
	 */
	public int getRealPosition(int position)
	{
		if (isInfinityScroll)
		{
			int count = getRealCount();
			if(count > 0)
			{
				final int delta = position - getFirstPosition();
				int index = delta % count;
				if(index < 0)
				{
					index += count;
				}
					position = index;
			}
			else
			{
				position = -1;
			}
		}
		return position;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// Passes both the mapped index and the raw page index, plus the mode flag.
		return super.instantiateItem(container, getRealPosition(position), position, isInfinityScroll);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, getRealPosition(position), object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, getRealPosition(position), object);
	}

	@Override
	public int getItemPosition(final Object object)
	{
		// A page is kept only if the item at its recorded position still has the same source id.
		// Any other object, or a page with no content info, is recreated.
		if (object instanceof ViewGroup)
		{
			final ContentInfo contentInfo = super.getContentInfoForPage((ViewGroup) object);
			if (contentInfo != null)
			{
				final String sourceId = super.getSourceIdByPosition(getRealPosition(contentInfo.pagePosition));
				if(!StringUtils.equals(contentInfo.sourceId, sourceId)) {
					return POSITION_NONE;
				}
				return POSITION_UNCHANGED;
			}
		}
		return POSITION_NONE;
	}

	public void setCurrentInfinitePagePosition(int position)
	{
		// The raw page position is passed through without mapping.
		super.setCurrentPagePosition(position);
	}

	public void setItemChanging(boolean itemChanging)
	{
		// Only stored here; nothing in this class reads it.
		isItemChanging = itemChanging;
	}

	public boolean isItemChanging()
	{
		return isItemChanging;
	}

	private static final String TAG = "InfinitePagerAdapter";
}
