/*
 * Mirrors the device's MediaStore music entries into the app's track library as local files under
 * the parent "local_files", using the MD5 of each file path as the source id. While the service
 * exists, a content observer on external audio turns every change into an incremental import. An
 * import checks storage permission and queries MediaStore, optionally only for rows newer than a
 * stored timestamp. It then maps paths to ids and loads the matching library entries into a map.
 * Each new music file is inserted and each known one is struck from the map. Entries left in the
 * map whose file is gone are deleted, all in one batch. The newest MediaStore date seen becomes
 * the next cutoff.
 */
package com.zalnelia.core;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.lanvilor.sdk.client.MD5Utils;
import com.zalnelia.client.CloudFile;
import com.zalnelia.controllers.LibraryController;
import com.zalnelia.permissions.PermissionDispatcher;
import com.zalnelia.platform.BatchOperation;
import com.zalnelia.platform.FileOperations;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.MediaStoreUtils;
import com.zalnelia.utils.MediaUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.support.app.AbstractIntentService;

public class MediaStoreService extends AbstractIntentService {

    private static final String TAG = "MediaStoreService";
    /**
     * Holds the largest DATE_ADDED or DATE_MODIFIED value seen in the last import that produced a
     * file. Both are MediaStore timestamps in seconds.
     */
    private static final String LAST_UPDATED_FROM_MEDIA_STORE_KEY = "lastUpdatedMusicFromMediaStore";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service.
     * Change notifications that come without a URI are ignored.
     */
    private final ContentObserver mMediaStoreObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null) {
                updateFromMediaStore(uri);
            }
        }
    };

    public MediaStoreService() {
        super("MediaStoreService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With notifyForDescendants set to true, changes to single item URIs below the audio
        // collection also reach the observer.
        getContentResolver().registerContentObserver(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mMediaStoreObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mMediaStoreObserver);
        super.onDestroy();
    }

    private static String getID3Info(CursorWrapperEx cursorWrapperEx, String id3TagName, String notSetMessage) {
        String id3Tag = cursorWrapperEx.getString(id3TagName, notSetMessage);
        // Returns the fallback when the tag is missing, empty or only whitespace, and otherwise
        // returns the tag untrimmed. For example, "  " becomes "<unknown>".
        return !StringUtils.isEmpty(id3Tag) && !StringUtils.isEmpty(id3Tag.trim()) ? id3Tag : notSetMessage;
    }

    private CloudFile createCloudFileFromCursor(CursorWrapperEx cursorWrapperEx, String sourceId) {
        String path;
        path = cursorWrapperEx.getString(android.provider.MediaStore.Audio.Media.DATA);
        File file = new File(path);
        // Returns null for missing or zero-length files, and the caller skips those rows.
        if (file.exists() && file.length() > 0) {
            CloudFile cloudFile = new CloudFile();
            cloudFile.setSourceId(sourceId);
            cloudFile.setParentId("local_files");
            cloudFile.setName(file.getName());
            cloudFile.setPath(file.getAbsolutePath());
            cloudFile.setSize(file.length());
            cloudFile.setStatus("normal");
            cloudFile.setModified(new Date(file.lastModified()));
            cloudFile.setMimeType(cursorWrapperEx.getString(
                    android.provider.MediaStore.Audio.Media.MIME_TYPE));
            MediaUtils.ID3Tags id3 = new MediaUtils.ID3Tags();
            id3.setTitle(getID3Info(cursorWrapperEx, android.provider.MediaStore.Audio.Media.TITLE, "<unknown>"));
            id3.setTrack(cursorWrapperEx.getInt(android.provider.MediaStore.Audio.Media.TRACK, 0));
            id3.setAlbum(getID3Info(cursorWrapperEx, android.provider.MediaStore.Audio.Media.ALBUM, "<unknown>"));
            id3.setArtist(getID3Info(cursorWrapperEx, android.provider.MediaStore.Audio.Media.ARTIST, "<unknown>"));
            id3.setGenre(getID3Info(cursorWrapperEx, "genre_name", "<unknown>"));
            id3.setYear(cursorWrapperEx.getInt(android.provider.MediaStore.Audio.Media.YEAR, 0));
            id3.setSamplerate(cursorWrapperEx.getString("sampling_rate", null));
            id3.setBitrate(null);
            int durationInMs = cursorWrapperEx.getInt(android.provider.MediaStore.Audio.Media.DURATION, 0);
            // The duration is stored in two forms: whole seconds, truncated, and fractional
            // seconds. For example, 215500 ms gives 215 and 215.5.
            id3.setLength(durationInMs / 1000);
            id3.setPreciseLength(durationInMs / 1000f);
            cloudFile.setId3(id3);
            return cloudFile;
        }
        return null;
    }

    public void updateFromMediaStore(Uri mediaStoreChanged) {
        // The changed URI is only logged; every change triggers the same incremental import.
        Log.d(TAG, mediaStoreChanged.toString());
        importFromMediaStoreBg(true);
    }

    public void importAllFromMediaStore() {
        importFromMediaStoreBg(false);
    }

    public void updateFromMediaStore() {
        importFromMediaStoreBg(true);
    }

    /**
     * Runs synchronously in this class, but MediaStoreService_ overrides it to run on a background
     * executor.
     */
    protected void importFromMediaStoreBg(boolean onlyRecentlyUpdated) {

        if (!PermissionDispatcher.getInstance().isCheckPermissionsNotRationale(new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
            Log.w(TAG, "importFromMediaStore fail: no permission");
            return;
        }

        Log.d(TAG, "importFromMediaStore - starting");

        long lastUpdat = 0;

        Cursor audio = null;
        String where = null;
        String whereArgs[] = null;
        if (onlyRecentlyUpdated) {
            lastUpdat = PackageUtils.getDefaultSharedPreferences().getLong(LAST_UPDATED_FROM_MEDIA_STORE_KEY, 0);
            // If no timestamp has been stored yet, the incremental import queries every row with
            // no filter.
            if (lastUpdat > 0) {
                where = MediaStore.MediaColumns.DATE_ADDED + ">?" + " OR "
                        + MediaStore.MediaColumns.DATE_MODIFIED + ">?";
                // The same cutoff is bound to both placeholders. Because the comparison is a
                // strict greater-than, rows whose dates equal the stored value are not returned
                // again.
                whereArgs = new String[]{String.valueOf(lastUpdat), String.valueOf(lastUpdat)};
            }
        }

        audio = MediaStoreUtils.getMediaCursor(3, where, whereArgs);
        if (audio != null) {
            try {

                CursorWrapperEx cursorWrapperEx = new CursorWrapperEx(audio);
                int count = cursorWrapperEx.getCount();
                // path -> source id (MD5 of the path)
                Map<String, String> pathToSid = new HashMap<>(count);

                // First pass: this collects the source ids needed to look up existing library
                // entries. Rows with empty paths are skipped, and duplicate paths collapse into
                // one entry.
                if(cursorWrapperEx.moveToFirst()) {
                    do {
                        String path = cursorWrapperEx.getString(android.provider.MediaStore.Audio.Media.DATA);
                        if(StringUtils.isEmpty(path)) {
                            continue;
                        }

                        pathToSid.put(path, MD5Utils.toMD5(path));
                    } while (cursorWrapperEx.moveToNext());
                }

                Map<String, CloudFile> fileMap = null;
                // An incremental import loads only the library files whose ids appear in this
                // cursor, so the deletion sweep below only sees those files. A full import loads
                // every library track under "local_files".
                if (onlyRecentlyUpdated) {
                    List<CloudFile> cloudFiles = FileProcessor.getCloudFiles(pathToSid.values(), false);
                    count = cloudFiles.size();
                    fileMap = new HashMap<>(count);
                    for (CloudFile cloudFile : cloudFiles) {
                        fileMap.put(cloudFile.getSourceId(), cloudFile);
                    }
                } else {
                    Uri contentLibUri = TracksTable.CONTENT_LIBRARY_URI(LibraryController.LibraryCategory.TRACKS.getCategoryName(), null, null);
                    Cursor fromBase = PackageUtils.getContentResolver().query(contentLibUri, null, "parent_id=?", new String[]{"local_files"}, null);
                    if (fromBase != null) {
                        try {
                            count = fromBase.getCount();
                            fileMap = new HashMap<>(count);
                            ContentsCursor cursor1 = new ContentsCursor(fromBase);
                            if (cursor1.moveToFirst()) {
                                do {
                                    CloudFile cloudFile = FileProcessor.cloudFileFromCursor(cursor1);
                                    fileMap.put(cloudFile.getSourceId(), cloudFile);
                                } while (cursor1.moveToNext());
                            }
                        } finally {
                            fromBase.close();
                        }
                    }
                }


            // A null library cursor leaves the map null; an empty map then means nothing is
            // treated as known and nothing is deleted.
            if (fileMap == null) {
                fileMap = new HashMap<>();
            }
            BatchOperation batchOperation = new BatchOperation();
            if (cursorWrapperEx.moveToFirst()) {
                int isMusic;
                long maxModifiedDate = 0;
                do {
                    isMusic = cursorWrapperEx.getInt(android.provider.MediaStore.Audio.Media.IS_MUSIC, 0);
                    // Non-music rows are skipped before the date tracking, so they never advance
                    // the stored timestamp.
                    if (isMusic == 0) {
                        continue;
                    }
                    String path = cursorWrapperEx.getString(android.provider.MediaStore.Audio.Media.DATA);
                    if(StringUtils.isEmpty(path)) {
                        continue;
                    }

                    File file = new File(path);
                    if (!file.exists() || !file.isFile()) {
                        continue;
                    }

                    String sourceId = pathToSid.get(path);
                    CloudFile cloudFile = createCloudFileFromCursor(cursorWrapperEx, sourceId);
                    if (cloudFile != null) {
                        // The maximum takes in every row that produced a file, including rows
                        // already in the library.
                        maxModifiedDate = Math.max(maxModifiedDate, Math.max(
                                cursorWrapperEx.getLong(MediaStore.MediaColumns.DATE_MODIFIED, 0),
                                cursorWrapperEx.getLong(MediaStore.MediaColumns.DATE_ADDED, 0)
                                ));
                        // Removing a known file from the map keeps it out of the deletion sweep.
                        // The file is not inserted again, so the metadata of existing entries is
                        // left as it is.
                        if (fileMap.get(sourceId) != null) {
                            fileMap.remove(sourceId);
                            continue;
                        }
                        Log.d(TAG, "Insert info: " + cloudFile.getPath());
                        FileOperations.insertFile(cloudFile, true, batchOperation);
                    }

                } while (cursorWrapperEx.moveToNext());

                // Saved only when at least one row produced a file; apply writes the preference
                // asynchronously.
                if (maxModifiedDate != 0) {
                    PackageUtils.getDefaultSharedPreferences().edit().putLong(LAST_UPDATED_FROM_MEDIA_STORE_KEY, maxModifiedDate).apply();
                }
            }

            // !!! remove the file if it's deleted
            for (CloudFile cloudFile : fileMap.values()) {
                // The map now holds the library files that no current music row matched. Only
                // local files whose path no longer exists on disk are deleted. For example, a
                // track removed from storage is absent from a full-import cursor, stays in the map
                // and fails the exists check.
                if (cloudFile.isLocalFile() && !StringUtils.isEmpty(cloudFile.getPath())) {
                    if (!new File(cloudFile.getPath()).exists()) {
                        FileOperations.deleteFileFromBase(cloudFile, true, batchOperation);
                        Log.d(TAG, "Delete info: " + cloudFile.getPath());
                    }
                }
            }
            // All queued inserts and deletes run together, and the callback adds the tracks
            // library URI to the collection it is given.
            batchOperation.execute(uris -> uris.add(TracksTable.CONTENT_LIBRARY_URI()));
        } finally {
            // Closes the MediaStore cursor even when processing throws.
            audio.close();
        }

        }
        Log.d(TAG, "importFromMediaStore - finished");
    }

}
