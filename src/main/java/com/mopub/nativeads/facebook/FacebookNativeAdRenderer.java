package com.mopub.nativeads.facebook;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.NativeRendererHelper;
import com.zalnelia.utils.ViewUtils;

import java.util.WeakHashMap;

import zalnelia.adsbase.base.RenderHelper;
import zalnelia.mopub.R;

/**
 * The {@code FacebookNativeAdRenderer} renders Facebook native ads. In order to inflate and
 * render these ads, {@code FacebookNativeAdRenderer} needs to get references to view elements
 * in your layout. In order for the renderer to know how to find these view elements in your
 * layout, a {@link FacebookViewBinder} should be created and registered to the ad renderer.
 * For an example, see {@link FacebookViewBinder}.
 */
public class FacebookNativeAdRenderer implements MoPubAdRenderer<FacebookNativeAdListener> {
    /**
     * The view binder object maps the MoPub native ad properties to views in the custom layout.
     */
    private final FacebookViewBinder mViewBinder;
    /**
     * The Facebook view map.
     */
    @NonNull
    final WeakHashMap<View, FacebookNativeViewHolder> mViewHolderMap;

    /**
     * Instantiates a {@code FacebookNativeAdRenderer} instance.
     *
     * @param viewBinder used to map ad properties to views in the layout.
     */
    public FacebookNativeAdRenderer(@NonNull final FacebookViewBinder viewBinder) {
        // Holders are keyed weakly by ad view, one per view, and are reused on every later render
        // of that view.
        mViewBinder = viewBinder;
        mViewHolderMap = new WeakHashMap<>();
    }

    /**
     * This method inflates a reusable Facebook ad view that can be used to display
     * the ad.
     */
    @NonNull
    @Override
    public View createAdView(@NonNull final Context context, @Nullable final ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and the caller adds the
        // view.
        return LayoutInflater.from(context)
                .inflate(mViewBinder.layoutId, parent, false);
    }

    /**
     * The view is decorated with the ad's contents (call-to-action, body, etc.). This method
     * will register the adView after filling in all the data.
     *
     * @param view            the view to render.
     * @param nativeAdListener the ad information and extras.
     */
    @Override
    public void renderAdView(@NonNull final View view,
                             @NonNull final FacebookNativeAdListener nativeAdListener) {
        // The holder is reused so the icon, media and AdChoices views created on the first render
        // are found again rather than added twice.
        FacebookNativeViewHolder viewHolder = mViewHolderMap.get(view);
        if (viewHolder == null) {
            viewHolder = FacebookNativeViewHolder.fromViewBinder(view, mViewBinder);
            mViewHolderMap.put(view, viewHolder);
        }

        update(viewHolder, nativeAdListener);
        NativeRendererHelper.updateExtras(viewHolder.getMainView(), mViewBinder.extras, nativeAdListener.getExtras());
    }

    /**
     * @return true if the ad is a Facebook native ad.
     */
    @Override
    public boolean supports(@NonNull final BaseNativeAd nativeAd) {
        return nativeAd instanceof FacebookNativeAdListener;
    }

    private static void update(@NonNull final FacebookNativeViewHolder viewHolder,
                               @NonNull final FacebookNativeAdListener nativeAdListener) {
        NativeRendererHelper.addTextView(viewHolder.getTitleView(), nativeAdListener.getTitle());
        NativeRendererHelper.addTextView(viewHolder.getTextView(), nativeAdListener.getText());
        NativeRendererHelper.addTextView(viewHolder.getCallToActionView(), nativeAdListener.getCallToAction());
        NativeRendererHelper.addTextView(viewHolder.getAdvertiserNameView(), nativeAdListener.getAdvertiserName());

        // These must run before registration, because the icon and media views handed to
        // registerChildViewsForInteraction are created here.
        initAdChoicesView(viewHolder, nativeAdListener);
        initAdIconView(viewHolder, nativeAdListener);
        initAdMediaView(viewHolder, nativeAdListener);

        nativeAdListener.registerChildViewsForInteraction(viewHolder.getMainView(),
                viewHolder.getAdIconView(), viewHolder.getMediaView());
    }

    private static void initAdIconView(@NonNull final FacebookNativeViewHolder viewHolder,
                                       @NonNull final FacebookNativeAdListener nativeAdListener) {
        // The AdIconView is built only on the first render of a holder. Without an icon container
        // none is created, and null is passed on to registration.
        if (viewHolder.getAdIconView() == null) {
            final ViewGroup adIconContainer = viewHolder.getAdIconContainer();
            if (adIconContainer != null) {
                // The container is cleared before the icon view goes in, with R.id.banner_icon
                // handed to clearAdLayout.
                RenderHelper.clearAdLayout(adIconContainer, R.id.banner_icon);

                final AdIconView adIconView = new AdIconView(adIconContainer.getContext());
                final ViewGroup.LayoutParams layoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                adIconView.setLayoutParams(layoutParams);

                adIconContainer.addView(adIconView);
                viewHolder.setAdIconView(adIconView);
            }
        }
        ViewUtils.setVisible(viewHolder.getAdIconView(), true);
        ViewUtils.setVisible(viewHolder.getAdIconContainer(), true);
    }

