/*
 * Provides IFolderContent for list fragments that track a current folder but do not expose their
 * cursor. Every method here reads mCurrentFolder, which subclasses set. The logic matches the
 * folder half of BaseListFilesFoldersFragment.
 */
package com.zalnelia.fragments;

import com.zalnelia.controllers.CloudController;
import com.zalnelia.core.CurrentFolder;

public abstract class BaseListFoldersFragment extends BaseListFragment implements IFolderContent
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
		// This dereferences mCurrentFolder directly, so it throws if no folder is set yet.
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

		return CloudController.makeNewFolderName(getActivity(), path, mainNameId, templateNameId);
	}

	@Override
	public boolean isWritableFolder()
	{
		// For example, a top folder, or a folder whose permission is "read", returns false.
		return mCurrentFolder != null && !mCurrentFolder.isTop() && !"read".equals(mCurrentFolder.getUserPermissions());
	}
}
