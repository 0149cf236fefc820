package com.lanvilor.sdk.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Files of the downloader, addressed by folder and name.
 */
public class FilesUtils {

    private static final String TAG = "FilesUtils";

    /**
     * Creates the folder when missing and an empty file when none exists; an existing file is kept.
     */
    public static File createFile(String folderPath, String fileName) throws IOException {
        final File folder = new File(folderPath);
        // The folder is checked first because mkdirs returns false when the folder already exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create folder " + folderPath);
        }
        final File file = new File(folder, fileName);
        // An existing file is returned as it is, never emptied.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Cannot create file " + file.getPath());
        }
        return file;
    }

    /**
     * @param deleteEmptyFolder also remove the folder when the file was its last entry
     */
    public static void deleteFile(String folderPath, String fileName, boolean deleteEmptyFolder) {
        final File file = new File(folderPath, fileName);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Cannot delete file " + file.getPath());
        }
        if (deleteEmptyFolder) {
            final File folder = new File(folderPath);
            // list() is null when the folder is missing or can't be read. The folder is removed
            // only when it exists and has no entries.
            final String[] names = folder.list();
            if (names != null && names.length == 0 && !folder.delete()) {
                Log.w(TAG, "Cannot delete folder " + folderPath);
            }
        }
    }
}
