/*
 * Renders one square grid tile for a file or folder: a title, an icon that a thumbnail can
 * replace, an overflow menu button, a flip checkbox for selection, a virus marker and a favourite
 * marker. Callers fill it through setters, and several of them read state stored by earlier calls.
 * The favourite image reads the file/folder tag set by setIsFile, the unselected bottom-bar colour
 * reads the local flag set by setLocalFile, and the title style reads the infected flag. The virus
 * marker shows only while the item is infected and its checkbox is unchecked. Progress calls from
 * IProgressItem are accepted but change nothing.
 */
package com.zalnelia.views.items.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.franlopez.flipcheckbox.FlipCheckBox;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.views.FavouriteButton;
import com.zalnelia.views.ThumbnailView;
import com.zalnelia.views.items.IFavoriteItem;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.IProgressItem;

public class GridItemView extends RelativeLayout implements IFavoriteItem, IProgressItem {

    private TextView titleTextView;
    private ImageView overflowImageView;
    private ThumbnailView thumbnailImageView;
    private FavouriteButton favouritesToggleButton;
    private ImageView iconImageView;
    private FlipCheckBox flipCheckBox;
    private ImageView virusIcon;
    private View bottomBar;
    private View borderView;
    private ImageView downloadedIcon;

    /**
     * Flags that later calls read back: isReady for isReady(), isInfected for the title style and
     * virus marker, and isLocalFile for the unhighlighted bottom-bar colour.
     */
    private boolean isReady = true;
    private boolean isInfected = false;
    private boolean isLocalFile = false;

    public GridItemView(Context context) {
        super(context);
        init(context);
    }

