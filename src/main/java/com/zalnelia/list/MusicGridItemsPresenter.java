/*
 * Shows music contents as a grid of tiles. The constructor inflates the GridView and adds a scroll
 * listener that asks the interaction listener for the next page once the end of the grid is on
 * screen. The adapter set through setItemsAdapter calls createItemView and bind for each row. bind
 * reads the cursor's current row and asks the interaction listener for playing, progress and
 * loading state. It then picks the thumbnail and extension text from the template that
 * MusicItemsPresenterUtils derives. onViewRecycled undoes the per-tile receiver work that bind
 * sets up, and setOnItemInteractionListener must run before any row is bound, because bind calls
 * the listener without a null check.
 */
package com.zalnelia.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.zalnelia.R;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GroupedContentsCursor;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.ReceiversController;
import com.zalnelia.provider.tables.DiscoveryUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.UiBugsFixer;
import com.zalnelia.views.GroupHeaderView;
import com.zalnelia.views.items.IItemsAdapter;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.list.ListItemMenuView;

public class MusicGridItemsPresenter implements IItemsPresenter {
	@SuppressWarnings("unused")
	private static final String TAG = "MusicGridItemsPresenter";

	private Context context;
	private OnItemInteractionListener onItemInteractionListener;
	/**
	 * Inflated once, without a parent, in the constructor; the adapter, empty view, selection and
	 * visible position all act on this one view.
	 */
	private final GridView gridView;

	public static MusicGridItemsPresenter createInstance(Context context) {
		return new MusicGridItemsPresenter(context);
	}

