package com.zalnelia.provider.tables;

import android.database.Cursor;
import android.net.Uri;

import com.zalnelia.SelectedItems;
import com.zalnelia.client.CloudFile;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.provider.CloudUriMatcher;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Utils manipulate with Library items and URI
 */

public class LibraryUtils {

    // uri parameters to call Library items list by category value and query
    private static final String URI_PARAM_CATEGORY_VALUE = "category_value";

    /**
     * Both names must match the parameter keys written by TracksTable.CONTENT_LIBRARY_URI, or the
     * getters below read nothing back.
     */
    private static final String URI_PARAM_QUERY = "query";

    /**
     * This method cuts library category name from uri
     * @param uri library group uri (example = cloud://library/my_device)
     * @return category name or null (if uri is not library uri)
     */
    public static String getLibraryCategory(Uri uri) {
        String category = null;
        // Only URIs the matcher maps to LIBRARY count as library URIs; any other URI yields null,
        // which callers treat as "not a library URI".
        if (CloudUriMatcher.getInstance().match(uri) == CloudUriMatcher.LIBRARY) {
            category = uri.getLastPathSegment();
        }
        return category;
    }

    /**
     * This method cuts library category value from uri
     * @param uri library uri
     * @return category value or null
     */
    public static String getLibraryCategoryValue(Uri uri) {
        return uri.getQueryParameter(URI_PARAM_CATEGORY_VALUE);
    }

    /**
     * This method cuts Id3Query value from uri
     * @param uri library uri
     * @return query value or null
     */
    public static String getLibraryCategoryQuery(Uri uri) {
        return uri.getQueryParameter(URI_PARAM_QUERY);
    }