    private static void initAdMediaView(@NonNull final FacebookNativeViewHolder viewHolder,
                                        @NonNull final FacebookNativeAdListener nativeAdListener) {
        final ViewGroup adMediaContainer = viewHolder.getAdMediaContainer();
        // A layout without a media container gets no MediaView, so null is passed on to
        // registration.
        if (adMediaContainer == null) {
            return;
        }

        // The same holder can render a NativeAd and later a NativeBannerAd, so both branches set
        // visibility explicitly.
        if (nativeAdListener.isMediaEnabled()) {
            MediaView mediaView = viewHolder.getMediaView();
            if (mediaView == null) {
                // The container is emptied first so that it holds only the MediaView.
                RenderHelper.clearAdLayout(adMediaContainer);

                mediaView = new MediaView(adMediaContainer.getContext());
                final ViewGroup.LayoutParams layoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                mediaView.setLayoutParams(layoutParams);

                adMediaContainer.addView(mediaView);
                viewHolder.setMediaView(mediaView);
            }
            ViewUtils.setVisible(mediaView, true);
            ViewUtils.setVisible(adMediaContainer, true);
        } else // Banner not have media
        {
            // A banner ad has no media, so the container is hidden and its content cleared.
            ViewUtils.setVisible(adMediaContainer, false);
            ViewUtils.setVisible(viewHolder.getMediaView(), false);
            RenderHelper.clearAdLayout(adMediaContainer);
            viewHolder.setMediaView(null);
        }
    }

    private static void initAdChoicesView(@NonNull final FacebookNativeViewHolder viewHolder,
                                          @NonNull final FacebookNativeAdListener nativeAdListener) {
        // The AdChoicesView is rebuilt on every render from the current ad, replacing the one
        // left in the container by an earlier render.
        viewHolder.setAdChoicesView(null);
        if (viewHolder.getAdChoicesView() == null) {
            final ViewGroup adChoicesContainer = viewHolder.getAdChoicesContainer();
            if (adChoicesContainer != null) {
                RenderHelper.clearAdLayout(adChoicesContainer, R.id.sponsoredIcon);

                // The wrap-content FrameLayout lets the AdChoices view take its own size inside
                // the container.
                final FrameLayout adChoicesRelativeLayout = new FrameLayout(adChoicesContainer.getContext());
                RenderHelper.setLayoutParams(adChoicesRelativeLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                final AdChoicesView adChoicesView =
                        new AdChoicesView(adChoicesContainer.getContext(),
                                nativeAdListener.getFacebookNativeAd(), true);
                // Its layout is adjusted before it is added to the view tree.
                updateAdChoicesView(adChoicesView);

                adChoicesRelativeLayout.addView(adChoicesView);
                adChoicesContainer.addView(adChoicesRelativeLayout);
                viewHolder.setAdChoicesView(adChoicesView);
            }
        }
        ViewUtils.setVisible(viewHolder.getAdChoicesView(), true);
        ViewUtils.setVisible(viewHolder.getAdChoicesContainer(), true);
    }

    /**
     * Update the layout of the AdChoicesView
     */
    private static void updateAdChoicesView(@NonNull final AdChoicesView adChoicesView) {
        // Gravity alone is not enough, so the inner icon and text are rearranged below. If several
        // TextViews or ImageViews exist, the last of each is used.
        adChoicesView.setGravity(Gravity.RIGHT);

        ImageView imageView = null;
        TextView textView = null;
        // This needed for update ChoicesView Layout
        for (int iv = 0; iv < adChoicesView.getChildCount(); ++iv) {
            final View child = adChoicesView.getChildAt(iv);
            if (child instanceof TextView) {
                textView = (TextView) child;
            } else if (child instanceof ImageView) {
                imageView = (ImageView) child;
            }

        }

        // Both views must exist. Their params are cast to RelativeLayout.LayoutParams, and any
        // other type throws ClassCastException.
        if (imageView != null && textView != null) {
            final RelativeLayout.LayoutParams tvLayoutParams =
                    (RelativeLayout.LayoutParams) textView.getLayoutParams();
            // Pins the text to the right edge, then places the icon directly left of it, so both
            // sit against the right side.
            tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            final RelativeLayout.LayoutParams ivLayoutParams =
                    (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // A rule value of 0 removes the left alignment rule.
            ivLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            ivLayoutParams.addRule(RelativeLayout.LEFT_OF, textView.getId());

            imageView.setLayoutParams(ivLayoutParams);
            textView.setLayoutParams(tvLayoutParams);
        }
    }

}
