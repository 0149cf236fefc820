/*
 * Lazily creates the one shared instance, bound to the application context of the first caller's
 * context; later calls ignore their argument. The current OnViewChangedNotifier is set to null
 * during construction and init_, then restored, so setup runs with no notifier active.
 */
package com.zalnelia.cache;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PreviewUrlResolver_
        extends PreviewUrlResolver {
    private Context context_;
    private Object rootFragment_;
    private static PreviewUrlResolver_ instance_;

    private PreviewUrlResolver_(Context context) {
        context_ = context;
    }

    private PreviewUrlResolver_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static PreviewUrlResolver_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.
                    replaceNotifier(null);
            instance_ = new PreviewUrlResolver_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
