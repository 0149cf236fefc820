/*
 * A reusable list row for music items: it inflates one layout, keeps references to its child
 * views, and offers small setters that fill in and show or hide those children. The setTemplate
 * methods set up a whole row in one call by chaining those setters, so the order of calls inside
 * each one decides the final visibility. The slot on the left is shared by the thumbnail image,
 * the position text, the progress indicator and the equalizer; showThumbnailText, setPlaying and
 * setProgress switch between them using mShowThumbnailText and whether the equalizer is visible.
 * setItemTapped marks this row as tapped and shows its progress, and the receiver registered in
 * init hides the progress again when a tap broadcast names a different row.
 */
package com.zalnelia.list;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.franlopez.flipcheckbox.FlipCheckBox;
import com.zalnelia.R;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.controllers.ItemInteractionController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.ReceiversController;
import com.zalnelia.runnable.IRunnableOnReceived;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.EqualizerView;
import com.zalnelia.views.FavouriteButton;
import com.zalnelia.views.ThumbnailView;
import com.zalnelia.views.items.IFavoriteItem;
import com.zalnelia.views.items.IFileItem;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.IMenuItem;
import com.zalnelia.views.items.IProgressItem;

public class MusicListItemView extends RelativeLayout implements IFavoriteItem, IProgressItem, IFileItem, IMenuItem {
    /**
     * Read once, when the class is first initialised, from the application context's resources, so
     * that context must already be available the first time this class is used.
     */
    public static final int itemContentFixedHeight =
            PackageUtils.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_playlist_max_height);

    private TextView txtBlock1;
    private TextView txtBlock2Search;
    private LinearLayout barBlock2;
    private TextView txtBlock2MyLib;
    private TextView txtBlock2First;
    private TextView txtBlock2Last;
    private FlipCheckBox flipCheckBox;
    private FrameLayout overflowBar;
    private TextView trackDuration;
    private ImageView overflowImageView;
    private ThumbnailView thumbnailImageView;
    private TextView thumbnailTextView;
    private View itemProgress;
    private LinearLayout actionLayout;
    private Button retryButton;
    private ImageView playButton;
    private EqualizerView equalizerView;
    private LinearLayout contentListItem;

    /**
     * Zero means the parent's height spec is used as given; only the two-argument constructor
     * stores anything else.
     */
    private int fixedHeightPx = 0;
    /**
     * Together with mItemTemplate this identifies the row: tapReceiver builds the row's tap key
     * from both values and compares it with the key in the broadcast.
     */
    private String mSourceId = null;
    private IItemsPresenter.Template mItemTemplate = null;
    /**
     * Records whether the position text, rather than the image, belongs in the thumbnail slot, so
     * setProgress shows the right one when it hides the progress view.
     */
    private boolean mShowThumbnailText = false;
    /**
     * Set only by showOverflowBar and reported by hasItemMenu. showPlayButtonOnly hides the bar
     * through setVisibility directly and leaves this flag as it was.
     */
    private boolean hasMenu = false;

    /**
     * Runs for each ACTION_ITEM_TAPPED broadcast, because init registers it. A missing or empty
     * extra counts as "not this row". For example, if this row's key is "a" and the broadcast
     * carries "b", or carries nothing, the progress is hidden. If it carries "a", the current
     * progress state is left as it is, so only the tapped row keeps its indicator.
     */
    private IRunnableOnReceived tapReceiver = receivedResults -> {
        Intent receivedIntent = receivedResults.getIntent();
        String tapSourceId = null;

        if (receivedIntent.hasExtra("EXTRA_ITEM_SOURCE_ID")) {
            tapSourceId = receivedIntent
                .getStringExtra("EXTRA_ITEM_SOURCE_ID");
        }

        // The key is rebuilt on every broadcast from the current template and source id, so a row
        // that has been rebound to another item is compared by its new identity.
        if (StringUtils.isEmpty(tapSourceId) || !StringUtils.equals(
            ItemInteractionController.getInstance().getTapKey(getItemTemplate(), getSourceId()),
            tapSourceId)) {
            setProgress(false);
        }
    };

    public MusicListItemView(Context context) {
        super(context);
        init(context, 0);
    }

    /**
     * The only constructor that sets a fixed pixel height. onMeasure then forces every measurement
     * of this row to exactly that height.
     */
    public MusicListItemView(Context context, int fixedHeightPx) {
        super(context);

        init(context, fixedHeightPx);
    }

    public MusicListItemView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, 0);
    }

    public MusicListItemView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context, 0);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-zero fixed height replaces the height spec
        if (fixedHeightPx != 0) {
            // The pixel value is wrapped in an EXACTLY spec; zero means the parent's spec is used
            // unchanged.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(fixedHeightPx, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stores the fixed height before inflating, so it is in place for the first measure. It then
     * looks up each child once and registers the tap receiver. Each constructor calls this exactly
     * once.
     */
    private void init(Context context, int fixedHeightPx) {
        this.fixedHeightPx = fixedHeightPx;
        // Inflating with this view as the root attaches the layout's children directly to it. The
        // findViewById calls below depend on that and would return null for an id the layout
        // lacks.
        inflate(context, R.layout.view_music_list_item, this);

        this.contentListItem = (LinearLayout) findViewById(R.id.contentListItem);
        this.txtBlock1 = (TextView) findViewById(R.id.txt_block1);
        this.txtBlock2Search = (TextView) findViewById(R.id.txt_block2_search);
        this.barBlock2 = (LinearLayout) findViewById(R.id.bar_block2);
        this.txtBlock2MyLib = (TextView) findViewById(R.id.txt_block2_mylib);
        this.txtBlock2First = (TextView) findViewById(R.id.txt_block2_first);
        this.txtBlock2Last = (TextView) findViewById(R.id.txt_block2_last);
        this.flipCheckBox = (FlipCheckBox) findViewById(R.id.flip_сard);
        this.overflowBar = (FrameLayout) findViewById(R.id.overflowBar);
        this.trackDuration = (TextView) findViewById(R.id.track_duration);
        this.overflowImageView = (ImageView) findViewById(R.id.overflowImageView);
        this.thumbnailImageView = (ThumbnailView) findViewById(R.id.thumbnailImageView);
        // The tag lets a shared click listener read tag_button_id to tell a thumbnail click from a
        // play-button click.
        this.thumbnailImageView.setTag(R.id.tag_button_id, IItemsPresenter.BUTTON_THUMBNAIL_INDEX);
        this.thumbnailTextView = (TextView) findViewById(R.id.thumbnailTextView);
        this.itemProgress = findViewById(R.id.item_progress);
        this.actionLayout = (LinearLayout) findViewById(R.id.action_layout);
        this.retryButton = (Button) findViewById(R.id.retry_button);
        this.playButton = (ImageView) findViewById(R.id.play_button);
        this.playButton.setTag(R.id.tag_button_id, IItemsPresenter.BUTTON_PLAY_INDEX);
        this.equalizerView = (EqualizerView) findViewById(R.id.now_playing);
        // The flip checkbox starts out not clickable. setThumbnailClickListener makes it clickable
        // only when a listener is given.
        flipCheckBox.setClickable(false);
        // The receiver is registered against this view, so tap broadcasts reach it for as long as
        // that registration lasts.
        ReceiversController.runOnReceived(this, "ACTION_ITEM_TAPPED", tapReceiver);
    }

    public String getSourceId() {
        return mSourceId;
    }

    public void setSourceId(String sourceId) {
        this.mSourceId = sourceId;
    }

    public IItemsPresenter.Template getItemTemplate() {
        return mItemTemplate;
    }

    public void setItemTemplate(IItemsPresenter.Template template) {
        this.mItemTemplate = template;
    }

    public void setFavourite(boolean isFavourite, boolean withAnimation) {
        setFavourite(isFavourite, withAnimation, false);
    }

    /**
     * Hides only the icon and turns off clicks on the bar. The bar's own visibility is unchanged,
     * so it still takes up its space.
     */
    public void setOverflowButtonVisible(boolean isVisible) {
        ViewUtils.setVisible(overflowImageView, isVisible);
        overflowBar.setClickable(isVisible);
    }

    /**
     * Puts the text in the first slot of the second line and hides the last slot, so text left
     * there from an earlier binding does not show next to it.
     */
    public void setSize(String text) {
        ViewUtils.setText(txtBlock2First, text);
        ViewUtils.setVisible(txtBlock2Last, false);
    }

    public void setFirstLine(CharSequence name) {
        // The colour is set back to white on every call. This undoes the dimmed colour that
        // setTemplateLocalTrackNotFound applies after its own call here.
        txtBlock1.setTextColor(getResources().getColor(R.color.white));
        ViewUtils.setText(txtBlock1, name);
    }

    public void showFirstLine(boolean isVisible) {
        ViewUtils.setVisible(txtBlock1, isVisible);
    }

    /**
     * count is used both to choose the plural form and as the format argument; for example, 1
     * picks the singular string and 5 the plural one, each with the number filled in.
     */
    public void setChildrenCount(int count) {
        ViewUtils.setText(txtBlock2First, getContext().getResources()
            .getQuantityString(R.plurals.playlist_num_children, count, count));
        ViewUtils.setVisible(txtBlock2Last, false);
    }

    public void setChildrenCount(String text) {
        ViewUtils.setText(txtBlock2First, text);
        ViewUtils.setVisible(txtBlock2Last, false);
    }

    public void setOnOverflowButtonClick(View.OnClickListener listener) {
        overflowBar.setOnClickListener(listener);
    }

    public void setOnThumbnailImageViewClick(View.OnClickListener listener) {
        thumbnailImageView.setOnClickListener(listener);
        // Whether the view is clickable follows whether a listener is present, so passing null
        // also stops it from taking touches.
        thumbnailImageView.setClickable(listener != null);
    }

    public void setOnPlayImageViewClick(View.OnClickListener listener) {
        playButton.setOnClickListener(listener);
        playButton.setClickable(listener != null);
    }

    public void setOverflowButtonImageResource(int resId) {
        overflowImageView.setImageResource(resId);
    }

    /**
     * Shorthand for loading from the cursor's own source id rather than its parent id.
     */
    public void initThumbnailImageView(ContentsCursor contentsCursor, int defaultImageResId) {
        initThumbnailImageView(contentsCursor, defaultImageResId, false, true);
    }

    public void initThumbnailImageView(ContentsCursor contentsCursor, int defaultImageResId,
                                       boolean withSource) {
        initThumbnailImageView(contentsCursor, defaultImageResId, false, withSource);
    }

    /**
     * With withSource, the image is loaded by the cursor's source id, or by its parent id when
     * useParentId is set. The parent id is always passed as the second argument, and the size
     * comes from getThumbnailSize. Without a source, only the default resource is shown.
     */
    public void initThumbnailImageView(ContentsCursor contentsCursor, int defaultImageResId,
                                       boolean useParentId, boolean withSource) {
        if (withSource) {
            String sourceId;
            if (useParentId) {
                sourceId = contentsCursor.getParentId();
            } else {
                sourceId = contentsCursor.getSourceId();
            }
            thumbnailImageView.init(
                sourceId, contentsCursor.getParentId(), getThumbnailSize(), defaultImageResId);
        } else {
            thumbnailImageView.init(defaultImageResId);
        }
    }

    public void initThumbnailImageView(int defaultImageResId) {
        thumbnailImageView.init(defaultImageResId);
    }

    public void setShowThumbnail(boolean isShowThumbnail) {
        ViewUtils.setVisible(thumbnailImageView, isShowThumbnail);
    }

    public void setThumbnailText(int position) {
        // The position is shown exactly as given, with no offset: 3 is shown as "3".
        thumbnailTextView.setText(String.valueOf(position));
    }

    /**
     * The position text and the image are shown one instead of the other. The progress view is
     * always hidden here, and the choice is saved for later setProgress calls.
     */
    public void showThumbnailText(boolean isVisible) {
        mShowThumbnailText = isVisible;
        ViewUtils.setVisible(thumbnailTextView, isVisible);
        ViewUtils.setVisible(thumbnailImageView, !isVisible);
        ViewUtils.setVisible(itemProgress, false);
    }

    public void setThumbnailClickListener(View.OnClickListener onClickListener) {
        // The flip checkbox, not the thumbnail image, receives this listener. The image's own
        // listener is set through setOnThumbnailImageViewClick.
        flipCheckBox.setOnClickListener(onClickListener);
        flipCheckBox.setClickable(onClickListener != null);
    }

    public void toggleSelection() {
        flipCheckBox.switchChecked();
    }

    public View getMenuAnchor() {
        return overflowImageView;
    }

    /**
     * The search line is a single text view, separate from barBlock2. The templates show one or
     * the other.
     */
    public void showSecondLineForSearch(boolean isVisible) {
        ViewUtils.setVisible(txtBlock2Search, isVisible);
    }

    public void setSecondLineForSearch(CharSequence text) {
        ViewUtils.setText(txtBlock2Search, text);
    }

    public void showSecondLine(boolean isVisible) {
        ViewUtils.setVisible(barBlock2, isVisible);
    }

    public boolean isSecondLineVisible() {
        return barBlock2.getVisibility() == VISIBLE;
    }

    /**
     * Changes only the text. The visibility of both slots stays as it is.
     */
    public void setSecondLineInfo(CharSequence firstInfo, CharSequence lastInfo) {
        ViewUtils.setText(txtBlock2First, firstInfo);
        ViewUtils.setText(txtBlock2Last, lastInfo);
    }

    public void setSecondLineInfo(CharSequence firstInfo, CharSequence lastInfo, boolean show) {
        ViewUtils.setText(txtBlock2First, firstInfo);
        ViewUtils.setText(txtBlock2Last, lastInfo);

        // When show is false, each slot keeps its current visibility. When it is true, an empty or
        // null text hides its slot.
        if (show) {
            ViewUtils.setVisible(txtBlock2First, !TextUtils.isEmpty(firstInfo));
            ViewUtils.setVisible(txtBlock2Last, !TextUtils.isEmpty(lastInfo));
        }
    }

    public void showOverflowBar(boolean isVisible) {
        FrameLayout view = overflowBar;
        this.hasMenu = isVisible;
        ViewUtils.setVisible(view, isVisible);
    }

    /**
     * Adds the top padding to the overflow icon only while the duration is shown and sets it to
     * zero otherwise. The left, right and bottom padding are kept.
     */
    public void showTrackDuration(boolean isVisible) {
        ViewUtils.setVisibleNoGone(trackDuration, isVisible);
        overflowImageView.setPadding(overflowImageView.getPaddingLeft(),
            (isVisible) ?
                getResources().getDimensionPixelSize(R.dimen.item_menu_button_padding_top) : 0,
            overflowImageView.getPaddingRight(), overflowImageView.getPaddingBottom());
    }

    public void setTrackDuration(CharSequence duration) {
        ViewUtils.setText(trackDuration, duration);
    }

    public void showActionLayout(boolean isVisible) {
        ViewUtils.setVisible(actionLayout, isVisible);
    }

    public void showRetryButton(boolean isVisible) {
        ViewUtils.setVisible(retryButton, isVisible);
    }

    public void showPlayButton(boolean isVisible) {
        ViewUtils.setVisible(playButton, isVisible);
    }

    /**
     * The retry button is always the opposite of the play button. When play is shown, the overflow
     * bar is forced gone and the thumbnail's enabled state follows enable. When it is hidden, the
     * thumbnail is enabled again, but the overflow bar is not restored here.
     */
    public void showPlayButtonOnly(boolean isVisible, boolean enable) {
        showActionLayout(isVisible);
        showRetryButton(!isVisible);
        ViewUtils.setVisible(playButton, isVisible);
        ViewUtils.setEnabledWithAlpha(playButton, enable);

        if (isVisible) {
            overflowBar.setVisibility(GONE);
            ViewUtils.setEnabled(thumbnailImageView, enable);
        } else {
            ViewUtils.setEnabled(thumbnailImageView, true);
        }
    }

    /**
     * Does not call the superclass. Selection is shown only through the checkbox and the
     * background colour.
     */
    @Override
    public void setSelected(boolean isSelected) {
        setCheckedImmediate(isSelected);
        setHighlighted(isSelected);
    }

    public void setHighlighted(boolean isSelected) {
        contentListItem.setBackgroundColor(isSelected ?
                                           getResources().getColor(R.color.navy06_10) :
                                           getResources().getColor(R.color.transparent));
    }

    public void setCheckedImmediate(boolean isChecked) {
        // Only acts when the checkbox is visible and its state differs from the one asked for.
        // Otherwise the call changes nothing.
        if (!(flipCheckBox.getVisibility() != VISIBLE || flipCheckBox.isChecked() == isChecked)) {
            flipCheckBox.setCheckedImmediate(isChecked);
        }
    }

    public void setProgressUpdateCallback(IProgressUpdateCallback callback) {
    }

    public boolean setProgressUpdating(boolean isUpdating) {
        return false;
    }

    public void setContentProgressVisible(boolean isVisible, long maxTimeMs) {
    }

    public void setProgressVisible(boolean isVisible) {
    }

    public void setIndeterminate(boolean isIndeterminate) {
    }

    public void setProgressAsCancel(boolean isCancel) {
    }

    public void setProgress(int progress) {
    }

    public boolean isProgressUpdatingEnabled() {
        return false;
    }

    public boolean isProgressVisible() {
        return false;
    }

    /**
     * Used by initThumbnailImageView when it loads from a source, so every thumbnail in this row
     * type is requested at the extra-small size.
     */
    public CacheFileType getThumbnailSize() {
        return CacheFileType.THUMBNAIL_XSMALL;
    }

    public void setFavouriteButtonCallback(FavouriteButton.Callback callback) {
    }

    public void setFavourite(boolean isFavourite, boolean withAnimation, boolean immediate) {
    }

    public boolean isReady() {
        return true;
    }

    public void setReady(boolean isReady) {
    }

    public void setLocalSourceId(String localSourceId) {
    }

    private FavouriteButton getFavouritesButton() {
        return null;
    }

    public void setFavouritesButtonVisible(boolean isVisible) {
    }

    public void setDownloading(boolean isDownloading) {
    }

    /**
     * Albums use the playlist layout unchanged.
     */
    public void setTemplateAlbum(CharSequence title, String info, String lastInfo, boolean isFavourite,
                                 boolean isPlaying, boolean showAnimation) {
        setTemplatePlaylist(title, info, lastInfo, isFavourite, isPlaying, showAnimation);
    }

    /**
     * The count is turned into the playlist plural string, for example 5 becomes the "5 items"
     * form, and then goes through the text-based template.
     */
    public void setTemplatePlaylist(CharSequence title, int count, boolean isFavourite,
                                    boolean isPlaying, boolean showAnimation) {
        setTemplatePlaylist(title, getContext().getResources()
            .getQuantityString(R.plurals.playlist_num_children, count, count), isFavourite, isPlaying,
            showAnimation);
    }

    /**
     * Same as the playlist overload, but uses the plural string for albums.
     */
    public void setTemplateDeezerPlaylistWithAlbums(CharSequence title, int count, boolean isFavourite,
                                                    boolean isPlaying, boolean showAnimation) {
        setTemplatePlaylist(title, getContext().getResources()
            .getQuantityString(R.plurals.artist_num_albums, count, count), isFavourite, isPlaying,
            showAnimation);
    }

    /**
     * showThumbnailText(false) runs before setPlaying, so its call to setProgress(false) brings
     * back the image rather than the position text. When lastInfo is empty, info goes through
     * setChildrenCount, which fills the first slot and hides the last. For example, info "12" with
     * lastInfo null shows only "12". Otherwise each non-empty part is shown in its own slot.
     */
    public void setTemplatePlaylist(CharSequence title, String info, String lastInfo, boolean isFavourite,
                                    boolean isPlaying, boolean showAnimation) {
        showSecondLine(true);
        showSecondLineForSearch(false);
        showOverflowBar(true);
        showTrackDuration(false);
        showActionLayout(false);
        showThumbnailText(false);
        setPlaying(isPlaying, false, showAnimation);
        setFirstLine(title);

        if (!StringUtils.isEmpty(lastInfo)) {
            setSecondLineInfo(info, lastInfo, true);
        } else {
            setChildrenCount(info);
        }

        setFavouritesButtonVisible(isFavourite);
        setFavourite(isFavourite, true);
        setMenuEnabled(true);
    }

    public void setTemplatePlaylist(CharSequence title, String info, boolean isFavourite,
                                    boolean isPlaying, boolean showAnimation) {
        setTemplatePlaylist(title, info, null, isFavourite, isPlaying, showAnimation);
    }

    /**
     * setPlaying runs first and clears the equalizer and progress; showThumbnailText(true) then
     * makes the position text the final content of the slot. The second-line bar is shown only
     * when subtitle has text.
     */
    public void setTemplateTrackPlaylist(CharSequence title, CharSequence subtitle, int position,
                                         CharSequence duration) {
        showSecondLineForSearch(false);
        showOverflowBar(true);
        showActionLayout(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(true);
        setPlaying(false, false, false);
        showThumbnailText(true);
        setFirstLine(title);
        showSecondLine(!TextUtils.isEmpty(subtitle));
        setSecondLineInfo(subtitle, null);
        setThumbnailText(position);
        setTrackDuration(duration);
    }

    /**
     * Unlike the overload that takes a position, this one calls neither setPlaying nor
     * showThumbnailText. The thumbnail slot keeps whatever the row showed before.
     */
    public void setTemplateTrackPlaylist(CharSequence title, CharSequence subtitle,
                                         CharSequence duration) {
        showSecondLineForSearch(false);
        showOverflowBar(true);
        showActionLayout(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(true);
        setFirstLine(title);
        showSecondLine(!TextUtils.isEmpty(subtitle));
        setSecondLineInfo(subtitle, null);
        setTrackDuration(duration);
        setMenuEnabled(true);
    }

    public void setTemplateLocalTrack(CharSequence title, CharSequence subtitle,
                                      CharSequence duration) {
        showSecondLineForSearch(false);
        showOverflowBar(true);
        showActionLayout(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(true);
        setFirstLine(title);
        showSecondLine(!TextUtils.isEmpty(subtitle));
        setSecondLineInfo(subtitle, null);
        setTrackDuration(duration);
        setMenuEnabled(true);
    }

    /**
     * The dimmed colour must be set after setFirstLine, which resets it to white. The duration
     * slot is reused to show the upper-cased "not found" string.
     */
    public void setTemplateLocalTrackNotFound(CharSequence title, CharSequence subtitle) {
        showSecondLineForSearch(false);
        showOverflowBar(true);
        showActionLayout(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(true);
        setFirstLine(title);
        txtBlock1.setTextColor(getResources().getColor(R.color.navy06));
        showSecondLine(!TextUtils.isEmpty(subtitle));
        setSecondLineInfo(subtitle, null);
        setTrackDuration(getResources().getString(R.string.local_track_not_found).toUpperCase());
        setMenuEnabled(true);
    }

    public void setTemplateFeedEntry(CharSequence title, CharSequence subtitle) {
        showSecondLineForSearch(false);
        showOverflowBar(true);
        showActionLayout(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(false);
        setFirstLine(title);
        showSecondLine(!TextUtils.isEmpty(subtitle));
        setSecondLineInfo(subtitle, null);
        setMenuEnabled(true);
    }

    public void setTemplateLibraryCategory(String name, String description) {
        showSecondLineForSearch(false);
        showOverflowBar(true);
        showActionLayout(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(false);
        setFirstLine(name);
        showSecondLine(true);
        setSecondLineInfo(description, null);
        setMenuEnabled(true);
    }

    /**
     * If the count is positive, the bar shows it. If not, the bar is hidden when either array is
     * non-null. If the count is zero or less and both arrays are null, the bar keeps its earlier
     * visibility.
     */
    public void setTemplatePlaylistSearch(CharSequence title, int maxCount, CharSequence[] keywords,
                                          CharSequence[] fullText) {
        showSecondLineForSearch(false);
        showOverflowBar(true);
        showActionLayout(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(false);
        showThumbnailText(false);
        setFirstLine(title);

        if (maxCount > 0) {
            showSecondLine(true);
            setChildrenCount(maxCount);
        } else if (keywords != null || fullText != null) {
            showSecondLine(false);
        }
    }

    /**
     * barBlock2 is always hidden. The search line is first shown and then shown again only if info
     * has text, so an empty info leaves it hidden.
     */
    public void setTemplateTrackSearch(CharSequence title, CharSequence info, CharSequence[] keywords,
                                       CharSequence duration, int maxCount) {
        showSecondLine(false);
        showSecondLineForSearch(true);
        showOverflowBar(true);
        showActionLayout(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(true);
        setFirstLine(title);
        showSecondLineForSearch(!TextUtils.isEmpty(info));
        setSecondLineForSearch(info);
        showThumbnailText(false);
        setTrackDuration(duration);
    }

    /**
     * The overflow bar is hidden, yet the menu is still enabled, so a later showOverflowBar(true)
     * brings it back ready to use.
     */
    public void setTemplateFolders(CharSequence title, CharSequence info) {
        showSecondLine(true);
        showSecondLineForSearch(false);
        showOverflowBar(false);
        showActionLayout(false);
        showThumbnailText(false);
        setFavouritesButtonVisible(false);
        showTrackDuration(false);
        setFirstLine(title);
        setSecondLineInfo(info, null);
        setMenuEnabled(true);
    }

    public void setMenuEnabled(boolean isEnabled) {
        overflowBar.setEnabled(isEnabled);
        // When disabled, the icon is made fully transparent but not hidden, so the layout keeps
        // its size.
        overflowImageView.setAlpha(isEnabled ? 1.0F : 0.0F);
    }

    public void setTemplateProgress(CharSequence title, CharSequence info, int position,
                                    boolean showRetryButton, boolean showProgress, int progress) {
        showSecondLineForSearch(false);
        showOverflowBar(false);
        showActionLayout(true);
        showPlayButton(false);
        showThumbnailText(true);
        setFavouritesButtonVisible(false);
        setFirstLine(title);
        showSecondLine(!TextUtils.isEmpty(info));
        setSecondLineInfo(info, null);
        setThumbnailText(position);
        showRetryButton(showRetryButton);
        setProgressVisible(showProgress);
        setProgressAsCancel(showRetryButton);
        // A value of -1 or less skips the progress update.
        if (progress > -1) {
            setProgress(progress);
        }
    }

    /**
     * Records the key before showing progress. Rows whose receiver gets a broadcast with a
     * different key then hide their own progress.
     */
    public void setItemTapped(String tapKey) {
        ItemInteractionController.getInstance().setItemTapped(tapKey);
        setProgress(true);
    }

    /**
     * When playing, the image and the text are hidden. A visible progress view is hidden, and the
     * controller's tapped item is cleared, because the tapped item is now playing. The equalizer
     * is then shown and showProgress is ignored. The equalizer animates only when both animate and
     * isPlaying are true; in every other case it is stopped.
     */
    public void setPlaying(boolean isPlaying, boolean showProgress, boolean animate) {
        if (isPlaying) {
            ViewUtils.setVisible(thumbnailImageView, false);
            ViewUtils.setVisible(thumbnailTextView, false);

            if (ViewUtils.isVisible(itemProgress)) {
                ViewUtils.setVisible(itemProgress, false);
                ItemInteractionController.getInstance().clearTappedItem();
            }
            ViewUtils.setVisible(equalizerView, true);
        } else {
            // The equalizer must be hidden before calling setProgress, which does nothing while
            // the equalizer is visible.
            ViewUtils.setVisible(equalizerView, false);
            setProgress(showProgress);
        }

        if (animate && isPlaying) {
            equalizerView.startAnimate();
        } else {
            equalizerView.stopAnimate();
        }
    }

    /**
     * Does nothing while the equalizer is visible. Otherwise show=true hides both the text and the
     * image. show=false brings back the text when mShowThumbnailText is set and the image when it
     * is not, and hides the progress view.
     */
    public void setProgress(boolean show) {
        if (!ViewUtils.isVisible(equalizerView)) {
            ViewUtils.setVisible(itemProgress, show);
            ViewUtils.setVisible(thumbnailTextView, !show && mShowThumbnailText);
            ViewUtils.setVisible(thumbnailImageView, !show && !mShowThumbnailText);
        }
    }

    public void showMyLibLabel(boolean isVisible) {
        ViewUtils.setVisible(txtBlock2MyLib, isVisible);
    }

    /**
     * Reflects the last showOverflowBar call, not the bar's current visibility.
     */
    @Override
    public boolean hasItemMenu() {
        return hasMenu;
    }
}
