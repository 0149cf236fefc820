/*
 * Gives MediaStore rows string source ids of the form "MEDIA_<TYPE>_<id>" and parses them back
 * into content queries. It queries the external image, video and audio collections through the
 * ContentResolver from PackageUtils, and copies each cursor row into a plain MediaStoreItem. It
 * lists photos and videos newest first, with rows whose file is missing or under the app root
 * folder left out. Ids can also be resolved to thumbnails or to Files on disk.
 */
package com.zalnelia.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalnelia.download.Helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaStoreUtils {

    /**
     * The limit is 3 MiB, which is 3,145,728 bytes; getPhotosForAvatar keeps only images strictly
     * smaller than this.
     */
    public static final int AVATAR_SIZE_LIMIT = 3 * 1024 * 1024;

    static final String MEDIA_ID_PREFIX = "MEDIA";
    static final String MEDIA_ID_DELIMITER = "_";

    static final String MEDIA_ID_IMAGE = "IMAGE";
    static final String MEDIA_ID_VIDEO = "VIDEO";
    static final String MEDIA_ID_AUDIO = "AUDIO";

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;

    static final String TAG = "MediaStoreUtils";

    static public class MediaStoreItem {
        public long id;
        public String name;
        public String mimeType;
        public int mediaType;
        public long date;
        public long size;
        public String filePath;

        /**
         * For example, mediaType 2 with id 42 gives "MEDIA_VIDEO_42". An unknown mediaType gives
         * "MEDIA__42", which getMediaStoreItem splits into three tokens with an empty type and
         * then resolves to null.
         */
        public String getSourceId() {
            String type = "";
            switch (mediaType) {
                case MEDIA_TYPE_IMAGE:
                    type = MEDIA_ID_IMAGE;
                    break;
                case MEDIA_TYPE_VIDEO:
                    type = MEDIA_ID_VIDEO;
                    break;
                case MEDIA_TYPE_AUDIO:
                    type = MEDIA_ID_AUDIO;
                    break;
            }
            return MEDIA_ID_PREFIX + MEDIA_ID_DELIMITER + type + MEDIA_ID_DELIMITER + id;
        }
    }

    public static boolean isMediaStoreItem(String sourceId) {
        // sourceId must not be null. Only the "MEDIA_" prefix is checked, so the rest may still
        // fail to parse.
        return sourceId.startsWith(MEDIA_ID_PREFIX + MEDIA_ID_DELIMITER);
    }

    /**
     * Unknown names map to -1, which getMediaUri turns into a null URI.
     */
    private static int getMediaTypeFromStr(String type) {
        int mediaType = -1;
        switch (type) {
            case MEDIA_ID_IMAGE:
                mediaType = MEDIA_TYPE_IMAGE;
                break;
            case MEDIA_ID_VIDEO:
                mediaType = MEDIA_TYPE_VIDEO;
                break;
            case MEDIA_ID_AUDIO:
                mediaType = MEDIA_TYPE_AUDIO;
                break;
        }
        return mediaType;
    }

    private static Uri getMediaUri(int mediaType) {
        Uri contentUri = null;
        switch (mediaType) {
            case MEDIA_TYPE_IMAGE:
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case MEDIA_TYPE_VIDEO:
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case MEDIA_TYPE_AUDIO:
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
        }
        return contentUri;
    }

    public static MediaStoreItem getMediaStoreItem(String sourceId) {
        MediaStoreItem mediaStoreItem = null;
        if (isMediaStoreItem(sourceId)) {
            // Splitting on "_" requires exactly three tokens: prefix, type and numeric id. Any
            // other shape returns null without a query.
            String[] tokens = sourceId.split(MEDIA_ID_DELIMITER);
            if (tokens.length == 3) {
                int mediaType = getMediaTypeFromStr(tokens[1]);
                String id = tokens[2];
                Uri contentUri = getMediaUri(mediaType);
                if (contentUri != null) {
                    ContentResolver contentResolver = PackageUtils.getContentResolver();
                    // The id goes in as a selection argument rather than being concatenated into
                    // the selection. A missing row leaves the result null.
                    Cursor cursor = contentResolver.query(
                            contentUri,
                            null,
                            MediaStore.MediaColumns._ID + "=?", new String[]{
                                    id
                            },
                            null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                mediaStoreItem = getMediaItemFromCursor(cursor, mediaType);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return mediaStoreItem;
    }

    /**
     * Only images and videos get thumbnails. Audio items, unresolvable ids and any exception from
     * MediaStore all return null.
     */
    public static Bitmap getMediaThumbnail(String sourceId, int thumbnailKind) {
        Bitmap thumbnail = null;
        MediaStoreItem mediaStoreItem = getMediaStoreItem(sourceId);
        if (mediaStoreItem != null) {
            try {
                if (mediaStoreItem.mediaType == MEDIA_TYPE_IMAGE) {
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                        PackageUtils.getContentResolver(),
                        mediaStoreItem.id, thumbnailKind,
                        null);
                } else if (mediaStoreItem.mediaType == MEDIA_TYPE_VIDEO) {
                    thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
                        PackageUtils.getContentResolver(),
                        mediaStoreItem.id, thumbnailKind,
                        null);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return thumbnail;
    }

    /**
     * Rows come newest first by DATE_ADDED. Returns null for an unknown media type. The caller
     * must close the cursor.
     */
    public static Cursor getMediaCursor(int mediaType, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        Uri contentUri = getMediaUri(mediaType);
        if (contentUri != null) {
            ContentResolver contentResolver = PackageUtils.getContentResolver();
            String order = MediaStore.MediaColumns.DATE_ADDED + " desc";
            cursor = contentResolver.query(
                    contentUri, null,
                    selection, selectionArgs, order);
        }
        return cursor;
    }

    /**
     * Reads the current row without moving the cursor. getColumnIndexOrThrow throws
     * IllegalArgumentException if the provider's rows lack any of these columns.
     */
    public static MediaStoreItem getMediaItemFromCursor(Cursor cursor, int mediaType) {
        MediaStoreItem mediaItem = new MediaStoreItem();
        mediaItem.mediaType = mediaType;
        mediaItem.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        mediaItem.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        mediaItem.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
        mediaItem.date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));
        mediaItem.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
        mediaItem.filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        return mediaItem;
    }

    /**
     * Returns null only when no cursor could be obtained; otherwise it returns a possibly empty
     * list in the query's newest-first order. The capacity comes from the row count before
     * filtering.
     */
    public static ArrayList<MediaStoreItem> getMediaItems(int mediaType, String selection, String[] selectionArgs) {
        ArrayList<MediaStoreItem> mediaItems = null;
        Cursor cursor = getMediaCursor(mediaType, selection, selectionArgs);
        if (cursor != null) {
            try {
                mediaItems = new ArrayList<MediaStoreItem>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        MediaStoreItem mediaItem = getMediaItemFromCursor(cursor, mediaType);
                        // Rows whose recorded file fails Helpers.fileExists are skipped, so the
                        // list only holds items that point at a file.
                        if (Helpers.fileExists(mediaItem.filePath)) {
                            // Не добавляем те элементы, которые лежат в корневой папке приложения
                            if (!mediaItem.filePath.startsWith(Helpers.getAppRootFolderPath())) {
                                mediaItems.add(mediaItem);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return mediaItems;
    }

    public static MediaStoreItem[] getPhotosAndVideos() {
        // Only JPEG images are queried, while videos are taken unfiltered.
        ArrayList<MediaStoreItem> images = getMediaItems(MEDIA_TYPE_IMAGE, MediaStore.MediaColumns.MIME_TYPE + " =?", new String[] {"image/jpeg"});
        ArrayList<MediaStoreItem> videos = getMediaItems(MEDIA_TYPE_VIDEO, null, null);
        int imagesSize = (images != null) ? images.size() : 0;
        int videosSize = (videos != null) ? videos.size() : 0;
        ArrayList<MediaStoreItem> mediaItems = new ArrayList<MediaStoreItem>(imagesSize + videosSize);
        if (images != null) {
            mediaItems.addAll(images);
        }
        if (videos != null) {
            mediaItems.addAll(videos);
        }
        MediaStoreItem[] mediaArray = mediaItems.toArray(new MediaStoreItem[mediaItems.size()]);
        // The two lists are each ordered but simply concatenated, so this sort interleaves them by
        // DATE_ADDED, newest first. Comparing o2 to o1 reverses the order, so dates 200 and 100
        // come out as 200, 100.
        Arrays.sort(mediaArray, (o1, o2) -> Long.valueOf(o2.date).compareTo(o1.date));
        return mediaArray;
    }

    public static MediaStoreItem[] getPhotosForAvatar() {
        // The size limit is an int constant and so goes straight into the selection text. The MIME
        // types are JPEG, PNG and GIF.
        ArrayList<MediaStoreItem> images = getMediaItems(MEDIA_TYPE_IMAGE,
                "(" +
                        MediaStore.MediaColumns.MIME_TYPE + " = 'image/jpeg'" +
                        " OR " + MediaStore.MediaColumns.MIME_TYPE + " = 'image/png'" +
                        " OR " + MediaStore.MediaColumns.MIME_TYPE + " = 'image/gif'" +
                        ") AND " + MediaStore.MediaColumns.SIZE + " < " + AVATAR_SIZE_LIMIT,
                null);
        int imagesSize = (images != null) ? images.size() : 0;
        ArrayList<MediaStoreItem> mediaItems = new ArrayList<MediaStoreItem>(imagesSize);
        if (images != null) {
            mediaItems.addAll(images);
        }
        // Always returns an array, empty when the query fails or matches nothing.
        MediaStoreItem[] mediaArray = mediaItems.toArray(new MediaStoreItem[mediaItems.size()]);
        Arrays.sort(mediaArray, (o1, o2) -> Long.valueOf(o2.date).compareTo(o1.date));
        return mediaArray;
    }

    /**
     * Returns null unless the id parses, the row exists, its DATA path is non-empty and the file
     * is present on disk.
     */
    public static File getLocalFileBySourceId(final String sourceId) {
        File file = null;
        if (isMediaStoreItem(sourceId)) {
            final MediaStoreItem mediaItem = getMediaStoreItem(sourceId);
            if (mediaItem != null && !StringUtils.isEmpty(mediaItem.filePath)) {
                file = new File((mediaItem.filePath));
                if (!file.exists()) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Reads the DATA column of the first row. Returns null when the query yields no cursor, no
     * rows, or the provider lacks that column, in which case getColumnIndex returns -1.
     */
    public static String getRealPathFromURI(Uri contentUri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        String result = null;
        Cursor cursor = PackageUtils.getContentResolver().query(contentUri,
                projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
}
