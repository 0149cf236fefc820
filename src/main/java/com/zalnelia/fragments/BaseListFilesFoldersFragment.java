/*
 * Combines folder state and content access for list fragments that show both files and folders.
 * The folder methods read mCurrentFolder, which subclasses set. The content methods delegate to
 * itemsView and return the mUri field inherited from BaseListFragment.
 */
package com.zalnelia.fragments;

import android.net.Uri;

import com.zalnelia.controllers.CloudController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.CurrentFolder;

public abstract class BaseListFilesFoldersFragment extends BaseListFragment implements IFolderContent, IContentFragment
{
	protected CurrentFolder mCurrentFolder;

	/*
	 * IFolderContent implementation
	 */

	@Override
	public CurrentFolder getCurrentFolder()
	{
		return mCurrentFolder;
	}

	@Override
	public String getSourceId() {
		// There is no null check, so calling this before a folder is set throws
		// NullPointerException, while makeNewFolderName tolerates a missing folder.
		return mCurrentFolder.getSourceId();
	}

	@Override
	public String makeNewFolderName()
	{
		return makeNewFolderName(0, 0);
	}

	@Override
	 public String makeNewFolderName(int mainNameId, int templateNameId)
	 {
		String path = null;
		if(mCurrentFolder != null)
			path = mCurrentFolder.getSourceId();

		// With no current folder, a null path is passed to CloudController.makeNewFolderName.
		return CloudController.makeNewFolderName(getActivity(), path, mainNameId, templateNameId);
	}

	@Override
	public boolean isWritableFolder()
	{
		// A missing folder or a top folder is never writable. Any permission other than exactly
		// "read", including null, counts as writable.
		return mCurrentFolder != null && !mCurrentFolder.isTop() && !"read".equals(mCurrentFolder.getUserPermissions());
	}
	
	/*
	 * IContentFragment implementation
	 */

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
