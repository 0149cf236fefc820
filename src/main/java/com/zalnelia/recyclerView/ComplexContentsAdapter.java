/*
 * Adapts a ComplexContentsCursor to a RecyclerView list that can have an optional custom header
 * row before the cursor rows and an optional bottom padding row after them. getItemViewType maps
 * each adapter position to a ComplexViewType, and it moves the shared cursor to the matching row
 * as it does so. onCreateViewHolder builds a header, footer, content or padding view for that
 * type, and onBindViewHolder shifts the position by the header offset before
 * ComplexContentsHolder.bind fills the view. Stable ids are fixed numbers for non-content rows and
 * a hash of the source id for content rows. A new cursor is installed with swapCursor, and flags
 * set through the setters only show after the next rebind.
 */
package com.zalnelia.recyclerView;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnelia.R;
import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ComplexViewType;
import com.zalnelia.list.ComplexFooterView;
import com.zalnelia.list.ComplexHeaderView;
import com.zalnelia.list.ComplexPaddingView;
import com.zalnelia.list.MusicListItemView;
import com.zalnelia.list.MusicListItemsPresenter;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.list.ListItemMenuView;

import java.lang.ref.WeakReference;

public class ComplexContentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IComplexContentsAdapter {
    protected static final String TAG = "ComplexContentsAdapter";

    protected static final long ITEM_ID_MASK = 0xFFFF;

    /**
     * String resource shown on a non-custom TRACKS_HEADER; setHeaderTracksId replaces it without
     * redrawing.
     */
    private int headerTracksId = R.string.discovery_top_tracks_title;

    /**
     * Starts as an empty reference and is cleared on detach, so allowNotify receives null whenever
     * no RecyclerView is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    private ArtistInteractionListener mArtistInteractionListener;

    protected ComplexContentsCursor mComplexContentsCursor;

    private MusicListItemsPresenter mPresenter;

    private ComplexViewType mCustomHeaderType = ComplexViewType.NONE;

    private boolean mShowPlaceholder = false;
    private boolean mShowBottomPadding = false;

    private boolean mNoConnection = false;

    private View.OnClickListener mRetryClickListener = null;

    private ListItemMenuView.IMenuCallback mMenuCallback;

    private ItemsView.IItemsViewHolder mItemsViewHolder;

    /**
     * Protected so that instances come from createInstance, which IComplexContentsAdapter.askFor
     * looks up by name and calls through reflection.
     */
    protected ComplexContentsAdapter() {
        super();

        mPresenter = new MusicListItemsPresenter(PackageUtils.getAppContext());
        mArtistInteractionListener = new ArtistInteractionListener();

        // RecyclerView only accepts this before observers are registered, so it must run here,
        // before the adapter is attached to any view.
        setHasStableIds(true);
    }

    public static ComplexContentsAdapter createInstance() {
        return new ComplexContentsAdapter();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerViewRef = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerViewRef.clear();
    }

    /**
     * Gates only the notification sent from onCursorUpdated; redrawAllItems notifies without this
     * check.
     */
    protected boolean allowNotify() {
        return ViewUtils.checkView(recyclerViewRef.get());
    }

    /**
     * Pushes the current items view holder and menu callback into the shared listener on every
     * call, so each content holder created later picks up the latest values from the setters.
     */
    public ArtistInteractionListener getArtistInteractionListener() {
        mArtistInteractionListener.setItemsViewHolder(getItemsViewHolder());
        mArtistInteractionListener.setMenuCallback(getMenuCallback());

        return mArtistInteractionListener;
    }

    /**
     * Only stores the flag. A header shows the placeholder on its next bind, and only when it is
     * bound as the first row, which is always true for the custom header.
     */
    @Override
    public void showPlaceholder(boolean show) {
        if(mShowPlaceholder != show) {
            mShowPlaceholder = show;
        }
    }

    @Override
    public void setNoConnection(boolean noConnection) {
        mNoConnection = noConnection;
    }

