/*
 * Holds the single lazily built CloudUriMatcher, created on first request with the application
 * context and then initialised with every path.
 */
package com.zalnelia.provider;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CloudUriMatcher_ extends CloudUriMatcher {
  private Context context;
  private Object rootFragment;

  private CloudUriMatcher_(Context context) {
    super(context);
    this.context = context;
  }

  private CloudUriMatcher_(Context context, Object rootFragment) {
    super(context);
    this.context = context;
    this.rootFragment = rootFragment;
  }

  private static CloudUriMatcher_ instance;

  public static CloudUriMatcher_ getInstance_(Context context) {
    if (instance == null) {
      // The current view-change notifier is cleared while the instance is built and restored
      // afterwards; once instance is set, later calls skip all of this and return it unchanged.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance = new CloudUriMatcher_(context.getApplicationContext());
      instance.init();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance;
  }

  private void init() {
    initUriMatcher();
  }

}
