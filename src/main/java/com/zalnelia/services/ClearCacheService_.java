/*
 * Generated subclass that routes intents to the annotated service methods. onHandleIntent calls
 * clearCache when the intent's action is "clearCache", notifyEvent is re-posted to the main
 * thread, and IntentBuilder_ builds an intent that targets this class with that action.
 */
package com.zalnelia.services;

import android.content.Context;
import android.content.Intent;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class ClearCacheService_ extends ClearCacheService {
  public final static String ACTION_CLEAR_CACHE = "clearCache";

  public static ClearCacheService_.IntentBuilder_ intent(Context context) {
    return new ClearCacheService_.IntentBuilder_(context);
  }

  @Override
  public void onHandleIntent(Intent intent) {
    super.onHandleIntent(intent);
    // A null intent has no action to match, so nothing is dispatched.
    if (intent == null) {
      return ;
    }
    {
      final String action_ = intent.getAction();
      if (ACTION_CLEAR_CACHE.equals(action_)) {
        super.clearCache();
      }
    }
  }

  @Override
  public void notifyEvent() {
    // Queues the parent notifyEvent on the main thread with an empty id and zero delay; the worker
    // thread does not wait for it to run.
    UiThreadExecutor.runTask("", new java.lang.Runnable() {
      @Override
      public void run() {
        ClearCacheService_.super.notifyEvent();
      }
    }
    , 0L);
  }

  public static class IntentBuilder_
      extends ServiceIntentBuilder<ClearCacheService_.IntentBuilder_> {
    public IntentBuilder_(Context context) {
      super(context, ClearCacheService_.class);
    }

    public ClearCacheService_.IntentBuilder_ clearCache() {
      this.action("clearCache");
      return this;
    }
  }
}
