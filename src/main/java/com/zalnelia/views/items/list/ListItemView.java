/*
 * A list row for one file or folder: it inflates its layout into itself, keeps references to the
 * child views, and offers setters that fill in the title, the secondary text, the thumbnail, the
 * downloaded marker and the ready, infected, local and selected styling. Selection is shown with a
 * FlipCheckBox, and the virus icon is hidden while the row is checked. The icon comes back at once
 * in setSelected and setInfected, or one animDuration after a flip animation ends, through a
 * main-thread Handler. setIsFile should run before setFavourite or setFavouritesButtonVisible,
 * because both read the tag it stores to choose the downloaded icon. The progress methods do
 * nothing, and those with a result return false.
 */
package com.zalnelia.views.items.list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.franlopez.flipcheckbox.FlipCheckBox;
import com.franlopez.flipcheckbox.OnFlipCheckedChangeListener;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.download.Helpers;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.FavouriteButton;
import com.zalnelia.views.IShadowItem;
import com.zalnelia.views.ThumbnailView;
import com.zalnelia.views.items.IFavoriteItem;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.IProgressItem;

public class ListItemView extends RelativeLayout implements IShadowItem, IFavoriteItem, IProgressItem {

    private FlipCheckBox flipCheckBox;
    private ImageView downloadedIcon;
    private ImageView virusIcon;
    private TextView titleTextView;
    private ImageView overflowImageView;
    private ThumbnailView thumbnailImageView;
    private TextView extra1TextView;
    private TextView extra2TextView;
    private TextView extraDividerTextView;
    private FavouriteButton favouritesToggleButton;
    /**
     * Read from resources once, and used both as the shadow fade time and as the delay before the
     * virus icon is shown again after a flip.
     */
    private int animDuration;
    private View upShadowView;
    private View downShadowView;
    private View infoBar;
    private View divider;
    private View itemInfo;
    /**
     * True while a delayed virus-icon show is pending; set by isVirusIconChanging and cleared by
     * the posted runnable.
     */
    private boolean virusIconChanging = false;
    private boolean isReady = true;
    /**
     * Read by setReady to choose the virus title style and by the flip and selection code to
     * decide whether the virus icon shows.
     */
    private boolean isInfected = false;
    /**
     * Only read in setHighlighted, so a change takes effect on the background at the next
     * setHighlighted or setSelected call.
     */
    private boolean isLocalFile = false;

    public ListItemView(Context context) {
        this(context, null);
    }

    public ListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as the root makes the layout's views children of this row, which the
        // findViewById calls below rely on.
        inflate(context, R.layout.view_list_item, this);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        overflowImageView = (ImageView) findViewById(R.id.overflowImageView);
        thumbnailImageView = (ThumbnailView) findViewById(R.id.thumbnailImageView);
        extra1TextView = (TextView) findViewById(R.id.extra1TextView);
        extra2TextView = (TextView) findViewById(R.id.extra2TextView);
        extraDividerTextView = (TextView) findViewById(R.id.extraDividerTextView);
        favouritesToggleButton = (FavouriteButton) findViewById(R.id.favouritesToggleButton);
        downShadowView = findViewById(R.id.down_shadow);
        upShadowView = findViewById(R.id.up_shadow);
        infoBar = findViewById(R.id.info_bar);
        itemInfo = findViewById(R.id.itemInfo);
        flipCheckBox = (FlipCheckBox) findViewById(R.id.flip_сard);
        virusIcon = (ImageView)findViewById(R.id.virusIcon);
        divider = findViewById(R.id.divider);
        downloadedIcon = (ImageView)findViewById(R.id.downloadedIcon);

        animDuration = getResources().getInteger(R.integer.list_item_menu_anim_duration);
        // Shadows start fully transparent, and animateShadowDown and animateShadowUp fade them in
        // and out.
        downShadowView.setAlpha(0.0f);
        upShadowView.setAlpha(0.0f);

        // The checkbox ignores taps until setThumbnailClickListener installs a listener and makes
        // it clickable.
        flipCheckBox.setClickable(false);
        flipCheckBox.setOnFlipCheckedChangeListener(mOnFlipCheckedChangeListener);

