/*
 * Checks Play Services availability and stores the GCM registration id in the default shared
 * preferences. The registration id is stored together with the app version code. A stored id
 * counts as valid only while that version code still matches the current one. A preference flag
 * records that the user has already been alerted, so the error dialog is not shown again. The flag
 * is cleared once services become available.
 */
package com.zalnelia.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

public class GcmUtils {

    /**
     * Checks whether Play Services are available, showing an error dialog once
     * for user-recoverable errors.
     *
     * @return true if Play Services are available
     */
    public static boolean checkPlayServices(Activity activity) {
        // A finishing activity cannot show a dialog, so the check fails without touching the flag.
        if (activity.isFinishing()) {
            return false;
        }

        // Below Froyo the check always fails and marks the error as alerted, without showing a
        // dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            if (!isErrorAlerted()) {
                setErrorAlerted();
            }
            return false;
        }

        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(PackageUtils.getAppContext());
        if (status == ConnectionResult.SUCCESS) {
            // Clearing the flag lets a later failure show the dialog again.
            getPreferences().edit().remove(PROPERTY_GCM_ERROR_ALERTED).commit();   // Clear the error
            return true;
        }
        // Only user-recoverable errors get a dialog; other errors just log and return false.
        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            if (!isErrorAlerted()) {
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, PLAY_SERVICES_RESOLUTION_REQUEST);
                // The flag is set when the user cancels for a missing service or a needed update,
                // and on any dismissal for an invalid service. Any other recoverable status never
                // sets it, so the dialog reappears on every call.
                switch (status) {
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        dialog.setOnCancelListener(dialog1 -> setErrorAlerted());
                        break;
                    case ConnectionResult.SERVICE_INVALID:
                        dialog.setOnDismissListener(dialog1 -> setErrorAlerted());
                        break;
                }
                dialog.show();
            }
        } else {
            // The method returns false here without ever setting the flag.
            Log.i(TAG, "This device is not supported.");
        }
        return false;
    }

    private static final String TAG = "GcmHelper";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_GCM_ERROR_ALERTED = "gcm_registration_error_alerted";
    /**
     * Request code that is passed to the error dialog for the resolution result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Defaults to false when the flag was never written.
     */
    private static boolean isErrorAlerted() {
        return getPreferences().getBoolean(PROPERTY_GCM_ERROR_ALERTED, false);
    }

    private static void setErrorAlerted() {
        getPreferences().edit().putBoolean(PROPERTY_GCM_ERROR_ALERTED, true).commit();
    }

    private static SharedPreferences getPreferences() {
        return PackageUtils.getDefaultSharedPreferences();
    }

    /**
     * Returns the stored registration id, or an empty string if there is none
     * or it was stored by another app version.
     */
    public static String getRegistrationId(Context c) {
        SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // An empty string stands for "no registration" in both return paths below.
        if (StringUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, which never matches the current
        // version code. So an id stored without a version is treated as stale.
        int currentVersion = PackageUtils.getVersionCode();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * The id and the current version code are written in one commit, so they always match each
     * other.
     */
    public static void storeRegistrationId(Context c, String registrationId) {
        final SharedPreferences prefs = getPreferences();
        int appVersion = PackageUtils.getVersionCode();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

}
