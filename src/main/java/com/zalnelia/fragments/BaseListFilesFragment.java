/*
 * Exposes the ItemsView cursor and selection and the mUri field through IContentFragment, for list
 * fragments that show files without tracking a current folder.
 */
package com.zalnelia.fragments;

import android.net.Uri;

import com.zalnelia.core.ContentsCursor;

public abstract class BaseListFilesFragment extends BaseListFragment implements IContentFragment
{
	@Override
	public ContentsCursor getContentsCursor()
	{
		return itemsView.getContentsCursor();
	}

	@Override
	public Uri getContentsUri()
	{
		return mUri;
	}

	@Override
	public String getSelectedSourceId()
	{
		return itemsView.getSelectedItemSourceId();
	}

	@Override
	public void setSelectedSourceId(String sourceId)
	{
		itemsView.setSelectedItemSourceId(sourceId);
	}
	
	@Override
	public boolean hasSearchButton()
	{
		return false;
	}
}
