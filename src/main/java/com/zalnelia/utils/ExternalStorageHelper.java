/*
 * Picks a directory for cache files. It tries an external location first and falls back to the
 * app's internal cache directory only when that step yields null. If the app's source path lies
 * under "/mnt/asec/", the mounted external cache directory with the most free space wins;
 * otherwise the context's primary external cache directory is used. When neither gives a
 * directory, a subfolder under the app data directory is used and created if needed. Every lookup
 * goes through the app context and package info from PackageUtils.
 */
package com.zalnelia.utils;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExternalStorageHelper {

    private static final String TAG = "ExternalStorageHelper";

    private static final String DEFAULT_CACHE_DIR = "ZalneLia/cache";

    /**
     * Only the MEDIA_MOUNTED state counts, so a read-only mount reports false.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The internal cache is used only when every external option, including creating the
     * data-directory subfolder, returned null.
     */
    public static File getCacheDir() {
        File result = getExternalCacheDir();
        if (result != null) {
            return result;
        }
        return getInternalCacheDir();
    }

    private static File getExternalCacheDir() {
        boolean appInstalledOnSDCard = isAppInstalledOnSDCard();
        Log.d(TAG, "App installed on " + (appInstalledOnSDCard ? "SDCard" : "Internal"));
        if (appInstalledOnSDCard) {
            File[] extarnalStorages = ContextCompat.getExternalCacheDirs(PackageUtils.getAppContext());
            if (extarnalStorages != null) {
                List<File> listExternalStorage = new ArrayList<>();
                for (File extarnalStorage : extarnalStorages) {
                    String state = LocalFileUtils.getStorageState(extarnalStorage);
                    // Only candidates whose storage reports MEDIA_MOUNTED are kept.
                    if (StringUtils.equals(state, Environment.MEDIA_MOUNTED)) {
                        Log.d(TAG, "Check external cache: " + extarnalStorage.getAbsolutePath() + "; Free space: " + extarnalStorage.getFreeSpace());
                        listExternalStorage.add(extarnalStorage);
                    }
                }
                if (listExternalStorage.size() > 0) {
                    // A single candidate needs no sorting.
                    if (listExternalStorage.size() == 1) {
                        return listExternalStorage.get(0);
                    }
                    // Sorts by free space in descending order so that index 0 has the most room;
                    // for example, 2 GB and 5 GB candidates put the 5 GB one first.
                    Collections.sort(listExternalStorage, (lhs, rhs) -> {
                        long lhsFreeSpace = lhs.getFreeSpace();
                        long rhsFreeSpace = rhs.getFreeSpace();
                        if (lhsFreeSpace > rhsFreeSpace) {
                            return -1;
                        } else if (lhsFreeSpace == rhsFreeSpace) {
                            return 0;
                        } else {
                            return 1;
                        }
                    });
                    File result = listExternalStorage.get(0);
                    Log.d(TAG, "Use external cache: " + result.getAbsolutePath());

                    return result;
                }
            }
        } else {
            // Can be null when the primary external storage is unavailable, which falls through to
            // the data-directory option.
            File result = PackageUtils.getAppContext().getExternalCacheDir();
            if (result != null) {
                return result;
            }
        }

        // Reached when no mounted candidate was found or the primary directory was null; the path
        // comes from ApplicationInfo.dataDir.
        File sdCardRoot = getAppDataDir();
        File result = new File(sdCardRoot, DEFAULT_CACHE_DIR);
        // An existing directory is returned as is; if mkdirs fails, null is returned so
        // getCacheDir uses the internal cache.
        if (!result.exists()) {
            if (!result.mkdirs()) {
                return null;
            }
        }
        return result;
    }

    private static File getInternalCacheDir() {
        return PackageUtils.getAppContext().getCacheDir();
    }

    private static File getAppDataDir() {
        ApplicationInfo appInfo = PackageUtils.getPackageInfo().applicationInfo;
        return new File(appInfo.dataDir);
    }


    private static boolean isAppInstalledOnSDCard() {
        // A source path starting with "/mnt/asec/" is taken to mean an SD-card install.
        return PackageUtils.getPackageInfo().applicationInfo.sourceDir.startsWith("/mnt/asec/");
    }

}
