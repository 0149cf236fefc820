package com.zalnelia.recyclerView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ComplexViewType;
import com.zalnelia.executor.Executor;
import com.zalnelia.list.AdsListItemView;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

import zalnelia.adsbase.banner.BannerManager;
import zalnelia.adsbase.banner.IAdsView;
import zalnelia.adsbase.base.BannerFlowType;

/**
 * Adapter that inserts at most one ad row into the complex contents list. mAdsPosition is -1 when
 * no ad is shown, and every position after it is shifted by one.
 */
public class AdsContentsAdapter extends ComplexContentsAdapter implements IAdsContentsAdapter {

    protected static final String TAG = "AdsContentsAdapter";

    private boolean mShowAds = false;
    private int mAdsPosition = -1;
    private IAdsView adsView = null;
    private IAdsListener adsListener;

    public static AdsContentsAdapter createInstance() {
        return new AdsContentsAdapter();
    }

    @Override
    protected void onCursorUpdated() {
        // The ad position is recomputed before the parent reacts to the new cursor, so counts and
        // view types are already correct. When ads are hidden, the slot stays cleared (-1).
        if (mShowAds) {
            findAdsPosition(mComplexContentsCursor);
        }
        super.onCursorUpdated();
    }

    // Places the ads right after the nearest playlist footer at or before position 4, otherwise at the top
    private void findAdsPosition(ComplexContentsCursor cursor) {
        // Reset first, so an empty or closed cursor leaves no ad row.
        mAdsPosition = -1;
        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
            return;
        }

        // Checking starts at row 4, or at the last row if the list is shorter. For example, with 3
        // rows it starts at index 2.
        int firstPositionToCheck = 4;
        if (firstPositionToCheck >= cursor.getCount()) { firstPositionToCheck = cursor.getCount() - 1; }

        boolean moved = cursor.moveToPosition(firstPositionToCheck);
        if (!moved) {
            return;
        }