    /**
     * Delegates to the synchronized internal version.
     */
    @Override
    public void showBottomPadding(boolean show, boolean notifyItemChanged) {
        internalShowBottomPadding(show, notifyItemChanged);
    }

    @Override
    public void setRetryClickListener(View.OnClickListener listener) {
        mRetryClickListener = listener;
    }

    /**
     * Counts cursor rows only, without the header or padding rows, and is 0 when no cursor is set.
     */
    @Override
    public int getCount() {
        return getContentsCursor() != null ? getContentsCursor().getCount() : 0;
    }

    /**
     * Adding or removing the padding row changes getItemCount by one. A caller passing
     * notifyChange false must trigger a redraw itself before the list lays out again.
     */
    synchronized protected void internalShowBottomPadding(boolean show, boolean notifyChange) {
        if(mShowBottomPadding != show) {
            mShowBottomPadding = show;

            if(notifyChange) {
                redrawAllItems();
            }
        }
    }

    private boolean isPlaceholderShown() {
        return mShowPlaceholder;
    }

    private boolean isNoConnection() {
        return mNoConnection;
    }


    private View.OnClickListener getRetryClickListener() {
        return mRetryClickListener;
    }

    /**
     * Any type outside CUSTOM_HEADER_TYPES, including unknown ints, becomes NONE and disables the
     * header. No notification is sent.
     */
    @Override
    public void setCustomHeader(int viewType) {
        ComplexViewType vt = ComplexViewType.fromInt(viewType);
        mCustomHeaderType = ComplexViewType.CUSTOM_HEADER_TYPES.contains(vt) ? vt : ComplexViewType.NONE;
    }

    @Override
    public void removeCustomHeader() {
        mCustomHeaderType = ComplexViewType.NONE;
    }

    public boolean isCustomHeaderEnabled() {
        return mCustomHeaderType != ComplexViewType.NONE;
    }

    public boolean isBottomPaddingShown() {
        return mShowBottomPadding;
    }

    @Override
    public void setMenuCallback(ListItemMenuView.IMenuCallback menuCallback) {
        mMenuCallback = menuCallback;

        if(mPresenter != null) {
            mPresenter.setMenuCallback(menuCallback);
        }
    }

    public ListItemMenuView.IMenuCallback getMenuCallback() {
        return mMenuCallback;
    }

    @Override
    public void setItemsViewHolder(ItemsView.IItemsViewHolder holder) {
        mItemsViewHolder = holder;
    }

    public ItemsView.IItemsViewHolder getItemsViewHolder() {
        return mItemsViewHolder;
    }

