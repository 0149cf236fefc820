/*
 * Helpers for working with file names, MIME types, content URIs, storage space and ringtone
 * settings. Media URIs turn into an id and file-system path, either from the URI itself or from a
 * content-resolver query. MIME checks compare type prefixes. Name helpers split off the directory
 * and extension, and they also build numbered copy names such as "a (2).txt". Ringtone visibility
 * and search text come from app properties read through PackageUtils.
 */
package com.zalnelia.forshared.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalnelia.forshared.Api;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StorageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileInfoUtils {

    /**
     * Matches a whole base name that ends in "(digits)". Group 1 lazily takes the text before it
     * and group 2 the number, so "a(3)" also matches.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("(.*?)\\((\\d+)\\)");
    private static final String FORMAT_ORDERED_NAME = "%s (%d).%s";
    private static final String FORMAT_ORDERED_NAME_WITHOUT_EXT = "%s (%d)";

    public static final String MIME_SUB_TYPE_ALL = "*";
    /**
     * Checks use startsWith, so the full PDF and HTML types also match any longer type that begins
     * with them.
     */
    public static final String PREFIX_MIME_TYPE_TXT = "text/";
    public static final String PREFIX_MIME_TYPE_AUDIO = "audio/";
    public static final String PREFIX_MIME_TYPE_VIDEO = "video/";
    public static final String PREFIX_MIME_TYPE_IMAGE = "image/";
    public static final String PREFIX_MIME_TYPE_PDF = "application/pdf";
    public static final String PREFIX_MIME_TYPE_HTML = "text/html";
    public static final String CONTENT_TYPE_MPEG = "mpeg";

    private FileInfoUtils() {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Reads the _ID and DATA columns from only the first row of the query result. If there are no
     * rows, or any exception is thrown, for example a missing column, it returns null. The cursor
     * is closed in every case.
     */
    public static Api.MediaInfo getMediaInfo(Context context, Uri uri,
            String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Video.Media._ID;
        final String data = MediaStore.Video.Media.DATA;
        final String[] projection = {
            column, data
        };

        try {
            cursor = context.getContentResolver().query(
                    uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final long fileId = cursor.getLong(cursor.getColumnIndexOrThrow(column));
                final String filePath = cursor.getString(cursor.getColumnIndexOrThrow(data));
                return new Api.MediaInfo(fileId, filePath);
            }
        } catch (Exception ex) {
            Log.d("getMediaInfo", "Unknown uri: " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Content URIs from Google Photos use the last path segment as the path. Other content URIs
     * are queried through getMediaInfo. File URIs give their path directly. Any other scheme gives
     * null, and only the queried case carries a real id instead of 0.
     */
    public static Api.MediaInfo resolveMediaInfo(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri) && !StringUtils.isEmpty(uri.getLastPathSegment())) {
                return new Api.MediaInfo(0, uri.getLastPathSegment());
            }
            return getMediaInfo(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new Api.MediaInfo(0, uri.getPath());
        } else {
            return null;
        }
    }

    public static boolean isTxtFile(String mimeType) {
        return !StringUtils.isEmpty(mimeType) && mimeType.startsWith(PREFIX_MIME_TYPE_TXT);
    }

    public static boolean isAudioFile(String mimeType) {
        return !StringUtils.isEmpty(mimeType) && mimeType.startsWith(PREFIX_MIME_TYPE_AUDIO);
    }

    public static boolean isVideoFile(String mimeType) {
        return !StringUtils.isEmpty(mimeType) && mimeType.startsWith(PREFIX_MIME_TYPE_VIDEO);
    }

    public static boolean isImageFile(String mimeType) {
        return !StringUtils.isEmpty(mimeType) && mimeType.startsWith(PREFIX_MIME_TYPE_IMAGE);
    }

    public static boolean isPDFFile(String mimeType) {
        return !StringUtils.isEmpty(mimeType) && mimeType.startsWith(PREFIX_MIME_TYPE_PDF);
    }

    public static boolean isPreviewingFile(String mimeType) {
        return FileInfoUtils.isAudioFile(mimeType)
                || FileInfoUtils.isImageFile(mimeType)
                || FileInfoUtils.isVideoFile(mimeType)
                || FileInfoUtils.isTxtFile(mimeType);
    }

    /**
     * Only the exact strings "audio/mpeg" and "audio/x-mpeg" match; prefixes and parameters do
     * not.
     */
    public static boolean isAudioStreamingFile(String mimeType) {
        return StringUtils.equals(mimeType, PREFIX_MIME_TYPE_AUDIO + CONTENT_TYPE_MPEG)
                || StringUtils.equals(mimeType, PREFIX_MIME_TYPE_AUDIO + "x-" + CONTENT_TYPE_MPEG);
    }

    /**
     * The directory is dropped first, so "dir/song (2).mp3" becomes "song (3).mp3" and "photo.jpg"
     * becomes "photo (1).jpg". A counter too large for an int makes parseInt throw
     * NumberFormatException.
     */
    public static String generateNextName(String name) {
        final String nameWithoutExt = getBaseName(name);
        final String ext = getExtension(name);
        final Matcher matcher = NAME_PATTERN.matcher(nameWithoutExt);

        if (matcher.matches()) {
            String nameForIncrement = matcher.group(1);

            // Drops one space before the bracket so that formatting does not produce a double
            // space.
            if (nameForIncrement.endsWith(" ")) {
                nameForIncrement = nameForIncrement.substring(0, nameForIncrement.length() - 1);
            }

            int newCounter = Integer.parseInt(matcher.group(2)) + 1;
            return formatOrderedName(nameForIncrement, newCounter, ext);
        } else {
            return formatOrderedName(nameWithoutExt, 1, ext);
        }
    }

    /**
     * With an empty extension the name has no trailing dot, so "notes" becomes "notes (1)".
     */
    private static String formatOrderedName(String name, int counter, String ext) {
        if (StringUtils.isEmpty(ext)) {
            return String.format(FORMAT_ORDERED_NAME_WITHOUT_EXT, name, counter);
        } else {
            return String.format(FORMAT_ORDERED_NAME, name, counter, ext);
        }
    }

    /**
     * get extension of file
     * 
     * @param file
     * @return empty extension or file extension
     */
    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * get extension of path
     * 
     * @param path
     * @return empty extension or file extension
     */
    public static String getExtension(String path) {
        String ext = StringUtils.EMPTY;
        if (StringUtils.isNotEmpty(path)) {
            final int pos = path.lastIndexOf('.');
            // Requiring pos > 0 means a leading dot is not an extension: ".hidden" gives "", and
            // "a.tar.gz" gives "gz".
            if (pos > 0) {
                ext = path.substring(pos + 1);
            }
        }
        return ext;
    }

    /**
     * Returns the text after the last '/'. A null input returns null and an empty one returns
     * empty.
     */
    public static String getName(String fileName) {
        String name = fileName;
        if (StringUtils.isNotEmpty(fileName)) {
            final int pos = name.lastIndexOf('/');
            if (pos >= 0) {
                name = name.substring(pos + 1);
            }
        }
        return name;
    }

    /**
     * Because removeExtension turns null into an empty string, a null name gives "" here.
     */
    public static String getBaseName(String fileName) {
        return removeExtension(getName(fileName));
    }

    /**
     * remove extension from path
     * 
     * @param path
     * @return path without extension
     */
    public static String removeExtension(String path) {
        String str = StringUtils.EMPTY;
        if (StringUtils.isNotEmpty(path)) {
            str = path;
            final int pos = str.lastIndexOf('.');
            // Uses the same pos > 0 rule as getExtension, so ".hidden" stays whole.
            if (pos > 0) {
                str = str.substring(0, pos);
            }
        }
        return str;
    }

    /**
     * Joins with a separator even if path already ends in one.
     */
    public static String getFullPath(String name, String path) {
        return path + File.separator + name;
    }

    /**
     * Returns false when the feature is disabled. It returns true for an empty or "all" country
     * setting. Otherwise it treats the setting as a ";"-separated list and returns true if any
     * entry is "all" or equals the device country code, ignoring case.
     */
    public static boolean isRingtoneShown() {
        final Properties_ prefs = PackageUtils.getAppProperties();
        boolean result = prefs.isRingtoneEnabled().getOr(false);
        if (!result) {
            return result;
        }

        final String countryString = prefs.ringtoneCountry().get();
        if (StringUtils.isEmpty(countryString) || StringUtils.equals(countryString, "all")) {
            return result;
        }

        final String[] countries = TextUtils.split(countryString, ";");
        result = false;
        for (final String country : countries) {
            if (StringUtils.equals(country, "all")) {
                result = true;
                break;
            }
        }

        final TelephonyManager telephonyManager = (TelephonyManager) PackageUtils.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = null;
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            // Uses the network country for phones that are neither absent nor CDMA, and the SIM
            // country otherwise. With no TelephonyManager the code stays null and cannot match.
            countryCode = phoneType != TelephonyManager.PHONE_TYPE_NONE
                    && phoneType != TelephonyManager.PHONE_TYPE_CDMA
                    ? telephonyManager.getNetworkCountryIso() : telephonyManager.getSimCountryIso();
        }
        for (final String country : countries) {
            if (country.equalsIgnoreCase(countryCode)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The configured format is filled according to how many "=%s" markers it holds. With none, it
     * is returned unchanged. With one, the trimmed "name interpret" goes in. With two or more,
     * name and interpret go in separately.
     */
    public static String prepareRingtoneRequest(String name, String interpret) {
        final String format = PackageUtils.getAppProperties().ringtoneSearchRequest().get();

        if (StringUtils.isEmpty(format)) {
            return format;
        }

        try {
            // The underscores keep markers at the very start or end from producing empty edge
            // pieces that split could drop. For example, "q=%s" gives ["_q", "_"], which is one
            // marker.
            final String[] strings = TextUtils.split("_" + format + "_", "=%s");
            final int countOfValues = strings.length - 1;
            String reqequest = format;
            if (countOfValues != 0) {
                reqequest = countOfValues == 1
                        ? String.format(format, String.format("%s %s", name, interpret).trim()) : String.format(format, name, interpret);
            }
            return reqequest;
        } catch (IllegalArgumentException ex) {
            return format;
        }
    }

    /**
     * Cuts at the first dot, unlike getExtension, so "a.tar.gz" gives "tar.gz".
     */
    public static String getFileExtension(String path) {
        String ext = "";
        if (!StringUtils.isEmpty(path)) {
            final int pos = path.indexOf(".");
            if (pos > 0) {
                ext = path.substring(pos + 1);
            }
        }
        return ext;
    }

    // return root of this file among the known storage locations or "/" if not found
    public static File getFilesystemRoot(String path) {
        // files under the download cache directory belong to it
        final File dataDir = Environment.getDownloadCacheDirectory();
        // The download cache directory is checked before the storage volumes. The first
        // path-prefix match wins, and "/" is the fallback.
        if (path.startsWith(dataDir.getPath())) {
            return dataDir;
        }

        for (final File volume : StorageUtils.getAllStorageLocations()) {
            if (path.startsWith(volume.getPath())) {
                return volume;
            }
        }
        return new File(File.separator);
    }

    public static long getAvailableBytes(File file) {
        final StatFs stats = new StatFs(getFilesystemRoot(file.getPath()).getPath());
        final long stub = 4; // blocks kept in reserve
        // For example, 1000 available blocks of 4096 bytes gives 996 × 4096 = 4,079,616 bytes.
        return (stats.getAvailableBlocks() - stub) * stats.getBlockSize();
    }

    public static String getParentFolderName(String fullPath) {
        // Returns the text after the last separator: "/a/b/c" gives "c", and a string with no
        // separator is returned whole.
        return fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
    }

    public static boolean isFilePreviewSizeCanBeDifferent(String mimeType) {
        return FileInfoUtils.isAudioFile(mimeType) || FileInfoUtils.isVideoFile(mimeType);
    }
}
