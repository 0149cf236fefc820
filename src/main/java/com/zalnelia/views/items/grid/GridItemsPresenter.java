/*
 * Builds the GridView for a contents listing, with or without pinned section headers, and binds
 * each row of a ContentsCursor onto a GridItemView. The interaction listener is held weakly and
 * looked up again at each use, so binding, clicks, menu taps and scroll-triggered loading all do
 * nothing once it is gone. bind asks the listener for selection, highlight, menu visibility and
 * thumbnail policy. It then wires click and long-click handlers that call back into the listener
 * with the position and ids captured at bind time. Scrolling to the last item asks the listener
 * for the next page of data.
 */
package com.zalnelia.views.items.grid;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.client.CloudFile;
import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GroupedContentsCursor;
import com.zalnelia.core.Utils;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UiBugsFixer;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.views.GroupHeaderView;
import com.zalnelia.views.items.FavouritesBinder;
import com.zalnelia.views.items.IItemsAdapter;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.list.ListItemMenuView;
import com.zalnelia.views.items.sectioned.ContentsSectionedGridAdapter;

import java.lang.ref.WeakReference;

public class GridItemsPresenter implements IItemsPresenter {

    private final GridView gridView;
    private boolean headersEnabled;
    private WeakReference<OnItemInteractionListener> onItemInteractionListener;
    /**
     * The current user's id is read once at construction and compared with folder owners to choose
     * shared folder icons.
     */
    private String mUserId;