    public GridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The width spec is passed for both dimensions, so the height follows the width the grid
     * column gives; a 200-pixel-wide cell measures 200 by 200.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Inflates the tile layout into this view and caches its children; every other method assumes
     * these lookups found their views. The checkbox is made non-clickable so it does not consume
     * taps itself, and selection changes only through setSelected and toggleSelection.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_grid_item, this);
        setBackgroundResource(R.color.list_item_bg);
        titleTextView = findViewById(R.id.titleTextView);
        overflowImageView = findViewById(R.id.overflowImageView);
        thumbnailImageView = findViewById(R.id.thumbnailImageView);
        iconImageView = findViewById(R.id.iconImageView);
        favouritesToggleButton = findViewById(R.id.favouritesToggleButton);
        flipCheckBox = findViewById(R.id.flip_сard);
        virusIcon = findViewById(R.id.virusIcon);
        bottomBar = findViewById(R.id.bottom_bar);
        borderView = findViewById(R.id.border);
        downloadedIcon = findViewById(R.id.downloadedIcon);
        flipCheckBox.setClickable(false);
    }

    public void setOnOverflowButtonClick(OnClickListener onClickListener) {
        overflowImageView.setOnClickListener(onClickListener);
    }

    public void setOverflowButtonImageResource(int imageResource) {
        overflowImageView.setImageResource(imageResource);
    }

    /**
     * Resets the tile to its icon state: the thumbnail is hidden and the given icon is shown,
     * while the thumbnail view is pointed at the cursor's item with the small thumbnail size.
     * downloadOrShowThumbnail later swaps the two views, and the checkbox rear colour differs
     * between the two states.
     */
    public void initThumbnailImageView(ContentsCursor cursor, int iconResId) {
        thumbnailImageView.setVisibility(View.INVISIBLE);
        thumbnailImageView.init(cursor.getSourceId(), cursor.getParentId(), getThumbnailSize(), -1);
        flipCheckBox.setRearColorResource(R.color.bg_thumbnail_selected);
        iconImageView.setVisibility(VISIBLE);
        iconImageView.setImageResource(iconResId);

    }

    public void downloadOrShowThumbnail() {
        flipCheckBox.setRearColorResource(R.color.bg_thumbnail_selected_90);
        thumbnailImageView.setVisibility(View.VISIBLE);
        iconImageView.setVisibility(View.INVISIBLE);
    }

    public CacheFileType getThumbnailSize() {
        return CacheFileType.THUMBNAIL_SMALL;
    }

    /**
     * setFavourite reads the tag stored here to choose the file or folder image, so this must run
     * first.
     */
    public void setIsFile(boolean isFile) {
        favouritesToggleButton.setTag(isFile ? IItemsPresenter.TAG_FILE : IItemsPresenter.TAG_FOLDER);
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
    }

    public View getMenuAnchor() {
        return overflowImageView;
    }

    /**
     * Shows {@link #downloadedIcon} with a file or folder image while the item is a favourite.
     */
    @Override
    public void setFavourite(boolean isFavourite, boolean animate, boolean animateIn) {
        // An item tagged as a file gets the downloaded-file image; any other tag, including none,
        // gets the folder image.
        if (isFavourite)
            downloadedIcon.setImageResource(IItemsPresenter.TAG_FILE.equals(favouritesToggleButton.getTag())
                    ? R.drawable.downloaded_file : R.drawable.downloaded_folder);
        downloadedIcon.setVisibility(isFavourite ? VISIBLE : View.GONE);
    }

    @Override
    public void setFavourite(boolean isFavourite, boolean animate) {
        setFavourite(isFavourite, animate, false);
    }

    @Override
    public void setFavouriteButtonCallback(FavouriteButton.Callback callback) {
        favouritesToggleButton.setCallback(callback);
    }

    public void setFavouriteButtonClickable(boolean enabled) {
        favouritesToggleButton.setClickable(enabled);
    }

    @Override
    public void setFavouritesButtonVisible(boolean isVisible) {
        favouritesToggleButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setOverflowButtonVisible(boolean isVisible) {
        overflowImageView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setReady(boolean isReady) {

        this.isReady = isReady;

        // Infection takes precedence for the title style in both states, so only a clean item
        // switches between the normal and not-ready styles. Not-ready items also have their
        // thumbnail and icon dimmed to half opacity.
        if (isReady) {
            titleTextView.setTextAppearance(getContext(), isInfected ? R.style.txt_grid_file_name_virus2 : R.style.Item_Title);
            thumbnailImageView.setAlpha(1.0f);
            iconImageView.setAlpha(1.0f);
        } else {
            titleTextView.setTextAppearance(getContext(), isInfected ? R.style.txt_grid_file_name_virus2 : R.style.Item_Title_NotReady);
            thumbnailImageView.setAlpha(0.5f);
            iconImageView.setAlpha(0.5f);
        }
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public void setSelected(boolean selected) {

        setHighlighted(selected);

        // The checkbox is touched only when its state differs, so rebinding a tile that already
        // matches does not reset it. The virus marker is refreshed only in that case, because it
        // depends on the checked state.
        if (flipCheckBox.isChecked() != selected) {
            flipCheckBox.setCheckedImmediate(selected);
            virusIcon.setVisibility(isInfected && !flipCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When not highlighted, the bottom bar returns to the local or normal colour chosen by
     * isLocalFile, so setLocalFile has to run first for the right colour. The border shows only
     * while highlighted.
     */
    public void setHighlighted(boolean highlighted) {
        int bgId;
        if (highlighted) {
            bgId = R.color.bg_list_selected;
        } else {
            bgId = isLocalFile ? R.color.bg_list_local : R.color.bg_list;
        }
        bottomBar.setBackgroundResource(bgId);
        borderView.setVisibility(highlighted ? VISIBLE : View.INVISIBLE);
    }

    public void toggleSelection() {
        // Flips the checkbox without asking anyone, so the caller decides whether the toggle is
        // allowed; the virus marker is then recomputed from the new checked state.
        flipCheckBox.switchChecked();
        virusIcon.setVisibility(isInfected && !flipCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether the file is infected.
     */
    public void setInfected(boolean isInfected) {

        // Only a change of the flag updates the virus marker. setReady is then reapplied with the
        // current ready state so the title style picks up the new infected value.
        if (this.isInfected != isInfected) {
            virusIcon.setVisibility(isInfected && !flipCheckBox.isChecked() ? View.VISIBLE : View.GONE);
            this.isInfected = isInfected;
        }

        setReady(isReady());

    }

    private void setDownloadedVisible(int visibility) {
        downloadedIcon.setVisibility(visibility);
    }

    public void setLocalFile(boolean isLocalFile) {
        this.isLocalFile = isLocalFile;
        // Dims the checkbox, bottom bar, thumbnail and icon to half opacity for local files and
        // swaps the tile background; these alphas replace whatever setReady last set on the
        // thumbnail and icon.
        flipCheckBox.setAlpha(isLocalFile ? 0.5f : 1f);
        bottomBar.setAlpha(isLocalFile ? 0.5f : 1f);
        thumbnailImageView.setAlpha(isLocalFile ? 0.5f : 1f);
        iconImageView.setAlpha(!isLocalFile ? 1f : 0.5f);
        setBackgroundResource(this.isLocalFile ? R.color.bg_list_local : R.color.bg_list);
    }

    /* Progress methods */

    @Override
    public void setSize(String size) {
        // N/A
    }

    @Override
    public void setSourceId(String sourceId) {
        // N/A
    }

    /**
     * Grid tiles never display progress: queries return false, setProgressUpdating reports false,
     * and the other progress setters have no effect.
     */
    @Override
    public boolean isProgressUpdatingEnabled() {
        return false;
    }

    @Override
    public boolean isProgressVisible() {
        return false;
    }

    @Override
    public void setProgressUpdateCallback(IProgressUpdateCallback callback) {

    }

    @Override
    public boolean setProgressUpdating(boolean enabled) {
        return false;
    }

    @Override
    public void setProgressVisible(boolean enabled) {

    }

    @Override
    public void setProgress(int progress) {

    }

    @Override
    public void setDownloading(boolean downloading) {

    }

    @Override
    public void setIndeterminate(boolean indeterminate) {

    }

    @Override
    public void setContentProgressVisible(boolean visible, long maxTimeMs) {

    }

    @Override
    public void setLocalSourceId(String localSourceId) {

    }

}