    /**
     * All header types share ComplexHeaderView and all footer types share ComplexFooterView. Only
     * CONTENT holders receive the shared presenter.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ComplexContentsHolder holder;
        ComplexViewType vt = ComplexViewType.fromInt(viewType);

        switch (vt) {
            case COMMON_HEADER:
            case TRACKS_HEADER:
            case ALBUMS_HEADER:
            case PLAYLIST_HEADER:
            case ARTIST_HEADER:
                holder = new ComplexContentsHolder(this, new ComplexHeaderView(parent.getContext(),
                        ComplexHeaderView.itemHeaderFixedHeight, ComplexHeaderView.itemHeaderWithPlaceholderFixedHeight), vt);
                break;

            case TRACKS_FOOTER:
            case ALBUMS_FOOTER:
            case PLAYLIST_FOOTER:
            case ARTIST_FOOTER:
                holder = new ComplexContentsHolder(this, new ComplexFooterView(parent.getContext(),
                    ComplexHeaderView.itemHeaderFixedHeight), vt);
                break;

            case CONTENT:
                holder = new ComplexContentsHolder(this, mPresenter, new MusicListItemView(parent.getContext(),
                MusicListItemView.itemContentFixedHeight), vt);
                break;

            case PADDING:
                holder = new ComplexContentsHolder(this, new ComplexPaddingView(parent.getContext()), vt);
                break;

            // Unknown types, including NONE returned by getItemViewType, still get a header view
            // with zero placeholder height; bind does nothing for them.
            default:
                Log.d(TAG, "Invalid viewType: " + viewType);
                holder = new ComplexContentsHolder(this, new ComplexHeaderView(parent.getContext(),
                        ComplexHeaderView.itemHeaderFixedHeight, 0), vt);
                break;
        }
        return holder;
    }

    /**
     * Converts an adapter position to a cursor row. With the header enabled, adapter position 3
     * becomes row 2, and the header itself becomes -1.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ComplexContentsHolder) holder, position - (isCustomHeaderEnabled() ? 1 : 0));
    }

    protected void onBindViewHolder(ComplexContentsHolder holder, int position) {
        if(isCustomHeaderEnabled() && position == -1) {
            // The header takes no cursor, and isFirst is true so the placeholder flag can apply.
            holder.bind(null, true);
        }
        else if(isBottomPaddingShown() && position == (mComplexContentsCursor.getCount() + (isCustomHeaderEnabled() ? 1 : 0))) {
            holder.bind(null, false);
        }
        else if(mComplexContentsCursor != null && mComplexContentsCursor.moveToPosition(position)) {
            // The cursor must sit on the row before bind reads it. Row 0 is flagged as first so a
            // header at the top of the data can show the placeholder.
            holder.bind(mComplexContentsCursor, position == 0);
        }
    }

    /**
     * Only content holders have a presenter to release.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        ((ComplexContentsHolder)holder).onViewRecycled();
    }

    @Override
    public void redrawAllItems() {
        notifyDataSetChanged();
    }

    /**
     * Example: 5 rows with both header and padding gives 7. With no cursor the count is 0, even
     * when a header is enabled.
     */
    @Override
    public int getItemCount() {
        return mComplexContentsCursor != null ? (mComplexContentsCursor.getCount()
                + (isCustomHeaderEnabled() ? 1 : 0)
                + (isBottomPaddingShown() ? 1 : 0)) : 0;
    }

    /**
     * Example with header and 5 rows: position 0 is the header, positions 1 to 5 are rows 0 to 4,
     * and position 6 is padding. As a side effect the cursor moves to the row, and NONE is
     * returned when that row can't be reached.
     */
    @Override
    public int getItemViewType(int position) {
        int itemViewType = ComplexViewType.NONE.getValue();

        if(isCustomHeaderEnabled() && (position == 0)) {
            itemViewType = mCustomHeaderType.getValue();
        }
        else if(isBottomPaddingShown() && position == (mComplexContentsCursor.getCount() + (isCustomHeaderEnabled() ? 1 : 0))) {
            itemViewType = ComplexViewType.PADDING.getValue();
        }
        else if(mComplexContentsCursor.moveToPosition(position - (isCustomHeaderEnabled() ? 1 : 0))) {
            itemViewType = mComplexContentsCursor.getViewType().getValue();
        }

        return itemViewType;
    }

    @Override
    public long getItemId(int position) {
        // -1 is returned when there is no cursor, the position is out of range, or the type is
        // NONE.
        long id = -1;
        // The adapter position is range-checked here, and getItemViewType moves the cursor with
        // the header offset.
        if((mComplexContentsCursor != null) && position >= 0 && position < getItemCount()) {
            ComplexViewType vt = ComplexViewType.fromInt(getItemViewType(position));

            // Non-content items get fixed ids above the 16-bit mask range
            switch (vt) {
                case TRACKS_HEADER:
                    id = 65536L;
                    break;
                case TRACKS_FOOTER:
                    id = 65537L;
                    break;
                case ALBUMS_HEADER:
                    id = 65538L;
                    break;
                case ALBUMS_FOOTER:
                    id = 65539L;
                    break;
                case PLAYLIST_HEADER:
                    id = 65540L;
                    break;
                case PLAYLIST_FOOTER:
                    id = 65541L;
                    break;
                case PADDING:
                    id = 65542L;
                    break;
                case COMMON_HEADER:
                    id = 65543L;
                    break;
                case ARTIST_HEADER:
                    id = 65544L;
                    break;
                case ARTIST_FOOTER:
                    id = 65545L;
                    break;
                case CONTENT:
                    // Relies on getItemViewType above having moved the cursor onto this row.
                    id = Math.abs(mComplexContentsCursor.getSourceId().hashCode());
                    break;
                case NONE:
                default:
                    break;
            }
        }

        return id;
    }

