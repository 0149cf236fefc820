/*
 * Supplies the player's track pager with one page per playlist track and keeps a ContentInfo
 * record per page holding the track, its positions and its thumbnail drawables. instantiateItem
 * takes a layout from the recycle list or inflates one, binds it to the playlist entry through
 * updateContents, and passes the record to the registered callback in a background task.
 * destroyItem marks the record destroyed and parks it under its source id, so a later page for the
 * same track can reuse its drawables, then returns the layout to the recycle list. Thumbnails are
 * loaded through Picasso into a record's ThumbTarget, which builds a small and a blurred large
 * drawable and asks the callback to redraw. Every read and write of the two weak maps is done
 * under a lock on that map.
 */
package com.zalnelia.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zalnelia.R;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaProxyService;
import com.zalnelia.core.Playlist;
import com.zalnelia.executor.Executor;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.utils.BackgroundTransformation;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.CircleSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerPagerAdapter extends PagerAdapter {

    /**
     * Layouts handed back by destroyItem; instantiateItem reuses the first one before inflating a
     * new layout, and freeResources empties the list.
     */
    private final List<ViewGroup> cachedView = new ArrayList<>(); // cache for views

    /**
     * Receiver of page events: updateContents runs in a background task after a page is bound, and
     * thumbnailNeedUpdate runs after a thumbnail load has finished or failed.
     */
    public interface IViewPagerContentsCallback {
        void updateContents(final ContentInfo contentInfo);

        void thumbnailNeedUpdate(final ContentInfo contentInfo);
    }

    /**
     * Blur radius passed to BackgroundTransformation when the large background drawable is built
     * from a loaded thumbnail.
     */
    public static final int BLUR_RADIUS = 7;

    /**
     * Records of destroyed pages, keyed by the source id they showed, so a new page for the same
     * track can take over their drawables; updateContents removes an entry once it has used it.
     * Keys are held weakly, as WeakHashMap does.
     */
    private final WeakHashMap<String, ContentInfo> cacheHolder = new WeakHashMap<>();

    // Use "weak" reference to hold page info. When the page is over - the entry in the map will be cleared by itself
    private final WeakHashMap<ViewGroup, ContentInfo> infoHolder = new WeakHashMap<>();
    /**
     * Held weakly so the adapter does not keep the receiver alive; each use checks that it is
     * still there.
     */
    private WeakReference<IViewPagerContentsCallback> mViewPagerContentsCallback;

    /**
     * Only stored and returned here; it stays -1 until setCurrentPagePosition is called.
     */
    private int currentPagePosition = -1;

    @Override
    public void startUpdate(final ViewGroup container) {
        // Counts nested update passes so that setPrimaryItem can tell whether the pager is in the
        // middle of adding or removing pages.
        isUpdate.getAndIncrement();
        super.startUpdate(container);
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        super.finishUpdate(container);
        isUpdate.decrementAndGet();
    }

    /**
     * Number of startUpdate calls not yet matched by finishUpdate. Java allows a field to be
     * declared below the methods that use it.
     */
    private AtomicInteger isUpdate = new AtomicInteger();

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        // A primary-item change that arrives while an update pass is open is dropped, not
        // deferred.
        if (isUpdate.get() == 0) {
            super.setPrimaryItem(container, position, object);
        }
    }

    public void setViewPagerContentsCallback(final IViewPagerContentsCallback callback) {
        mViewPagerContentsCallback = new WeakReference<>(callback);
    }

    private Playlist playlist = null;
    private int count = 0;

    /**
     * The playlist is taken from the player only here, so getCount and the lookups by position see
     * a new playlist only after this call (the player fills its one playlist in place, so its size
     * is kept here).
     */
    @Override
    public void notifyDataSetChanged() {
        playlist = AudioPlayer.getInstance().getPlaylist();
        // A null playlist yields zero pages.
        count = playlist == null ? 0 : playlist.size();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Picks one record for a track that several pages may show: no match gives null, a single
     * match or a negative pagePosition gives the first, and otherwise the record with that
     * pagePosition, falling back to the first. Example: with records at page positions 3 and 5,
     * asking for 5 returns the second, and asking for 7 returns whichever record the map iterated
     * first.
     */
    public ContentInfo getContentInfo(final String sourceId, final int pagePosition) {
        final ArrayList<ContentInfo> list = getContentInfos(sourceId);
        if (list.size() == 0) {
            return null;
        }
        if ((list.size() == 1) || (pagePosition < 0)) {
            return list.get(0);
        }
        for (ContentInfo contentInfo : list) {
            if (contentInfo.pagePosition == pagePosition) {
                return contentInfo;
            }
        }
        return list.get(0);
    }

    /**
     * Scans every live page record. The result is a new list, so callers can iterate it after the
     * lock is released; no match gives an empty list, not null.
     */
    public ArrayList<ContentInfo> getContentInfos(final String sourceId) {
        synchronized (infoHolder) {
            final ArrayList<ContentInfo> list = new ArrayList<>(infoHolder.size());
            for (ContentInfo contentInfo : infoHolder.values()) {
                if (StringUtils.equals(contentInfo.sourceId, sourceId)) {
                    list.add(contentInfo);
                }
            }
            return list;
        }
    }

    public String getSourceIdByPosition(final int position) {

        // This lookup and getTrackByPosition read the playlist captured by the last
        // notifyDataSetChanged, and they return null when there is none or the position has no
        // track.
        if (playlist == null) {
            return null;
        }

        final ContentsCursor contentsCursor = playlist.getTrackByPosition(position);
        if (contentsCursor == null) {
            return null;
        }

        return contentsCursor.getSourceId();
    }

    public CloudFile getTrackByPosition(final int position) {

        if (playlist == null) {
            return null;
        }
        final ContentsCursor contentsCursor = playlist.getTrackByPosition(position);
        if (contentsCursor == null) {
            return null;
        }

        return FileProcessor.cloudFileFromCursor(contentsCursor);
    }

    /**
     * Binds a page to playlist position and records the pager page position and scroll mode; a
     * position with no track still gets an unbound layout added to the container.
     */
    public Object instantiateItem(final ViewGroup container, final int position, final int pagePosition, final boolean isInInfiniteScroll) {
        final ViewGroup layout;
        if (cachedView.size() > 0) {
            layout = cachedView.get(0);
            cachedView.remove(0);

            // Android throws IllegalStateException when a view that still has a parent is added to
            // another ViewGroup, so the view is detached here first.
            if (layout.getParent() != null) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
            // A recycled layout still shows the previous track's image until a new one is copied
            // or loaded.
            final ImageView mProgressImage = (ImageView) ViewUtils.findViewById(layout, R.id.small_thumb);
            if (mProgressImage != null) {
                mProgressImage.setImageDrawable(ViewUtils.getDrawable(R.drawable.placeholder_1)); // just default thumbnail
            }
        } else {
            final Context context = PackageUtils.getAppContext();
            final LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is not attached during inflation because it is added with addView only
            // after binding.
            layout = (ViewGroup) inflater.inflate(R.layout.player_progress_layout, container, false);
        }

        final CloudFile track = getTrackByPosition(position);

        if (track != null) {
            updateContents(position, pagePosition, isInInfiniteScroll, layout, track);
        }
        container.addView(layout);
        // The layout itself is the page object that isViewFromObject compares views against.
        return layout;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A pagePosition of -1 makes getContentInfo fall back to the first record for a track.
        return instantiateItem(container, position, -1, true);
    }

    /**
     * Finds or creates the record for this layout, overwrites its fields, tags the layout with it
     * and posts updateContents to the callback.
     */
    private void updateContents(final int position, final int pagePosition, final boolean isInInfiniteScroll, final ViewGroup layout, final CloudFile track) {
        ContentInfo contentInfo = getContentInfoForPage(layout);
        final String sourceId = track.getSourceId();

        if (contentInfo == null) { // we have no page info let's try to find it
            // A page for the same track at the same real position in the other scroll mode is
            // taken over: its record moves to the new layout, the old layout loses its tag and its
            // map entry, and its thumbnail drawable is copied across.
            final ViewGroup srcLayout = findLayout(sourceId, position, isInInfiniteScroll);
            if (srcLayout != null) {
                contentInfo = getContentInfoForPage(srcLayout);
                if (contentInfo != null) {
                    synchronized (infoHolder) {
                        srcLayout.setTag(R.id.tag_content_info, null);
                        infoHolder.remove(srcLayout);
                        infoHolder.put(layout, contentInfo);
                        copyLayoutData(srcLayout, layout);
                    }
                }
            }
        }

        if (contentInfo == null) { // we have no page info - create it
            contentInfo = new ContentInfo();
            synchronized (infoHolder) {
                infoHolder.put(layout, contentInfo);
            }
            // A new record inherits the small and large drawables that a destroyed page left for
            // this source id, and the cache entry is then removed so it is used only once.
            synchronized (cacheHolder) {
                final ContentInfo cachedContentInfo = cacheHolder.get(sourceId);
                if (cachedContentInfo != null) {
                    copyCachedInfoData(cachedContentInfo, contentInfo);
                    cacheHolder.remove(sourceId);
                }
            }
        }

        // These fields are set on every bind, reused records included, so a record moved from
        // another layout now points at this layout and position.
        contentInfo.layoutRef = new WeakReference<>(layout);
        contentInfo.sourceId = sourceId;
        contentInfo.track = track;
        contentInfo.folderType = CloudFolder.getFolderType(track.getParentId());
        contentInfo.realPosition = position;
        contentInfo.pagePosition = pagePosition;
        contentInfo.isInInfiniteScroll = isInInfiniteScroll;
        layout.setTag(R.id.tag_content_info, contentInfo);

        // The callback is checked again inside the task because the weak reference may be cleared
        // before the task runs.
        if ((mViewPagerContentsCallback != null) && (mViewPagerContentsCallback.get() != null)) { // update contents
            final ContentInfo info = contentInfo;
            Executor.runInBackgroundAsync(() -> {
                if (mViewPagerContentsCallback != null) {
                    final IViewPagerContentsCallback callback = mViewPagerContentsCallback.get();
                    if (callback != null) {
                        callback.updateContents(info);
                    }
                }
            });
        }
    }

    /**
     * Drops every page record and every recycled layout; cacheHolder is left as it is.
     */
    public void freeResources() {
        synchronized (infoHolder) {
            infoHolder.clear();
        }
        cachedView.clear();
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        final ViewGroup layout = (ViewGroup) object;

        String sourceId = null;
        ContentInfo contentInfo;

        synchronized (infoHolder) {
            contentInfo = infoHolder.get(layout);
            if (contentInfo != null) { // mark content info as destroyed
                // The source id is read before destroy because destroy blanks it.
                sourceId = contentInfo.sourceId;
                contentInfo.destroy();
            }
            infoHolder.remove(layout);

            if (!StringUtils.isEmpty(sourceId)) { // keep entries for the same content item because this item will be reused
                synchronized (cacheHolder) {
                    // The parked record is already destroyed and has no target; updateContents
                    // reads only its two drawables.
                    cacheHolder.put(sourceId, contentInfo);
                }
            }
        }

        // The layout goes onto the recycle list before it is removed from the container.
        cachedView.add(layout);
        container.removeView(layout); // not remove view from memory
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    /**
     * Asks for the thumbnail again for each page currently showing that track.
     */
    public void needUpdateThumbnail(final String sourceId) {
        final ArrayList<ContentInfo> list = getContentInfos(sourceId);
        for (ContentInfo contentInfo : list) {
            updateThumbnail(contentInfo);
        }
    }

    /**
     * Returns at once when the record has no target or has been destroyed. Without thumbnail info
     * the target is told that the load failed, which clears both drawables; otherwise Picasso
     * loads the MediaProxyService URI on the UI thread.
     */
    public static void updateThumbnail(final ContentInfo contentInfo) {
        if (contentInfo.mThumbTarget == null) {
            return;
        }
        if (StringUtils.isEmpty(contentInfo.sourceId)) {
            return;
        }
        final ThumbnailDownloader.ThumbnailInfo thumbnailInfo = ThumbnailDownloader.getThumbnailInfo(contentInfo.sourceId, contentInfo.getCacheType());
        if (thumbnailInfo == null) {
            if (contentInfo.mThumbTarget != null) {
                contentInfo.mThumbTarget.onBitmapFailed(null);
            }

        } else {
            final Uri uri = MediaProxyService.getThumbnailServiceUri(thumbnailInfo);
            Executor.runInUIThreadAsync(() -> {
                // Checked again on the UI thread because the page may be destroyed between posting
                // and running.
                if ((contentInfo.mThumbTarget != null) && !StringUtils.isEmpty(contentInfo.sourceId)) {
                    Picasso.with(PackageUtils.getAppContext())
                            .load(uri)
                            .noFade()
                            .noPlaceholder()
                            .into(contentInfo.mThumbTarget);
                }
            });
        }
    }

    /**
     * Picasso target tied to one record and to the source id the record had when the target was
     * made; results are ignored once the record shows another track or has been destroyed.
     */
    public static class ThumbTarget implements Target {
        final ContentInfo contentInfo;
        final String targetSourceId;
        final WeakReference<IViewPagerContentsCallback> mViewPagerContentsCallback;

        public ThumbTarget(final ContentInfo contentInfo, final IViewPagerContentsCallback mViewPagerContentsCallback) {
            this.contentInfo = contentInfo;
            this.targetSourceId = contentInfo.sourceId;
            this.mViewPagerContentsCallback = new WeakReference<>(mViewPagerContentsCallback);
        }

        /**
         * Called by ContentInfo.destroy so that a late result no longer reaches the callback.
         */
        public void clear() {
            mViewPagerContentsCallback.clear();
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            // The blurred background is built in a background task, not on the thread that
            // delivers the bitmap.
            Executor.runInBackground(() -> {
                if (StringUtils.equals(contentInfo.sourceId, targetSourceId)) {
                    contentInfo.mSmallBitmap = new BitmapDrawable(bitmap);
                    final BackgroundTransformation transformation = new BackgroundTransformation(contentInfo.sourceId,
                            true, BLUR_RADIUS, contentInfo.getCacheType(), true, CacheFileType.THUMBNAIL_BLUR.getCacheFileExt());
                    contentInfo.mLargeBitmap = new BitmapDrawable(transformation.makeBackground(bitmap, false));

                    final IViewPagerContentsCallback callback = mViewPagerContentsCallback.get();
                    if (callback != null) {
                        callback.thumbnailNeedUpdate(contentInfo);
                    }
                }
            });
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            // Runs on the calling thread, without a background task.
            if (StringUtils.equals(contentInfo.sourceId, targetSourceId)) {
                contentInfo.mSmallBitmap = null;
                contentInfo.mLargeBitmap = null;
                final IViewPagerContentsCallback callback = mViewPagerContentsCallback.get();
                if (callback != null) {
                    callback.thumbnailNeedUpdate(contentInfo);
                }
            }
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
            // do nothing
        }

        @Override
        public boolean equals(final Object o) {
            // Targets are equal when they hold the same record object, since ContentInfo keeps
            // Object.equals, and the same captured source id; hashCode combines the same two
            // values.
            if (this == o) {
                return true;
            }
            if (!(o instanceof ThumbTarget)) {
                return false;
            }

            final ThumbTarget that = (ThumbTarget) o;

            if (!contentInfo.equals(that.contentInfo)) {
                return false;
            }
            return targetSourceId.equals(that.targetSourceId);
        }

        @Override
        public int hashCode() {
            int result = contentInfo.hashCode();
            result = 31 * result + targetSourceId.hashCode();
            return result;
        }
    }

    public static ThumbTarget getThumbTarget(final ContentInfo info, final IViewPagerContentsCallback callback) {
        return new ThumbTarget(info, callback);
    }

    public ContentInfo getContentInfoForPage(final ViewGroup layout) {
        synchronized (infoHolder) {
            return infoHolder.get(layout);
        }
    }

    /**
     * Looks for a page that shows the same track at the same real position but in the opposite
     * scroll mode; the first match in the map's iteration order is returned.
     */
    public ViewGroup findLayout(final String sourceId, final int position, final boolean isInInfiniteScroll) {
        synchronized (infoHolder) {
            for (ViewGroup layout : infoHolder.keySet()) {
                final ContentInfo contentInfo = infoHolder.get(layout);
                if ((contentInfo != null)
                        && (contentInfo.realPosition == position)
                        && (contentInfo.isInInfiniteScroll != isInInfiniteScroll)
                        && StringUtils.equals(sourceId, contentInfo.sourceId)) {
                    return layout;
                }
            }
            return null;
        }
    }

    /**
     * Per-page state: the track, its positions, a weak link to its layout, the thumbnail drawables
     * and the current Picasso target. An empty sourceId marks a destroyed record.
     */
    public static class ContentInfo {
        /**
         * Weak, so a record kept in cacheHolder or by a target does not keep its view alive.
         */
        WeakReference<View> layoutRef = null;

        String sourceId = "";

        CloudFile track;

        int folderType;

        /**
         * realPosition is the playlist index; pagePosition is the pager page, which is -1 when set
         * by the two-argument instantiateItem.
         */
        int realPosition, pagePosition;
        boolean isInInfiniteScroll;

        /**
         * The small drawable is the loaded thumbnail and the large one is its blurred background;
         * both are null after a failed load.
         */
        Drawable mSmallBitmap = null;
        Drawable mLargeBitmap = null;

        ThumbTarget mThumbTarget = null;

        View getLayout() {
            if (layoutRef != null) {
                return layoutRef.get();
            }
            return null;
        }

        CircleSeekBar getProgress() {
            // The view lookups return null once the layout has been released.
            final View layout = getLayout();
            if (layout != null) {
                return layout.findViewById(R.id.player_progress);
            }
            return null;
        }

        RoundedImageView getSmallThumb() {
            final View layout = getLayout();
            if (layout != null) {
                return layout.findViewById(R.id.small_thumb);
            }
            return null;
        }

        String getTitle() {
            if (track != null) {
                return track.getId3().getTitle();
            } else {
                return null;
            }
        }

        String getArtist() {
            if (track != null) {
                return track.getId3().getArtist();
            } else {
                return null;
            }
        }

        boolean isFromSearch() {
            return (track != null) && (track.isFromSearch());
        }

        /**
         * UNKNOWN when no track is set, and this value is passed on to the thumbnail lookup.
         */
        CacheType getCacheType() {
            if (track != null) {
                return track.getCacheType();
            } else {
                return CacheType.UNKNOWN;
            }
        }

        void destroy() { // mark object for destroy
            // The source id is blanked first so that ThumbTarget results and updateThumbnail
            // ignore this record; then the progress bar is hidden and the target's callback link
            // is cleared.
            sourceId = "";
            final CircleSeekBar progress = getProgress();
            if (progress != null) {
                progress.setIndeterminate(false);
                ViewUtils.setVisible(progress, false);
            }
            if (mThumbTarget != null) {
                mThumbTarget.clear();
            }
            mThumbTarget = null;
        }

    }

    public void setCurrentPagePosition(final int currentPagePosition) {
        this.currentPagePosition = currentPagePosition;
    }

    public int getCurrentPagePosition() {
        return currentPagePosition;
    }

    /**
     * Only the thumbnail drawable is copied, and both views then share the same drawable object.
     */
    private void copyLayoutData(final ViewGroup srcLayout, final ViewGroup destLayout) {
        final RoundedImageView srcProgressImage = (RoundedImageView) srcLayout.findViewById(R.id.small_thumb);
        final RoundedImageView destProgressImage = (RoundedImageView) destLayout.findViewById(R.id.small_thumb);
        if ((srcProgressImage != null) && (destProgressImage != null)) {
            destProgressImage.setImageDrawable(srcProgressImage.getDrawable());
        }
    }

    private void copyCachedInfoData(final ContentInfo srcInfo, final ContentInfo destInfo) {
        destInfo.mSmallBitmap = srcInfo.mSmallBitmap;
        destInfo.mLargeBitmap = srcInfo.mLargeBitmap;
    }

}
