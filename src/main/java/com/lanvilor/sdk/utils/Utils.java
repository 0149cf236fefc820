package com.lanvilor.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * 8 KiB read at a time by copyStream.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Characters a file name on the server may not contain; each becomes '_'.
     */
    private static final String INVALID_WEB_NAME_CHARS = "[\\\\/:*?\"<>|]";

    /**
     * Closes quietly; null is ignored.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Copies until the end of the input; neither stream is closed.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        // Flushes but leaves closing to the caller.
        os.flush();
    }

    public static String getValidWebName(String name) {
        // Replaces before trimming, e.g. " a?b " gives "a_b"; null stays null.
        return name != null ? name.replaceAll(INVALID_WEB_NAME_CHARS, "_").trim() : null;
    }

    /**
     * @return the versionName of the application, or "" when it cannot be read
     */
    public static String getVersionNumber(Context context) {
        try {
            final String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // The manifest may leave versionName unset; null becomes "", like an unknown package.
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Null-safe equality; primitives arrive boxed.
     */
    public static boolean isEquals(Object a, Object b) {
        // A non-null a decides with its own equals, so the result is symmetric only if both types'
        // equals agree.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Hash of the values in order (Arrays.hashCode), to match isEquals on the same fields.
     */
    public static int hashCode(Object... values) {
        // Hashes the varargs array element by element, and null elements count as 0. Equal field
        // lists give equal hashes.
        return Arrays.hashCode(values);
    }
}
