/*
 * Keeps at most one ProgressDialog per Activity and reuses it. showProgress creates or fetches it,
 * resets its settings and shows it; hideProgress and isProgressVisible only look up one that
 * already exists. The map holds activities weakly and dialogs through weak references, so this
 * cache keeps neither alive.
 */
package com.zalnelia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;

import com.zalnelia.executor.Executor;
import com.zalnelia.executor.ValueUtils;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ProgressDialogUtils {

    private static final WeakHashMap<Activity, WeakReference<ProgressDialog>> sActiveDialogMap = new WeakHashMap<Activity, WeakReference<ProgressDialog>>();

    /**
     * With create false no dialog is built, so a missing or collected dialog gives null.
     */
    private static ProgressDialog getDialog(final Activity activity, final boolean create) {
        final ProgressDialog[] res = new ProgressDialog[]{ValueUtils.getRef(sActiveDialogMap.get(activity))};
        if (res[0] == null && create) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                res[0] = new ProgressDialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            } else {
                res[0] = new ProgressDialog(activity, 5);
            }

            sActiveDialogMap.put(activity, new WeakReference<ProgressDialog>(res[0]));
        }
        return res[0];
    }

    public static void showProgress(Activity activity, int resId) {
        showProgress(activity, activity.getString(resId));
    }

    public static void showProgress(final Activity activity, final CharSequence message) {
        // The dialog is fetched or created and shown inside the callback given to
        // Executor.runInUIThreadAsync. Title, message, indeterminate mode and cancel state are set
        // again each time because the dialog may be reused from an earlier call.
        Executor.runInUIThreadAsync(activity, input -> {
            final ProgressDialog pad = getDialog(input, true);
            if (pad != null) {
                pad.setTitle(null);
                pad.setMessage(message);
                pad.setIndeterminate(true);
                pad.setCancelable(false);
                pad.setOnCancelListener(null);
                pad.show();
            }
        });
    }

    /**
     * Dismisses only when ViewUtils.checkActivity accepts the activity and a dialog for it is
     * already showing; this runs on the caller's thread.
     */
    public static void hideProgress(final Activity activity) {
        if (ViewUtils.checkActivity(activity)) {
            ProgressDialog pad = getDialog(activity, false);
            if (pad != null && pad.isShowing()) {
                pad.dismiss();
            }
        }
    }

    public static boolean isProgressVisible(final Activity activity) {
        if (ViewUtils.checkActivity(activity)) {
            ProgressDialog pad = getDialog(activity, false);
            return pad != null && pad.isShowing();
        }
        return false;
    }

}