    /**
     * Plain cursors are wrapped in a new ComplexContentsCursor, so passing the same plain cursor
     * twice still counts as a change. Passing the installed wrapper again returns null and sends
     * no notification. The returned previous cursor is not closed here.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        ComplexContentsCursor complexContentsCursor = null;
        if(cursor instanceof ComplexContentsCursor) {
            complexContentsCursor = (ComplexContentsCursor)cursor;
        }
        else if(cursor != null) {
            complexContentsCursor = new ComplexContentsCursor(cursor);
        }

        final ComplexContentsCursor result;
        if(complexContentsCursor != mComplexContentsCursor) {
            result = mComplexContentsCursor;
            mComplexContentsCursor = complexContentsCursor;
            onCursorUpdated();
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Hook run after every real cursor change; it notifies only when allowNotify passes.
     */
    protected void onCursorUpdated() {
        final boolean allowNotify = allowNotify();
        Log.d(TAG, "Update cursor: " + (allowNotify ? "" : "NOT ") + "allow notification");
        if(allowNotify) {
            notifyDataSetChanged();
        }
    }


    @Override
    public ComplexContentsCursor getContentsCursor() {
        return mComplexContentsCursor;
    }

    /**
     * Forwards the footer's view type value; the click is ignored when no items view holder is
     * set.
     */
    private void onFooterClick(ComplexViewType vt) {
        if(getItemsViewHolder() != null) {
            getItemsViewHolder().onItemFooterSelected(vt.getValue());
        }
    }

    /**
     * Keeps a back reference to the adapter to read its flags while binding. The view type is
     * fixed when the holder is created.
     */
    protected static class ComplexContentsHolder extends RecyclerView.ViewHolder {
        protected ComplexContentsAdapter mComplexContentsAdapter;
        protected ComplexViewType mComplexViewType;
        protected MusicListItemsPresenter mPresenter;

        /**
         * One listener per holder; bindFooter installs it on footer views.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mComplexContentsAdapter.onFooterClick(mComplexViewType);
            }
        };

        ComplexContentsHolder(ComplexContentsAdapter complexContentsAdapter, View itemView, ComplexViewType vt) {
            super(itemView);

            mComplexContentsAdapter = complexContentsAdapter;
            mComplexViewType = vt;
            mPresenter = null;
        }

        /**
         * The presenter is shared by all content holders, and each new holder sets the same
         * listener object on it again.
         */
        ComplexContentsHolder(ComplexContentsAdapter complexContentsAdapter, MusicListItemsPresenter presenter, View itemView, ComplexViewType vt) {
            super(itemView);
            mComplexContentsAdapter = complexContentsAdapter;
            mComplexViewType = vt;
            mPresenter = presenter;

            mPresenter.setOnItemInteractionListener(mComplexContentsAdapter.getArtistInteractionListener());
        }

        /**
         * Header types ignore the cursor. The placeholder shows only when isFirst is true, and
         * CONTENT binds only when a cursor is given.
         */
        void bind(ComplexContentsCursor source, boolean isFirst) {
            switch (mComplexViewType) {
                case COMMON_HEADER:
                case TRACKS_HEADER:
                case ALBUMS_HEADER:
                case PLAYLIST_HEADER:
                case ARTIST_HEADER:
                    bindHeader(mComplexContentsAdapter.isCustomHeaderEnabled(), isFirst && mComplexContentsAdapter.isPlaceholderShown(),
                    mComplexContentsAdapter.isNoConnection());
                    break;

                case TRACKS_FOOTER:
                case ALBUMS_FOOTER:
                case PLAYLIST_FOOTER:
                case ARTIST_FOOTER:
                    bindFooter(source);
                    break;

                case CONTENT:
                    if(source != null) {
                        mPresenter.bind(this.itemView, source);
                    }
                    break;

                case PADDING:
                case NONE:
                default:
                    break;
            }
        }

