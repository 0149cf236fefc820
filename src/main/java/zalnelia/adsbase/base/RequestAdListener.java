/*
 * The view of one banner slot that a NativeBannerLoader reads and reports load, failure,
 * impression and click events to.
 */
package zalnelia.adsbase.base;

import android.view.View;
import android.view.ViewGroup;

public interface RequestAdListener {
    ViewGroup getAdsLayout();
    View getNativeAdView();
    AdLoadingState getLoadingState();

    void onLoad(View view);
    void onFail();
    void onImpression();
    void onClick();
}