	public MusicGridItemsPresenter(Context context) {
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		this.gridView = (GridView) inflater.inflate(R.layout.view_items_grid, null);

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// True when the last item is visible, for example first 10 plus 6 visible equals a
				// total of 16; it matches on every scroll callback while the end stays visible,
				// and also for an empty grid, since 0 + 0 == 0.
				if (firstVisibleItem + visibleItemCount == totalItemCount) { // IF LAST ITEM
					if (onItemInteractionListener != null) {
						onItemInteractionListener.showLoadNextData();
					}
				}
			}
		};

		gridView.setOnScrollListener(scrollListener);
		UiBugsFixer.fixGridViewWithBottomPadding(gridView, scrollListener);
	}

	@Override
	public View getItemsView() {
		return gridView;
	}

	@Override
	public View createItemView() {
		MusicGridItemView view = new MusicGridItemView(gridView.getContext());
		// MATCH_PARENT makes each tile fill the cell the GridView gives it.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public void bind(View emptyView, ContentsCursor cursor) {
		// The cursor is moved to other rows later, so the position is read now and captured by the
		// click lambda below.
		int position = cursor.getPosition();

		MusicGridItemView itemView = (MusicGridItemView) emptyView;
		String sourceId = cursor.getSourceId();

		boolean playing = onItemInteractionListener.isHighlighted(sourceId, cursor.isFile());
		boolean showProgress = onItemInteractionListener.showProgress(sourceId, cursor.isFile());

		// A value above zero means content is loading and is passed on as the start time of that
		// loading; zero or less hides the loading indicator.
		long loadDataStartTime = onItemInteractionListener.showContentLoading(sourceId, cursor.isFile());

		String name = Helpers.removeExtension(cursor.getName());
		// Splits "Artist - Title" style names onto two lines, so "Band - Song" becomes "Band" and
		// "Song" after the extension is removed.
		name = name.replace(" - ", "\n");

		itemView.setSourceId(sourceId);
		itemView.listenForLoading();
		itemView.setTitle(name);
		itemView.setOnClickListener((emptyView1) -> onItemInteractionListener.onItemSelected(
				emptyView1, position, sourceId));
		// The progress indicator shows only on a highlighted row, and only when the listener also
		// asks for it.
		itemView.setProgressVisible(playing && showProgress);
		itemView.setContentProgressVisible(loadDataStartTime > 0, loadDataStartTime);
		itemView.setTileBackground(playing ? com.zalnelia.R.color.green01_85
				: com.zalnelia.R.color.navy04_85);
		itemView.showTile(true);

		// Deezer artist, album and playlist tiles enable their cover receiver only when the
		// matching app property is on.
		Template template = MusicItemsPresenterUtils.getTemplate(cursor);
		switch (template) {
		case DEEZER_ARTIST: {
			setThumbnail(itemView, cursor, R.drawable.icon_artist_white_25,
					PackageUtils.getAppProperties().discoveryArtistsCoversEnabled().get());
		}
			break;
		case DEEZER_ALBUM: {
			setThumbnail(itemView, cursor, R.drawable.icon_album_white_25,
					PackageUtils.getAppProperties().discoveryAlbumsCoversEnabled().get());
		}
			break;
		case DEEZER_PLAYLIST: {
			setThumbnail(itemView, cursor, R.drawable.icon_navmenu_playlists,
					PackageUtils.getAppProperties().discoveryPlaylistsCoversEnabled().get());
		}
			break;
		case PLAYLIST_IN_SEARCH: {
			int categoryType = DiscoveryUtils.getDiscoveryCategoryType(cursor.getContentsUri());
			switch (categoryType) {
			// The top radio, genres and moods cases use -1 as the default icon and always enable
			// the receiver, except for a Deezer genre (a radio id with no picture of its own),
			// which takes its genre art from the assets. Coverage is not gated by a property.
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO: {
				setThumbnail(itemView, cursor, -1, true);
			}
				break;
			case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES: // FALL-THROUGH
			case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS: {
				setThumbnail(itemView, cursor, -1, !CloudObject.isDeezerRadioSourceId(sourceId));
			}
				break;
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS: {
				setThumbnail(itemView, cursor, R.drawable.icon_navmenu_playlists,
						PackageUtils.getAppProperties().searchPlaylistsCoversEnabled().get());
			}
				break;
			default: {
				setThumbnail(itemView, cursor, R.drawable.icon_navmenu_playlists, false);
			}
				break;
			}

			// The text is cleared when there are no files so that a reused tile does not keep the
			// previous row's count.
			if (cursor.getNumFiles() > 0) {
				itemView.setExtension(MusicItemsPresenterUtils.getTracksCountStr(cursor.getNumFiles()));
			} else {
				itemView.setExtension(null);
			}
		}
			break;
		// Prefers the track count, then the child folder count; for example, 0 files and 3
		// children gives getPlaylistsCountStr(3), and neither gives no text.
		default: {
			setThumbnail(itemView, cursor, R.drawable.icon_navmenu_playlists,
					PackageUtils.getAppProperties().discoveryPlaylistsCoversEnabled().get());
			if (cursor.getNumFiles() > 0) {
				itemView.setExtension(MusicItemsPresenterUtils.getTracksCountStr(cursor.getNumFiles()));
			} else if (cursor.getFolderChildrenCount() > 0) {
				itemView.setExtension(MusicItemsPresenterUtils.getPlaylistsCountStr(
						cursor.getFolderChildrenCount()));
			} else {
				itemView.setExtension(null);
			}
		}
			break;
		}
	}

	@Override
	public View createHeaderView() {
		return new GroupHeaderView(context);
	}

	@Override
	public View createHeaderView(ViewGroup parent, ComplexContentsCursor cursor) {
		// The parent and cursor are ignored, so every header is a plain GroupHeaderView.
		return createHeaderView();
	}

	@Override
	public void bindHeader(View view, ComplexContentsCursor cursor) {
	}

	/**
	 * The view must be the GroupHeaderView made by createHeaderView, or the cast fails.
	 */
	@Override
	public void bindHeader(View view, GroupedContentsCursor cursor) {
		((GroupHeaderView) view).setTitle(cursor.getName());
	}

	@Override
	public void setMenuCallback(ListItemMenuView.IMenuCallback menuCallback) {
	}

	/**
	 * Recycled tiles drop their receiver registration and pending loading runnable so a reused
	 * view does not get updates meant for the previous row; bind registers it again for the new
	 * row. The removal is queued like the registrations, so it follows any still pending.
	 */
	@Override
	public void onViewRecycled(View view) {
		if (view instanceof MusicGridItemView) {
			MusicGridItemView v = (MusicGridItemView) view;
			Executor.runInTaskQueue(() -> ReceiversController.removeReceiverHolder(v));
			v.clearLoadingRunnable();
		}
	}

	@Override
	public void setOnItemInteractionListener(OnItemInteractionListener listener) {
		this.onItemInteractionListener = listener;
	}

	@Override
	public void setItemsAdapter(IItemsAdapter adapter) {
		gridView.setAdapter(adapter);
	}

	/**
	 * The receiver flag decides whether the tile's thumbnail is fed by a receiver; defaultIcon -1
	 * is passed through as given.
	 */
	private void setThumbnail(MusicGridItemView item, ContentsCursor cursor, int defaultIcon,
			boolean receiver) {
		item.initThumbnailImageView(cursor, defaultIcon, receiver);
	}

	/**
	 * Needs setItemsAdapter to have run first, since the adapter is read from the grid and cast
	 * without a check.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		((IItemsAdapter) gridView.getAdapter()).setCursor(cursor);
	}

	@Override
	public void notifyDataSetChanged() {
		// Unlike setCursor, this does nothing when no adapter has been set yet.
		IItemsAdapter adapter = (IItemsAdapter) gridView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setPlaceHolder(View emptyView) {
		gridView.setEmptyView(emptyView);
	}

	@Override
	public int getFirstVisiblePosition() {
		return gridView.getFirstVisiblePosition();
	}

	@Override
	public void navigateToPosition(int position) {
		// setSelection scrolls the grid so that this position is shown.
		gridView.setSelection(position);
	}

}
