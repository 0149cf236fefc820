/*
 * Holds the views of one inflated Facebook ad layout. fromViewBinder is the only way to build it,
 * and it fills each lookup field once from the binder's ids. The AdChoicesView, MediaView and
 * AdIconView fields start null and change only through their setters. The renderer uses those
 * setters to store views it creates in the containers, or to clear them again. Any field other
 * than the main view can be null when the layout lacks the matching id.
 */
package com.mopub.nativeads.facebook;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;

/**
 * Holds the views of a Facebook native ad layout.
 */
class FacebookNativeViewHolder {
    /**
     * Root view of the ad layout, set by the constructor and never replaced.
     */
    @NonNull
    private View mainView;
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView textView;
    @Nullable
    private TextView callToActionView;

    /**
     * Found through the binder's adChoicesRelativeLayoutId; the renderer adds the AdChoicesView
     * inside it.
     */
    @Nullable
    private ViewGroup adChoicesContainer;
    /**
     * Not looked up in the layout; null until a setter stores an AdChoicesView.
     */
    @Nullable
    private AdChoicesView adChoicesView;

    /**
     * Parent that a MediaView is added to when the ad has media.
     */
    @Nullable
    private ViewGroup adMediaContainer;
    /**
     * Not looked up in the layout; stays null until set and is cleared again when the ad has no
     * media.
     */
    @Nullable
    private MediaView mediaView;

    /**
     * Parent that an AdIconView is added to.
     */
    @Nullable
    private ViewGroup adIconContainer;
    /**
     * Not looked up in the layout; null until a setter stores one.
     */
    @Nullable
    private AdIconView adIconView;
    @Nullable
    private TextView advertiserNameView;

    private FacebookNativeViewHolder(@NonNull final View mainView) {
        this.mainView = mainView;
    }

    /**
     * This method creates a {@code FacebookNativeViewHolder} from an inflated view and a
     * {@link FacebookViewBinder}.
     *
     * @param view       The view inflated from the layout specified in the {@link FacebookViewBinder}.
     * @param viewBinder The {@code FacebookViewBinder} that will be used to map the view.
     * @return A {@code FacebookNativeViewHolder} that contains the ad view.
     */
    static FacebookNativeViewHolder fromViewBinder(@NonNull final View view,
                                                   @NonNull final FacebookViewBinder viewBinder) {
        final FacebookNativeViewHolder facebookNativeViewHolder = new FacebookNativeViewHolder(view);
        // findViewById gives null for an id absent from the layout, so that field stays null. A
        // view of the wrong type for a TextView field throws ClassCastException.
        facebookNativeViewHolder.titleView = view.findViewById(viewBinder.titleId);
        facebookNativeViewHolder.textView = view.findViewById(viewBinder.textId);
        facebookNativeViewHolder.callToActionView = view.findViewById(viewBinder.callToActionId);
        facebookNativeViewHolder.adChoicesContainer = view.findViewById(viewBinder.adChoicesRelativeLayoutId);
        facebookNativeViewHolder.adMediaContainer = view.findViewById(viewBinder.adMediaLayoutId);
        facebookNativeViewHolder.adIconContainer = view.findViewById(viewBinder.adIconLayoutId);
        facebookNativeViewHolder.advertiserNameView = view.findViewById(viewBinder.advertiserNameId);

        return facebookNativeViewHolder;
    }

    @NonNull
    public View getMainView() {
        return mainView;
    }

    @Nullable
    public TextView getTitleView() {
        return titleView;
    }

    @Nullable
    public TextView getTextView() {
        return textView;
    }

    @Nullable
    public TextView getCallToActionView() {
        return callToActionView;
    }

    @Nullable
    public ViewGroup getAdChoicesContainer() {
        return adChoicesContainer;
    }

    @Nullable
    public ViewGroup getAdIconContainer() {
        return adIconContainer;
    }

    @Nullable
    public ViewGroup getAdMediaContainer() {
        return adMediaContainer;
    }

    @Nullable
    public AdIconView getAdIconView() {
        return adIconView;
    }

    /**
     * Accepts null to clear the stored icon view.
     */
    public void setAdIconView(@Nullable AdIconView adIconView) {
        this.adIconView = adIconView;
    }

    @Nullable
    public MediaView getMediaView() {
        return mediaView;
    }

    /**
     * Accepts null; the renderer passes null after emptying the media container.
     */
    public void setMediaView(@Nullable MediaView mediaView) {
        this.mediaView = mediaView;
    }

    @Nullable
    public AdChoicesView getAdChoicesView() {
        return adChoicesView;
    }

    /**
     * Accepts null; the renderer clears this before each render so that a new AdChoicesView is
     * built.
     */
    public void setAdChoicesView(@Nullable AdChoicesView adChoicesView) {
        this.adChoicesView = adChoicesView;
    }

    @Nullable
    public TextView getAdvertiserNameView() {
        return advertiserNameView;
    }

}
