/*
 * Extends the complex contents adapter contract with ad banner operations such as preloading,
 * visibility, creating and updating ad views, and attach listeners. askFor loads the
 * implementation class by name and calls its static createInstance through reflection.
 */
package com.zalnelia.recyclerView;

import android.content.Context;
import android.view.View;

import com.zalnelia.utils.Log;

import java.lang.reflect.Method;

import zalnelia.adsbase.banner.IAdsView;
import zalnelia.adsbase.base.BannerFlowType;

public interface IAdsContentsAdapter extends IComplexContentsAdapter {

    public interface IAdsListener {
        void onAttached(View view);
        void onDetached(View view);
    }

    /**
     * Any failure, such as a missing class or method, a failed call or a failed cast, is logged
     * and rethrown as IllegalStateException.
     */
    static IAdsContentsAdapter askFor() {
        try {
            Class<?> cl = Class.forName("com.zalnelia.recyclerView.AdsContentsAdapter");
            Method getInstanceMethod = cl.getMethod("createInstance");
            // createInstance is static, so the receiver passed to invoke is ignored.
            return (IAdsContentsAdapter)getInstanceMethod.invoke(cl);
        }
        catch (Exception ex) {
            Log.w(IComplexContentsAdapter.class.getSimpleName(), "AdsContentsAdapter cannot be find: " + ex.getMessage());
            throw new IllegalStateException("Can not create AdsContentsAdapter");
        }
    }

    public void preloadAds(Context context);
    public void setAdsVisible(boolean visible);
    public View getAdsView();

    public IAdsView createAdsView(Context context, BannerFlowType flowType);
    public void updateAdsView(IAdsView adsView);

    public void setAdsListener(IAdsListener listener);

    boolean isShowAds();
}
