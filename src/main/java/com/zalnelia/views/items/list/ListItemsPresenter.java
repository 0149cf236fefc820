/*
 * Shows a folder's contents in a ListView, binding each cursor row to a ListItem and managing one
 * inline item menu that expands beneath a single row at a time. The constructor builds the list,
 * footer and scroll listener; setItemsAdapter must run before setCursor or bind, and when
 * headersEnabled it wraps the given ContentsAdapter in a ContentsSectionedListAdapter, so cursor
 * positions and list positions differ and are converted with positionToSectionedPosition. The open
 * menu is tracked by menuPosition, itemId and menuListItem, which showMenu sets, hideMenu clears,
 * and bind, setCursor and the scroll listener check so that recycled or reordered rows do not keep
 * a stale menu. The rows next to the open menu get shadows, and they are found through the Integer
 * tag that bind puts on each row view.
 */
package com.zalnelia.views.items.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.animations.ResizeAnimation;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.client.CloudFile;
import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GroupedContentsCursor;
import com.zalnelia.core.Utils;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.views.GroupHeaderView;
import com.zalnelia.views.IShadowItem;
import com.zalnelia.views.ListFooterView;
import com.zalnelia.views.items.FavouritesBinder;
import com.zalnelia.views.items.IItemsAdapter;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.sectioned.ContentsSectionedListAdapter;

public class ListItemsPresenter implements IItemsPresenter {

    private final ListView listView;
    private final ItemsView itemsView;
    /**
     * Sits after the last row and shows a progress indicator when the scroll listener sees that
     * the end of the list is visible.
     */
    private ListFooterView footerView;

    // Items view configuration
    private Context context;
    /**
     * Selects the pinned layout, the sectioned adapter wrapper, and GroupedContentsCursor instead
     * of ContentsCursor when setCursor reads the row under the open menu.
     */
    private boolean headersEnabled;
    private IItemsPresenter.OnItemInteractionListener onItemInteractionListener;
    private ListItemMenuView.IMenuCallback menuCallback;

    /**
     * After setItemsAdapter with headers enabled, this holds the ContentsSectionedListAdapter
     * wrapper, which the casts in the scroll listener, bind, setupShadow and the animation
     * callbacks depend on.
     */
    private IItemsAdapter itemsAdapter;
    /**
     * -1 means no menu is open; otherwise it is the raw cursor position of the row showing its
     * menu, not the sectioned list position.
     */
    private int menuPosition = -1;
    private ListItem menuListItem;
    private final int animDuration;
    /**
     * Source id of the row whose menu is open; setCursor compares it with the row now at
     * menuPosition to notice that a different item moved there. Empty when no menu is open.
     */
    private String itemId;
    private String mUserId;
    private ThumbnailDownloader mThumbnailDownloader;

