/*
 * Sets up the progress part of a favourites list row from the current cursor row. Views that don't
 * implement IProgressItem are left as they are. Directory rows only hide the progress. File rows
 * also become ready, show their formatted size and stop progress updates.
 */
package com.zalnelia.views.items;

import android.view.View;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.utils.CommonUtils;

/**
 * Favourites cursor binder. Binds the progress state of the item view.
 */
@Deprecated
public class FavouritesBinder {

	public static void bind(View view, ContentsCursor cursor) {
		String mimeType = cursor.getMimeType();
		IProgressItem progressItem = view instanceof IProgressItem ? (IProgressItem) view : null;
		if ("inode/directory".equals(mimeType)) {
			if (progressItem != null) {
				progressItem.setProgressVisible(false);
			}
		} else {
			if (progressItem != null) {
				progressItem.setProgressVisible(false);
				progressItem.setReady(true);
				progressItem.setSize(CommonUtils.formatFileSize(cursor.getFileSize()));
				progressItem.setProgressUpdating(false);
			}
		}
	}
}