    public GridItemsPresenter(Context context, boolean headersEnabled) {
        this.headersEnabled = headersEnabled;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gridView =
                (GridView) inflater.inflate(headersEnabled ? R.layout.view_items_grid_pinned : R.layout.view_items_grid,
                        null);

        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // N/A
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last item is visible when the first visible index plus the visible count
                // reaches the total. For example, 10 + 6 == 16 triggers loading, while an empty
                // grid (0 + 0 == 0) is excluded by the count check. onScroll is delivered
                // repeatedly, so showLoadNextData can be requested more than once while the end
                // stays in view.
                boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
                if (loadMore && totalItemCount > 0) {
                    if (getItemInteractionListener() != null) {
                        getItemInteractionListener().showLoadNextData();
                    }
                }
            }
        };

        gridView.setOnScrollListener(scrollListener);

        UiBugsFixer.fixGridViewWithBottomPadding(gridView, scrollListener);

        mUserId = UserUtils.getUserId();
    }

    /**
     * Returns null both when no listener was set and when the weakly held one has been collected,
     * so callers check again on every use.
     */
    private OnItemInteractionListener getItemInteractionListener() {
        return onItemInteractionListener != null ? onItemInteractionListener.get() : null;
    }

    private Context getContext() {
        return gridView.getContext();
    }

    @Override
    public View getItemsView() {
        return gridView;
    }

    @Override
    public View createItemView() {
        GridItemView itemView = new GridItemView(gridView.getContext());
        // MATCH_PARENT layout params let the tile fill its grid cell; GridItemView then makes it
        // square from the width.
        itemView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
        return itemView;
    }

    @Override
    public void bind(View view, ContentsCursor cursor) {

        // Without a listener the view keeps whatever state it had from its previous binding.
        if (getItemInteractionListener() == null) {
            return;
        }

        boolean selected, infected;
        // Position and ids are read now and captured by the lambdas below, so clicks report the
        // row this view was bound to even after the cursor moves.
        final int position = cursor.getPosition();
        final GridItemView itemView = (GridItemView) view;
        String sourceId, parentId;

        parentId = cursor.getParentId();
        sourceId = cursor.getSourceId();

        itemView.setTag(R.id.tag_source_id, cursor.getSourceId());

        boolean file = cursor.isFile();
        // This stores the file/folder tag that the tile's favourite image is chosen from.
        itemView.setIsFile(file);

        selected = getItemInteractionListener().isSelected(cursor.getParentId(), cursor.getSourceId(),
                file);
        infected = CloudFile.isInfected(cursor.getVirusScanResult());

        itemView.setTitle(cursor.getName());
        // setInfected also reapplies the ready state, so the title style reflects infection before
        // the local state and favourites are bound.
        itemView.setInfected(infected);

        setThumbnail(itemView, cursor);

        itemView.setOverflowButtonVisible(getItemInteractionListener().menuVisible());
        itemView.setOnOverflowButtonClick(v -> {
            if (getItemInteractionListener() != null) {
                getItemInteractionListener().onMenuClicked(position, itemView.getMenuAnchor());
            }
        });

        // Must come before setSelected and setHighlighted below, because the unhighlighted
        // bottom-bar colour depends on the local flag. It also replaces the opacity setReady gave
        // the thumbnail and icon.
        itemView.setLocalFile(cursor.isLocalFile());

        FavouritesBinder.bind(itemView, cursor);

        // A tap toggles selection when multi-select mode is on or the item counts as selectable,
        // and the checkbox flips only if the listener accepts the toggle; otherwise the tap opens
        // the item. Tiles that are not ready lose any click listener left from a previous binding.
        if (itemView.isReady()) {
            itemView.setOnClickListener(v -> {
                if (getItemInteractionListener() != null) {
                    if (getItemInteractionListener().multiSelectModeOn()
                            || getItemInteractionListener().isItemSelectable(sourceId, file)) {
                        if (getItemInteractionListener().toggleSelection(parentId, sourceId, file)) {
                            itemView.toggleSelection();
                        }
                    } else {
                        getItemInteractionListener().onItemSelected(itemView, position, sourceId);
                    }
                }
            });
        } else {
            if (itemView.hasOnClickListeners()) {
                itemView.setOnClickListener(null);
            }
        }

        // setSelected already highlights a selected item, so the listener's highlight state is
        // consulted only for unselected ones.
        itemView.setSelected(selected);

        if (!selected) {
            itemView.setHighlighted(getItemInteractionListener().isHighlighted(sourceId, file));
        }

        // A long press toggles selection only when multi-select is enabled and the item is ready,
        // and it always returns true so the press is consumed.
        if (itemView.isReady()) {
            if (getItemInteractionListener().multiSelectEnabled()) {
                itemView.setOnLongClickListener(v -> {
                    if (getItemInteractionListener() != null) {
                        if (getItemInteractionListener().toggleSelection(parentId, sourceId, file)) {
                            itemView.toggleSelection();
                        }
                    }
                    return true;
                });
            }
        } else {
            itemView.setOnLongClickListener(null);
        }

        // The menu anchor carries the same file/folder tag that is given to the favourite button.
        itemView.getMenuAnchor().setTag(file ? TAG_FILE : TAG_FOLDER);
    }


    @Override
    public View createHeaderView() {
        return new GroupHeaderView(getContext());
    }

    /**
     * The header cursor is ignored, so every header is a plain GroupHeaderView.
     */
    @Override
    public View createHeaderView(ViewGroup parent, ComplexContentsCursor headerCursor) {
        return createHeaderView();
    }

    @Override
    public void bindHeader(View view, ComplexContentsCursor cursor) {
        // N/A
    }

    @Override
    public void bindHeader(View view, GroupedContentsCursor cursor) {
        ((GroupHeaderView) view).setTitle(cursor.getName());
    }

    @Override
    public void onViewRecycled(View view) {

    }

    @Override
    public void setMenuCallback(ListItemMenuView.IMenuCallback callback) {

    }

    @Override
    public void setOnItemInteractionListener(OnItemInteractionListener onItemInteractionListener) {
        // A null listener clears the reference instead of wrapping null.
        if (onItemInteractionListener != null) {
            this.onItemInteractionListener = new WeakReference<>(onItemInteractionListener);
        } else {
            this.onItemInteractionListener = null;
        }
    }

    @Override
    public void setItemsAdapter(IItemsAdapter adapter) {
        // With headers, the adapter must be a ContentsAdapter. It is wrapped in a sectioned
        // adapter whose sections come from its grouped cursor, and the grid is handed over before
        // the sections are computed. Tapping a section header reports an empty string to the
        // listener.
        if (headersEnabled) {

            ContentsAdapter contentsAdapter = (ContentsAdapter) adapter;
            ContentsSectionedGridAdapter headersAdapter =
                    new ContentsSectionedGridAdapter(getContext(), contentsAdapter,
                            (section, sectionCursor) -> {
                                if (headersEnabled) {
                                    if (getItemInteractionListener() != null) {
                                        getItemInteractionListener().onItemHeaderSelected("");
                                    }
                                }
                            }
                    );
            headersAdapter.setGridView(gridView);
            headersAdapter.updateSections(contentsAdapter.getGroupedContentsCursor());

            gridView.setAdapter(headersAdapter);
        } else {
            gridView.setAdapter(adapter);
        }
    }

    private void setThumbnail(GridItemView itemView, ContentsCursor cursor) {
        String mimeType = cursor.getMimeType();
        int iconResId = Utils.getImageForMimeType(mimeType, cursor.getName());

        // Folders get an icon based on access. A folder counts as shared when it has members, or
        // when it has none but a known owner differs from the current user. For example, access
        // "private" with no members, owner "u2" and current user "u1" gives folder_private_shared.
        // Access other than "public" or "private" falls back to the generic icon for the mime type
        // alone.
        if ("inode/directory".equals(mimeType)) {
            String pubPrivIndication = cursor.getAccess();
            String ownerId = cursor.getOwnerId();
            boolean has_other_member = false;
            if (!cursor.hasMembers()) {
                if ((mUserId != null) &&
                        (ownerId != null) &&
                        !StringUtils.equals(ownerId, mUserId)) {
                    has_other_member = true;
                }
            } else {
                has_other_member = true;
            }

            if ("public".equals(pubPrivIndication)) {
                iconResId = has_other_member ? R.drawable.folder_public_shared : R.drawable.folder_public;
            } else if ("private".equals(pubPrivIndication)) {
                iconResId = has_other_member ? R.drawable.folder_private_shared : R.drawable.folder_private;
            } else {
                iconResId = Utils.getImageForMimeType(mimeType);
            }
        }

        // The icon is always set up first; the thumbnail replaces it only when the listener asks
        // for thumbnails and the mime type supports a preview.
        itemView.initThumbnailImageView(cursor, iconResId);

        if (getItemInteractionListener() != null && getItemInteractionListener().loadThumbnails()) {
            if (showPreviewForMimeType(mimeType)) {
                itemView.downloadOrShowThumbnail();
            }
        }
    }

    private boolean showPreviewForMimeType(String mimeType) {
        // Image and video types of any subtype, and PDF, get previews; a null mime type never
        // does.
        return mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/")
                || mimeType.equals("application/pdf"));
    }

    /**
     * Requires setItemsAdapter to have run, and the installed adapter, including the sectioned
     * one, to be an IItemsAdapter.
     */
    @Override
    public void setCursor(Cursor cursor) {
        ((IItemsAdapter) gridView.getAdapter()).setCursor(cursor);
    }

    @Override
    public void notifyDataSetChanged() {
        IItemsAdapter adapter = ((IItemsAdapter) gridView.getAdapter());
        // Unlike setCursor, this tolerates a grid with no adapter yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setPlaceHolder(View view) {
        gridView.setEmptyView(view);
    }

    @Override
    public int getFirstVisiblePosition() {
        return gridView.getFirstVisiblePosition();
    }

    @Override
    public void navigateToPosition(int position) {
        // Scrolls the grid so the given position is shown.
        gridView.setSelection(position);
    }
}
