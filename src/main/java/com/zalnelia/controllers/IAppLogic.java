/*
 * The app-level logic contract: it is initialised with the AppPropsController and an activity, and
 * opens a preview for a cursor row. Its two string constants are flag names used by callers.
 */
package com.zalnelia.controllers;

import android.app.Activity;
import android.os.Bundle;

import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.core.ContentsCursor;

public interface IAppLogic {
    String FLAG_PREVIEW_SHUFFLE = "flag_preview_shuffle";
    String FLAG_NOTIFY_START_PLAYING = "flag_notify_start_playing";

    void onInit(AppPropsController appPropsController, Activity activity);

    boolean openPreview(IPreviewableActivity activity, ContentsCursor contentsCursor, Bundle extras);
}
