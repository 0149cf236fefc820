/*
 * Static helpers for files on local storage: they work out a MIME type from a file's extension,
 * list folders, and create, copy, move and delete files and folders. They also check whether a
 * file exists and has content. Three process-wide in-memory maps hold state for callers: one maps
 * an MD5-based id back to its path, one maps such a local id to a server id, and one resolves
 * local search ids. A local id only resolves to a path after getSourceIdForLocalFile produced it
 * in the same process; otherwise lookup falls back to the cloud file record from FileProcessor.
 * Moves try a rename first and fall back to a streamed copy followed by deleting the source.
 */
package com.zalnelia.utils;

import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import androidx.core.os.EnvironmentCompat;

import com.lanvilor.sdk.client.MD5Utils;
import com.zalnelia.client.CloudFile;
import com.zalnelia.download.Helpers;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.forshared.utils.MimeTypeUtils;
import com.zalnelia.platform.FileProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileUtils {
    private static final String TAG = "LocalFileUtils";
    /**
     * isLocalFileId classifies an id as local purely by this length, so any 32-character string
     * passes, whatever produced it.
     */
    public static final int LOCAL_FILE_SOURCE_ID_LENGTH = 32;

    public static enum FilesLocation {
        ALL,
        LOCAL,
        CLOUD
    }

    /**
     * Returns null when the name has no usable extension or MimeTypeMap does not know it. The
     * extension is lowercased first, so "Song.MP3" is looked up as "mp3".
     */
    public static String getMimeType(File file) {
        if(file.isDirectory()) {
            return "inode/directory";
        }
        String extension = getExtension(file);
        if (!StringUtils.isEmpty(extension)) {
            extension = extension.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        } else {
            return null;
        }
    }

    /**
     * Проверяет наличие указанного Mime типа в списке возможных
     * @param file Файл для проверки Mime типа
     * @param mimeTypes Список Mime типов, для проверки @file
     *     на форматы типа "audio/*"
     */
    public static boolean hasMimeType(File file, String mimeTypes) {
        boolean isEqualsMimeType = false;
        if (!StringUtils.isEmpty(mimeTypes)) {
            String mimeTypeList[] = mimeTypes.split(";");
            String filterMimeType = getMimeType(file);
            for (String mimeType : mimeTypeList) {
                if (MimeTypeUtils.isEqualsMimeTypes(mimeType, filterMimeType)) {
                    isEqualsMimeType = true;
                    break;
                }
            }
        }
        return isEqualsMimeType;
    }

    /**
     * Returns true if the folder already exists or mkdirs created it along with any missing
     * parents. If the path exists as a regular file, mkdirs fails and the result is false.
     */
    public static boolean checkFolder(final File fileFolder) {
        boolean folderExists = false;
        if (fileFolder.exists() && fileFolder.isDirectory()) {
            folderExists = true;
        } else {
            folderExists = fileFolder.mkdirs();
        }
        return folderExists;
    }

    /**
     * Recursively deletes children depth-first and ignores their individual results. The return
     * value is only the delete of the folder itself, which fails if any child could not be
     * removed. Returns false for paths that are not existing directories.
     */
    public static boolean deleteFolder(final File fileFolder) {
        final boolean isFolderExists = fileFolder.isDirectory()
                && fileFolder.exists();
        if (isFolderExists) {
            final String folderPath = fileFolder.getPath();
            Log.w(TAG, "Delete folder: " + folderPath);

            final File folderList[] = fileFolder.listFiles();
            if (folderList != null && folderList.length > 0) {
                for (final File fileInfo : folderList) {
                    if (fileInfo.isDirectory()) {
                        deleteFolder(fileInfo);
                        continue;
                    }
                    fileInfo.delete();
                }
            }
            return fileFolder.delete();
        }
        return false;
    }

    /**
     * Returns null when the folder is missing or not a directory, and listFiles itself can return
     * null on an I/O error. Hidden entries are always excluded.
     */
    public static File[] getFolderContent(final File fileFolder,
            final boolean getDirectoryOnly,
            final String mimeTypes) {
        File[] filesList = null;
        if (fileFolder.exists() && fileFolder.isDirectory()) {
            filesList = fileFolder.listFiles((pathname) -> {
                boolean isValidFile = false;
                if (!pathname.isHidden()) {
                    // ------------------------------------------
                    // Если требуется получить только папки -
                    // проверяем все файлы папки на тип папка
                    // ------------------------------------------
                    if (getDirectoryOnly) {
                        isValidFile = pathname.isDirectory();
                    // ------------------------------------------
                    // Если получаем любой контент папки:
                    // принимаем папки и файлы подходящих Mime типов
                    // ------------------------------------------
                    } else {
                        // Directories pass regardless of the MIME filter so the caller can still
                        // navigate into them. An empty filter accepts every visible file.
                        isValidFile = pathname.isDirectory()
                                || StringUtils.isEmpty(mimeTypes)
                                || hasMimeType(pathname, mimeTypes);
                    }
                }
                return isValidFile;
            });
        }
        return filesList;
    }

    /**
     * Counts through a full filtered listing, so the cost is the same as getFolderContent. A
     * missing folder counts as 0.
     */
    public static int getFolderItemsCount(final File fileFolder,
            final boolean getDirectoryOnly,
            final String mimeTypes) {
        int filesCount = 0;
        final File[] fileList = getFolderContent(fileFolder, getDirectoryOnly,
                mimeTypes);
        if (fileList != null) {
            filesCount = fileList.length;
        }
        return filesCount;
    }

    public static File[] getMountedStorageList() {
        return StorageUtils.getAllStorageLocations();
    }

    /**
     * Создание новой папки после проверки на существование
     * @param folderRootPath Путь к родительской папке
     * @param folderName Название новой папки
     * @return true - удалось создать папку
     *         false - не удалось создать папку, или она уже существует
     */
    public static boolean createNewFolder(final String folderRootPath,
            final String folderName) {
        // Returns false without touching the disk when either argument is null or empty.
        if (!StringUtils.isEmpty(folderRootPath) &&
                !StringUtils.isEmpty(folderName)) {
            File fileFolder = new File(folderRootPath);
            // The parent must already exist and be writable, because mkdir below creates only the
            // last path element, not missing parents.
            if (fileFolder.exists() && fileFolder.canWrite()) {
                fileFolder = new File(Helpers.getFullPath(folderRootPath, folderName));
                // An existing entry of the same name, file or folder, makes the method return
                // false rather than reuse it.
                if (!fileFolder.exists()) {
                    return fileFolder.mkdir();
                }
            }
        }
        return false;
    }

    /**
     * The canonical path is preferred so different spellings of one path, such as with "..", map
     * to the same id. It falls back to the absolute path if resolving the canonical path throws.
     */
    public static String getSourceIdForLocalFile(final File file) {
        String filePath = null;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            filePath = file.getAbsolutePath();
        }
        return getSourceIdForLocalFile(filePath);
    }

    /**
     * Maps local id to the path it was hashed from. It is filled only by getSourceIdForLocalFile
     * and is held in memory, so ids from earlier processes are not found here.
     */
    private static final Hashtable<String, String> localFilesHashInfo =
            new Hashtable<String, String>(128);
    /**
     * Maps local id to server id and is filled only through addServerSourceIdForLocalFile.
     */
    private static final Hashtable<String, String> serverSourceIdHashInfo =
            new Hashtable<String, String>(128);
    /**
     * ConcurrentHashMap rejects null keys and values, so get and put here throw
     * NullPointerException on null arguments.
     */
    private static final Map<String, String> localSearchSourceIds =
            new ConcurrentHashMap<>(128);

    /**
     * Every call records the id-to-path pair, which is what lets getLocalFileBySourceId turn the
     * id back into a File later. Hashing the same path again overwrites the entry with the same
     * value.
     */
    public static String getSourceIdForLocalFile(final String filePath) {
        final String sourceId = MD5Utils.toMD5(filePath);
        localFilesHashInfo.put(sourceId, filePath);
        return sourceId;
    }

    /**
     * An unknown id with the prefix is decoded by stripping it and caching the remainder. For
     * example, "local_search_playlistsABC" yields "ABC". When the id is exactly the prefix, the
     * empty remainder is returned but not cached. Any other unknown id returns null.
     */
    public static String getRealSourceIdForLocalSearch(String parsedId) {
        String realId = localSearchSourceIds.get(parsedId);
        if (StringUtils.isEmpty(realId) &&
                parsedId.startsWith("local_search_playlists")) {
            realId = parsedId.substring(
                    "local_search_playlists".length());
            if (!StringUtils.isEmpty(realId)) {
                saveLocalSearchSourceId(parsedId, realId);
            }
        }
        return realId;
    }

    public static void saveLocalSearchSourceId(String parsedId, String realId) {
        localSearchSourceIds.put(parsedId, realId);
    }

    /**
     * The resulting File is not checked for existence, unlike the path-map branch in
     * getLocalFileBySourceId.
     */
    private static File getFileFromCloudFile(String sourceId) {
        File file = null;
        CloudFile cloudFile = FileProcessor.getCloudFile(sourceId, false);
        if (cloudFile != null && cloudFile.getLocalPath() != null) {
            file = new File(cloudFile.getLocalPath());
        }
        return file;
    }

    /**
     * Returns null for ids that are not 32 characters long. A known path whose file no longer
     * exists also falls through to the cloud record.
     */
    public static File getLocalFileBySourceId(final String sourceId) {
        File file = null;
        if (isLocalFileId(sourceId)) {
            final String filePath = localFilesHashInfo.get(sourceId);
            if (StringUtils.isEmpty(filePath)) {
                file = getFileFromCloudFile(sourceId);
            } else {
                file = new File(filePath);
                if (!file.exists()) {
                    file = getFileFromCloudFile(sourceId);
                }
            }
        }
        return file;
    }

    public static boolean isLocalFileId(String fileId) {
        return fileId != null && fileId.length() == LOCAL_FILE_SOURCE_ID_LENGTH;
    }

    public static void addServerSourceIdForLocalFile(final String localSourceId,
            final String serverSourceId) {
        serverSourceIdHashInfo.put(localSourceId, serverSourceId);
    }

    /**
     * Returns null both for ids of the wrong length and for local ids with no registered server
     * id.
     */
    public static String getServerSourceId(String localSourceId) {
        String sourceId = null;
        if (isLocalFileId(localSourceId)) {
            sourceId = serverSourceIdHashInfo.get(localSourceId);
        }
        return sourceId;
    }

    public static void copyFile(final File sourceFile,
            final File destinationFile) throws IOException {
        if (!sourceFile.exists()) {
            throw new IOException("Source file not exists: "
                    + sourceFile.getAbsolutePath());
        }
        // createNewFile returning false means the destination already exists. Copying still goes
        // ahead and overwrites it, because FileOutputStream truncates. If the parent folder is
        // missing, createNewFile throws instead.
        if (!destinationFile.createNewFile()) {
            Log.w(TAG, "File already exists: "
                    + destinationFile.getAbsolutePath());
        }
        // uptimeMillis is used only to log how long the copy took.
        final long timeCopyFileStarted = SystemClock.uptimeMillis();
        copyFileUsingStream(sourceFile, destinationFile);
        Log.d(TAG, "Copy file finished: \"" + destinationFile.getAbsolutePath()
                + "\" time: "
                + (SystemClock.uptimeMillis() - timeCopyFileStarted) + "ms");
    }

    /**
     * Copies in 1 KB chunks until end of stream. Neither stream is closed or flushed here, so the
     * caller owns both.
     */
    public static void copyFile(final InputStream sourceFileInputStream,
            final OutputStream destinationFileOutputStream) throws IOException {
        final byte[] buffer = new byte[1024];
        int i = 0;
        while ((i = sourceFileInputStream.read(buffer)) != -1) {
            destinationFileOutputStream.write(buffer, 0, i);
        }
    }

    /**
     * Проверяет существование переданного файла и то, что файл не является
     * пустым (размер > 0 байт)
     * @param localFile
     *            Файл для проверки на существование
     * @return true если файл существует и его размер > 0
     */
    public static boolean checkLocalFile(final File localFile) {
        // Covers both existence and emptiness in one check, because File.length() returns 0 for a
        // missing file.
        return localFile != null && localFile.length() > 0;
    }

    /**
     * Проверяет существование локального файла и то, что файл не является пустым
     * (размер > 0 байт) <br/>
     * путь к файлу может быть как абсолютным так и относительным
     * @param filePath
     *            Путь к файлу, для проверки существования
     * @return true если файл существует и его размер > 0
     */
    public static boolean checkLocalFile(final String filePath) {
        boolean isLocalFileExists = false;
        if (!StringUtils.isEmpty(filePath)) {
            final File localFile = new File(filePath);
            isLocalFileExists = checkLocalFile(localFile);
        }
        return isLocalFileExists;
    }

    public static String extractFileName(final String filePath) {
        final File file = new File(filePath);
        return file.getName();
    }

    public static String extractFilePath(final String filePath) {
        final File file = new File(filePath);
        return file.getParent();
    }

    /**
     * Strips from the last dot onward, so "a.b.c" gives "a.b". A dot at index 0 is kept, so
     * ".nomedia" stays whole. Null or empty input returns an empty string, not null.
     */
    public static String removeExtention(final String str) {
        String tmp = "";
        if (!StringUtils.isEmpty(str)) {
            tmp = str;
            final int index = tmp.lastIndexOf(".");
            if (index > 0) {
                tmp = tmp.substring(0, index);
            }
        }
        return tmp;
    }

    /**
     * Any exception from EnvironmentCompat is logged and turned into a null result, the same as a
     * null path.
     */
    public static String getStorageState(final File filePath) {
        String externalStorageState = null;
        if (filePath != null) {
            try {
                externalStorageState = EnvironmentCompat
                        .getStorageState(filePath);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }
        return externalStorageState;
    }

    @SuppressWarnings("resource")
    private static void copyFileUsingStream(final File sourceFile,
            final File destinationFile) throws IOException {
        // The nested try/finally closes the output stream before the input stream. Each is closed
        // even if the copy loop throws, and if opening the output fails, the input is still
        // closed.
        final FileInputStream sourceFileInputStream = new FileInputStream(sourceFile);
        try {
            final FileOutputStream destinationFileOutputStream = new FileOutputStream(destinationFile);
            try {
                final byte[] buffer = new byte[4 * 1024];
                int i = 0;
                // Chunks are 4 KB. The destination is truncated on open, so a failed copy leaves a
                // partial file behind.
                while ((i = sourceFileInputStream.read(buffer)) > 0) {
                    destinationFileOutputStream.write(buffer, 0, i);
                }
            } finally {
                IOUtils.close(destinationFileOutputStream);
            }
        } finally {
            IOUtils.close(sourceFileInputStream);
        }
    }

    /**
     * Recurses through subfolders and creates destination folders with mkdirs as needed. A source
     * that is not a directory, including a missing one, takes the file branch, where opening it
     * throws.
     */
    public static void copyFolder(final File sourceFolder, final File destinationFolder) throws IOException {
        if (sourceFolder.isDirectory()) {
            if (!destinationFolder.exists() &&
                    !destinationFolder.mkdirs()) {
                throw new IOException("Cannot create dir " + destinationFolder.getAbsolutePath());
            }

            // list() returns null if the directory can't be read; such a folder is left empty.
            String files[] = sourceFolder.list();
            int len = files != null ? files.length : 0;
            for (int i = 0; i < len; i++) {
                File srFile = new File(sourceFolder, files[i]);
                File destFile = new File(destinationFolder, files[i]);
                copyFolder(srFile, destFile);
            }
        } else {
            // Only the file's parent folders are created here. A destination with no parent
            // component skips this step.
            File parentFolderFile = destinationFolder.getParentFile();
            if (parentFolderFile != null &&
                    !parentFolderFile.exists() &&
                    !parentFolderFile.mkdirs()) {
                throw new IOException("Cannot create dir " + parentFolderFile.getAbsolutePath());
            }
            copyFileUsingStream(sourceFolder, destinationFolder);
        }
    }

    public static String getExtension(final File file) {
        return getExtension(file.getName());
    }

    /**
     * Takes the text after the last dot: "archive.tar.gz" gives "gz", while ".bashrc" and "name."
     * both give "". Null or empty input also yields "".
     */
    public static String getExtension(final String filePath) {
        String ext = "";
        if (StringUtils.isNotEmpty(filePath)) {
            int i = filePath.lastIndexOf('.');
            if (i > 0) {
                ext = filePath.substring(i+1);
            }
        }
        return ext;
    }

    public static boolean deleteLocalFile(File file) {
        // Only regular files are handled; directories and missing paths return false.
        if (file.isFile()) {
            Log.w(TAG, "Delete local file: ", file);
            File parentFolder = file.getParentFile();
            if (parentFolder != null) {
                // The file is first renamed to a dot-prefixed name in the same folder, so it
                // leaves its original name before deletion. If the rename succeeds but delete
                // fails, it remains under that dot-prefixed name.
                File tempFile = new File(parentFolder, "." + file.getName());
                if (file.renameTo(tempFile)) {
                    return tempFile.delete();
                }
            }
            Log.w(TAG, "Delete local file fail: ", file);
        }
        return false;
    }

    public static void moveFile(final File sourceFile,
            final File destinationFile, final boolean overwriteIfExists) throws IOException {
        Log.i(TAG, "Move file: ", sourceFile, " -> ", destinationFile);

        // isFileExists with no length requires a size above 0, so an empty source file is rejected
        // as missing.
        if (!isFileExists(sourceFile)) {
            throw new IOException("Source file not exists: " + sourceFile.getPath());
        }

        // An empty destination does not count as existing, so it is neither deleted nor reported,
        // and the move proceeds onto it.
        if (isFileExists(destinationFile)) {
            if (overwriteIfExists) {
                deleteLocalFile(destinationFile);
            } else {
                Log.w(TAG, "Move file: ", "Destination file exists: " + destinationFile.getPath());
                return;
            }
        }

        // A false rename is turned into an exception so that both rename failure and thrown errors
        // reach the same copy-and-delete fallback. This covers cases such as moving across mount
        // points.
        try {
            if (!sourceFile.renameTo(destinationFile)) {
                throw new IOException("Rename fail");
            }
        } catch (Throwable tr) {
            moveFileEx(sourceFile, destinationFile);
        }
    }

    /**
     * If copyFile throws, the source is left in place. Deleting the source runs only after a
     * successful copy.
     */
    private static void moveFileEx(File sourceFile, File destinationFile) throws IOException {
        Log.i(TAG, "Move file (copy/del): ", sourceFile, " -> ", destinationFile);
        copyFile(sourceFile, destinationFile);
        deleteLocalFile(sourceFile);
    }

    public static boolean isFileExists(final File file) {
        return isFileExists(file, Long.MAX_VALUE);
    }

    /**
     * A fileLength of 0 or below checks only that the path is a regular file. Long.MAX_VALUE means
     * "any size above 0". Any other value requires an exact match, so isFileExists(f, 1024) is
     * true only for a 1024-byte file.
     */
    public static boolean isFileExists(final File file, long fileLength) {
        boolean isFileExists = false;
        if (file != null) {
            if (fileLength <= 0) {
                isFileExists = file.isFile();
            } else if (fileLength != Long.MAX_VALUE) {
                isFileExists = (file.length() == fileLength);
            } else {
                isFileExists = (file.length() > 0);
            }
        }
        return isFileExists;
    }

    public static boolean isFolderExists(File file) {
        boolean isFolderExists = false;
        if (file != null && file.exists() && file.isDirectory()) {
            isFolderExists = true;
        }
        return isFolderExists;
    }

    /**
     * Returns true when the folder tree holds no regular file at any depth, so a tree of empty
     * subfolders counts as empty. A missing path or a path that is not a directory also returns
     * true.
     */
    public static boolean folderIsEmpty(final File folder) {
        if (isFolderExists(folder)) {
            final String[] files = folder.list();
            if (ArrayUtils.isEmpty(files)) {
                return true;
            } else {
                for (final String file : files) {
                    final File child = new File(folder, file);
                    if (!child.isDirectory()) {
                        return false;
                    }
                    if (!folderIsEmpty(child)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * See {@link FileInfoUtils#getBaseName(String)}
     */
    public static String getBaseName(final String filePath) {
        return FileInfoUtils.getBaseName(filePath);
    }

    /**
     * See {@link FileInfoUtils#removeExtension(String)}
     */
    public static String removeExtension(final String filePath) {
        return FileInfoUtils.removeExtension(filePath);
    }

    /**
     * See {@link FileInfoUtils#getName(String)}
     */
    public static String getName(final String filePath) {
        return FileInfoUtils.getName(filePath);
    }
}
