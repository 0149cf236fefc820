// Stand-in for com.mopub.nativeads.facebook.FacebookViewBinder (MoPub's Facebook native mediation
// glue; the served adapter com.mopub.mediation:facebookaudiencenetwork:5.8.0.0 has it only as
// FacebookAdRenderer.FacebookViewBinder, with other member names and package-private fields).
// Holds the layout and the view ids an ad is bound into, like MoPub's ViewBinder.
package com.mopub.nativeads.facebook;

import java.util.Collections;
import java.util.Map;

public class FacebookViewBinder {
    final int layoutId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int adChoicesRelativeLayoutId;
    final int adMediaLayoutId;
    final int adIconLayoutId;
    final int advertiserNameId;
    /**
     * Always empty, because this Builder has no way to add extras, unlike the served binder's
     * builder, which takes them through addExtra.
     */
    final Map<String, Integer> extras = Collections.emptyMap();

    private FacebookViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        adChoicesRelativeLayoutId = builder.adChoicesLayoutId;
        adMediaLayoutId = builder.adMediaLayoutId;
        adIconLayoutId = builder.adIconLayoutId;
        advertiserNameId = builder.advertiserNameId;
    }

    public static class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int adChoicesLayoutId;
        private int adMediaLayoutId;
        private int adIconLayoutId;
        private int advertiserNameId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            this.textId = textId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public Builder adChoicesLayoutId(int adChoicesLayoutId) {
            this.adChoicesLayoutId = adChoicesLayoutId;
            return this;
        }

        public Builder adMediaLayoutId(int adMediaLayoutId) {
            this.adMediaLayoutId = adMediaLayoutId;
            return this;
        }

        public Builder adIconLayoutId(int adIconLayoutId) {
            this.adIconLayoutId = adIconLayoutId;
            return this;
        }

        public Builder advertiserNameId(int advertiserNameId) {
            this.advertiserNameId = advertiserNameId;
            return this;
        }

        public FacebookViewBinder build() {
            return new FacebookViewBinder(this);
        }
    }
}