        /**
         * Count is read only for a custom header. Example for TRACKS_HEADER: a custom header over
         * 3 rows shows the plural string for 3, over 0 rows the empty playlist text, and a
         * non-custom header shows headerTracksId.
         */
        void bindHeader(boolean isCustom, boolean shouldShowPlaceholder, boolean noConnection) {
            final int count = isCustom ? mComplexContentsAdapter.getCount() : 0;
            String text = null;
            if(this.itemView instanceof ComplexHeaderView) {
                switch (mComplexViewType) {
                    case COMMON_HEADER:
                        // no text at common header
                        break;

                    case TRACKS_HEADER:
                        text = isCustom ? (count > 0 ? PackageUtils.getAppContext().getResources().
                                getQuantityString(R.plurals.playlist_num_children, count, count) : PackageUtils.getString(R.string.empty_playlist)): PackageUtils.getString(mComplexContentsAdapter.headerTracksId);
                        break;

                    case ALBUMS_HEADER:
                        text = isCustom ? (count > 0 ? PackageUtils.getAppContext().getResources().
                                getQuantityString(R.plurals.artist_num_albums, count, count): PackageUtils.getString(R.string.empty_artist))  : PackageUtils.getString(R.string.tabs_albums);
                        break;

                    case PLAYLIST_HEADER:
                        text = isCustom ? (count > 0 ? PackageUtils.getAppContext().getResources().
                                getQuantityString(R.plurals.num_playlists, count, count) : PackageUtils.getString(R.string.no_playlists)) : PackageUtils.getString(R.string.tabs_playlists);
                        break;

                    case ARTIST_HEADER:
                        text = PackageUtils.getString(R.string.tabs_artists);
                        break;

                    default:
                        break;
                }
            }

            // Every header receives the retry listener, the placeholder state and the connection
            // mode; the text is null for COMMON_HEADER.
            ComplexHeaderView headerView = (ComplexHeaderView)this.itemView;
            headerView.setRetryClickListener(mComplexContentsAdapter.getRetryClickListener());
            headerView.updateHidden(text, shouldShowPlaceholder);
            headerView.setNoConnectionMode(noConnection);
        }

        /**
         * Chooses the text from the view type of the cursor's current row rather than the holder's
         * type. With a null cursor it falls back to the generic view more text.
         */
        void bindFooter(ComplexContentsCursor cursor) {
            if(this.itemView instanceof ComplexFooterView) {
                this.itemView.setOnClickListener(mOnClickListener);

                String text = null;

                if(cursor != null) {
                    switch (cursor.getViewType()) {
                        case TRACKS_FOOTER:
                            text = this.itemView.getContext().getString(R.string.view_more_tracks);
                            break;

                        case ALBUMS_FOOTER:
                            text = this.itemView.getContext().getString(R.string.view_more_albums);
                            break;

                        case PLAYLIST_FOOTER:
                            text = this.itemView.getContext().getString(R.string.view_more_playlists);
                            break;

                        case ARTIST_FOOTER:
                            text = this.itemView.getContext().getString(R.string.view_more_artists);
                            break;

                        default:
                            text = this.itemView.getContext().getString(R.string.view_more);
                            break;
                    }
                }
                else {
                    text = this.itemView.getContext().getString(R.string.view_more);
                }

                ((ComplexFooterView) this.itemView).setCustomText(text);
            }
        }

        /**
         * Lets the presenter release what it bound to the view before the holder is reused.
         */
        void onViewRecycled() {
            if(mPresenter != null) {
                mPresenter.onViewRecycled(this.itemView);
            }
        }
    }

    @Override
    public void setHeaderTracksId(int resId) {
        headerTracksId = resId;
    }
}
