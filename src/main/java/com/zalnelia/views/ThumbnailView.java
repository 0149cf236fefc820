/*
 * Shows the thumbnail for a source id in a rounded image view, falling back to a bundled asset or
 * a default drawable resource. init records the source and updateThumbnail decides what to show.
 * loadThumbnail looks the thumbnail up off the UI thread, throttled per view, then hands a service
 * URI to Picasso through a ThumbnailTarget. mSourceId is the shared key: each async step and
 * Picasso callback compares it with the id it started with and drops results for a source the view
 * no longer shows. While attached, a matching local broadcast triggers a throttled reload, and
 * detaching unregisters and clears the state.
 */
package com.zalnelia.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.core.MediaProxyService;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class ThumbnailView extends RoundedImageView {

    private static final String TAG = "ThumbnailView";

    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Null or empty means there is no remote thumbnail, so updateThumbnail shows only the asset or
     * resource default.
     */
    private volatile String mSourceId = null;

    private String mParentId = null;

    private String mThumbnailAssetPath = null;

    /**
     * Values of 0 or below mean no default resource, because every use checks for a value above 0.
     */
    private int mThumbnailResId = -1;

    private CacheFileType mSize = null;

    private Callback mCallback = null;

    private ThumbnailTarget mThumbnailTarget;

    /**
     * Last thumbnail passed to Picasso. A fresh lookup equal to it is not requested again, and
     * null lets the default image be shown first.
     */
    private ThumbnailDownloader.ThumbnailInfo mLoadedThumbnail = null;

    /**
     * Holds the view weakly, so a pending Picasso request does not keep a detached view alive, and
     * keeps the source id it was created for.
     */
    private static class ThumbnailTarget implements Target {

        private final String targetSourceId;

        private final WeakReference<ThumbnailView> thumbnailViewRef;

        ThumbnailTarget(String targetSourceId, ThumbnailView thumbnailView) {
            this.targetSourceId = targetSourceId;
            this.thumbnailViewRef = new WeakReference<>(thumbnailView);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ThumbnailView thumbnailView = thumbnailViewRef.get();

            if (thumbnailView == null) {
                return;
            }

            // A late bitmap for an older source is dropped, e.g. a row re-inited from A to B
            // ignores A's result.
            if (StringUtils.equals(targetSourceId, thumbnailView.mSourceId)) {
                Log.v(TAG, "onBitmapLoaded: " + targetSourceId);
                thumbnailView.setImageBitmap(bitmap);

                if (thumbnailView.mCallback != null) {
                    thumbnailView.mCallback.onBitmapUpdated(bitmap);
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            ThumbnailView thumbnailView = thumbnailViewRef.get();

            if (thumbnailView == null) {
                return;
            }

            // The fallback only applies if the failed request is still for the current source.
            if (StringUtils.equals(targetSourceId, thumbnailView.mSourceId)) {
                Log.w(TAG, "onBitmapFailed: " + targetSourceId);
                thumbnailView.loadDefThumbnail();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    }

    public ThumbnailView(Context context) {
        super(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(String sourceId, String parentId, CacheFileType size, int defThumbnailRes) {
        // The same source id again does nothing, so rebinding the same item neither resets state
        // nor restarts loading; a new id resets every per-source field, the asset path included.
        if (!StringUtils.equals(sourceId, mSourceId)) {
            Log.v(TAG, "init: " + sourceId);
            mSourceId = sourceId;
            mSize = size;
            mThumbnailAssetPath = null;
            mThumbnailResId = defThumbnailRes;
            mParentId = parentId;
            mLoadedThumbnail = null;
            updateThumbnail();
        }
    }

    /**
     * Clears the source, so updateThumbnail takes its default branch and shows only
     * defThumbnailRes.
     */
    public void init(int defThumbnailRes) {
        mSourceId = null;
        mSize = null;
        mThumbnailAssetPath = null;
        mThumbnailResId = defThumbnailRes;
        updateThumbnail();
    }

    /**
     * Clearing the source leaves the asset as the only image; an empty asset path makes
     * setImageAsset use defThumbnailRes.
     */
    public void initWithInternalThumbnail(String id, boolean video, int defThumbnailRes) {
        mSourceId = null;
        mSize = null;
        setImageAsset(ThumbnailDownloader.getInstance().getAssetBitmapPath(id, video), defThumbnailRes);
    }

    @Override
    public void setVisibility(int visibility) {
        // Each visibility change reruns updateThumbnail, so hiding releases the bitmap and showing
        // loads it again.
        super.setVisibility(visibility);
        updateThumbnail();
    }

    protected void updateThumbnail() {
        if (getVisibility() != VISIBLE) {
            mLoadedThumbnail = null;
            setImageBitmap(null);
        } else if (!StringUtils.isEmpty(mSourceId) && mSize != null) {
            // The default is shown first only when nothing is loaded yet, so reloading a displayed
            // thumbnail does not flash the placeholder.
            if (mLoadedThumbnail == null) {
                loadDefThumbnail();
            }
            loadThumbnail();
        } else {
            loadDefThumbnail();
        }
    }

    private void loadThumbnail() {
        // Throttled under a key built from this view's hashCode, so it is per view. Fields are
        // read inside the runnable, giving the values current when it runs.
        Executor.runInUIThreadThrottle(() -> {
            final CacheFileType size = mSize;
            final String fileId = mSourceId;
            final String rootId = mParentId;

            if (!StringUtils.isEmpty(fileId) && size != null) {
                Executor.runInBackgroundAsync(() -> {
                    // The cache lookup and thumbnail fetch run in the background, capturing fileId
                    // and size so later init calls cannot change them mid-lookup.
                    CacheType cacheType = FileCache.getCacheType(rootId, fileId);
                    ThumbnailDownloader.ThumbnailInfo thumbnail = ThumbnailDownloader.getInstance().getThumbnail(fileId,  cacheType, size, true);
                    Uri fileUri = thumbnail != null ? MediaProxyService.getThumbnailServiceUri(thumbnail) : null;

                    Executor.runInUIThreadAsync(() -> {
                        // Applied only if the view still shows fileId; an equal mLoadedThumbnail
                        // means Picasso already has this image.
                        if (StringUtils.equals(mSourceId, fileId)) {
                            if (thumbnail != null) {
                                if (mLoadedThumbnail == null || !mLoadedThumbnail.equals(thumbnail)) {
                                    mLoadedThumbnail = thumbnail;
                                    loadThumbnail(ViewUtils.getPicasso().load(fileUri), true);
                                }
                            } else {
                                loadDefThumbnail();
                            }
                        }
                    });
                });
            }
        }, "ThumbnailView.loadThumbnail@" + hashCode(), 500);
    }

    /**
     * loadDefImage true lets the default resource act as a placeholder while the remote image
     * loads.
     */
    private void loadThumbnail(final RequestCreator loader, final boolean loadDefImage) {
        Executor.runInUIThread(() -> {
            // Skipped when neither a source nor an asset is set, e.g. after detach cleared
            // mSourceId.
            if (!StringUtils.isEmpty(mSourceId) || !StringUtils.isEmpty(mThumbnailAssetPath)) {
                // The default drawable is set only when asked for, when a resource exists and the
                // view is empty, so an existing image stays until the new bitmap arrives.
                if (loadDefImage && mThumbnailResId > 0 && getDrawable() == null) {
                    loader.noPlaceholder();
                    super.setImageDrawable(ViewUtils.getDrawable(mThumbnailResId));
                } else {
                    loader.noPlaceholder();
                }

                // The previous request is cancelled so one request per view is active. The target
                // is kept in a field because Picasso holds targets only weakly.
                if (mThumbnailTarget != null) {
                    ViewUtils.getPicasso().cancelRequest(mThumbnailTarget);
                    mThumbnailTarget = null;
                }

                mThumbnailTarget = new ThumbnailTarget(mSourceId, ThumbnailView.this);
                loader.noFade().into(mThumbnailTarget);
            }
        });
    }

    public void setImageAsset(final String assetPath, final int defThumbnailRes) {
        // An asset path clears the resource id, so the asset becomes the fallback; an empty path
        // uses defThumbnailRes instead.
        if (!StringUtils.isEmpty(assetPath)) {
            mThumbnailAssetPath = assetPath;
            mThumbnailResId = -1;
            updateThumbnail();
        } else {
            mThumbnailAssetPath = null;
            mThumbnailResId = defThumbnailRes;
            updateThumbnail();
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Records the id as the default image rather than setting it at once, and ignores a
        // repeated id; setImageResourceDirect bypasses this.
        if (mThumbnailResId != resId) {
            mThumbnailAssetPath = null;
            mThumbnailResId = resId;
            updateThumbnail();
        }
    }

    public void setImageResourceDirect(int resId) {
        super.setImageResource(resId);
    }

    private void loadDefThumbnail() {
        Executor.runInUIThread(() -> {
            // Dropping a loaded remote bitmap also tells the callback with null, so listeners see
            // the image cleared.
            if (mLoadedThumbnail != null) {
                mLoadedThumbnail = null;
                setImageBitmap(null);

                if (mCallback != null) {
                    mCallback.onBitmapUpdated(null);
                }
            }

            if (!StringUtils.isEmpty(mThumbnailAssetPath)) {
                // loadDefImage is false because this asset is itself the fallback.
                loadThumbnail(Picasso.with(PackageUtils.getAppContext()).load(Helpers.getFullPath(ASSET_PREFIX, mThumbnailAssetPath)), false);
            } else if (mThumbnailResId > 0) {
                super.setImageDrawable(ViewUtils.getDrawable(mThumbnailResId));
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            unregister();
        }

        mCallback = null;
        // Clearing mSourceId makes any pending lookup or Picasso callback for the old source fail
        // its id check.
        mSourceId = null;
        mThumbnailTarget = null;
        mLoadedThumbnail = null;
        ViewUtils.unBindListeners(this);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        register();
        // Detaching cleared mSourceId, so this shows only the asset or resource default until init
        // is called again with a source id.
        updateThumbnail();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String thumbnailId = intent.getStringExtra("param_thumbnail_id");
            // Only broadcasts for this view's source id reload it, throttled under a per-view key.
            if (StringUtils.equals(mSourceId, thumbnailId)) {
                Executor.runInUIThreadThrottle(() -> {
                    Log.v(TAG, "Updated: " + mSourceId);
                    updateThumbnail();
                }, "ThumbnailView.update." + hashCode(), 500);
            }
        }
    };

    private void register() {
        BroadcastManager.registerLocalReceiver(receiver, "action_download_thumbnail");
    }

    private void unregister() {
        BroadcastManager.unregisterLocalReceiver(receiver);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onBitmapUpdated(Bitmap bitmap);
    }
}
