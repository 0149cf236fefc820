/*
 * Treats a ContentsCursor laid out as all files first and then one folder row per group as a
 * grouped list. init scans it once: it finds where folders begin, numbers each folder by its
 * order, then walks the files and records where each parent's first file falls, both as a plain
 * file position and as a position in a list with one header row before each group. getCount
 * exposes only file rows, moveToGroupsPosition reaches folder rows, and the field getters read
 * whichever row the wrapped cursor is on. With no folder after the last file, both counts stay
 * zero and the header map and start array stay null.
 */
package com.zalnelia.core;

import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@Deprecated
public class GroupedContentsCursor extends CursorWrapper {
    private ContentsCursor contentsCursor;

    private int filesCount;
    private int foldersCount;
    //итоговый массив позиций групп в cursor-е
    private HashMap<Integer, Integer> headerPositions;
    //позиции первых элементов каждой группы (отсеченые значения от headerPositions)
    private Integer[] groupsStartPositions;

    public GroupedContentsCursor(ContentsCursor cursor) {
        super(cursor);

        contentsCursor = cursor;

        init();
    }


    /**
     * Key used to match a file to its folder row; its value is looked up among folder source ids.
     */
    protected String getParentKey() {
        return contentsCursor.getParentId();
    }


    private void init() {
        filesCount = 0;
        foldersCount = 0;
        headerPositions = null;
        groupsStartPositions = null;

        if(contentsCursor != null && contentsCursor.getCount() > 0) {
            contentsCursor.moveToLast();
            // Walks back from the end to the last file. With no files at all this stops at the
            // front, leaving both maps null.
            while (!contentsCursor.isFile()) {
                if (!contentsCursor.moveToPrevious()) {
                    return;
                }
            }
            // Steps from the last file onto the first folder; if the last row is itself a file
            // this moves past the end and init returns.
            contentsCursor.moveToNext();// moves folder if there are
            if(!contentsCursor.isValidCursorState()) {
                return;
            }

            // Sized to the number of rows from the first folder to the end, which is the folder
            // count.
            HashMap<String, Integer> parentsIds = new HashMap<String, Integer>(contentsCursor.getCount() - contentsCursor.getPosition());

            do {
                // Folder source id to group index, 0 for the first folder row.
                parentsIds.put(contentsCursor.getSourceId(), foldersCount);// ids than groups index
                foldersCount++;
            } while (contentsCursor.moveToNext());

            filesCount = contentsCursor.getCount() - foldersCount;
            headerPositions = new HashMap<Integer, Integer>(foldersCount);

            HashSet<String> groupedParentsIds = new HashSet<String>(foldersCount);
            List<Integer> firstFilesPositions = new ArrayList<Integer>(foldersCount);

            contentsCursor.moveToFirst();
            do {
                String parentKey = getParentKey();
                if (!groupedParentsIds.contains(parentKey)) {
                    groupedParentsIds.add(parentKey);
                    Integer groupPosition = parentsIds.get(parentKey);
                    if (groupPosition == null) {
                        throw new IllegalStateException("No position for parent with id=" + parentKey + ", available: " + parentsIds);
                    }
                    // Key is the file position shifted by the headers placed before it. Example:
                    // files at 0 and 1 under A and 2 under B, folders B at 3 and A at 4:
                    // parentsIds is {B:0, A:1}, headerPositions {0:1, 3:0}, groupsStartPositions
                    // [0, 2], filesCount 3.
                    headerPositions.put(contentsCursor.getPosition() + headerPositions.size(), parentsIds.get(parentKey));
                    firstFilesPositions.add(contentsCursor.getPosition());
                }
            } while (contentsCursor.moveToNext() && contentsCursor.isFile());//in get first group there are no folders
            // Every folder must be the parent of at least one file, otherwise the counts differ
            // and this throws.
            if (firstFilesPositions.size() != foldersCount){
                throw new IllegalStateException("firstFilesPositions " + firstFilesPositions.toString() + " size not equal to " + foldersCount);
            }
            groupsStartPositions = firstFilesPositions.toArray(new Integer[firstFilesPositions.size()]);
        }
    }

    public ContentsCursor getContentsCursor() {
        return contentsCursor;
    }

    public String getName() {
        return getContentsCursor().getName();
    }

    public String getMimeType() {
        return getContentsCursor().getMimeType();
    }

    public long getFolderChildrenCount() {
        return getContentsCursor().getFolderChildrenCount();
    }

    public long getFileSize() {
        return getContentsCursor().getFileSize();
    }

    public String getSourceId() {
        return getContentsCursor().getSourceId();
    }

    public String getParentId() {
        return getContentsCursor().getParentId();
    }

    public String getPath() {
        return getContentsCursor().getPath();
    }

    public String getOwnerId() {
        return getContentsCursor().getOwnerId();
    }

    /**
     * Права на папку/файл пользователя, под которым он залогинен
     */
    public String getUserPermissions() {
        return getContentsCursor().getUserPermissions();
    }

    /**
     * Тип доступа: открыт всем всем или приватный
     */
    public String getAccess() {
        return getContentsCursor().getAccess();
    }


    public boolean hasMembers() {
        return getContentsCursor().hasMembers();
    }

    public String getSmallThumbnailPath() {
        return getContentsCursor().getSmallThumbnailPath();
    }

    public int getDownloadStatus() {
        return getContentsCursor().getDownloadStatus();
    }

    /**
     * Only file rows count; folder rows sit past this range and are reached through
     * moveToGroupsPosition.
     */
    public int getCount() {
        return filesCount;
    }

    public int getGroupsCount() {
        return foldersCount;
    }
    public boolean moveToGroupsPosition(int newPosition) {
        // Group n is the n-th folder row, at filesCount + n in the wrapped cursor.
        return super.moveToPosition(filesCount + newPosition);
    }

    public Integer[] getGroupsStartPositions() {
        return groupsStartPositions;
    }

    public int getGroupPositionByItemPosition(int itemPosition) {
        // itemPosition uses the header-inclusive numbering; only header rows are keys, so any
        // other position throws.
        if (headerPositions == null) {
            throw new IllegalStateException("headerPositions == null");
        }
        Integer groupPosition = headerPositions.get(itemPosition);
        if (groupPosition == null) {
            throw new IllegalStateException("groupPosition == null for position=" + itemPosition + ", headerPositions=" + headerPositions.toString());
        }


        return groupPosition;
    }

    public long getUploadedSize() {
        return getContentsCursor().getDownloadedBytes();
    }

    public boolean isDownloadedFromSearch() {
        return getContentsCursor().isDownloadedFromSearch();
    }
}
