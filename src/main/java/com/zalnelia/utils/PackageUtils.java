/*
 * Static helpers over the application context: package and version data, a device identity built
 * from build properties, Android ID and /proc/cpuinfo, intents for viewing, sharing and
 * relaunching, activity and installed-app lookups, cached resource strings, shared preferences and
 * main-thread checks. The client ID, the debug and test flags and the default preferences are
 * computed once into static fields and reused. The string caches are emptied by a locale receiver
 * that onInit registers. That registration and the assignment of the properties and preferences
 * objects happen only when the PackageUtils_ singleton is built, so those two getters return null
 * until then.
 */
package com.zalnelia.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanvilor.sdk.client.MD5Utils;
import com.zalnelia.forshared.utils.MimeTypeUtils;
import com.zalnelia.prefs.ApplicationPrefs_;
import com.zalnelia.prefs.Properties_;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class PackageUtils {

    /**
     * Assigned only by PackageUtils_.init_, together with mAppPreferences below; getAppProperties
     * returns null until PackageUtils_.getInstance_ has run once.
     */
    static Properties_ mAppProperties;

    static ApplicationPrefs_ mAppPreferences;

    public static final String ACTION_APP_RESUME = "action_app_resume";
    private static final String TEST_VERSION_PREFIX = "100.0.0.";
    private static final String TAG = "PackageUtils";
    /**
     * Null means not computed yet; isDebugVersion and isTestVersion fill these on their first call
     * and reuse them for the rest of the process.
     */
    private static Boolean isDebugVersion = null;
    private static Boolean isTestVersion = null;

    /**
     * Resource strings cached by id here and by resource name below; clearResourceStringsCache
     * empties both on a locale change so text in the old language is not served.
     */
    private static final Hashtable<Integer, String> sResourceStrings = new Hashtable<Integer, String>(128);
    private static final Hashtable<String, String> sResourceStringsByName = new Hashtable<String, String>(128);
    /**
     * MD5 of the CPU info string, set by getClientID on the first successful read and reused
     * afterwards.
     */
    private static String sClientID;

    private static SharedPreferences mDefaultSharedPreferences;

    /**
     * PackageUtils_.init_ calls this once while building its single instance, so the string caches
     * are only cleared on locale changes that happen after that point.
     */
    protected void onInit() {
        AppContextWrapper.getAppContext().registerReceiver(mLocaleChangedReceiver,
                new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    private final BroadcastReceiver mLocaleChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            clearResourceStringsCache();
        }
    };

    /**
     * Removes the receiver from the same application context it was registered on when this
     * instance is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        AppContextWrapper.getAppContext().unregisterReceiver(mLocaleChangedReceiver);
        super.finalize();
    }

    public static boolean isFreeVersion() {
        synchronized (PackageUtils.class) {
        }
        return true;
    }

    public static String getPackageName() {
        return AppContextWrapper.getAppContext().getPackageName();
    }

    public static boolean isUIThread() {
        final Thread currentThread = Thread.currentThread();
        return currentThread == Looper.getMainLooper().getThread();
    }

    /**
     * Throwing and catching inside the method gives the log entry the caller's stack trace; the
     * exception leaves the method only when shouldFailSilently is false.
     */
    public static void failInUIThread(boolean shouldFailSilently) {
        if (isUIThread()) {
            try {
                throw new IllegalThreadStateException("Executing in UI thread");

            } catch (IllegalThreadStateException e) {
                Log.e(PackageUtils.TAG, e.getMessage(), e);

                if (!shouldFailSilently) {
                    throw e;
                }
            }
        }
    }

    /**
     * The inverse check: it logs, and rethrows unless silent, when called off the main thread.
     */
    public static void failInBackground(boolean shouldFailSilently) {
        if (!isUIThread()) {
            try {
                throw new IllegalThreadStateException("Executing in UI thread");

            } catch (IllegalThreadStateException e) {
                Log.e(PackageUtils.TAG, e.getMessage(), e);

                if (!shouldFailSilently) {
                    throw e;
                }
            }
        }
    }

    /**
     * Every version helper below goes through this; a NameNotFoundException for the app's own
     * package is turned into an unchecked IllegalStateException.
     */
    public static PackageInfo getPackageInfo() {
        try {
            PackageManager manager = AppContextWrapper.getAppContext().getPackageManager();
            return manager.getPackageInfo(AppContextWrapper.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("App not installed");
        }
    }

    public static String getVersionNumber() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo.versionName.trim();
    }

    public static int getVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo.versionCode;
    }

    /**
     * Joins the trimmed version name and the version code, e.g. name "2.3 " and code 41 give
     * "2.3.41"; isTestVersion matches its prefix against this string.
     */
    public static String getFullPackageVersion() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo.versionName.trim() + "." + String.valueOf(packageInfo.versionCode);
    }

    /**
     * Seven independent Build checks each add at most one to the score; e.g. a device matching
     * only the PRODUCT "sdk" prefix and HARDWARE "goldfish" scores 2 and is not treated as an
     * emulator.
     */
    public static boolean isEmulator() {
        // the device counts as an emulator when at least this many checks match
        final int MIN_EMULATORS_COUNT = 3;
        int isEmulatorCount = 0;

        if (Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.startsWith("google_sdk")
                || Build.PRODUCT.startsWith("sdk_x86") || Build.PRODUCT.startsWith("vbox86p")) {
            isEmulatorCount++;
        }

        if (Build.MANUFACTURER.equals("unknown") || Build.MANUFACTURER.equals("Genymotion")) {
            isEmulatorCount++;
        }

        if (Build.BRAND.equals("generic") || Build.BRAND.equals("generic_x86")) {
            isEmulatorCount++;
        }

        if (Build.DEVICE.equals("generic") || Build.DEVICE.equals("generic_x86") || Build.DEVICE.equals("vbox86p")) {
            isEmulatorCount++;
        }

        if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")
                || Build.MODEL.equals("Android SDK built for x86")) {
            isEmulatorCount++;
        }

        if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("vbox86")) {
            isEmulatorCount++;
        }

        if (Build.FINGERPRINT.contains("generic/sdk/generic")
                || Build.FINGERPRINT.contains("generic_x86/sdk_x86/generic_x86")
                || Build.FINGERPRINT.contains("generic/google_sdk/generic")
                || Build.FINGERPRINT.contains("generic/vbox86p/vbox86p")) {
            isEmulatorCount++;
        }

        return isEmulatorCount >= MIN_EMULATORS_COUNT;
    }

    /**
     * Every line is logged. Later "Processor" or "Serial" lines overwrite earlier ones, keeping
     * the trimmed text after the first colon. The result is "cpu [serial]" only when both were
     * found; otherwise, or after an IOException, it is null.
     */
    public static String getCPUID() {
        String cpuIdString = null;
        String serial = null;
        FileReader reader = null;
        BufferedReader bufferedReader = null;

        try {
            reader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(reader, 8192);
            String inputStr, cpuStr = null;

            while ((inputStr = bufferedReader.readLine()) != null) {
                Log.i("CPU_INFO", inputStr);
                if (inputStr.startsWith("Processor")) {
                    int begin = inputStr.indexOf(":");
                    cpuStr = inputStr.substring(begin + 1);
                    cpuStr = cpuStr.trim();

                } else if (inputStr.startsWith("Serial")) {
                    int begin = inputStr.indexOf(":");
                    serial = inputStr.substring(begin + 1);
                    serial = serial.trim();
                }
            }

            if (!StringUtils.isEmpty(cpuStr) && !StringUtils.isEmpty(serial)) {
                cpuIdString = String.format("%s [%s]", cpuStr, serial);
            }

        } catch (IOException e) {
            //ignore
        }

        return cpuIdString;
    }

    /**
     * Any exception from the settings lookup yields null, so callers must handle a missing ID.
     */
    public static String getAndroidID() {
        try {
            return Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Model, manufacturer, Android ID and client ID (the last two only when non-empty) and the
     * package name are concatenated, so the same inputs always give the same UUID.
     */
    public static UUID getUUID() {
        StringBuilder uuidString = new StringBuilder();

        uuidString.append(Build.MODEL);
        uuidString.append(Build.MANUFACTURER);

        String androidID = getAndroidID();
        if (!StringUtils.isEmpty(androidID)) {
            uuidString.append(androidID);
        }

        String clientID = getClientID();
        if (!StringUtils.isEmpty(clientID)) {
            uuidString.append(clientID);
        }

        String packageName = getPackageName();
        uuidString.append(packageName);

        String fullString = uuidString.toString();
        String md5String = MD5Utils.toMD5(fullString);
        byte[] bytesDigest = md5String.getBytes();
        // The signum argument 0xffffffff is -1 as an int, so the bytes of the MD5 text form a
        // negative magnitude. longValue keeps its low 64 bits as the most significant half, and
        // the string's hashCode, sign-extended to long, fills the least significant half.
        BigInteger bigIntegerUUID = new BigInteger(0xffffffff, bytesDigest);
        return new UUID(bigIntegerUUID.longValue(), fullString.hashCode());
    }

    /**
     * Devices flagged by isEmulator get null without touching the cache. Elsewhere the MD5 of
     * getCPUID is computed once and cached; a null or empty CPU ID leaves the cache empty, so the
     * next call reads /proc/cpuinfo again.
     */
    public static String getClientID() {
        if (!isEmulator()) {
            try {
                if (StringUtils.isEmpty(sClientID)) {
                    String cpuId = getCPUID();

                    if (!StringUtils.isEmpty(cpuId)) {
                        sClientID = MD5Utils.toMD5(cpuId);
                    }
                }

                return sClientID;

            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns -1, 0 or 1. Dot-separated parts are compared as text up to the first difference, and
     * that pair is compared as integers: "1.2.10" vs "1.2.9" stops at index 2 and gives 1. If one
     * part list is a prefix of the other, the longer one is greater: "1.2" vs "1.2.0" gives -1. A
     * differing part that is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    public static Integer versionCompare(String versionFirst, String versionSecond) {
        String[] versionNamesFirst = versionFirst.split("\\.");
        String[] versionNamesSecond = versionSecond.split("\\.");

        int numRead = 0;
        while (numRead < versionNamesFirst.length && numRead < versionNamesSecond.length) {
            if (!versionNamesFirst[numRead].equals(versionNamesSecond[numRead])) {
                break;
            }
            numRead++;
        }

        if (numRead < versionNamesFirst.length && numRead < versionNamesSecond.length) {
            return Integer.signum(Integer.valueOf(versionNamesFirst[numRead]).compareTo(Integer.valueOf(versionNamesSecond[numRead])));
        }

        return Integer.signum(versionNamesFirst.length - versionNamesSecond.length);

    }

    public static boolean hasApplicationForMimeTypeFile(String fileName, String mimeType) {
        Intent intent = getIntentForMimeType(fileName, mimeType);

        List<ResolveInfo> appList = getApplications(intent);

        return !appList.isEmpty();
    }

    public static List<ResolveInfo> getApplicationsForFile(File file, String mimeType) {
        Intent intent = getIntentForFile(file, mimeType);

        return getApplications(intent);
    }

    /**
     * MATCH_DEFAULT_ONLY limits results to activities that accept the default category, which are
     * the ones a plain startActivity with this intent could choose.
     */
    public static List<ResolveInfo> getApplications(Intent intent) {
        PackageManager packageManager = AppContextWrapper.getAppContext().getPackageManager();
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static List<ResolveInfo> getApplicationsForMimeType(String fileName, String mimeType) {
        Intent intent = getIntentForMimeType(fileName, mimeType);

        return getApplications(intent);
    }

    /**
     * Keeps the input order but drops every entry whose activity class name contains this app's
     * package name.
     */
    public static List<ResolveInfo> excludeSelfFromAppList(List<ResolveInfo> appList) {
        List<ResolveInfo> resultList = new ArrayList<>(appList.size());

        String currentPackageName = getPackageName();

        for (ResolveInfo singleApp : appList) {
            if (!singleApp.activityInfo.name.contains(currentPackageName)) {
                resultList.add(singleApp);
            }
        }

        return resultList;
    }

    public static Intent getIntentForFile(File file, String mimeType) {
        // The type passed to the intent comes from MimeTypeUtils, which is given both the supplied
        // type and the file name; NEW_TASK lets openWithApp start it from the application context.
        mimeType = MimeTypeUtils.getAbstractMimeType(mimeType, file.getName());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public static Intent getIntentForMimeType(String fileName, String mimeType) {
        mimeType = MimeTypeUtils.getAbstractMimeType(mimeType, fileName);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://fake_file"), mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public static Intent getIntentForShare() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        return shareIntent;
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces any existing task of the app with a fresh one;
     * the two int extras travel with it to the launched activity.
     */
    public static Intent getLaunchIntent() {
        final Context appContext = getAppContext();
        Intent res = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        res.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        res.putExtra("drawer_position", 1);
        res.putExtra("refresh", 1);
        return res;
    }

    public static PendingIntent getLaunchPendingIntent() {
        return getLaunchPendingIntent(null);
    }

    public static PendingIntent getLaunchPendingIntent(String extra) {
        Intent intent = getLaunchIntent();
        if (StringUtils.isNotEmpty(extra)) {
            intent.putExtra(extra, true);
        }
        // FLAG_ONE_SHOT: the intent can be sent only once. Each extra has its own request code, so
        // launches with different extras don't share one PendingIntent and its first extras.
        final int requestCode = StringUtils.isNotEmpty(extra) ? extra.hashCode() : 0;
        return PendingIntent.getActivity(getAppContext(), requestCode, intent, getImmutableFlags(PendingIntent.FLAG_ONE_SHOT));
    }

    /**
     * On API 23 (M) and above FLAG_IMMUTABLE is added, so FLAG_ONE_SHOT becomes FLAG_ONE_SHOT |
     * FLAG_IMMUTABLE; older versions get the flags unchanged.
     */
    public static int getImmutableFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * The view intent is sent straight to the given component instead of letting the system choose
     * a handler.
     */
    public static void openWithApp(String path, String mimetype, ComponentName componentName) {
        Intent intent = getIntentForFile(new File(path), mimetype);
        intent.setComponent(componentName);
        getAppContext().startActivity(intent);
    }

    /**
     * A package counts as installed when the package manager can return its ApplicationInfo;
     * NameNotFoundException is the not-installed case.
     */
    public static boolean isAppInstalled(String appPackagePath) {
        try {
            AppContextWrapper.getAppContext().getPackageManager().getApplicationInfo(appPackagePath, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the user-visible label, or null when the package is not found.
     */
    public static String getAppNameByPackage(String packagePath) {
        ApplicationInfo ai;
        try {
            ai = getAppContext().getPackageManager().getApplicationInfo(packagePath, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return ai != null ? getAppContext().getPackageManager().getApplicationLabel(ai).toString() : null;
    }

    /**
     * On a miss the string is loaded through the context and stored. Hashtable locks each get and
     * put separately, so two threads missing at the same time may both load it.
     */
    public static String getString(int resId) {
        String result = sResourceStrings.get(resId);
        if (result == null) {
            result = getAppContext().getString(resId);
            sResourceStrings.put(resId, result);
        }
        return result;
    }

    /**
     * The name is resolved to an id in this package with getIdentifier, which gives 0 for an
     * unknown name; the text comes from getString(int) and is then cached under the name as well.
     */
    public static String getString(String resName) {
        String result = sResourceStringsByName.get(resName);
        if (result == null) {
            Context context = getAppContext();
            String pkgName = getPackageName();
            int resId = context.getResources().getIdentifier(resName, "string", pkgName);
            result = getString(resId);

            sResourceStringsByName.put(resName, result);
        }
        return result;
    }

    private static void clearResourceStringsCache() {
        sResourceStringsByName.clear();
        sResourceStrings.clear();
    }

    public static String getUserLocale() {
        return getAppContext().getResources().getConfiguration().locale.getLanguage();
    }

    public static String getUserCountry() {
        return getAppContext().getResources().getConfiguration().locale.getCountry();
    }

    /**
     * This is the SIM's country code from the telephony service, which can differ from the locale
     * country returned by getUserCountry.
     */
    public static String getRegionLocale() {
        TelephonyManager tm = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    /**
     * The name is lowercased before the lookup, e.g. "Icon_Home" becomes "icon_home", because
     * resource file names are lowercase; null is returned when no drawable of that name exists.
     */
    public static Bitmap getDrawable(String resName) {
        Context context = getAppContext();
        String pkgName = getPackageName();
        int resId = context.getResources().getIdentifier(resName.toLowerCase(), "drawable", pkgName);

        if (resId != 0) {
            return BitmapFactory.decodeResource(getAppContext().getResources(), resId);
        }

        return null;
    }

    /**
     * Returns null when opening the asset fails (the IOException is logged) or when decoding
     * produces no bitmap.
     */
    public static Bitmap getAssetDrawable(String assetSubpath) {
        InputStream istr;

        try {
            istr = AppContextWrapper.getAppContext().getAssets().open(assetSubpath);

            if (istr != null) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(istr);
                bufferedInputStream.mark(Integer.MAX_VALUE);
                bufferedInputStream.reset();

                return BitmapFactory.decodeStream(bufferedInputStream);
            }
        } catch (IOException e) {
            Log.e(TAG, e);
        }

        return null;
    }

    /**
     * The asset is opened and closed again to test that it exists; an empty path gives false
     * without a lookup, and a missing asset logs the IOException and gives false.
     */
    public static boolean isAssetExists(String assetSubpath) {
        if (!StringUtils.isEmpty(assetSubpath)) {
            InputStream istr;

            try {
                istr = AppContextWrapper.getAppContext().getAssets().open(assetSubpath);

                if (istr != null) {
                    istr.close();

                    return true;
                }
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }

        return false;
    }

    public static Context getAppContext() {
        return AppContextWrapper.getAppContext();
    }

    public static ContentResolver getContentResolver() {
        return getAppContext().getContentResolver();
    }

    public static Properties_ getAppProperties() {
        return mAppProperties;
    }

    /**
     * Built once under the class lock; the second null check stops two threads that both saw null
     * from creating it twice.
     */
    public static SharedPreferences getDefaultSharedPreferences() {
        if (mDefaultSharedPreferences == null) {
            synchronized (PackageUtils.class) {
                if (mDefaultSharedPreferences == null) {
                    mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
                }
            }
        }

        return mDefaultSharedPreferences;
    }

    public static ApplicationPrefs_ getAppPreferences() {
        return mAppPreferences;
    }

    /**
     * True only on the first call for the app's stored data: the missing key defaults to true,
     * then false is written. apply makes it visible to later reads at once and saves it to disk in
     * the background.
     */
    public static boolean isFirstInstall() {
        final SharedPreferences pref = getDefaultSharedPreferences();
        final boolean res = pref.getBoolean("is_first_install", true);
        if (res) {
            final SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("is_first_install", false);
            editor.apply();
        }

        return res;
    }

    public static void sendBroadcast(Intent intent) {
        getAppContext().sendBroadcast(intent);
    }

    /**
     * Like failInUIThread but unconditional: throwing and catching records the caller's stack in
     * the log with reason as the message.
     */
    public static void dumpCurrentStack(String reason, boolean silently) {
        try {
            throw new IllegalThreadStateException(reason);

        } catch (IllegalThreadStateException e) {
            Log.e(PackageUtils.TAG, e);

            if (!silently) {
                throw e;
            }
        }
    }

    /**
     * A sleep on the main thread is logged with a stack trace but still carried out.
     */
    public static void sleep(long milliseconds) {
        if (isUIThread()) {
            dumpCurrentStack("Sleep in UI thread", true);
        }

        SystemClock.sleep(milliseconds);
    }


    public static boolean isDebugVersion() {
        if (isDebugVersion == null) {
            int appFlags = AppContextWrapper.getApplicationInfo().flags;
            isDebugVersion = ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        return isDebugVersion;
    }

    public static boolean isTestVersion() {
        if (isTestVersion == null) {
            isTestVersion = isDebugVersion() || getFullPackageVersion().startsWith(TEST_VERSION_PREFIX);
        }

        return isTestVersion;
    }

    @Deprecated
    public static boolean isApp_2() {
        return false;
    }

    @Deprecated
    public static boolean isApp_1() {
        return false;
    }
}
