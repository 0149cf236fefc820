/*
 * Asks Android for runtime permissions in fixed groups and reports the outcome through a CallBack.
 * On API 23 and above with an Activity, requestPermissions stores a PermissionRequestObject in a
 * shared set. That object asks the system only for names not yet granted or still flagged for a
 * rationale. The Activity must then pass its result to onRequestPermissionsResult, where matching
 * objects report and remove themselves. Without an Activity, or below API 23, grant state is
 * checked at once and any callback runs immediately. The context field is filled in by the
 * PermissionDispatcher_ singleton that getInstance returns.
 */
package com.zalnelia.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalnelia.lib.core.R;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class PermissionDispatcher {
    private static final String TAG = "PermissionDispatcher";
    /**
     * Each group's request code (33 to 36) is matched against results in
     * onRequestPermissionsResult, so two groups sharing a code would both receive the same result.
     */
    public static final int REQUEST_ADS_CODE = 35;
    public static final String[] ADS_PERMISSIONS =
            {Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final int REQUEST_STORAGE_CODE = 33;
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String[] READ_WRITE_STORAGE =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final int REQUEST_ACCOUNTS_CODE = 34;
    public static final String[] ACCOUNTS = {Manifest.permission.READ_CONTACTS};

    public static final int REQUEST_BASE_CODE = 36;
    public static final String[] BASE_PERMISSIONS =
            {Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Application context used for grant checks and handed to onDenied; it is assigned by
     * PermissionDispatcher_.init_ and stays null on any instance built another way.
     */
    Context context;

    public synchronized static PermissionDispatcher getInstance() {
        return PermissionDispatcher_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * Pending requests; set membership uses PermissionRequestObject.equals (request code plus
     * permission names). The copy-on-write set lets an object remove itself while
     * onRequestPermissionsResult is iterating over it.
     */
    private CopyOnWriteArraySet<PermissionRequestObject> permissionRequests = new CopyOnWriteArraySet<>();

    /**
     * True only when every name is granted; null or empty input gives false, and below API 23
     * every name counts as granted. Rationale flags are not read here.
     */
    public boolean isCheckPermissionsNotRationale(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        boolean result = true;
        for (String permission : permissions) {
            result = result && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    ContextCompat.checkSelfPermission(context, permission) : PackageManager.PERMISSION_GRANTED)
                    == PackageManager.PERMISSION_GRANTED);
            // Stops at the first missing grant, so later names are not checked.
            if (!result) return false;
        }
        return result;
    }

    public void requestAdsPermissions(Activity activity, CallBack callback) {
        requestPermissions(activity, ADS_PERMISSIONS, REQUEST_ADS_CODE, callback);
    }

    public void requestStoragePermissions(Activity activity, CallBack callback) {
        requestPermissions(activity, READ_WRITE_STORAGE, REQUEST_STORAGE_CODE, callback);
    }

    public void requestAccountsPermissions(Activity activity, CallBack callback) {
        requestPermissions(activity, ACCOUNTS, REQUEST_ACCOUNTS_CODE, callback);
    }

    public void requestBasePermissions(Activity activity, CallBack callback) {
        requestPermissions(activity, BASE_PERMISSIONS, REQUEST_BASE_CODE, callback);
    }

    /**
     * On API 23+ with an Activity, an identical request already pending is dropped and its
     * callback is not called. For example, calling requestStoragePermissions twice before the
     * result arrives builds two objects with code 33 and the same array, so contains is true the
     * second time. Otherwise the new object is stored before check, because check may remove it
     * again when nothing needs asking.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, CallBack callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity == null) {
                checkPermissionsAndNotify(permissions, callback);
            } else {
                PermissionRequestObject permissionRequestObject = new PermissionRequestObject(permissions, requestCode, callback);
                if (!permissionRequests.contains(permissionRequestObject)) {
                    permissionRequests.add(permissionRequestObject);
                    permissionRequestObject.check(activity);
                }
            }
        } else {
            checkPermissionsAndNotify(permissions, callback);
        }
    }

    /**
     * Must be called from the Activity's permission-result handler; every pending object with the
     * same code gets the result and then removes itself.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PermissionRequestObject permissionRequestObject : permissionRequests) {
            if (requestCode == permissionRequestObject.mRequestCode) {
                permissionRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * On denial the whole requested array is reported, not only the missing names.
     */
    private void checkPermissionsAndNotify(String[] permissions, CallBack callback) {
        if (isCheckPermissionsNotRationale(permissions)) {
            if (callback != null) callback.onGranted();

        } else {
            if (callback != null) callback.onDenied(context, Arrays.asList(permissions));
        }
    }

    /**
     * Ignores grants; on denial it posts a long toast through the main looper, so onDenied may be
     * invoked from any thread.
     */
    public static class SimpleCallback implements CallBack {

        @Override
        public void onGranted() {

        }

        @Override
        public void onDenied(Context context, List<String> denied) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, R.string.permissions_denied_message, Toast.LENGTH_LONG).show());
        }
    }

    public interface CallBack {
        void onGranted();

        void onDenied(Context context, List<String> denied);
    }

    /**
     * One pending request; as an inner class it reads the outer context and removes itself from
     * permissionRequests.
     */
    private class PermissionRequestObject {
        private final String[] mPermissionNames;
        /**
         * Subset filled by needToCheck and passed to the system; grantResults is read by position
         * against this array.
         */
        private String[] mPermissionNeedGranted;
        private final int mRequestCode;
        private CallBack mCallBack;

        public PermissionRequestObject(String[] permissionNames, int requestCode, CallBack callback) {
            mPermissionNames = permissionNames;
            mRequestCode = requestCode;
            mCallBack = callback;
        }

        /**
         * If needToCheck finds names, the system dialog is shown and the object stays pending
         * until its result arrives; otherwise it reports onGranted at once when a callback is set.
         */
        public PermissionRequestObject check(Activity activity) {
            if (needToCheck(activity)) {
                Log.i(TAG, "Check for permissions: " + Arrays.toString(mPermissionNeedGranted));
                ActivityCompat.requestPermissions(activity, mPermissionNeedGranted, mRequestCode);
            } else {
                Log.i(TAG, "No need to check for permissions");
                if (mCallBack != null) {
                    permissionRequests.remove(this);
                    mCallBack.onGranted();
                }
            }

            return this;
        }

        public PermissionRequestObject setCallBack(CallBack callback) {
            mCallBack = callback;
            return this;
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (mRequestCode == requestCode) {
                if (mCallBack != null) {
                    List<String> denied = new ArrayList<>();
                    for (int i = 0; i < mPermissionNeedGranted.length; i++) {
                        // A missing result counts as denied, so an empty grantResults marks every
                        // requested name denied. Example: asking for READ_PHONE_STATE and
                        // ACCESS_FINE_LOCATION with results {GRANTED, DENIED} yields denied =
                        // [ACCESS_FINE_LOCATION] and onDenied.
                        if (i >= grantResults.length || grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            denied.add(mPermissionNeedGranted[i]);
                        }
                    }
                    if (denied.isEmpty()) {
                        mCallBack.onGranted();
                    } else {
                        mCallBack.onDenied(context, denied);
                    }
                }
            }
            permissionRequests.remove(this);
        }

        // Collects permissions that are not granted yet or still need a rationale
        private boolean needToCheck(Activity activity) {
            List<String> needGranted = new ArrayList<>();
            for (String name : mPermissionNames) {
                boolean access = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
                // A name is skipped only when it is granted and not flagged for a rationale. For
                // example, for ADS_PERMISSIONS with only coarse location granted and unflagged,
                // the other two names are requested.
                if (!access || showRationale) {
                    needGranted.add(name);
                }
            }
            // Copied in list order, which is the order the system uses for grantResults.
            mPermissionNeedGranted = new String[needGranted.size()];
            for (int i = 0; i < needGranted.size(); i++) {
                mPermissionNeedGranted[i] = needGranted.get(i);
            }
            return !needGranted.isEmpty();
        }

        /**
         * Equality ignores the callback, which is what lets requestPermissions treat a second
         * request with another callback as a duplicate; hashCode uses the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PermissionRequestObject that = (PermissionRequestObject) o;
            if (mRequestCode != that.mRequestCode) return false;
            return Arrays.equals(mPermissionNames, that.mPermissionNames);
        }

        @Override
        public int hashCode() {
            int result = mPermissionNames != null ? Arrays.hashCode(mPermissionNames) : 0;
            result = 31 * result + mRequestCode;
            return result;
        }
    }
}