        loop:
        for (;;) {
            // Walks backwards. A footer at index 2 puts the ad at 3. If no footer is found by
            // index 0, the ad goes at position 0.
            ComplexViewType itemViewType = ComplexViewType.fromInt(getItemViewType(firstPositionToCheck));

            switch (itemViewType) {
                case PLAYLIST_FOOTER:
                    mAdsPosition = firstPositionToCheck + 1;
                    break loop;
            }

            firstPositionToCheck--;

            if (firstPositionToCheck < 0) {
                mAdsPosition = 0;
                break;
            }
        }
    }

    /**
     * Reuses the cached ad view only if it is detached. A view still attached to a parent cannot
     * be given to a new holder, so a fresh one replaces the cache.
     */
    private IAdsView createAdsViewIfNotExistsOrIfAttached(Context context) {
        IAdsView adsView;
        if (this.adsView != null && !ViewUtils.isViewAttached(this.adsView.asView())) {
            adsView = this.adsView;
            Log.d(TAG, "Ads view: exists [on create holder]");
        } else {
            Log.d(TAG, "Ads view: " + (this.adsView != null ? "recreated due to attached" : "create new [on create holder]"));
            adsView = createAdsView(context, BannerFlowType.ON_SEARCH_LIST);
            this.adsView = adsView;
        }
        return adsView;
    }

    /**
     * Used for preloading: it always reuses the cached view, whatever its attachment state.
     */
    private IAdsView createAdsViewIfNotExists(Context context) {
        IAdsView adsView;
        if (this.adsView == null) {
            Log.d(TAG, "Ads view: create new [preload ads]");
            adsView = createAdsView(context, BannerFlowType.ON_SEARCH_LIST);
            this.adsView = adsView;
        } else {
            adsView = this.adsView;
            Log.d(TAG, "Ads view: exists [preload ads]");
        }
        return adsView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ComplexViewType complexViewType = ComplexViewType.fromInt(viewType);

        RecyclerView.ViewHolder holder;
        switch (complexViewType) {
            case ADS:{
                IAdsView adsView = createAdsViewIfNotExistsOrIfAttached(parent.getContext());
                holder = new AdsContentsHolder(this, adsView.asView(), complexViewType);
                break;
            }
            default:
                holder = super.onCreateViewHolder(parent, viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ComplexContentsHolder holder = (ComplexContentsHolder) viewHolder;

        // The ad slot is an adapter position, as in getItemViewType; other rows drop the ad and
        // then the header offset to reach their cursor row.
        if (position == mAdsPosition) {
            holder.bind(null, false);
        } else {
            onBindViewHolder(holder, getPositionWithoutAds(position) - (isCustomHeaderEnabled() ? 1 : 0));
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the ad when a slot was found.
        return super.getItemCount() + (mAdsPosition != -1 ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // 75536 is a fixed id for the ad row so that it stays stable across updates. Other rows go
        // to the base with the adapter position, whose getItemViewType call maps it past the ad
        // and the header.
        if (position == mAdsPosition) {
            return 75536L;
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Compares the raw position with the ad slot, as onBindViewHolder does.
        if (position == mAdsPosition) {
            return ComplexViewType.ADS.getValue();
        }
        return super.getItemViewType(getPositionWithoutAds(position));
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Compared by identity with the cached ad view, so only that view triggers the listener
        // callbacks.
        if (adsView != null && holder.itemView == adsView) {
            Executor.doIfExists(adsListener, listener -> listener.onAttached(adsView.asView()));
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (adsView != null && holder.itemView == adsView) {
            Executor.doIfExists(adsListener, listener -> listener.onDetached(adsView.asView()));
        }
    }

    @Override
    public void setAdsVisible(boolean visible) {
        // A full refresh only happens when visibility actually changes. The slot itself is
        // recomputed when ads are shown and cleared when they are hidden.
        if (mShowAds != visible) {
            mShowAds = visible;
            if (visible) {
                findAdsPosition(mComplexContentsCursor);
            } else {
                mAdsPosition = -1;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void setAdsListener(IAdsListener listener) {
        this.adsListener = listener;
    }

    @Override
    public View getAdsView() {
        return adsView != null ? adsView.asView() : null;
    }

    @Override
    public IAdsView createAdsView(Context context, BannerFlowType bannerFlowType) {
        AdsListItemView adsView = new AdsListItemView(context);
        adsView.setBannerFlowType(bannerFlowType);
        return adsView;
    }

    @Override
    public void updateAdsView(IAdsView adsView) {
        BannerManager.showBanner(adsView.asView(), adsView.getBannerFlowType(), adsView.getBannerObserver());
    }

    @Override
    public void preloadAds(Context context) {
        IAdsView adsView = createAdsViewIfNotExists(context);
        BannerManager.preloadBanner(adsView.asView(), adsView.getBannerFlowType(), adsView.getBannerObserver());
    }

    @Override
    public boolean isShowAds() {
        return mShowAds;
    }

    /**
     * True for the ad row while ads are shown, whose banner is then (re)loaded.
     */
    public boolean isNeedUpdateBanner(int position) {
        return mShowAds && position == mAdsPosition;
    }

    /**
     * Positions after the ad shift back by one. For example, with the ad at 3, position 5 maps to
     * cursor row 4. Positions at or before the ad are unchanged.
     */
    protected int getPositionWithoutAds(int position) {
        if (mAdsPosition != -1 && position > mAdsPosition) {
            position--;
        }
        return position;
    }

    protected static class AdsContentsHolder extends ComplexContentsAdapter.ComplexContentsHolder {

        AdsContentsHolder(ComplexContentsAdapter adapter, View itemView, ComplexViewType complexViewType) {
            super(adapter, itemView, complexViewType);
        }

        @Override
        void bind(ComplexContentsCursor cursor, boolean isSelected) {
            switch (mComplexViewType) {
                case ADS:
                    bindAds();
                    break;
                default:
                    super.bind(cursor, isSelected);
            }
        }

        void bindAds() {
            AdsContentsAdapter adsContentsAdapter = (AdsContentsAdapter) mComplexContentsAdapter;
            // Assumes the holder's itemView is an IAdsView, which holds for views built by
            // createAdsView.
            adsContentsAdapter.updateAdsView((IAdsView) itemView);
        }
    }
}