        // The favourite button's touch area is grown by the same pixel offset on all four sides,
        // through its parent view.
        int offset = getResources().getDimensionPixelSize(R.dimen.fav_expand_value);
        Helpers.expandTouchArea((View) favouritesToggleButton.getParent(), favouritesToggleButton, offset, offset, offset, offset);

    }

    @Override
    public void animateShadowDown(boolean show, boolean immediately) {
        // A duration of 0 makes the alpha change at once rather than fade.
        int duration = (immediately) ? 0 : this.animDuration;

        if (show) {
            downShadowView.animate().alpha(1.0f).setDuration(duration);
        } else {
            downShadowView.animate().alpha(0.0f).setDuration(duration);
        }

    }

    @Override
    public void animateShadowUp(boolean show, boolean immediately) {
        int duration = (immediately) ? 0 : this.animDuration;

        if (show) {
            upShadowView.animate().alpha(1.0f).setDuration(duration);
        } else {
            upShadowView.animate().alpha(0.0f).setDuration(duration);
        }
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
    }

    @Override
    public void setSize(String sizeText) {
        extra1TextView.setText(sizeText);
        // setSize, setChildrenCount and setOwnerName all write only to extra1 and hide the second
        // text and its divider; INVISIBLE keeps their layout space.
        extra2TextView.setVisibility(INVISIBLE);
        extraDividerTextView.setVisibility(INVISIBLE);
    }

    public void setChildrenCount(int childrenCount) {
        String text;
        // Zero gets its own string instead of a plural form; for 3, the count is passed both as
        // the plural quantity and as the format argument.
        if (childrenCount == 0) {
            text = getContext().getString(R.string.empty_folder);
        } else {
            text = getContext().getResources().getQuantityString(R.plurals.folder_num_children,
                    childrenCount, childrenCount);
        }

        extra1TextView.setText(text);
        extra2TextView.setVisibility(INVISIBLE);
        extraDividerTextView.setVisibility(INVISIBLE);
    }

    public void setOwnerName(String owner) {
        extra1TextView.setText(getResources().getString(R.string.share_folder_owner, owner));
        extra2TextView.setVisibility(INVISIBLE);
        extraDividerTextView.setVisibility(INVISIBLE);
    }

    public void setOnOverflowButtonClick(OnClickListener onClickListener) {
        overflowImageView.setOnClickListener(onClickListener);
    }

    public void setOverflowButtonImageResource(int resId) {
        overflowImageView.setImageResource(resId);
    }

    public void setThumbnailImageResource(int resId) {
        thumbnailImageView.init(resId);
    }

    public void initThumbnailImageView(ContentsCursor cursor, int position) {
        thumbnailImageView.init(cursor.getSourceId(), cursor.getParentId(),
                getThumbnailSize(), position);
    }

    public void downloadOrShowThumbnail() {
        thumbnailImageView.setVisibility(VISIBLE);
    }

    /**
     * Always the extra-small cache type; initThumbnailImageView passes it to the thumbnail view.
     */
    public CacheFileType getThumbnailSize() {
        return CacheFileType.THUMBNAIL_XSMALL;
    }

    public void setThumbnailClickListener(OnClickListener onClickListener) {
        flipCheckBox.setOnClickListener(onClickListener);
        flipCheckBox.setClickable(true);
    }

    public void toggleSelection() {
        // When the box is about to become checked, the virus icon is hidden before the flip. When
        // unchecking, the icon is left for onCheckedAnimationFinished to show again.
        if(!flipCheckBox.isChecked())
            virusIcon.setVisibility(GONE);
        flipCheckBox.switchChecked();
    }

    public View getMenuAnchor() {
        return overflowImageView;
    }

    @Override
    public void setFavourite(boolean isFav, boolean checkDownloaded, boolean force) {
        // The icon is chosen from the tag stored by setIsFile; any tag other than TAG_FILE,
        // including no tag, gives the folder icon.
        if (isFav) {
            downloadedIcon.setImageResource(IItemsPresenter.TAG_FILE.equals(favouritesToggleButton.getTag())
                    ? R.drawable.downloaded_file
                    : R.drawable.downloaded_folder);
        }
        setDownloadedVisible(isFav ? VISIBLE : GONE);
    }

    @Override
    public void setFavourite(boolean isFav, boolean checkDownloaded) {
        setFavourite(isFav, checkDownloaded, false);
    }

    @Override
    public void setFavouriteButtonCallback(FavouriteButton.Callback callback) {
        favouritesToggleButton.setCallback(callback);
    }

    @Override
    public void setReady(boolean isReady) {
        this.isReady = isReady;
        if (isReady) {
            // The infected style takes precedence over both the ready and the not-ready title
            // style. A row that is not ready also has its thumbnail drawn at half alpha.
            titleTextView.setTextAppearance(getContext(), isInfected ? R.style.txt_list_file_name_virus2
                    : R.style.Item_Title);
            thumbnailImageView.setAlpha(1f);
        } else {
            titleTextView.setTextAppearance(getContext(), isInfected ? R.style.txt_list_file_name_virus2
                    : R.style.Item_Title_NotReady);
            thumbnailImageView.setAlpha(0.5f);
        }
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public void setFavouritesButtonVisible(boolean visible) {
        // With a null or empty tag the icon drawable is left as it was, and only the visibility
        // changes.
        if(!StringUtils.isEmpty((String)favouritesToggleButton.getTag())) {
            downloadedIcon.setImageResource(((String) favouritesToggleButton.getTag()).equals(IItemsPresenter.TAG_FILE)
                    ? R.drawable.downloaded_file
                    : R.drawable.downloaded_folder);
        }
        setDownloadedVisible(visible ? VISIBLE : GONE);
    }

    @Override
    public void setOverflowButtonVisible(boolean visible) {
        overflowImageView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setInfoBarVisible(boolean visible) {
        infoBar.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public boolean isProgressUpdatingEnabled() {
        // Progress is never shown in this row, so the progress callbacks and setters below have no
        // effect.
        return false;
    }

    @Override
    public void setProgressUpdateCallback(IProgressUpdateCallback callback) {
    }

    @Override
    public boolean isProgressVisible() {
        return false;
    }

    @Override
    public boolean setProgressUpdating(boolean enabled) {
        return false;
    }

    @Override
    public void setLocalSourceId(String sourceId) {
    }

    @Override
    public void setSelected(boolean isSelected) {
        // The background follows the selection state on every call, even when the check state does
        // not change.
        setHighlighted(isSelected);
        // When the check state changes, hides the virus icon for a selected item and shows it
        // again at once for an unselected infected item, since no flip animation runs here.
        if(isSelected!=flipCheckBox.isChecked()){
            virusIcon.setVisibility(isInfected && !isSelected ? VISIBLE : GONE);
        }

        // Applied after the icon update above, so that block compares against the previous check
        // state.
        flipCheckBox.setCheckedImmediate(isSelected);

    }

    public void setHighlighted(boolean isHighlighted) {
        // Selection wins over the local-file tint, which in turn wins over the default background.
        int bgColor = isHighlighted
                ? R.color.bg_list_selected
                : isLocalFile ?
                    R.color.bg_list_local
                    : R.color.bg_list;
        setBackgroundResource(bgColor);
    }

    public void setFavouriteButtonClickable(boolean clickable) {
        favouritesToggleButton.setClickable(clickable);
    }

    @Override
    public void setIndeterminate(boolean isIndeterminate) {
        //not necessary
    }

    @Override
    public void setContentProgressVisible(boolean visible, long maxTimeMs) {
        //not necessary
    }

    @Override
    public void setDownloading(boolean isDownloading) {
        //not necessary
    }

    @Override
    public void setProgress(int percent) {
        //not necessary
    }

    @Override
    public void setProgressVisible(boolean visible) {
        //not necessary
    }

    @Override
    public void setSourceId(String sourceId) {
      //not necessary
    }

    public void setIsFile(boolean isAFile){
        favouritesToggleButton.setTag(isAFile? IItemsPresenter.TAG_FILE : IItemsPresenter.TAG_FOLDER);
    }

    public void setInfected(boolean infected) {
        // The icon is only touched when the infected state actually changes, and stays hidden
        // while the row is checked.
        if (isInfected != infected) {
            boolean isInvisible = flipCheckBox.isChecked();
            virusIcon.setVisibility(infected && !isInvisible ? VISIBLE : GONE);
            isInfected = infected;
        }
        // Always re-applies the title style, so a change to isInfected takes effect with the
        // current ready state.
        setReady(isReady());
    }

    public void setDividerVisible(boolean dividerVisible) {
        ViewUtils.setVisible(divider, dividerVisible);
    }

    private OnFlipCheckedChangeListener mOnFlipCheckedChangeListener = new OnFlipCheckedChangeListener() {

        @Override
        public void onCheckedChanged(FlipCheckBox flipCheckBox, boolean isChecked) {
        }

        @Override
        public void onCheckedAnimationFinished(FlipCheckBox flipCheckBox, boolean isChecked) {
            // Only an infected row that has just been unchecked gets a delayed show. The
            // test-and-set call lets only one delayed show be pending until its runnable clears
            // the flag.
            if (isInfected && !isChecked && !isVirusIconChanging()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    virusIcon.setVisibility(VISIBLE);
                    virusIconChanging = false;
                }, animDuration);
            }
        }
    };

    /**
     * Test-and-set: the first call sets the flag and returns false, and later calls return true
     * until the posted runnable resets it.
     */
    private synchronized boolean isVirusIconChanging(){
        if(virusIconChanging)
            return true;
        else {
            virusIconChanging = true;
            return false;
        }
    }

    private void setDownloadedVisible(int visibility){
        downloadedIcon.setVisibility(visibility);
    }

    public void setLocalFile(boolean localFile) {
        isLocalFile = localFile;
        // A local file dims the checkbox and the info area to half alpha; its background tint is
        // only applied by setHighlighted.
        flipCheckBox.setAlpha(localFile ? 0.5f : 1f);
        itemInfo.setAlpha(localFile ? 0.5f : 1f);
    }
}
