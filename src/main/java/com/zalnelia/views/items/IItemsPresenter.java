/*
 * Contract for the object that creates and binds item and header views for a cursor-backed list,
 * linked to an IItemsAdapter through setItemsAdapter. It also reads and sets the scroll position,
 * handles recycled views and a placeholder, and reports clicks to an OnItemInteractionListener.
 * That listener also answers selection, progress and display questions. Nested types list the item
 * templates and the modes for favourite caching progress.
 */
package com.zalnelia.views.items;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GroupedContentsCursor;
import com.zalnelia.views.items.list.ListItemMenuView;

public interface IItemsPresenter {

	/**
	 * Interface fields are implicitly public static final, so these tags and button indexes are
	 * compile-time constants.
	 */
	public String TAG_FOLDER = "folder";
	public String TAG_FILE = "file";

	public int BUTTON_THUMBNAIL_INDEX = 0;
	public int BUTTON_PLAY_INDEX = 1;

	View createItemView();

	/**
	 * Creates a view according to the header format of passed cursor
	 */
	View createHeaderView(ViewGroup parent, ComplexContentsCursor cursor);

	void bind(View view, ContentsCursor cursor);

	void setMenuCallback(ListItemMenuView.IMenuCallback menuCallback);

	void bindHeader(View view, ComplexContentsCursor cursor);

	void bindHeader(View view, GroupedContentsCursor cursor);

	View createHeaderView();

	void setItemsAdapter(IItemsAdapter adapter);

	int getFirstVisiblePosition();

	void navigateToPosition(int position);

	void setPlaceHolder(View placeHolder);

	void onViewRecycled(View view);

	void notifyDataSetChanged();

	View getItemsView();

	void setCursor(Cursor cursor);

	void setOnItemInteractionListener(OnItemInteractionListener onItemInteractionListener);

	/**
	 * Return type of showFavouriteCachingProgress, with two fixed choices and a third that depends
	 * on loading.
	 */
	static enum CachingProgress {
		HIDE,
		SHOW,
		IF_LOADING;
	}


	/**
	 * Describes possible view templates for cursor items.
	 */
	public static enum Template {
		NONE,
		PLAYLIST,
		TRACK,
		PLAYLIST_IN_SEARCH,
		TRACK_IN_SEARCH,
		LOCAL_TRACK,
		LOCAL_FOLDER,
		CATEGORY_ALBUMS,
		CATEGORY_ARTISTS,
		CATEGORY_MY_DEVICE,
		CLOUD_CATEGORY,
		FEED_ENTRY,
		HISTORY,
		DEEZER_ARTIST,
		DEEZER_ALBUM,
		DEEZER_PLAYLIST,
		DEEZER_TRACK,
		PROGRESS,
		;
	}

	/**
	 * Used to notify the view about items clicks
	 */
	public static interface OnItemInteractionListener {
		void onItemSelected(View view, int position, String sourceId);

		void onItemButtonClicked(View view, int position, boolean isFile,
                                 String sourceId, int buttonId);

		void onCancelledProgress(int position);

		void onItemHeaderSelected(String headerName);

		/**
		 * toggleSelection and isSelected take the parent id as well, so the same source id can be
		 * selected under one parent and not under another.
		 */
		boolean toggleSelection(String parentId, String sourceId, boolean isFile);

		boolean isSelected(String parentId, String sourceId, boolean isFile);

		boolean isHighlighted(String sourceId, boolean isFile);

		boolean isItemSelectable(String sourceId, boolean isFile);

		boolean allowSelection(String sourceId, boolean isFile);

		boolean multiSelectModeOn();

		boolean showProgress(String sourceId, boolean isFile);

		void onMenuClicked(int position, View anchor);

		boolean menuVisible();

		boolean loadThumbnails();

		/**
		 * Returns a long rather than a boolean, unlike the other per-item queries.
		 */
		long showContentLoading(String sourceId, boolean isFile);

		boolean showLoadNextData();

		boolean showFoldersChildrenCount();

		boolean multiSelectEnabled();

		boolean showFavouritesButton(int position);

		CachingProgress showFavouriteCachingProgress();

		boolean useSearchTableForThumbnails();
	}
}
