/*
 * Hosts a swappable list or grid of items in a frame, together with a progress area, a placeholder
 * and two swipe-to-refresh layouts, one for the content and one for the empty placeholder. The
 * item view comes from a presenter fetched for the current view mode, and the adapter is linked to
 * that presenter. A single interaction listener answers the presenter's per-item questions from
 * this view's fields and forwards clicks, menu requests and selections to an outer holder.
 * Changing the view mode or restoring saved state rebuilds the presenter and relinks the menu
 * callback and adapter. Selection lives in a SelectedItems set and a choice mode kept in step with
 * it, and the media player receiver triggers a redraw while the view is attached.
 */
package com.zalnelia.views.items;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnelia.SelectedItems;
import com.zalnelia.controllers.AppPropsController_;
import com.zalnelia.controllers.ItemInteractionController;
import com.zalnelia.controllers.LibraryController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.runnable.RunnableOnActivity;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.EmptyViewSwipeRefreshLayout;
import com.zalnelia.views.PlaceholderView;
import com.zalnelia.views.items.list.ListItemMenuView;

public class ItemsView extends FrameLayout {
    /**
     * Tracks whether multi-selection is active; toggleSelection switches it to MULTIPLE_CHOICE
     * while any item is selected and back to NONE when the set empties.
     */
    private ChoiceMode choiceMode = ChoiceMode.NONE;

    /**
     * Passed to the presenter factory in initPresenter, so each value decides which presenter and
     * item view are shown; the view starts in LIST.
     */
    public enum ViewMode {
        UNDEFINED,
        LIST,
        GRID,
        SECTIONED_LIST,
        SECTIONED_GRID
    }

    public enum ChoiceMode {
        MULTIPLE_CHOICE,
        NONE
    }

    /**
     * Outer receiver of item events and source of per-item decisions; when none is set, the
     * interaction listener falls back to fixed answers such as false, 0 or true.
     */
    public interface IItemsViewHolder {
        boolean allowMultipleSelection(String sourceId, boolean isFile);

        boolean showProgress(String sourceId, boolean isFile);

        long showContentLoading(String sourceId, boolean isFile);

        boolean showFavouritesButton(int position);

        void onItemSelected(View view, int position);

        void onItemButtonClicked(View view, int position, boolean isFile, String sourceId, int buttonId);

        void onItemProgressCancelled(int position);

        void onItemFooterSelected(int viewType);

        void onItemHeaderSelected(String header);
    }

    private IItemsViewHolder itemsViewHolder;
    private IItemsPresenter itemsPresenter;
    private IDataProvider dataProvider;
    private IChoiceModeChangeListener choiceModeChangeListener;
    private LinearLayout progressLayout;
    private PlaceholderView placeHolder;
    private FrameLayout itemsContainer;
    private IItemsAdapter itemsAdapter;
    private ViewMode viewMode = ViewMode.LIST;
    private IItemsPresenter.CachingProgress showCachingProgress;
    private ListItemMenuView.IMenuCallback menuCallback;
    private boolean useSearchTable;

    /**
     * The two refresh layouts share one refresh listener and one enabled state, and setPlaceHolder
     * keeps exactly one of them visible at a time.
     */
    private EmptyViewSwipeRefreshLayout mSwipeRefreshContentLayout;
    private SwipeRefreshLayout mSwipeRefreshEmptyLayout;
    private boolean showProgressOnEmptyData = true;
    private boolean loadThumbnails = true;
    private boolean showFoldersChildrenCount = true;
    /**
     * Selected entries keyed by parent id, source id and file flag; captured in the saved instance
     * state and emptied by clearChoiceMode.
     */
    private SelectedItems selectedItems = new SelectedItems();
    private boolean menuVisible = true;
    private boolean highlightSelectedItem = false;
    /**
     * Source id of the last item picked; with highlightSelectedItem set, only a file with this
     * exact id is drawn highlighted.
     */
    private String selectedItemSourceId;
    private boolean areFilesSelectable = false;
    private boolean ignoreLocalContentMark = false;

