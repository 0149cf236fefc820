/*
 * Path and lookup helpers that tie local storage under an app root folder to cloud files and
 * folders. The root path is built lazily from the external storage directory plus a string
 * resource and cached in a static field, and init only forces that build once. getLocalPath and
 * getLocalFilePath join cloud paths onto the root through getFullPath. getCloudPathFromLocalPath
 * and isPathLocal compare against the root ignoring case. Source-id lookups try FileProcessor
 * first and fall back to FolderProcessor. A static CloudFileObserver must be set through
 * setCloudFileObserver before setIgnoreMoveFrom is called.
 */
package com.zalnelia.download;

import android.content.Intent;
import android.content.UriMatcher;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.view.TouchDelegate;
import android.view.View;

import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.lib.core.R;
import com.zalnelia.observer.CloudFileObserver;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.BaseTable;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.io.File;
import java.io.IOException;

@Deprecated
public class Helpers {

    /**
     * Match codes returned by the UriMatcher built in createUriMatcher; anything else yields
     * UriMatcher.NO_MATCH.
     */
    public static final int URI_MATCH_FOLDER_SUBFOLDERS = 0;
    public static final int URI_MATCH_MY_FILES = 1;

    private static final String TAG = Helpers.class.getSimpleName();

    private static boolean sInitialized = false;
    /**
     * Null until getAppRootFolderPath first runs, then reused for every later root-relative path.
     */
    private static String mAppRootFolderPath;

    /**
     * Set from outside; setIgnoreMoveFrom dereferences it without a null check.
     */
    private static CloudFileObserver mCloudFileObserver;

    /**
     * Idempotent: later calls return at once because of the flag, and synchronized keeps two first
     * calls from both running.
     */
    public static synchronized void init() {
        if (sInitialized) {
            return;
        }

        getAppRootFolderPath();

        sInitialized = true;
    }

