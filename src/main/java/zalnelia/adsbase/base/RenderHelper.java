/*
 * Static helpers for native ad layouts: clearing children while keeping chosen ones hidden,
 * toggling views by id, filling empty text from a resource, and setting padding and size.
 */
package zalnelia.adsbase.base;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class RenderHelper {
    public static void clearAdLayout(ViewGroup adsLayout, Integer... excludeIds) {
        // An empty layout returns at once; with no exclude ids, every child is removed.
        if (adsLayout.getChildCount() == 0) return;

        if (ArrayUtils.isEmpty(excludeIds)) {
            adsLayout.removeAllViews();
            return;
        }

        List<View> childViews = new ArrayList<>();
        List<View> excludeViews = new ArrayList<>();
        // Children are sorted into two lists first, because removing them inside this index loop
        // would shift the indices and skip children. Excluded children stay attached but hidden.
        for (int i = 0; i < adsLayout.getChildCount(); i++) {
            View view = adsLayout.getChildAt(i);
            if (ArrayUtils.contains(view.getId(), excludeIds)) {
                excludeViews.add(view);
            } else {
                childViews.add(view);
            }
        }

        for (View view : childViews) {
            adsLayout.removeView(view);
        }
        for (View view : excludeViews) {
            ViewUtils.setVisible(view, false);
        }
    }

    public static void setAdViewsVisible(ViewGroup nativeAdView, boolean isAdsVisible, int... adsIconIds) {
        for (int id : adsIconIds) {
            // Ids not found in the layout are skipped.
            View view = ViewUtils.findViewById(nativeAdView, id);
            if (view != null) {
                ViewUtils.setVisible(view, isAdsVisible);
            }
        }
    }

    public static void setTextIfEmpty(TextView tv, int resId) {
        if (tv != null && TextUtils.isEmpty(tv.getText())) {
            ViewUtils.setText(tv, resId);
        }
    }

    public static void copyPadding(View src, View dst) {
        dst.setPadding(
                src.getPaddingLeft(),
                src.getPaddingTop(),
                src.getPaddingRight(),
                src.getPaddingBottom()
        );
    }

    /**
     * Each side is converted from dp to pixels through ViewUtils.dpToPx.
     */
    public static void setPaddingInDp(View view, int leftInDP, int topInDP, int rightInDP, int bottomInDP) {
        view.setPadding(
                ViewUtils.dpToPx(leftInDP),
                ViewUtils.dpToPx(topInDP),
                ViewUtils.dpToPx(rightInDP),
                ViewUtils.dpToPx(bottomInDP)
        );
    }

    /**
     * The arguments come as height then width, while ViewGroup.LayoutParams takes width then
     * height. A view without params gets new ones; otherwise its existing params are changed in
     * place and set again.
     */
    public static void setLayoutParams(View view, int layoutHeight, int layoutWidth) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(layoutWidth, layoutHeight);
        } else {
            params.height = layoutHeight;
            params.width = layoutWidth;
        }
        view.setLayoutParams(params);
    }
}