    /**
     * One callback object handed to every presenter this view creates; it reads this view's
     * current fields on each call, so setter changes take effect at the next redraw.
     */
    private final IItemsPresenter.OnItemInteractionListener onItemInteractionListener = new IItemsPresenter.OnItemInteractionListener() {

        @Override
        public void onItemSelected(View v, int position, String sourceId) {
            // Stored before forwarding so the highlight moves to the tapped item; the setter
            // redraws only when the id actually changes.
            setSelectedItemSourceId(sourceId);
            if (itemsViewHolder != null) {
                itemsViewHolder.onItemSelected(v, position);
            }
        }

        @Override
        public void onItemButtonClicked(View view, int position, boolean isFile, String sourceId, int buttonId) {
            if (itemsViewHolder != null) {
                itemsViewHolder.onItemButtonClicked(view, position, isFile, sourceId, buttonId);
            }
        }

        @Override
        public IItemsPresenter.CachingProgress showFavouriteCachingProgress() {
            return showCachingProgress;
        }

        @Override
        public boolean showFavouritesButton(int position) {
            if (itemsViewHolder != null) {
                return itemsViewHolder.showFavouritesButton(position);
            }
            // Without a holder the favourites button defaults to shown.
            return true;
        }

        @Override
        public void onMenuClicked(final int position, final View anchorView) {
            // Posted to the UI thread through a runnable bound to the parent activity;
            // menuCallback is read when it runs, so a callback cleared in between means no menu
            // appears.
            Executor.runInUIThreadAsync(new RunnableOnActivity(ViewUtils.getParentActivity(ItemsView.this)) {
                @Override
                public void run(Activity activity) {
                    if (menuCallback != null) {
                        PopupMenu popup = new PopupMenu(ItemsView.this.getContext(), anchorView);
                        menuCallback.onCreateItemMenu(position, popup.getMenu());
                        // Menu item clicks are routed back with the position captured when the
                        // menu was built, so the callback builds and handles the menu for the same
                        // row.
                        popup.setOnMenuItemClickListener(item -> menuCallback.onItemMenuSelected(position, item.getItemId()));
                        popup.show();
                    }
                }
            });

        }

        @Override
        public boolean useSearchTableForThumbnails() {
            return useSearchTable;
        }

        @Override
        public boolean menuVisible() {
            // Row menus are hidden throughout multi-selection even when menuVisible is true.
            return menuVisible && choiceMode == ChoiceMode.NONE;
        }

        @Override
        public void onCancelledProgress(int position) {
            if (itemsViewHolder != null) {
                itemsViewHolder.onItemProgressCancelled(position);
            }
        }

        @Override
        public boolean showLoadNextData() {
            // Asks the provider whether more data is coming; with no provider the answer is false.
            return dataProvider != null && dataProvider.onNextDataRequested();
        }

        @Override
        public boolean loadThumbnails() {
            return loadThumbnails;
        }

        @Override
        public boolean showFoldersChildrenCount() {
            return showFoldersChildrenCount;
        }

        @Override
        public boolean multiSelectEnabled() {
            // Multi-selection counts as enabled only while a choice-mode listener is set, which
            // onDetachedFromWindow clears.
            return choiceModeChangeListener != null;
        }

        @Override
        public boolean isSelected(String parentId, String sourceId, boolean isFile) {
            return selectedItems.isSelected(parentId, sourceId, isFile);
        }

        @Override
        public boolean isHighlighted(String sourceId, boolean isFile) {
            // Highlighting applies to files only; a folder never matches, even one with the same
            // id.
            return highlightSelectedItem && isFile && sourceId.equals(selectedItemSourceId);
        }

        @Override
        public boolean showProgress(String sourceId, boolean isFile) {
            return itemsViewHolder != null && itemsViewHolder.showProgress(sourceId, isFile);
        }

        @Override
        public long showContentLoading(String sourceId, boolean isFile) {
            // Zero is returned when no holder is set.
            return (itemsViewHolder != null) ? itemsViewHolder.showContentLoading(sourceId, isFile) : 0;
        }

        @Override
        public boolean toggleSelection(String parentId, String sourceId, boolean isFile) {
            // The holder decides whether this item may be selected; with no holder, selection is
            // refused and nothing changes.
            if (allowSelection(sourceId, isFile)) {
                selectedItems.toggleSelection(parentId, sourceId, isFile);
                // Choice mode follows the set: deselecting the only selected file empties it and
                // returns to NONE, while selecting a first file switches to MULTIPLE_CHOICE;
                // setChoiceMode reports only real mode changes, and onChoicesChanged is sent on
                // every toggle that leaves the set non-empty.
                if (selectedItems.isEmpty()) {
                    setChoiceMode(ChoiceMode.NONE);
                } else {
                    setChoiceMode(ChoiceMode.MULTIPLE_CHOICE);
                    if (choiceModeChangeListener != null) {
                        choiceModeChangeListener.onChoicesChanged();
                    }
                }
                // Redraws every row so check marks and menu visibility reflect the new selection
                // and mode.
                itemsAdapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }

        @Override
        public boolean multiSelectModeOn() {
            return choiceMode == ChoiceMode.MULTIPLE_CHOICE;
        }

        // Only files can be selectable, and only after setClickOnFileStartsMultiselect(true);
        // sourceId does not affect the result.
        @Override
        public boolean isItemSelectable(String sourceId, boolean isFile) {
            return areFilesSelectable && isFile;
        }

        @Override
        public boolean allowSelection(String sourceId, boolean isFile) {
            if (itemsViewHolder != null) {
                return itemsViewHolder.allowMultipleSelection(sourceId, isFile);
            }
            return false;
        }

        @Override
        public void onItemHeaderSelected(String header) {
            if (itemsViewHolder != null) {
                itemsViewHolder.onItemHeaderSelected(header);
            }
        }
    };
    /**
     * Any message this receiver gets triggers a redraw; it is registered while attached and
     * replaced after a detach.
     */
    private MediaPlayerService.MediaPlayerReceiver mediaPlayerReceiver = new MediaPlayerService.MediaPlayerReceiver((context, intent) -> notifyDataChanged());

    public ItemsView(Context context) {
        super(context);
        init(context);
    }

    public ItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Unlinks this view from its collaborators: clearing the menu callback also clears it on the
     * presenter, and setItemsAdapter(null) unlinks the current adapter from the presenter before
     * the listener is removed from it.
     */
    public void reset() {
        setMenuCallback(null);
        setItemsViewHolder(null);
        setItemsAdapter(null);
        resetPresenter();
    }

    public void setItemsViewHolder(IItemsViewHolder holder) {
        itemsViewHolder = holder;
    }


    public void setMenuCallback(ListItemMenuView.IMenuCallback menuCallback) {
        this.menuCallback = menuCallback;
        // Relies on a presenter, which init creates before any public setter can be called.
        itemsPresenter.setMenuCallback(menuCallback);
    }

    public void setMenuVisible(boolean menuVisible) {
        this.menuVisible = menuVisible;
    }

    public void setShowCachingProgress(IItemsPresenter.CachingProgress showCachingProgress) {
        this.showCachingProgress = showCachingProgress;
    }

    private void init(Context context) {
        // Created before inflation; viewMode already holds LIST from its field initialiser here,
        // and the presenter's view is only added once itemsContainer is found below.
        initPresenter();
        inflate(context, R.layout.view_items, this);
        mSwipeRefreshContentLayout = findViewById(R.id.content_refresh);
        mSwipeRefreshEmptyLayout = findViewById(R.id.empty_refresh);
        progressLayout = findViewById(R.id.progress_layout);
        placeHolder = findViewById(R.id.placeholderLayout);
        itemsContainer = findViewById(R.id.items_container);

        // Both pull-to-refresh gestures start disabled until setSwipeToRefreshEnabled turns them
        // on.
        mSwipeRefreshContentLayout.setEnabled(false);
        mSwipeRefreshContentLayout.setColorSchemeResources(
                R.color.swipe_refresh_color1,
                R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3,
                R.color.swipe_refresh_color4
        );
        mSwipeRefreshEmptyLayout.setEnabled(false);
        mSwipeRefreshEmptyLayout.setColorSchemeResources(
                R.color.swipe_refresh_color1,
                R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3,
                R.color.swipe_refresh_color4
        );
        updatePresenterView();
    }

    private void initPresenter() {
        // Each call fetches a presenter for the current viewMode and wires the shared listener
        // into it, replacing the previous presenter reference.
        itemsPresenter = AppPropsController_.getInstance_(getContext()).getItemsPresenter(getContext(), viewMode);
        itemsPresenter.setOnItemInteractionListener(onItemInteractionListener);
    }

    private void resetPresenter() {
        if (itemsPresenter != null) {
            itemsPresenter.setOnItemInteractionListener(null);
            itemsPresenter.setMenuCallback(null);
        }
    }

    private void updatePresenterView() {
        // Removes whatever view an earlier presenter put here so only the current presenter's view
        // is shown.
        itemsContainer.removeAllViews();
        itemsContainer.addView(itemsPresenter.getItemsView());
    }

    public void setItemsAdapter(IItemsAdapter adapter) {
        // Unlinks the previous adapter first, so an adapter that is replaced, or passed again by
        // update, is not left pointing at an earlier presenter.
        if (itemsAdapter != null) {
            itemsAdapter.setItemsPresenter(null);
        }
        this.itemsAdapter = adapter;
        if (adapter != null) {
            // Linked in both directions, then the progress area is re-evaluated against the new
            // adapter's item count.
            adapter.setItemsPresenter(itemsPresenter);
            itemsPresenter.setItemsAdapter(adapter);
            updateProgressBar();
        }
    }

    public IItemsAdapter getItemsAdapter() {
        return itemsAdapter;
    }


    /**
     * The listener is notified only when the mode actually changes, so further selections while in
     * MULTIPLE_CHOICE do not fire onChoiceModeChanged again.
     */
    private void setChoiceMode(ChoiceMode choiceMode) {
        ChoiceMode oldChoiceMode = this.choiceMode;
        this.choiceMode = choiceMode;
        if (oldChoiceMode != choiceMode) {
            if (choiceModeChangeListener != null) {
                choiceModeChangeListener.onChoiceModeChanged(choiceMode);
            }
        }
    }

    public ChoiceMode getChoiceMode() {
        return choiceMode;
    }


    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        // No-op for the current mode; otherwise the presenter and its view are rebuilt.
        if (viewMode != this.viewMode) {
            this.viewMode = viewMode;
            update();
        }
    }