    /**
     * Does nothing when the source is missing. Otherwise it makes the destination's parent,
     * deletes any existing destination, and renames the source onto it; a failed rename throws
     * nothing and skips the scans.
     */
    public static void moveDirectoryContents(String aFromPath, String aToPath) throws IOException {
        File from = new File(aFromPath);
        if (!from.exists()) {
            return;
        }

        File to = new File(aToPath);
        if (to.getParentFile().exists() || to.getParentFile().mkdirs()) {
            LocalFileUtils.deleteFolder(to);
            if (from.renameTo(to)) {
                // Runs only after a successful rename: the old path is rescanned, and a scan
                // broadcast is sent for the whole external storage root.
                MediaScannerConnectionCompat.scanFile(PackageUtils.getAppContext(), new String[]{from.getPath()}, null, null);
                PackageUtils.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(Environment.getExternalStorageDirectory())));
            }
        }
    }

    /**
     * True only when the file exists and its length matches the entry's download size; entry is
     * dereferenced whenever path is non-empty.
     */
    public static boolean fileContentsExists(final String path, CloudFile entry) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && entry.isDownloadSizeEqual(file.length());
    }

    public static boolean fileExists(final String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    /**
     * Unknown ids give false; a known id gives the entry's own isExistOnLocal answer.
     */
    public static boolean fileExistsBySourceId(String sourceId) {
        CloudFile file = getCloudFile(sourceId);
        if (file != null)
            return file.isExistOnLocal();
        return false;
    }

    /**
     * Adds one separator only when missing: "a" gives "a/", "a/" stays, and an empty path gives
     * "/".
     */
    public static String includeTrailPathSeparator(final String path) {
        if (StringUtils.isEmpty(path)) {
            return File.separator;
        }

        return !path.endsWith(File.separator) ? path + File.separator : path;
    }

    /**
     * Strips every trailing separator, not just one: "a//" gives "a", and "/" gives "".
     */
    public static String excludeTrailPathSeparator(final String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }

        String result = path;
        while (!StringUtils.isEmpty(result) && result.endsWith(File.separator)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Strips separators from both ends: "/a/b/" gives "a/b", and a path made only of separators
     * ends as "".
     */
    public static String trimPathSeparators(String path) {
        while (!StringUtils.isEmpty(path) && path.startsWith(File.separator)) {
            path = path.substring(1);
        }

        while (!StringUtils.isEmpty(path) && path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Joins with exactly one separator: ("/sd", "/Music/") gives "/sd/Music". An empty or
     * all-separator tail gives the base with no trailing separator, so ("/sd/", "") gives "/sd".
     */
    public static String getFullPath(String basePath, String tail) {
        String normalizedTail = trimPathSeparators(tail);
        return !StringUtils.isEmpty(normalizedTail) ? includeTrailPathSeparator(basePath) + normalizedTail : excludeTrailPathSeparator(basePath);
    }

    /**
     * Resolves relative paths against the working directory first, so "a.txt" yields that
     * directory; a path with no parent gives null.
     */
    public static String extractFilePath(String fullFilePath) {
        File file = new File(fullFilePath);
        return file.getAbsoluteFile().getParent();
    }

    /**
     * Drops the directory part before looking for a dot, so "/x.y/z" gives "z", not "/x".
     * "/x/song.mp3" gives "song", and "/x/.hidden" gives "".
     */
    public static String removeExtension(String s) {

        String separator = File.separator;
        String filename;

        // Remove the path upto the filename.
        int lastSeparatorIndex = s.lastIndexOf(separator);
        if (lastSeparatorIndex == -1) {
            filename = s;
        } else {
            filename = s.substring(lastSeparatorIndex + 1);
        }

        // Remove the extension.
        int extensionIndex = filename.lastIndexOf(".");
        if (extensionIndex == -1)
            return filename;

        return filename.substring(0, extensionIndex);
    }

    @Deprecated
    public static boolean deleteLocalFile(String path) {
        return false;
    }

    public static String getAppRootFolderPath() {
        if (mAppRootFolderPath == null) {
            // The resource value is trimmed of separators by getFullPath, so it can be written
            // with or without slashes.
            mAppRootFolderPath = getFullPath(Environment.getExternalStorageDirectory().getPath(), PackageUtils.getAppContext().getString(R.string.app_root_dir));
        }
        return mAppRootFolderPath;
    }

    /**
     * The app root cloud folder is the user's playlists folder; null when no such folder id is
     * stored.
     */
    public static CloudFolder getAppRootCloudFolder() {
        String parentId = UserUtils.getUserPlaylistsFolderId();
        return StringUtils.isEmpty(parentId) ? null : FolderProcessor.getCloudFolder(parentId, false);
    }

    public static String getLocalPath(String path) {
        return getFullPath(getAppRootFolderPath(), path);
    }

    public static String getLocalPathBySourceId(String sourceId, boolean decode) {
        return null;
    }

    public static String getCloudPathFromLocalPath(String localPath) {
        String rootFolderPath = getAppRootFolderPath().toLowerCase();
        // Matching ignores case, but the returned tail keeps localPath's own case and its leading
        // separator. With root "/sd/App", "/sd/app/a.mp3" gives "/a.mp3". The root itself, with no
        // trailing separator, and paths outside it come back unchanged.
        return localPath.toLowerCase().startsWith(includeTrailPathSeparator(rootFolderPath)) ? localPath.substring(rootFolderPath.length()) : localPath;
    }

    /**
     * @return full path of provided path param inside the app root folder.
     */
    public static String getLocalFilePath(String cloudPath) {
        // Unlike getLocalPath, an empty path is rejected here rather than mapped to the root
        // itself.
        if (StringUtils.isEmpty(cloudPath)) {
            throw new IllegalArgumentException("cloudPath param is null or empty");
        }

        return getFullPath(getAppRootFolderPath(), cloudPath);
    }

    /**
     * @return true if the provided path belongs to app folder, and false otherwise.
     */
    public static boolean isPathLocal(String path) {
        // Only paths strictly beneath the root count: the root without a trailing separator gives
        // false. Case is ignored.
        return path.toLowerCase().startsWith(includeTrailPathSeparator(getAppRootFolderPath().toLowerCase()));
    }

    public static CloudFolder getParentFolderBySourceId(String sourceId) {
        // Tries the id as a file, then as a folder, and resolves that item's parent. Null when
        // neither is found or the parent id is empty.
        CloudFile file = getCloudFile(sourceId);
        String parentId = null;
        if (file != null) {
            parentId = file.getParentId();
        } else {
            CloudFolder folder = FolderProcessor.getCloudFolder(sourceId, false);
            if (folder != null)
                parentId = folder.getParentId();
        }

        return !StringUtils.isEmpty(parentId) ? FolderProcessor.getCloudFolder(parentId, false) : null;
    }

    public static String getParentPathBySourceId(String sourceId) {
        CloudFolder parent = getParentFolderBySourceId(sourceId);
        // Gives "" rather than null when no parent folder is found.
        return parent != null ? getLocalPath(parent.getPath()) : "";
    }

    public static String getParentIdByFileSourceId(String sourceId) {
        CloudFolder parent = getParentFolderBySourceId(sourceId);
        return parent != null ? parent.getSourceId() : "";
    }

    @Deprecated
    public static CloudFile getCloudFile(String sourceId, String parentId, boolean fromSearch) {
        // fromSearch picks a lookup by source id alone; otherwise the lookup uses the parent and
        // source id pair.
        if (fromSearch)
            return FileProcessor.getCloudFile(sourceId, true);
        else
            return FileProcessor.getCloudFile(parentId, sourceId);
    }

    @Deprecated
    public static CloudFile getCloudFile(String sourceId) {
        // Tries the parent-scoped lookup with a null parent first, then the search lookup by id
        // alone.
        CloudFile cloudFile = getCloudFile(sourceId, null, false);
        if (cloudFile == null)
            cloudFile = FileProcessor.getCloudFile(sourceId, true);
        return cloudFile;
    }

    public static void expandTouchArea(final View masterView, final View expandableView, final int left, final int right, final int top, final int bottom) {
        // Posted so the hit rect is read after layout. getHitRect is in the parent's coordinates,
        // so masterView must be expandableView's direct parent for the bounds to line up.
        // setTouchDelegate replaces any earlier delegate, so one master can enlarge only one
        // child.
        masterView.post(() -> {
            Rect bounds = new Rect();
            expandableView.getHitRect(bounds);
            bounds.top -= top;
            bounds.left -= left;
            bounds.right += right;
            bounds.bottom += bottom;
            masterView.setTouchDelegate(new TouchDelegate(bounds, expandableView));
        });
    }

    public static void setCloudFileObserver(CloudFileObserver observer) {
        mCloudFileObserver = observer;
    }

    public static void setIgnoreMoveFrom(String path) {
        // Needs setCloudFileObserver to have been called first.
        mCloudFileObserver.addIgnoreEvent(FileObserver.MOVED_FROM, path);
    }

    /**
     * Removes pseudo folder related to emulated storage
     */
    public static String getDisplayingPath(String path) {
        // Example: "/storage/emulated/0/Music" becomes "sdcard0/Music", because the whole prefix
        // including its trailing slash is replaced.
        return !StringUtils.isEmpty(path) && path.startsWith("/storage/emulated/") ? path.replace("/storage/emulated/", "sdcard") : path;
    }

    @Deprecated
    public static UriMatcher createUriMatcher() {
        String authority = BaseTable.AUTHORITY();
        // Each "*" matches one path segment: "playlists/abc/contents" gives URI_MATCH_MY_FILES,
        // and "playlists/abc/playlists" gives URI_MATCH_FOLDER_SUBFOLDERS.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "playlists/*/playlists", URI_MATCH_FOLDER_SUBFOLDERS);
        matcher.addURI(authority, "playlists/*/contents", URI_MATCH_MY_FILES);
        return matcher;
    }
}