    public ListItemsPresenter(Context context, boolean headersEnabled, ItemsView itemsView) {
        this.context = context;
        this.headersEnabled = headersEnabled;
        this.itemsView = itemsView;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView = (ListView) layoutInflater.inflate(
                headersEnabled ? R.layout.view_items_list_pinned : R.layout.view_items_list, null);

        boolean isTabletMode = context.getResources().getBoolean(R.bool.items_view_tablet_mode);
        // The spacer header is added only in tablet mode without group headers; passing false for
        // isSelectable makes it non-clickable, and its divider is turned off.
        if (isTabletMode && !headersEnabled) {
            View header = new View(context);
            header.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.items_view_margin));
            // From API 23 the getColor overload that takes a theme is used (null here); older
            // versions fall back to the single-argument form.
            header.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    context.getResources().getColor(R.color.transparent, null) :
                    context.getResources().getColor(R.color.transparent));
            listView.addHeaderView(header, null, false);
            listView.setHeaderDividersEnabled(false);
        }

        // Added here, before setItemsAdapter calls setAdapter, because older Android versions only
        // accept footer views before an adapter is set.
        footerView = new ListFooterView(context);
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);

        // init scroll listener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // if the item with the open menu scrolled out of view, hide the menu
                if (menuPosition >= 0) {
                    // menuPosition is a cursor position, while firstVisibleItem is a list
                    // position, so with section headers it is mapped first.
                    int menuPos = menuPosition;
                    if (headersEnabled) {
                        ContentsSectionedListAdapter sectionedListAdapter = (ContentsSectionedListAdapter) itemsAdapter;
                        if (sectionedListAdapter != null) {
                            menuPos = sectionedListAdapter.positionToSectionedPosition(menuPos);
                        }
                    }
                    // One row of slack is allowed on each side: with firstVisibleItem 10 and
                    // visibleItemCount 5, a menu at list position 9 through 15 stays open and one
                    // at 8 or 16 is closed without animation.
                    if (menuPos < firstVisibleItem - 1 || menuPos > firstVisibleItem + visibleItemCount) {
                        hideMenu(menuListItem, menuPosition, false);
                    }
                }

                // end of the list reached: update the footer progress
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (onItemInteractionListener != null) {
                        if (totalItemCount > 0) {
                            // totalItemCount includes the footer added above, so without the
                            // tablet spacer header a count of 1 is the footer alone and the
                            // progress stays hidden.
                            footerView.setProgressVisible((totalItemCount > 1 &&
                                    onItemInteractionListener.showLoadNextData()));
                        }
                    }
                }
            }
        });

        // One duration shared by the open and close resize animations.
        animDuration = context.getResources().getInteger(R.integer.list_item_menu_anim_duration);
        mUserId = UserUtils.getUserId();
        mThumbnailDownloader = ThumbnailDownloader.getInstance();
    }

    @Override
    public View getItemsView() {
        return listView;
    }

    @Override
    public void setOnItemInteractionListener(IItemsPresenter.OnItemInteractionListener onItemInteractionListener) {
        this.onItemInteractionListener = onItemInteractionListener;
    }

    @Override
    public void setMenuCallback(final ListItemMenuView.IMenuCallback callback) {

        // Wraps the caller's callback so that choosing a menu entry first collapses the open menu
        // with animation and then forwards the choice with the position the menu view reports.
        this.menuCallback = new ListItemMenuView.IMenuCallback() {
            @Override
            public void onCreateItemMenu(int position, Menu menu) {
                callback.onCreateItemMenu(position, menu);
            }

            @Override
            public boolean onItemMenuSelected(int position, int menuId) {
                hideMenu(menuListItem, menuPosition, true);
                return callback.onItemMenuSelected(position, menuId);
            }
        };
    }

    @Override
    public void setCursor(Cursor cursor) {

        // When a new cursor arrives while a menu is open, the menu is closed without animation if
        // the cursor is null, too short, or has a different item at that position. Example:
        // menuPosition 7 with a 5-row cursor closes it; with 10 rows, it closes only if row 7's
        // source id differs from itemId.
        if (menuPosition >= 0) {
            if (cursor == null) {
                hideMenu(menuListItem, menuPosition, false);
            } else {
                if (menuPosition >= cursor.getCount()) {
                    hideMenu(menuListItem, menuPosition, false);
                }
                if (menuPosition < cursor.getCount() && cursor.moveToPosition(menuPosition)) {
                    // The cast must match headersEnabled: grouped cursors with headers, plain
                    // ContentsCursor without.
                    String sourceId = headersEnabled ?
                            ((GroupedContentsCursor) cursor).getSourceId() :
                            ((ContentsCursor) cursor).getSourceId();
                    if (!sourceId.equals(itemId)) {
                        hideMenu(menuListItem, menuPosition, false);
                    }
                }
            }
        }

        // Requires setItemsAdapter to have run, since itemsAdapter is dereferenced here.
        itemsAdapter.setCursor(cursor);
    }

    @Override
    public void notifyDataSetChanged() {
        itemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void navigateToPosition(int position) {
        // Passed unchanged to ListView.setSelection, which counts header views added to the list.
        listView.setSelection(position);
    }

    @Override
    public void setPlaceHolder(View view) {
        listView.setEmptyView(view);
    }

    @Override
    public View createItemView() {
        return new ListItem(context);
    }

    @Override
    public View createHeaderView() {
        return new GroupHeaderView(context);
    }

    @Override
    public View createHeaderView(ViewGroup view, ComplexContentsCursor cursor) {
        // The view group and cursor are not used; every header is a plain GroupHeaderView.
        return createHeaderView();
    }

    @Override
    public void bind(View view, ContentsCursor cursor) {
        ListItem listItem = (ListItem) view;
        int position = cursor.getPosition();
        // The tag holds the list position (sectioned when headers are enabled); setupShadow and
        // the animation callbacks' findViewWithTag calls rely on it, so it is set before either
        // runs.
        view.setTag(headersEnabled ?
                ((ContentsSectionedListAdapter) itemsAdapter).positionToSectionedPosition(position) :
                position);
        final ListItemView listItemView = listItem.listItemView;
        String sourceId = cursor.getSourceId();
        String parentId = cursor.getParentId();
        listItemView.setTag(R.id.tag_source_id, sourceId);

        boolean isFile = cursor.isFile();
        boolean selected = onItemInteractionListener.isSelected(parentId, sourceId, isFile);
        boolean isInfected = CloudFile.isInfected(cursor.getVirusScanResult());

        listItemView.setIsFile(isFile);
        listItemView.setTitle(cursor.getName());
        listItemView.setInfected(isInfected);
        setThumbnail(listItemView, cursor);
        listItemView.setOverflowButtonVisible(onItemInteractionListener.menuVisible());

        // The local-file mark on the row can be suppressed by the items view, but the menu view
        // always gets the cursor's real flag.
        listItemView.setLocalFile(!itemsView.isIgnoreLocalContentMark() && cursor.isLocalFile());
        listItem.listItemMenuView.setLocalFile(cursor.isLocalFile());

        listItemView.setInfoBarVisible(true);
        if (!isFile) {
            // A folder's count adds subfolders and files, for example 3 folders and 4 files show
            // 7.
            setChildrenCount(listItemView, cursor.getFolderChildrenCount() + cursor.getNumFiles());
            listItemView.setProgressVisible(false);
        } else {
            FavouritesBinder.bind(listItemView, cursor);
        }

        listItemView.getMenuAnchor().setTag(isFile ? TAG_FILE : TAG_FOLDER);
        listItemView.setOnOverflowButtonClick(v -> onItemInteractionListener.onMenuClicked(position, listItemView.getMenuAnchor()));

        // Click handling is attached only to ready views; a recycled view that is not ready has
        // any earlier listener removed below.
        if (listItemView.isReady()) {
            listItemView.setOnClickListener(v -> {
                // While any menu is open, a click on any row only closes that menu and does
                // nothing else.
                if (menuPosition >= 0) {
                    hideMenu(menuListItem, menuPosition, true);
                } else {
                    // Outside multi-select mode and for items the listener does not report as
                    // selectable, the click opens the item; otherwise it toggles selection, and
                    // the row's look changes only when the listener accepts the toggle.
                    if (!onItemInteractionListener.multiSelectModeOn()
                            && !onItemInteractionListener.isItemSelectable(sourceId, isFile)) {
                        onItemInteractionListener.onItemSelected(listItemView, position, sourceId);
                    } else {
                        if (onItemInteractionListener.toggleSelection(parentId, sourceId, isFile)) {
                            listItemView.toggleSelection();
                        }
                    }
                }
            });
        } else if (listItemView.hasOnClickListeners()) {
            listItemView.setOnClickListener(null);
        }

        // Views are recycled, so the row at the open menu's position is re-expanded without
        // animation and every other row is collapsed back to its default state.
        if (menuPosition == position) {
            showMenu(listItem, menuPosition, false);
        } else {
            makeDefault(listItem);
            listItem.listItemView.setOnOverflowButtonClick(v -> showMenu(listItem, position, true));
            listItemView.setOverflowButtonImageResource(R.drawable.more_30);
        }
        // Runs after the tag is set, because setupShadow reads the tag as an int.
        setupShadow(view);

        listItemView.setSelected(selected);
        // Highlighting is applied only to unselected rows.
        if (!selected) {
            listItemView.setHighlighted(onItemInteractionListener.isHighlighted(sourceId, isFile));
        }

        if (listItemView.isReady()) {
            // Thumbnail taps and long presses toggle selection only when multi-select is enabled;
            // the long-press handler returns true to consume the event.
            if (onItemInteractionListener.multiSelectEnabled()) {
                listItemView.setThumbnailClickListener(v -> {
                    if (onItemInteractionListener.toggleSelection(parentId, sourceId, isFile)) {
                        listItemView.toggleSelection();
                    }
                });
                listItemView.setOnLongClickListener(v -> {
                    if (onItemInteractionListener.toggleSelection(parentId, sourceId, isFile)) {
                        listItemView.toggleSelection();
                    }
                    return true;
                });
            }
        } else {
            // Views that are not ready lose both listeners so a recycled row cannot act on an old
            // item.
            listItemView.setThumbnailClickListener(null);
            listItemView.setOnLongClickListener(null);
        }
    }

    /**
     * Complex cursors get no header binding here.
     */
    @Override
    public void bindHeader(View view, ComplexContentsCursor cursor) {
    }

    @Override
    public void bindHeader(View view, GroupedContentsCursor cursor) {
        GroupHeaderView headerView = (GroupHeaderView) view;
        headerView.setTitle(cursor.getName());
        // setupShadow unboxes the view tag, so the header must already carry an Integer tag.
        setupShadow(view);
    }

    @Override
    public void onViewRecycled(View view) {
    }

    /**
     * Gives a downward shadow to the row just above the open menu and an upward shadow to the row
     * just below it, comparing each view's tag with menuPosition mapped to list positions.
     */
    private void setupShadow(View view) {

        IShadowItem shadowItem = (IShadowItem) view;
        int pos = menuPosition;
        if (headersEnabled && pos >= 0) {
            ContentsSectionedListAdapter sectionedListAdapter = (ContentsSectionedListAdapter) itemsAdapter;
            pos = sectionedListAdapter.positionToSectionedPosition(pos);
        }
        int position = (int) view.getTag();
        // Example: menu at list position 5 puts the down shadow on row 4 and the up shadow on row
        // 6; with no menu, pos - 1 is -2, which no row tag matches.
        shadowItem.animateShadowDown(position == pos - 1, true);
        // The pos >= 0 check is needed because with no menu pos + 1 is 0, which would wrongly
        // shadow the first row.
        shadowItem.animateShadowUp(pos >= 0 && position == pos + 1, true);
    }

    @Override
    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    /**
     * Expands the menu under the given row, animated or immediately, records it as the open menu
     * and rewires the overflow button to close it.
     */
    private void showMenu(final ListItem menuView, final int position, boolean needAnimate) {
        // If another row's menu is open, this call only closes that menu and returns; opening this
        // row's menu takes a second tap.
        if (menuPosition >= 0 && menuPosition != position) {
            hideMenu(menuListItem, menuPosition, true);
            itemId = "";
            return;
        }

        final int menuPos = menuPosition;
        if (headersEnabled) {
            ContentsSectionedListAdapter sectionedListAdapter = (ContentsSectionedListAdapter) itemsAdapter;
            sectionedListAdapter.positionToSectionedPosition(menuPos);
            itemsAdapter.getContentsCursor().moveToPosition(position);
        } else {
            // In the sectioned case the mapped result is discarded. In both cases the cursor is
            // moved to the row, so itemId comes from that row.
            itemsAdapter.getContentsCursor().moveToPosition(position);
        }
        // itemId is taken from the cursor after it was moved to position, so it names the row
        // whose menu is opening.
        itemId = itemsAdapter.getContentsCursor().getSourceId();
        menuPosition = position;
        menuListItem = menuView;

        // The menu view gets the raw cursor position, which comes back through menuCallback when
        // an entry is chosen.
        menuView.listItemMenuView.bind(position, menuCallback);
        menuView.listItemMenuView.setVisibility(View.VISIBLE);
        final View scaleView = menuView.findViewById(R.id.scale_view);

        if (needAnimate) {
            // The scale view grows to the height of the row view, so the opened menu area matches
            // the row height.
            ResizeAnimation resizeAnimation = new ResizeAnimation(scaleView, menuView.listItemView.getHeight());
            resizeAnimation.setDuration(animDuration);
            resizeAnimation.startWithView();
            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    int pos = menuPosition;
                    if (headersEnabled) {
                        ContentsSectionedListAdapter sectionedListAdapter = (ContentsSectionedListAdapter) itemsAdapter;
                        pos = sectionedListAdapter.positionToSectionedPosition(menuPosition);
                    }

                    // Neighbour rows are found by the Integer tag bind set; rows scrolled out of
                    // view are not found and are skipped.
                    View topItemView = listView.findViewWithTag(pos - 1);
                    if (topItemView != null) {
                        IShadowItem topShadowView = (IShadowItem) topItemView;
                        topShadowView.animateShadowDown(true, false);
                    }

                    View bottomItemView = listView.findViewWithTag(pos + 1);
                    if (bottomItemView != null) {
                        IShadowItem bottomShadowView = (IShadowItem) bottomItemView;
                        bottomShadowView.animateShadowUp(true, false);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            });
        } else {
            // Without animation the height is set directly and a layout pass is requested so the
            // change takes effect.
            scaleView.getLayoutParams().height = menuView.listItemView.getHeight();
            scaleView.requestLayout();
        }

        // The overflow button now closes this menu and shows the smaller icon; hideMenu restores
        // the other icon and showMenu.
        menuView.listItemView.setOnOverflowButtonClick(v -> hideMenu(menuView, position, true));
        menuView.listItemView.setOverflowButtonImageResource(R.drawable.more_15);
    }

    /**
     * Collapses the menu of the given row, animated or immediately, and restores the overflow
     * button to open it again.
     */
    private void hideMenu(final ListItem menuView, final int position, boolean needAnimate) {
        // State is cleared first, so it is reset even when the view is null or has no scale view
        // and the method returns early.
        clearMenuPosition();

        if (menuView == null) {
            return;
        }

        final View scaleView = menuView.findViewById(R.id.scale_view);

        if (scaleView == null) {
            return;
        }

        if (needAnimate) {
            ResizeAnimation resizeAnimation = new ResizeAnimation(scaleView, 0);
            resizeAnimation.setDuration(animDuration);
            resizeAnimation.startWithView();
            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Uses the position argument, because menuPosition was already reset to -1 by
                    // clearMenuPosition.
                    int pos = position;
                    if (headersEnabled) {
                        ContentsSectionedListAdapter sectionedListAdapter = (ContentsSectionedListAdapter) itemsAdapter;
                        pos = sectionedListAdapter.positionToSectionedPosition(position);
                    }

                    View topItemView = listView.findViewWithTag(pos - 1);
                    if (topItemView != null) {
                        IShadowItem topShadowView = (IShadowItem) topItemView;
                        topShadowView.animateShadowDown(false, false);
                    }
                    View bottomItemView = listView.findViewWithTag(pos + 1);
                    if (bottomItemView != null) {
                        IShadowItem bottomShadowView = (IShadowItem) bottomItemView;
                        bottomShadowView.animateShadowUp(false, false);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The menu view becomes GONE only after the collapse finishes, so the
                    // shrinking is visible.
                    menuView.listItemMenuView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            });
        } else {
            // Without animation the height drops to 0 and the menu is hidden at once.
            scaleView.getLayoutParams().height = 0;
            scaleView.requestLayout();
            menuView.listItemMenuView.setVisibility(View.GONE);
        }

        menuView.listItemView.setOnOverflowButtonClick(v -> showMenu(menuView, position, true));
        menuView.listItemView.setOverflowButtonImageResource(R.drawable.more_30);
    }

    /**
     * Resets all three pieces of open-menu state together so they never disagree.
     */
    private void clearMenuPosition() {
        menuPosition = -1;
        itemId = "";
        menuListItem = null;
    }

    /**
     * Collapses a recycled row's menu area that may still carry an expanded height from its
     * previous item; a layout pass is requested in either case.
     */
    private void makeDefault(ListItem listItem) {
        final View scaleView = listItem.findViewById(R.id.scale_view);
        if (scaleView.getLayoutParams().height != 0) {
            scaleView.getLayoutParams().height = 0;
        }
        scaleView.requestLayout();
    }

    /**
     * With headers enabled the given adapter must be a ContentsAdapter; it is wrapped in a
     * sectioned adapter built from its grouped cursor, and the wrapper replaces itemsAdapter and
     * is what the ListView shows.
     */
    @Override
    public void setItemsAdapter(IItemsAdapter adapter) {
        this.itemsAdapter = adapter;

        if (headersEnabled) {
            ContentsSectionedListAdapter contentsSectionedListAdapter =
                    new ContentsSectionedListAdapter(context, (ContentsAdapter) adapter,
                            (position, cursor) -> {
                                if (headersEnabled && onItemInteractionListener != null) {
                                    // Header taps report the group's path only when the grouped
                                    // cursor can move to the tapped group.
                                    if (cursor.moveToGroupsPosition(position)) {
                                        onItemInteractionListener.onItemHeaderSelected(
                                                cursor.getPath());
                                    }
                                }
                            });

            ContentsAdapter contentsAdapter = (ContentsAdapter) itemsAdapter;
            contentsSectionedListAdapter.updateSections(contentsAdapter.getGroupedContentsCursor());

            itemsAdapter = contentsSectionedListAdapter;
        }

        listView.setAdapter(itemsAdapter);
    }

    /**
     * Chooses the row icon from the MIME type and name, swaps in a folder icon based on access and
     * sharing, and starts a preview only for supported types when the listener allows thumbnails.
     */
    private void setThumbnail(ListItemView listItemView, ContentsCursor cursor) {
        String mime = cursor.getMimeType();
        int icon = Utils.getImageForMimeType(mime, cursor.getName());

        if ("inode/directory".equals(mime)) {
            String access = cursor.getAccess();
            String ownerId = cursor.getOwnerId();
            // A folder counts as shared when it has members or when both ids are known and its
            // owner is not the current user.
            boolean shared = cursor.hasMembers() || (mUserId != null && ownerId != null && !ownerId.equals(mUserId));

            // Only "public" and "private" access change the folder icon; any other value keeps the
            // icon chosen from the MIME type.
            if ("public".equals(access)) {
                icon = shared ? R.drawable.folder_public_shared : R.drawable.folder_public;
            } else if ("private".equals(access)) {
                icon = shared ? R.drawable.folder_private_shared : R.drawable.folder_private;
            }
        }

        listItemView.initThumbnailImageView(cursor, icon);

        if (onItemInteractionListener.loadThumbnails() && showPreviewForMimeType(mime)) {
            listItemView.downloadOrShowThumbnail();
        }
    }

    private boolean showPreviewForMimeType(String mime) {
        // A null MIME type gets no preview; image, video and PDF types do.
        return mime != null && (mime.startsWith("image/") || mime.startsWith("video/") || mime.equals("application/pdf"));
    }

    private void setChildrenCount(ListItemView listItemView, int childrenCount) {
        // When the listener hides folder counts, the info bar turned on earlier in bind is hidden
        // again.
        if (onItemInteractionListener.showFoldersChildrenCount()) {
            listItemView.setInfoBarVisible(true);
            listItemView.setChildrenCount(childrenCount);
        } else {
            listItemView.setInfoBarVisible(false);
        }
    }

}