    /**
     * Order matters: the new presenter must exist and sit in the container before the menu
     * callback and adapter are pushed into it.
     */
    private void update() {
        initPresenter();
        updatePresenterView();
        setMenuCallback(menuCallback);
        setItemsAdapter(itemsAdapter);
    }


    public void setProgressView(View v) {
        progressLayout.removeAllViews();
        progressLayout.addView(v);
    }

    public void setSwipeToRefreshEnabled(boolean isEnabled) {
        mSwipeRefreshContentLayout.setEnabled(isEnabled);
        mSwipeRefreshEmptyLayout.setEnabled(isEnabled);
    }

    public void setRefreshing(boolean isRefreshing) {
        // A spinner is shown only on a layout that is enabled; for example setRefreshing(true)
        // while swipe is disabled leaves both spinners off.
        mSwipeRefreshContentLayout.setRefreshing(isRefreshing && mSwipeRefreshContentLayout.isEnabled());
        mSwipeRefreshEmptyLayout.setRefreshing(isRefreshing && mSwipeRefreshEmptyLayout.isEnabled());
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshContentLayout.setOnRefreshListener(listener);
        mSwipeRefreshEmptyLayout.setOnRefreshListener(listener);
    }

    public void navigateToPosition(int position) {
        this.itemsPresenter.navigateToPosition(position);
    }

