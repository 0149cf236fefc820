/*
 * Final subclass of SyncService whose static intent(context) returns an AndroidAnnotations
 * ServiceIntentBuilder for Intents that target SyncService_.
 */
package com.zalnelia.syncadapter;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class SyncService_ extends SyncService {

    public static SyncService_.IntentBuilder_ intent(Context context) {
        return new SyncService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<SyncService_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, SyncService_.class);
        }
    }

}
