/*
 * List row holding a banner ad slot with a title and two dividers, all hidden until the ad layer
 * reports an ad. The ad side gets its observer from getBannerObserver, which builds it lazily with
 * the current flow type. SHOW reveals the row, NO_AD and TIMEOUT hide it again, and ERROR only
 * logs, leaving visibility unchanged. setBannerFlowType decides whether the dividers appear and
 * reapplies the current visibility.
 */
package com.zalnelia.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalnelia.R;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

import zalnelia.adsbase.banner.IAdsView;
import zalnelia.adsbase.base.AdInfo;
import zalnelia.adsbase.base.AdsBannerObserverImpl;
import zalnelia.adsbase.base.AdsObserver;
import zalnelia.adsbase.base.BannerFlowType;

public class AdsListItemView extends ConstraintLayout implements IAdsView {

    private static final String TAG = "AdsListItemView";
    private View adsLayout;
    private View txtTitle;
    private View divider1;
    private View divider2;
    /**
     * Last visibility requested, kept so that setBannerFlowType can reapply it under new divider
     * rules.
     */
    private boolean showAll = false;
    private boolean dividersVisible = true;
    private AdsBannerObserverImpl adsObserver;
    private BannerFlowType bannerFlowType = BannerFlowType.NONE;

    public AdsListItemView(Context context) {
        super(context);
        init(context);
    }

    public AdsListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdsListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void init(Context context) {
        inflate(context, R.layout.view_ads_list_item, this);
        txtTitle = findViewById(R.id.txt_title);
        divider1 = findViewById(R.id.divider1);
        divider2 = findViewById(R.id.divider2);
        adsLayout = findViewById(R.id.ads_layout);

        showAll(false);
    }

    @Override
    public void destroyAdsObserver() {
        adsObserver = null;
    }

    @Override
    public AdsBannerObserverImpl getBannerObserver() {
        if (adsObserver == null) {
            // The observer captures the flow type when it is created, so a later setBannerFlowType
            // does not reach it until destroyAdsObserver clears the cache.
            adsObserver = createBannerObserver(getBannerFlowType());
        }
        return adsObserver;
    }

    private AdsBannerObserverImpl createBannerObserver(BannerFlowType bannerFlowType) {
        return new AdsBannerObserverImpl(bannerFlowType) {

            @Override
            public void notifyUpdateAds(AdsObserver.Status status, AdInfo info) {
                switch (status) {
                    case SHOW:
                        AdsListItemView.this.showAll(true);
                        break;
                    case NO_AD:
                    case TIMEOUT:
                        Log.e(TAG, "Search banner load fail (no ads / timeout)!");
                        AdsListItemView.this.showAll(false);
                        break;
                    case ERROR:
                        Log.e(TAG, "Search banner load fail (ads error)!");
                        break;
                }
            }
        };
    }

    private void showAll(boolean visible) {
        showAll = visible;
        ViewUtils.setVisible(txtTitle, visible);
        ViewUtils.setVisible(divider1, visible && dividersVisible);
        ViewUtils.setVisible(divider2, visible && dividersVisible);
        ViewUtils.setVisible(adsLayout, visible);

        ConstraintLayout.LayoutParams layoutParams = (LayoutParams) txtTitle.getLayoutParams();
        // Centres the title (bias 0.5) when the dividers are off and pins it to the start (bias 0)
        // when they are on. This bias follows dividersVisible even while the row is hidden.
        layoutParams.horizontalBias = dividersVisible ? 0f : 0.5f;
    }

    public void setBannerFlowType(BannerFlowType bannerFlowType) {
        // Setting the same type again skips the work; a changed type reapplies the stored
        // visibility.
        if (this.bannerFlowType != bannerFlowType) {
            this.bannerFlowType = bannerFlowType;
            // Only ON_SEARCH_LIST turns the dividers on; NONE and every other type hide them.
            this.dividersVisible = bannerFlowType == BannerFlowType.ON_SEARCH_LIST;
            showAll(showAll);
        }
    }

    @Override
    public BannerFlowType getBannerFlowType() {
        return bannerFlowType;
    }

    @Override
    public ViewGroup asView() {
        return this;
    }
}