    public void setCursor(Cursor cursor) {
        // Ignored until a presenter exists.
        if (itemsPresenter != null) {
            itemsPresenter.setCursor(cursor);
            // Only a non-empty cursor hides the placeholder; a null or empty cursor leaves it as
            // it was.
            if (cursor != null && cursor.getCount() > 0) {
                hidePlaceholder();
            }
            // The progress area is judged by the adapter's count, not by the cursor's.
            updateProgressBar();
        }
    }

    public void setUseSearchTable(boolean useSearchTable) {
        this.useSearchTable = useSearchTable;
    }

    public void setSelectedItemSourceId(String sourceId) {
        // Redraws only on an actual change, so repeated taps on the same item do not post
        // refreshes.
        if (!StringUtils.equals(selectedItemSourceId, sourceId)) {
            selectedItemSourceId = sourceId;
            notifyDataChanged();
        }
    }

    public void notifyDataChanged() {
        // Posted asynchronously to the UI thread, so callers on any thread can use it; the
        // presenter is checked when the task runs, not when it is posted.
        Executor.runInUIThreadAsync(() -> {
            if (itemsPresenter != null) {
                itemsPresenter.notifyDataSetChanged();
            }
        });
    }

    public void setDataProvider(IDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setShowProgressOnEmptyData(boolean showProgressOnEmptyData) {
        this.showProgressOnEmptyData = showProgressOnEmptyData;
        updateProgressBar();
    }

    private void updateProgressBar() {
        // Visible only when there is no adapter or it has no items, and showProgressOnEmptyData is
        // true; an adapter with 3 items hides it, and so does a null adapter with the flag false.
        ViewUtils.setVisible(progressLayout, (itemsAdapter == null || itemsAdapter.getCount() == 0) && showProgressOnEmptyData);
    }


    public void setLoadThumbnails(boolean loadThumbnails) {
        this.loadThumbnails = loadThumbnails;
    }

    public void setShowFoldersChildrenCount(boolean showFoldersChildrenCount) {
        this.showFoldersChildrenCount = showFoldersChildrenCount;
    }

    public void setChoiceModeChangeListener(IChoiceModeChangeListener choiceModeChangeListener) {
        this.choiceModeChangeListener = choiceModeChangeListener;
    }

    public SelectedItems getSelectedItems() {
        return selectedItems;
    }

    public void clearChoiceMode() {
        // Sets the mode field directly, so unlike toggleSelection this does not call the
        // choice-mode listener.
        selectedItems.clear();
        choiceMode = ChoiceMode.NONE;
        if (itemsAdapter != null) {
            itemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle outState = new Bundle();
        // The fields are captured in a State stored under a fixed key in a Bundle;
        // onRestoreInstanceState reads the same key back.
        ItemsView.State state = new ItemsView.State(super.onSaveInstanceState(), this);
        outState.putParcelable(ItemsView.State.STATE, state);
        return outState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable savedState = bundle.getParcelable(ItemsView.State.STATE);
            // Restoring rebuilds the presenter for the saved view mode before the superclass
            // receives its own saved part.
            if (savedState != null && savedState instanceof ItemsView.State) {
                ItemsView.State myState = (ItemsView.State) savedState;
                myState.restore(this);
                super.onRestoreInstanceState(myState.getSuperState());
                return;
            }
        }
        // Anything else, including a missing or unrecognised state, is handed to the superclass as
        // empty.
        super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
    }

    /**
     * Carries the selection set, choice mode, view mode and highlighted source id from save to
     * restore.
     */
    protected static class State extends View.BaseSavedState {

        private static final String STATE = "ItemsView.STATE";
        private final SelectedItems selectedItems;
        private final ChoiceMode choiceMode;
        private final ViewMode viewMode;
        private final String selectedItemSourceId;

        public State(Parcelable superState, ItemsView view) {
            super(superState);
            this.selectedItems = view.selectedItems;
            this.choiceMode = view.choiceMode;
            this.viewMode = view.viewMode;
            this.selectedItemSourceId = view.selectedItemSourceId;
        }

        public void restore(ItemsView view) {
            view.selectedItems = this.selectedItems;
            view.choiceMode = this.choiceMode;
            view.viewMode = this.viewMode;
            view.selectedItemSourceId = this.selectedItemSourceId;

            // Rebuilds so the restored view mode gets a matching presenter, with the adapter and
            // menu callback relinked to it.
            view.update();
        }
    }

    public void showGreetingLayout() {
        // Only when the progress area is not shown: the image inside the default empty view is
        // hidden and that view is given to the presenter as its empty view.
        if (progressLayout.getVisibility() != VISIBLE) {
            View defaultEmptyView = findViewById(android.R.id.empty);
            ImageView image = findViewById(R.id.listEmptyImage);
            ViewUtils.setVisible(image, false);
            itemsPresenter.setPlaceHolder(defaultEmptyView);
        }
    }

    public void hidePlaceholder() {
        // An image resource of 0 is what switches the placeholder off and brings back the content
        // layout.
        setPlaceHolder(0, 0, 0, 0, null);
    }

    public void setPlaceHolderShareWithMe(OnClickListener clickListener) {
        setPlaceHolder(R.drawable.placehldrs_sharedwme, 0, R.string.placeholder_shared_with_me_additional, R.string.invite_friends, clickListener);
    }


    public void setPlaceHolderMyForshared(OnClickListener listener) {
        setPlaceHolder(R.drawable.placehldrs_my_files, 0, R.string.placeholder_create_playlist, R.string.btn_create_play_list, listener);
    }

    public void setPlaceHolder(int imageRes, int titleRes, int textRes) {
        setPlaceHolder(imageRes, titleRes, textRes, 0, 0, 0, null);
    }

    /**
     * The title is chosen by category, falling back to a generic empty-library title for any other
     * category.
     */
    public void setPlaceHolder(LibraryController.LibraryCategory libCat, String globalSearchQuery, View.OnClickListener clickListener) {
        int titleId;
        switch (libCat) {
            case MY_DEVICE:
                titleId = R.string.placeholder_empty_library_device;
                break;
            case TRACKS:
                titleId = R.string.placeholder_empty_library_tracks;
                break;
            case ALBUMS:
                titleId = R.string.placeholder_empty_library_albums;
                break;
            case ARTISTS:
                titleId = R.string.placeholder_empty_library_artists;
                break;
            default:
                titleId = R.string.placeholder_empty_library;
        }
        // The global-search button and its listener are kept only for a non-empty query; for
        // example, an empty query gives button 0 and a null listener.
        boolean showButton = StringUtils.isNotEmpty(globalSearchQuery);
        int button = showButton ? R.string.placeholder_action_global_search : 0;
        clickListener = showButton ? clickListener : null;
        setPlaceHolder(R.drawable.placehldrs_library, titleId, 0, 0, 0, button, clickListener);
    }

    /**
     * Works like the seven-argument form below with both hint resources passed as 0.
     */
    public void setPlaceHolder(int imageRes, int titleRes, int textRes, int buttonRes, OnClickListener clickListener) {
        View defaultEmptyView = findViewById(android.R.id.empty);
        // A zero image means hide: the empty refresh layout goes away and the content layout
        // returns; otherwise the reverse.
        if (imageRes == 0) {
            ViewUtils.setVisible(mSwipeRefreshEmptyLayout, false);
            ViewUtils.setVisible(mSwipeRefreshContentLayout, true);
            placeHolder.hide();
        } else {
            String title = null;
            if (titleRes != 0) {
                title = getContext().getString(titleRes);
            }
            String text = null;
            if (textRes != 0) {
                text = getContext().getString(textRes);
            }
            placeHolder.show(imageRes, title, text, 0, 0, buttonRes, clickListener);
            ViewUtils.setVisible(mSwipeRefreshEmptyLayout, true);
            ViewUtils.setVisible(mSwipeRefreshContentLayout, false);
        }
        itemsPresenter.setPlaceHolder(defaultEmptyView);
    }

    public void setPlaceHolder(int imageRes, int titleRes, int textRes, int hintRes, int hintSubtitleRes, int buttonRes, OnClickListener clickListener) {
        View defaultEmptyView = findViewById(android.R.id.empty);
        if (imageRes == 0) {
            ViewUtils.setVisible(mSwipeRefreshEmptyLayout, false);
            ViewUtils.setVisible(mSwipeRefreshContentLayout, true);
            placeHolder.hide();
        } else {
            // A zero title or text resource becomes null, leaving that part of the placeholder
            // unset.
            String title = null;
            if (titleRes != 0) {
                title = getContext().getString(titleRes);
            }
            String text = null;
            if (textRes != 0) {
                text = getContext().getString(textRes);
            }
            placeHolder.show(imageRes, title, text, hintRes, hintSubtitleRes, buttonRes, clickListener);
            ViewUtils.setVisible(mSwipeRefreshEmptyLayout, true);
            ViewUtils.setVisible(mSwipeRefreshContentLayout, false);
        }
        // The presenter receives the default empty view in both branches.
        if (itemsPresenter != null) {
            itemsPresenter.setPlaceHolder(defaultEmptyView);
        }
    }

    public ContentsCursor getContentsCursor() {
        // Null when no adapter is attached.
        return itemsAdapter != null ? itemsAdapter.getContentsCursor() : null;
    }

    public String getSelectedItemSourceId() {
        return selectedItemSourceId;
    }


    public void setHighlightSelectedItem(boolean highlightSelectedItem) {
        this.highlightSelectedItem = highlightSelectedItem;
    }

    public int getFirstVisiblePosition() {
        return itemsPresenter.getFirstVisiblePosition();
    }

    /**
     * Makes isItemSelectable return true for files; folders stay unselectable either way.
     */
    public void setClickOnFileStartsMultiselect(boolean areFilesSelectable) {
        this.areFilesSelectable = areFilesSelectable;
    }

    public void setIgnoreLocalContentMark(boolean ignoreLocalContentMark) {
        // Only stored and exposed through the getter; nothing in this view reads it.
        this.ignoreLocalContentMark = ignoreLocalContentMark;
    }

    public boolean isIgnoreLocalContentMark() {
        return this.ignoreLocalContentMark;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recreated here because onDetachedFromWindow nulls it; the first attach uses the instance
        // created with the field.
        if (mediaPlayerReceiver == null) {
            mediaPlayerReceiver = new MediaPlayerService.MediaPlayerReceiver((context, intent) -> notifyDataChanged());
        }
        mediaPlayerReceiver.register();
    }

    @Override
    protected void onDetachedFromWindow() {
        // reset() clears the holder, menu callback and adapter and detaches the listener from the
        // presenter before the receiver is unregistered. The receiver is nulled afterwards, and a
        // reattach creates a new instance before registering.
        reset();
        mediaPlayerReceiver.unregister();
        mediaPlayerReceiver = null;
        // With a null cursor the placeholder is left as it is and only the progress area is
        // re-evaluated.
        setCursor(null);
        ViewUtils.unBindListeners(this);
        ItemInteractionController.getInstance().clearTappedItem();
        super.onDetachedFromWindow();
        // Cleared after super, so a view attached again has no provider or choice-mode listener
        // until they are set again, and multiSelectEnabled reports false.
        dataProvider = null;
        choiceModeChangeListener = null;
    }

    public boolean isOnFirstPosition() {
        // True when the presenter's first visible row is index 0.
        return getFirstVisiblePosition() == 0;
    }

    public void goToFirstPosition() {
        if (itemsPresenter != null && itemsPresenter.getItemsView() != null) {
            // Only a ListView-based presenter view is scrolled; other view types are left where
            // they are.
            if (itemsPresenter.getItemsView() instanceof ListView) {
                ((ListView) itemsPresenter.getItemsView()).setSelection(0);
            }
        }
    }

    /**
     * Its boolean is returned to the presenter from showLoadNextData whenever a provider is set.
     */
    public interface IDataProvider {

        boolean onNextDataRequested();
    }


    /**
     * Receives mode switches from setChoiceMode, and onChoicesChanged whenever a toggle leaves the
     * selection set non-empty.
     */
    public interface IChoiceModeChangeListener {
        void onChoiceModeChanged(ChoiceMode choiceMode);

        void onChoicesChanged();
    }
}
