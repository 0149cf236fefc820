/*
 * File helpers for local backups. Backup files are named by the current time and kept in a backup
 * folder under the app root path. Backup JSON can be stored either as plain text or
 * gzip-compressed, and unzip reverses zip. isBackUpFile recognises backups by the .bak extension.
 * createFile, writeToFile and readFromFile log IOExceptions instead of throwing, while zip and
 * unzip let them reach the caller.
 */
package com.zalnelia.backup;

import android.content.Context;

import com.zalnelia.download.Helpers;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.IOUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class BackUpIOHelper {

    //region Constants

    private static final String TAG = BackUpIOHelper.class.getName();

    private static final String FILE_NAME_PATTERN = "yyyyMMdd_HHmmss";
    private static final String FILE_NAME = "backup_";
    private static final String BACKUP_EXTENSION = ".bak";

    //endregion

    //region File Name Helper

    public static String getBackUpFullFileName() {
        return getBackUpFileName() + BACKUP_EXTENSION;
    }

    public static String getBackUpFileName() {
        // The pattern gives eight date digits, an underscore and six time digits, formatted with
        // the default locale. Two calls within the same second therefore produce the same name.
        String dateTimeStr = new SimpleDateFormat(FILE_NAME_PATTERN, Locale.getDefault()).
                format(new Date(System.currentTimeMillis()));
        return FILE_NAME + dateTimeStr;
    }

    public static File getBackUpsFolder() {
        Context context = PackageUtils.getAppContext();
        // The folder name comes from a string resource appended to the app root path.
        File rootFolder = new File(Helpers.getAppRootFolderPath()
                + "/" + context.getString(R.string.back_up_local_folder_name));
        // Creates any missing parent folders too. The File is returned whether or not creation
        // succeeded.
        if (!rootFolder.exists()) {
            rootFolder.mkdirs();
        }
        return rootFolder;
    }
    //endregion

    //region File

    public static File createFile(String fileName) {
        File folder = getBackUpsFolder();
        File file = new File(folder, fileName);
        // An existing file is reused as it is. If creation fails, the error is only logged and the
        // File is still returned.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return file;
    }

    public static void writeToFile(File file, String data) {
        try {
            // FileWriter without append replaces any earlier content.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(data, 0, data.length());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static String readFromFile(File file) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            // readLine drops line separators, so multi-line text comes back joined into one line.
            // On an IOException, the text read so far is returned, which is empty if the file
            // could not be opened.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return text.toString();
    }

    public static void zip(File backUpFile, String json) throws IOException {

        GZIPOutputStream zos = null;
        BufferedWriter writerOutStream = null;
        try {
            FileOutputStream fos = new FileOutputStream(backUpFile);
            zos = new GZIPOutputStream(fos);
            // Uses the platform default charset, as the InputStreamReader in unzip does.
            writerOutStream = new BufferedWriter(new OutputStreamWriter(zos));
            writerOutStream.write(json);
            // Flush pushes the text into the gzip stream, and closing that stream in finally
            // completes the compressed file.
            writerOutStream.flush();
        } finally {
            IOUtils.close(zos);
            IOUtils.close(writerOutStream);
        }
    }

    public static String unzip(File backUpFile) throws IOException {
        StringBuilder json = new StringBuilder();
        GZIPInputStream zis = null;
        BufferedReader readerInputStream = null;
        try {
            zis = new GZIPInputStream(new FileInputStream(backUpFile));
            readerInputStream = new BufferedReader(new InputStreamReader(zis));
            String line;
            while ((line = readerInputStream.readLine()) != null) {
                // As in readFromFile, lines are joined without their separators.
                json.append(line);
            }
        } finally {
            IOUtils.close(zis);
            IOUtils.close(readerInputStream);
        }
        return json.toString();
    }

    //endregion

    public static boolean isBackUpFile(String cloudTitle) {
        // A dot is put in front of the extension, so this matches only when getExtension returns
        // exactly bak. The comparison is case-sensitive.
        String ext = "." + LocalFileUtils.getExtension(cloudTitle);
        return ext.equals(BACKUP_EXTENSION);
    }

}
