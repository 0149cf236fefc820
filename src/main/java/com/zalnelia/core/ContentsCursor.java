/*
 * Exposes file and folder records held in any wrapped Cursor through typed getters keyed by column
 * name, and builds such records in memory. A mutable instance comes from
 * createMutableContentsCursor, which puts a MemoryCursor with the shared BASE_COLUMNS schema
 * underneath; callers get that MemoryCursor through openCursor and append rows with addCloudFile,
 * addLocalFile or addMediaStoreItem. copyCursor and getCurrentRecord snapshot rows into new
 * MemoryCursor-backed instances that keep the notification URI and the additional-object map.
 * Lookups by source id go through a source-id-to-position cache that lives on the innermost
 * ContentsCursor of the wrapper chain. That cache is filled lazily while scanning rows.
 */
package com.zalnelia.core;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObjectList;
import com.zalnelia.client.ICloudData;
import com.zalnelia.download.Helpers;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.MediaStoreUtils;
import com.zalnelia.utils.MediaUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentsCursor extends CursorWrapperEx {
    private static final String TAG = "ContentsCursor";
    /**
     * Schema shared by every mutable cursor: the static block at the end fills it once, and
     * addBaseColumns copies it into each new MemoryCursor.
     */
    private static final MemoryCursor.Columns BASE_COLUMNS = new MemoryCursor.Columns(64);
    /**
     * Lazily created cache from source id to row position. Only the instance returned by
     * getBaseContentsCursor uses its own map, so wrappers around the same data share one cache.
     * close drops it.
     */
    private ConcurrentHashMap<String, Integer> mPositionsBySourceIdMap = null;
    /**
     * Set only by createMutableContentsCursor; openCursor refuses to hand out the base cursor
     * without it.
     */
    private boolean isMutable = false;
    private static final String ADD_PARENT_FOLDER = "add_parent_folder";
    private static final String ADD_UPLOAD_INFO = "add_upload_info";

    public ContentsCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void close() {
        // Drops the cached positions first so a closed cursor keeps no stale row indices.
        mPositionsBySourceIdMap = null;
        super.close();
    }

    public static ContentsCursor createMutableContentsCursor(int initialCapacity) {
        MemoryCursor memoryCursor = new MemoryCursor();
        // The schema must be copied before any row is added, because the add* helpers write values
        // by column name.
        addBaseColumns(memoryCursor);
        memoryCursor.ensureCapacity(initialCapacity);
        ContentsCursor contentsCursor = new ContentsCursor(memoryCursor);
        contentsCursor.isMutable = true;
        contentsCursor.skipLeakCheck();
        return contentsCursor;
    }

    private static void addBaseColumns(MemoryCursor memoryCursor) {
        memoryCursor.getColumns().copyFrom(BASE_COLUMNS);
    }

    /**
     * Hands out the underlying MemoryCursor so rows can be appended to it. Throws
     * IllegalStateException unless this instance came from createMutableContentsCursor and still
     * wraps a MemoryCursor.
     */
    public MemoryCursor openCursor() {
        if (!isMutable || !(getBaseCursor() instanceof MemoryCursor)) {
            throw new IllegalStateException("Current cursor is not mutable. Use createMutableContentsCursor.");
        }
        return (MemoryCursor) getBaseCursor();
    }

    /**
     * Appends this cursor's current row to the given MemoryCursor, so the caller must position
     * this cursor first.
     */
    public void copyRecord(MemoryCursor memoryCursor) {
        memoryCursor.copyRecordFrom(this);
    }

    public ContentsCursor copyCursor() {
        return copyCursor(null);
    }

    /**
     * Snapshots the rows into a new MemoryCursor, keeping the rows the filter accepts when one is
     * given. The copy carries over this cursor's additional-object map and notification URI.
     */
    public ContentsCursor copyCursor(ICopyCursorFilter filter) {
        MemoryCursor toCursor = MemoryCursor.copyCursorFrom(this, false, filter);
        ContentsCursor result = new ContentsCursor(toCursor);
        result.skipLeakCheck();
        result.mAdditionalObjMap = getAdditionalObjMap();
        if (getContentsUri() != null) {
            result.setNotificationUri(getContentsUri());
        }
        // When the filter dropped rows, row indices no longer line up. The copy is therefore moved
        // to the record with this cursor's current source id. For example, if row 5 of 10 is
        // current and two earlier rows were filtered out, the copy lands on its row 3.
        if ((filter != null) && (result.getCount() != getCount())) {
            result.moveToSourceId(getSourceId());
        }
        return result;
    }

    /**
     * Builds a one-row cursor holding only the current record, positioned on row 0. Returns null
     * when this cursor is not on a valid row.
     */
    public ContentsCursor getCurrentRecord() {
        if (isValidCursorState()) {
            MemoryCursor toCursor = MemoryCursor.copyCursorFrom(this, true);
            toCursor.copyRecordFrom(this);
            ContentsCursor result = new ContentsCursor(toCursor);
            result.skipLeakCheck();
            result.mAdditionalObjMap = getAdditionalObjMap();
            result.moveToPosition(0);
            if (getContentsUri() != null) {
                result.setNotificationUri(getContentsUri());
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Appends one cloud file as a new row; newRow must come first because every setValue writes
     * into the row just added. content_type 1 marks a file, which is what isFile tests. _id
     * receives the source id.
     */
    public static void addCloudFile(MemoryCursor memoryCursor, CloudFile cloudFile) {
        memoryCursor.newRow();
        memoryCursor.setValue("content_type", 1);
        memoryCursor.setValue("source_id", cloudFile.getSourceId());
        memoryCursor.setValue("parent_id", cloudFile.getParentId());
        memoryCursor.setValue("size", cloudFile.getSize());
        memoryCursor.setValue("mime_type", cloudFile.getMimeType());
        memoryCursor.setValue("small_thumbnail_data", cloudFile.getSmallThumbnail());
        memoryCursor.setValue("virus_scan_result", cloudFile.getVirusScanResult());
        memoryCursor.setValue("status", cloudFile.getStatus());
        memoryCursor.setValue("size", cloudFile.getSize());
        memoryCursor.setValue("path", cloudFile.getPath());
        memoryCursor.setValue("owner_id", cloudFile.getOwnerId());
        memoryCursor.setValue("name", cloudFile.getName());
        memoryCursor.setValue("_id", cloudFile.getSourceId());
        memoryCursor.setValue("page", cloudFile.getDownloadPage());
        memoryCursor.setValue("global_request_uuid", cloudFile.globalRequestUuid);
        memoryCursor.setValue("global_category", cloudFile.globalCategory);
        memoryCursor.setValue("global_query", cloudFile.globalQuery);
        // The ID3 tags are stored twice: as separate title, artist, album and duration columns,
        // and as JSON in id3_info, which getId3Duration falls back to.
        MediaUtils.ID3Tags id3Tags = cloudFile.getId3();
        memoryCursor.setValue("id3_title", id3Tags.getTitle());
        memoryCursor.setValue("artist", id3Tags.getArtist());
        memoryCursor.setValue("album", id3Tags.getAlbum());
        memoryCursor.setValue("duration", id3Tags.getLength());
        memoryCursor.setValue("id3_info", ConvertUtils.getGson().toJson(id3Tags));
        memoryCursor.setValue("medium_thumbnail_data", cloudFile.getMediumThumbnail());
        memoryCursor.setValue("large_thumbnail_data", cloudFile.getLargeThumbnail());
        // modified is stored as epoch milliseconds, and getModified turns it back into a Date.
        memoryCursor.setValue("modified", cloudFile.getModified().getTime());
        memoryCursor.setValue("link_source_id", cloudFile.getLinkSourceId());
        memoryCursor.setValue("tmp_name", cloudFile.getTmpName());
        memoryCursor.setValue("provider_id", cloudFile.getProviderId());
        memoryCursor.setValue("description", cloudFile.getDescription());
    }

    /**
     * Add local file info to cursor
     */
    public static void addLocalFile(MemoryCursor memoryCursor, File file) {
        memoryCursor.newRow();
        // Gathers every value first, then writes them into the row created above.
        String sourceId = LocalFileUtils.getSourceIdForLocalFile(file);
        boolean isFolder = file.isDirectory();
        int countFiles = 0;
        int countFolders = 0;
        int totalCount = 0;
        // Folder counts are gathered only for directories; files keep totals of 0.
        if (isFolder) {
            countFolders = LocalFileUtils.getFolderItemsCount(file, true, UserUtils.getAppMimeTypes());
            countFiles = LocalFileUtils.getFolderItemsCount(file, false, UserUtils.getAppMimeTypes());
            // The second count includes the folders, so subtracting them leaves only files, and
            // totalCount equals that second count again. For example, 10 items with 3 folders
            // gives countFiles 7 and totalCount 10.
            countFiles -= countFolders;
            totalCount = countFolders + countFiles;
        }
        String mimeType = LocalFileUtils.getMimeType(file);
        MediaUtils.ID3Tags id3Tags = null;
        // ID3 tags are read only for audio MIME types, so the name and ID3 columns below stay null
        // or fall back for other files.
        if (FileInfoUtils.isAudioFile(mimeType)) {
            id3Tags = MediaUtils.getID3Tags(file);
        }
        // content_type 0 marks a folder and 1 a file.
        memoryCursor.setValue("content_type", isFolder ? 0 : 1);
        memoryCursor.setValue("source_id", sourceId);
        // A file with no parent (a filesystem root) gets a null parent_id.
        memoryCursor.setValue("parent_id", file.getParentFile() != null ? LocalFileUtils.getSourceIdForLocalFile(file.getParentFile()) : null);
        memoryCursor.setValue("folder_num_children_and_files", isFolder ? totalCount : 0);
        memoryCursor.setValue("size", isFolder ? 0 : file.length());
        memoryCursor.setValue("mime_type", mimeType);
        memoryCursor.setValue("access", "private");
        memoryCursor.setValue("status", "normal");
        memoryCursor.setValue("path", file.getPath());
        // A non-empty ID3 title is preferred over the file name as the display name.
        memoryCursor.setValue("name", (id3Tags != null && !StringUtils.isEmpty(id3Tags.title))
                ? id3Tags.title : file.getName());
        // Local rows use the cursor's current row count as _id, not the source id that cloud rows
        // use.
        memoryCursor.setValue("_id", memoryCursor.getCount());
        memoryCursor.setValue("id3_title", id3Tags != null ? id3Tags.title : null);
        memoryCursor.setValue("artist", id3Tags != null ? id3Tags.artist : null);
        memoryCursor.setValue("album", id3Tags != null ? id3Tags.album : null);
        memoryCursor.setValue("duration", id3Tags != null ? id3Tags.length : null);
        memoryCursor.setValue("id3_info", id3Tags != null ? ConvertUtils.getGson().toJson(id3Tags) : null);
        memoryCursor.setValue("modified", file.lastModified());
    }

    /**
     * Add local folder info to cursor, optionally overriding the number of its items.
     */
    @Deprecated
    public static void addLocalFolder(MemoryCursor memoryCursor, File folder, Integer numberOfItem) {
        // Adds the folder like any local file. It then replaces the computed item count only when
        // numberOfItem is non-null.
        addLocalFile(memoryCursor, folder);
        if (numberOfItem != null) {
            memoryCursor.setValue("folder_num_children_and_files", numberOfItem);
        }
    }

    /**
     * Media store entries are always added as files (content_type 1). No ID3 or parent columns are
     * filled for them.
     */
    public static void addMediaStoreItem(MemoryCursor memoryCursor, MediaStoreUtils.MediaStoreItem mediaStoreItem) {
        memoryCursor.newRow();
        memoryCursor.setValue("content_type", 1);
        memoryCursor.setValue("source_id", mediaStoreItem.getSourceId());
        memoryCursor.setValue("size", mediaStoreItem.size);
        memoryCursor.setValue("mime_type", mediaStoreItem.mimeType);
        memoryCursor.setValue("access", "private");
        memoryCursor.setValue("status", "normal");
        memoryCursor.setValue("name", mediaStoreItem.name);
        memoryCursor.setValue("_id", memoryCursor.getCount());
        memoryCursor.setValue("modified", mediaStoreItem.date);
        memoryCursor.setValue("path", mediaStoreItem.filePath);
    }

    public String getName() {
        return getString("name");
    }

    public String getDescription() {
        return getString("description");
    }

    public String getMimeType() {
        return getString("mime_type");
    }

    public int getFolderChildrenCount() {
        // Prefers a num_children column and falls back to folder_num_children_and_files, then to
        // 0.
        return getInt("num_children", getInt("folder_num_children_and_files", 0));
    }

    public long getFileSize() {
        return getLong("size");
    }

    public String getSourceId() {
        return getString("source_id");
    }

    public String getParentId() {
        return getString("parent_id");
    }

    public String getPath() {
        return getString("path");
    }

    public String getOwnerId() {
        return getString("owner_id");
    }

    public String getUserPermissions() {
        return getString("user_permissions");
    }

    protected String getId() {
        return getString("_id");
    }

    public String getAccess() {
        return getString("access");
    }

    public boolean hasMembers() {
        return getInt("has_members") > 0;
    }

    public String getSmallThumbnailPath() {
        return getString("small_thumbnail_data");
    }

    public String getVirusScanResult() {
        return getString("virus_scan_result");
    }

    public int getDownloadStatus() {
        // A null download_status reads as 0 instead of whatever getInt returns for null.
        return isNull("download_status") ? 0 : getInt("download_status");
    }

    public String getPage() {
        return getString("page");
    }

    public String getPage(String def) {
        return getString("page", def);
    }

    public long getDownloadedBytes() {
        return getLong("download_current_bytes");
    }

    public boolean isFile() {
        // A missing content_type defaults to -1, so such rows count as not a file, just as folders
        // (0) do.
        return getInt("content_type", -1) == 1;
    }

    public long getSubFoldersSynchronized() {
        return getLong("children_synchronized", 0L);
    }

    public long getSubFilesSynchronized() {
        return getLong("subfiles_synchronized", 0L);
    }

    public long getSynchronized() {
        return getLong("synchronized", 0L);
    }

    public boolean isFromSearch() {
        // Only rows written from search results carry a request UUID, so a non-empty value marks
        // them.
        return !StringUtils.isEmpty(getString("global_request_uuid", null));
    }

    public String getLinkSourceId() {
        return getString("link_source_id");
    }


    public boolean isDownloadedFromSearch() {
        // True when the parent id is a local file id.
        return LocalFileUtils.isLocalFileId(getParentId());
    }

    public String getGlobalUuid() {
        return getString("global_request_uuid");
    }

    public String getId3Title() {
        return getString("id3_title");
    }

    public String getId3Artist() {
        return getString("artist");
    }

    public String getId3Album() {
        return getString("album");
    }

    public String getId3Info() {
        return getString("id3_info");
    }

    public Date getModified() {
        return new Date(getLong("modified"));
    }

    public String getExif() {
        return getString("exif");
    }

    public TracksTable.TrackProviderType getTracktype() {
        return TracksTable.TrackProviderType.getTrackProviderType(
                getInt("provider_id", TracksTable.TrackProviderType.DEFAULT.getValue()));
    }

    /**
     * Uses the duration column when it is non-zero. Otherwise it parses the id3_info JSON and
     * returns its length; it returns 0 when both are absent.
     */
    public int getId3Duration() {
        int duration = getInt("duration", 0);
        if (duration != 0) {
            return duration;
        }
        String id3Info = getString("id3_info");
        if (!StringUtils.isEmpty(id3Info)) {
            MediaUtils.ID3Tags id3 = MediaUtils.ID3Tags.fromJSON(id3Info);
            duration = id3.length;
        }
        return duration;
    }

    /**
     * Moves to the row with the given source id. A cached position is used directly, and a match
     * on the current row is cached and accepted. Otherwise every row from the first is scanned,
     * caching each row's position, and the scan stops on the match. On a miss the original
     * position is restored and false is returned. A closed or empty cursor returns false without
     * moving.
     */
    public boolean moveToSourceId(String sourceId) {
        if (!(isClosed() || (getCount() <= 0))) {
            Map<String, Integer> positionsMap = getPositionsBySourceIdMap();
            Integer pos = positionsMap.get(sourceId);
            if (pos != null) {
                return moveToPosition(pos);
            } else if (isValidCursorState()
                    && StringUtils.equals(getSourceId(), sourceId)) {
                positionsMap.put(sourceId, getPosition());
                return true;
            }
            int lastPos = getPosition();
            if (moveToFirst()) {
                do {
                    String id = getSourceId();
                    positionsMap.put(id, getPosition());
                    if (StringUtils.equals(id, sourceId)) {
                        return true;
                    }
                } while (moveToNext());
            }
            moveToPosition(lastPos);
        }
        return false;
    }

    /**
     * Synchronized so concurrent first calls create only one map, sized to the current row count.
     */
    private synchronized ConcurrentHashMap<String, Integer> getOwnPositionsBySourceIdMap() {
        if (mPositionsBySourceIdMap == null) {
            mPositionsBySourceIdMap = new ConcurrentHashMap<String, Integer>(getCount());
        }
        return mPositionsBySourceIdMap;
    }

    /**
     * Resolves the map through the innermost ContentsCursor, so outer wrappers read and fill the
     * same cache.
     */
    protected ConcurrentHashMap<String, Integer> getPositionsBySourceIdMap() {
        return getBaseContentsCursor().getOwnPositionsBySourceIdMap();
    }

    protected ContentsCursor getBaseContentsCursor() {
        ContentsCursor baseContentsCursor = getFirstContentsCursor(this);
        return baseContentsCursor != null ? baseContentsCursor : this;
    }

    /**
     * Searches the wrapped cursors depth first and returns the deepest ContentsCursor found. It
     * falls back to the given cursor if that cursor is a ContentsCursor, and returns null
     * otherwise.
     */
    private static ContentsCursor getFirstContentsCursor(CursorWrapper cursor) {
        Cursor wrappedCursor = getWrappedCursor(cursor);
        if (wrappedCursor instanceof CursorWrapper) {
            ContentsCursor contentsCursor = getFirstContentsCursor((CursorWrapper) wrappedCursor);
            if (contentsCursor != null) {
                return contentsCursor;
            }
        }
        if (cursor instanceof ContentsCursor) {
            return (ContentsCursor) cursor;
        } else {
            return null;
        }
    }

    /**
     * Same lookup and caching as moveToSourceId, but it reports the position instead of staying
     * there. The finally block restores the original row on every path, including the early return
     * on a match. Returns -1 when no row matches.
     */
    public int getSourceIdPosition(String sourceId) {
        Integer pos = getPositionsBySourceIdMap().get(sourceId);
        if (pos != null) {
            return pos;
        } else if (isValidCursorState() && StringUtils.equals(getSourceId(), sourceId)) {
            int currentPos = getPosition();
            getPositionsBySourceIdMap().put(sourceId, currentPos);
            return currentPos;
        } else {
            int lastPos = getPosition();
            try {
                if (moveToFirst()) {
                    do {
                        String id = getSourceId();
                        int position = getPosition();
                        getPositionsBySourceIdMap().put(id, position);
                        if (StringUtils.equals(id, sourceId)) {
                            return position;
                        }
                    } while (moveToNext());
                }
                return -1;
            } finally {
                moveToPosition(lastPos);
            }
        }
    }

    public int getGlobalCategory() {
        return getInt("global_category", -1);
    }

    public String getGlobalQuery() {
        return getString("global_query", "");
    }

    public int getSearchType() {
        return getInt("search_type", 0);
    }

    /**
     * True only for search results whose category is 100 or the USER search category.
     */
    public boolean isFromSearchInFavOrMyFiles() {
        return isFromSearch() && (getGlobalCategory() == 100
                || getGlobalCategory() == SearchRequestBuilder.CategorySearch.USER.ordinal());
    }

    public boolean isLocalFile() {
        return LocalFileUtils.isLocalFileId(getSourceId());
    }

    public String getId3TitleIfExists() {
        String title = getId3Title();
        return StringUtils.isEmpty(title) ? getName() : title;
    }

    public boolean isId3TitleExists() {
        return !StringUtils.isEmpty(getId3Title());
    }

    public boolean isExistOnLocal() {
        String path = getPath();
        if (!StringUtils.isEmpty(path)) {
            String localPath = Helpers.getLocalPath(path);
            File localFile = new File(localPath);
            return localFile.exists();
        }
        return false;
    }

    /**
     * Local files return their own path. Search results outside favourites or the user's files,
     * and rows with an empty path, return null. Any other row maps its cloud path to a local one
     * through Helpers.
     */
    public String getLocalPath() {
        if (isLocalFile()) {
            return getPath();
        } else {
            return isFromSearch() && !isFromSearchInFavOrMyFiles() || StringUtils.isEmpty(getPath())
                    ? null
                    : Helpers.getLocalFilePath(getPath());
        }
    }

    public int getNumFiles() {
        return getInt("num_files", 0);
    }

    public int getNumSupportFiles() {
        return getInt("folder_num_support_files", -1, -1);
    }

    /**
     * @return Saved position
     */
    public long getPositionsSavedValue() {
        return getLong("position", -1L, -1);
    }

    /**
     * @return Saved total value
     */
    public long getPositionsTotalValue() {
        return getLong("total", -1L, -1);
    }


    /**
     * Treats two cursors as equal in content when they are the same object, when the other is this
     * cursor's base, or when both ContentsCursors wrap the same base cursor. Row values are never
     * compared.
     */
    public boolean hasEqualContent(Cursor cursor) {
        return this == cursor
                || getBaseCursor() == cursor
                || ((cursor instanceof ContentsCursor) && (getBaseCursor() == ((ContentsCursor) cursor).getBaseCursor()));
    }

    static {
        // Declares the name and storage type of each column a mutable cursor starts with. The add*
        // helpers and the getters above refer to these names.
        BASE_COLUMNS.addColumns(
                new MemoryCursor.Column("content_type", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("source_id", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("parent_id", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("folder_num_children_and_files", MemoryCursor.ColumnType.INTEGER),
                new MemoryCursor.Column("size", MemoryCursor.ColumnType.LONG),
                new MemoryCursor.Column("mime_type", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("small_thumbnail_data", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("virus_scan_result", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("access", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("status", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("download_status", MemoryCursor.ColumnType.INTEGER),
                new MemoryCursor.Column("download_total_bytes", MemoryCursor.ColumnType.LONG),
                new MemoryCursor.Column("download_current_bytes", MemoryCursor.ColumnType.LONG),
                new MemoryCursor.Column("has_members", MemoryCursor.ColumnType.STRING),

                new MemoryCursor.Column("path", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("owner_id", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("name", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("user_permissions", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("_id", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("page", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("synchronized", MemoryCursor.ColumnType.LONG),
                new MemoryCursor.Column("children_synchronized", MemoryCursor.ColumnType.LONG),
                new MemoryCursor.Column("subfiles_synchronized", MemoryCursor.ColumnType.LONG),
                new MemoryCursor.Column("global_request_uuid", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("global_category", MemoryCursor.ColumnType.INTEGER),
                new MemoryCursor.Column("id3_title", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("artist", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("album", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("duration", MemoryCursor.ColumnType.INTEGER),
                new MemoryCursor.Column("id3_info", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("medium_thumbnail_data", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("large_thumbnail_data", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("modified", MemoryCursor.ColumnType.LONG),
                new MemoryCursor.Column("exif", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("link_source_id", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("tmp_name", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("global_query", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("folder_num_support_files", MemoryCursor.ColumnType.INTEGER),
                new MemoryCursor.Column("position", MemoryCursor.ColumnType.INTEGER),
                new MemoryCursor.Column("total", MemoryCursor.ColumnType.INTEGER),
                new MemoryCursor.Column("provider_id", MemoryCursor.ColumnType.STRING),
                new MemoryCursor.Column("description", MemoryCursor.ColumnType.STRING));
    }

    public boolean isEqualSourceId(ContentsCursor cursor) {
        return StringUtils.equals(getSourceId(), cursor.getSourceId());
    }

    /**
     * Stored in the additional-object map, which copyCursor and getCurrentRecord hand to their
     * copies.
     */
    public void setParentFolder(CloudFolder parentFolder) {
        setAdditionalObj(ADD_PARENT_FOLDER, parentFolder);
    }

    /**
     * Returns an explicitly set parent folder first. Otherwise, on a valid row with a parent id,
     * it looks the parent up in the CLOUD_FOLDERS_MAP list, and it returns null if neither source
     * is available.
     */
    public CloudFolder getParentFolder() {
        ICloudData obj = getAdditionalObj(ADD_PARENT_FOLDER);
        if (obj instanceof CloudFolder) {
            return (CloudFolder) obj;
        } else if (isValidCursorState() && !StringUtils.isEmpty(getParentId())) {
            CloudObjectList<CloudFolder> cloudFolders = (CloudObjectList<CloudFolder>) getAdditionalObj("CLOUD_FOLDERS_MAP");
            if (cloudFolders != null) {
                return cloudFolders.get(getParentId());
            }
        }
        return null;
    }

    /**
     * Combines source id, name, modified date and download status, so changing any of them changes
     * the value. Returns 0 when the cursor is off a valid row or the source id is empty.
     */
    public long getRecordHashCode() {
        if (isValidCursorState()) {
            String sourceId = getSourceId();
            if (!StringUtils.isEmpty(sourceId)) {
                return ConvertUtils.getHashCode(sourceId, getName(), getModified(), getDownloadStatus());
            }
        }
        return 0;
    }

    public CacheType getCacheType() {
        return FileCache.getCacheType(getParentId(), getSourceId());
    }
}
