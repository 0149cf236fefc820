/*
 * Square grid tile for a media item, with a title, an extension label, a thumbnail, a progress
 * wheel and a timed content-loading bar. Many of the interface methods are empty or return fixed
 * values. Only the title, extension, thumbnail, source id, tile background and the two progress
 * indicators change anything. The loading bar moves either directly through
 * setContentProgressVisible or through ACTION_CONTENT_LOADING broadcasts matched against
 * mSourceId. For that reason, setSourceId and listenForLoading belong to each bind, and
 * clearLoadingRunnable belongs to release.
 */
package com.zalnelia.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.zalnelia.R;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.ReceiversController;
import com.zalnelia.runnable.IRunnableOnReceived;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.ContentLoadingMaxProgressBar;
import com.zalnelia.views.FavouriteButton;
import com.zalnelia.views.ThumbnailView;
import com.zalnelia.views.items.IFavoriteItem;
import com.zalnelia.views.items.IFileItem;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.IProgressItem;
import com.zalnelia.views.items.grid.ICustomizedTileItem;

public class MusicGridItemView extends RelativeLayout
        implements IFavoriteItem, IProgressItem, IFileItem, ICustomizedTileItem {

    private TextView titleTextView;
    private TextView extensionTextView;
    private ThumbnailView thumbnailImageView;
    private ProgressWheel progressBar;
    private ContentLoadingMaxProgressBar contentProgressBar;
    private View tile;

    /**
     * Broadcasts must carry this exact id to move the loading bar; while it is null or empty,
     * every broadcast is ignored.
     */
    private String mSourceId;
    /**
     * mLoadingListener keeps the one lambda for the view's lifetime. mLoadingRunnable serves as
     * the armed flag: it is cleared by clearLoadingRunnable and re-armed by listenForLoading.
     */
    private IRunnableOnReceived mLoadingRunnable = null;
    private IRunnableOnReceived mLoadingListener;

    public MusicGridItemView(Context context) {
        super(context);
        init(context);
    }

    public MusicGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MusicGridItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square item: height follows the width spec
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }


    private void init(Context context) {
        inflate(context, R.layout.view_music_grid_item, this);
        setBackgroundResource(R.color.list_item_bg);
        titleTextView = findViewById(R.id.titleTextView);
        extensionTextView = findViewById(R.id.extension);
        thumbnailImageView = findViewById(R.id.thumbnailImageView);
        progressBar = findViewById(R.id.progress_bar);
        contentProgressBar = findViewById(R.id.content_progress_bar);
        tile = findViewById(R.id.tile);

        // Listens for content-loading broadcasts and acts only on those whose source id matches
        // this tile; listenForLoading registers it on each bind. After clearLoadingRunnable, any
        // broadcast still delivered is ignored until the next bind.
        mLoadingRunnable = mLoadingListener = recOnReceived -> {
            if (mLoadingRunnable == null) return;

            String id = recOnReceived.getIntent().getStringExtra(EXTRA_SOURCE_ID);
            if (!StringUtils.isEmpty(mSourceId) && StringUtils.equals(id, mSourceId)) {
                // A visible event moves the bar only when EXTRA_MAX_TIME is positive: 5000 is
                // passed to show, while a missing or 0 value leaves the bar as it was. A hide
                // event applies at once whatever its time.
                boolean state = recOnReceived.getIntent().getBooleanExtra(EXTRA_VISIBLE, false);
                if (state) {
                    long maxTimeMs = recOnReceived.getIntent().getLongExtra(EXTRA_MAX_TIME, 0);
                    if (maxTimeMs > 0) {
                        contentProgressBar.show(maxTimeMs);
                    }
                } else {
                    contentProgressBar.hideNow();
                }
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void clearLoadingRunnable() {
        mLoadingRunnable = null;
    }

    /**
     * Registers the loading runnable for the row just bound, queued after the removal that
     * onViewRecycled queued for the previous row, so the tile ends with one registration.
     */
    public void listenForLoading() {
        // The assignment re-arms the flag that clearLoadingRunnable nulled, and the same listener
        // object is registered on every call.
        ReceiversController.runOnReceived(this, ACTION_CONTENT_LOADING, mLoadingRunnable = mLoadingListener);
    }


    /**
     * Audio items build their thumbnail from source id, parent id and the small cache size; other
     * items use the internal thumbnail keyed by whether the entry is a file. Both paths leave the
     * thumbnail visible.
     */
    public void initThumbnailImageView(ContentsCursor cursor, int thumbnailId, boolean isAudio) {
        if (isAudio) {
            thumbnailImageView.init(cursor.getSourceId(), cursor.getParentId(), getThumbnailSize(), thumbnailId);
        } else {
            thumbnailImageView.initWithInternalThumbnail(cursor.getSourceId(), cursor.isFile(), thumbnailId);
        }
        ViewUtils.setVisible(thumbnailImageView, true);
    }

    /**
     * Fixed to the small size; it is used only by the audio branch of initThumbnailImageView.
     */
    public CacheFileType getThumbnailSize() {
        return CacheFileType.THUMBNAIL_SMALL;
    }

    public void setTitle(CharSequence title) {
        ViewUtils.setText(titleTextView, title);
    }

    /**
     * Nothing in this class hides the label again, so once it is shown it stays visible across
     * later binds.
     */
    public void setExtension(CharSequence extension) {
        ViewUtils.setText(extensionTextView, extension);
        ViewUtils.setVisible(extensionTextView, true);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        ViewUtils.setVisible(progressBar, visible);
    }

    @Override
    public boolean isProgressVisible() {
        // Both INVISIBLE and GONE count as not visible.
        return progressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public String getSourceId() {
        return mSourceId;
    }

    @Override
    public void setSourceId(String id) {
        mSourceId = id;
    }

    public void showTile(boolean visible) {
        ViewUtils.setVisible(tile, visible);
    }

    @Override
    public void setTileBackground(int colorResId) {
        tile.setBackgroundResource(colorResId);
    }

    @Override
    public void setContentProgressVisible(boolean visible, long maxTimeMs) {
        if (visible) {
            contentProgressBar.showNow(maxTimeMs);
        } else {
            contentProgressBar.hideNow();
        }
    }

    @Override
    public void setIndeterminate(boolean isIndeterminate) {//ignore
    }

    @Override
    public void setProgress(int percent) {//ignore
    }

    @Override
    public void setProgressUpdateCallback(IProgressUpdateCallback callback) {//ignore
    }

    /**
     * Always returns null, and setItemTemplate discards its argument, so callers get null back
     * however they set it.
     */
    @Override
    public IItemsPresenter.Template getItemTemplate() {
        return null;
    }

    /**
     * Progress updating is reported as off, and setProgressUpdating refuses to enable it by
     * returning false, in line with the ignored progress setters above.
     */
    @Override
    public boolean isProgressUpdatingEnabled() {
        return false;
    }

    @Override
    public boolean isReady() {
        // Always ready; setReady below does not change it.
        return true;
    }

    @Override
    public boolean setProgressUpdating(boolean enabled) {
        return false;
    }

    @Override
    public void setDownloading(boolean downloading) {
    }

    @Override
    public void setSize(String size) {
    }

    @Override
    public void setReady(boolean value) {
    }

    @Override
    public void setLocalSourceId(String localSourceId) {
    }

    public void setFavouriteButtonClickable(boolean clickable) {
    }

    /**
     * Overriding without calling super means this call never changes the View's own selected
     * state.
     */
    @Override
    public void setSelected(boolean value) {
    }

    @Override
    public void setOverflowButtonVisible(boolean visible) {
    }

    @Override
    public void setFavouriteButtonCallback(FavouriteButton.Callback favouriteButtonCallback) {
    }

    @Override
    public void setItemTemplate(IItemsPresenter.Template template) {
    }

    @Override
    public void setFavourite(boolean value, boolean animated, boolean initStartState) {
    }

    @Override
    public void setFavourite(boolean value, boolean animated) {
    }

    @Override
    public void setFavouritesButtonVisible(boolean visible) {
    }

}
