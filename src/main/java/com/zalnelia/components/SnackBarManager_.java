/*
 * Lazily creates a single SnackBarManager_ bound to the application context and sets its undo text
 * colour once at creation. During construction the global OnViewChangedNotifier is swapped out for
 * null and restored afterwards.
 */
package com.zalnelia.components;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zalnelia.lib.baseapp.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SnackBarManager_
        extends SnackBarManager {

    private Context context_;
    private Object rootFragment_;

    private static SnackBarManager_ instance_;

    private SnackBarManager_(Context context) {
        context_ = context;
    }

    private SnackBarManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static SnackBarManager_ getInstance_(Context context) {
        // Only the first call builds the instance; later calls return it and ignore their context
        // argument.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SnackBarManager_(context.getApplicationContext());
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init() {
        // Resolves the colour resource to an int that showUndo applies to the undo action.
        actionTitleColor = ContextCompat.getColor(context_, R.color.undo_btn_text);
    }

}