    /**
     * Checks is uri is a library category uri
     * @param uri to check
     * @return true or false
     */
    public static boolean isLibraryCategoryUri(Uri uri) {
        // True only for a category listing, such as my_device, albums or artists, with no
        // category_value set; a URI carrying a value is a content URI instead.
        boolean result = false;
        String category = getLibraryCategory(uri);
        if (!StringUtils.isEmpty(category)) {
            switch (category) {
                case TracksTable.LIBRARY_CATEGORY_MY_DEVICE:
                case TracksTable.LIBRARY_CATEGORY_ALBUMS:
                case TracksTable.LIBRARY_CATEGORY_ARTISTS:
                    // An empty value counts the same as a missing one, because CONTENT_LIBRARY_URI
                    // writes an empty string in place of null.
                    result = StringUtils.isEmpty(getLibraryCategoryValue(uri));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Validates Uri according to the grid is opened by category
     * @return true if uri is a library uri with a category value
     */
    public static boolean isLibraryCategoryContentUri(Uri uri) {
        boolean result = false;
        String category = getLibraryCategory(uri);
        if (!StringUtils.isEmpty(category)) {
            switch (category) {
                case TracksTable.LIBRARY_CATEGORY_MY_DEVICE:
                case TracksTable.LIBRARY_CATEGORY_ALBUMS:
                case TracksTable.LIBRARY_CATEGORY_ARTISTS:
                    result = !StringUtils.isEmpty(getLibraryCategoryValue(uri));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Gets Uri by Library category to open items by this category
     * It uses logic to cut non-intuitive data according to the grid is opened by category
     * Example:
     *      In: cursor.getUri = library/my_device/
     *      Out: cursor.getPath()
     * @return library content uri or null (if uri is not library uri)
     */
    public static Uri getLibraryCategoryContentUri(ContentsCursor cursor) {
        String category = null;
        String value = null;

        Uri uri = cursor.getContentsUri();
        if (uri == null) {
            return null;
        }

        // The value check repeats the one inside isLibraryCategoryUri; either failing returns
        // null, so the switch below sees only a category listing.
        if (isLibraryCategoryUri(uri) && StringUtils.isEmpty(getLibraryCategoryValue(uri))) {
            category = uri.getLastPathSegment();
        } else {
            return null;
        }

        switch (category) {
            case TracksTable.LIBRARY_CATEGORY_MY_DEVICE:
                // For my_device the grid row is a folder, so its path becomes the value; albums
                // and artists use the row's ID3 tag instead.
                value = cursor.getPath();
                break;
            case TracksTable.LIBRARY_CATEGORY_ALBUMS:
                value = cursor.getId3Album();
                break;
            case TracksTable.LIBRARY_CATEGORY_ARTISTS:
                value = cursor.getId3Artist();
                break;
            default:
                return null;
        }
        // The original search query is carried over, so opening a group keeps the filter active in
        // the list.
        return TracksTable.CONTENT_LIBRARY_URI(category, value, getLibraryCategoryQuery(uri));
    }

    /**
     * Unlike the cursor overload, this throws for a URI that is neither a library category URI
     * nor a library content URI, and it returns a content URI (value already set) unchanged.
     */
    public static Uri getLibraryCategoryContentUri(Uri uri, String parentId) {
        if (!isLibraryCategoryUri(uri) && !isLibraryCategoryContentUri(uri)){
            throw new IllegalArgumentException("Is not library URI: " + uri.toString());
        }
        String value = getLibraryCategoryValue(uri);
        if (StringUtils.isEmpty(value)) {
            String category = uri.getLastPathSegment();
            switch (category) {
                case TracksTable.LIBRARY_CATEGORY_MY_DEVICE:
                    File localFile = LocalFileUtils.getLocalFileBySourceId(parentId);
                    // Only a local directory yields a value; a missing file or a plain file leaves
                    // value null, so the URI is built with an empty category_value.
                    if (localFile != null && localFile.isDirectory()) {
                        value = localFile.getPath();
                    }
                    break;
                case TracksTable.LIBRARY_CATEGORY_ALBUMS:
                case TracksTable.LIBRARY_CATEGORY_ARTISTS:
                    // A null CloudFile leaves value null, and the result is then a URI with an
                    // empty category_value.
                    CloudFile cloudFile = FileProcessor.getCloudFile(parentId, false);
                    if (cloudFile != null) {
                        switch (category) {
                            case TracksTable.LIBRARY_CATEGORY_ALBUMS:
                                value = cloudFile.getId3().getAlbum();
                                break;
                            case TracksTable.LIBRARY_CATEGORY_ARTISTS:
                                value = cloudFile.getId3().getArtist();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // If the lookup found nothing, this rebuilt URI has an empty value and stays a
            // category URI, not a content URI.
            uri = TracksTable.CONTENT_LIBRARY_URI(category, value, getLibraryCategoryQuery(uri));
        }
        return uri;
    }

    /**
     * Returns source ids of items supposed in the library category uri
     * @param uri library URI
     * @param parentId Open item,from which source is used
     * @return array list of source ids
     */
    public static ArrayList<String> getLibraryCategoryItemsSourceIds(Uri uri, String parentId) {
        // Throws IllegalArgumentException when the URI is neither a library category URI nor a
        // library content URI; the exception is not caught here.
        Uri contentUri = getLibraryCategoryContentUri(uri, parentId);
        Cursor cursor = PackageUtils.getContentResolver()
                .query(contentUri, null, null, null, null);
        if (cursor != null) {
            try {
                ContentsCursor contentsCursor = new ContentsCursor(cursor);
                if (contentsCursor.moveToFirst()) {
                    // An empty or null cursor gives a new empty list, never null; the cursor is
                    // closed on every path by the finally block.
                    ArrayList<String> items = new ArrayList<>(contentsCursor.getCount());
                    do {
                        items.add(contentsCursor.getSourceId());
                    } while (contentsCursor.moveToNext());
                    return items;
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns data supposed in the library category uri to paste to clipboard
     * @param uri library URI
     * @param parentId Open item,from which source is used
     * @return array list of nodes
     */
    public static ArrayList<SelectedItems.ItemInfo> getLibraryCategoryItems(Uri uri, String parentId) {
        Uri contentUri = getLibraryCategoryContentUri(uri, parentId);
        Cursor cursor = PackageUtils.getContentResolver()
                .query(contentUri, null, null, null, null);
        if (cursor != null) {
            try {
                ContentsCursor contentsCursor = new ContentsCursor(cursor);
                if (contentsCursor.moveToFirst()) {
                    // Each entry pairs the row's parent id with its source id, for pasting to the
                    // clipboard; the empty and cursor-close rules match the method above.
                    ArrayList<SelectedItems.ItemInfo> items = new ArrayList<>(contentsCursor.getCount());
                    do {
                        items.add(new SelectedItems.ItemInfo(contentsCursor.getParentId(), contentsCursor.getSourceId()));
                    } while (contentsCursor.moveToNext());
                    return items;
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<>();
    }
}
