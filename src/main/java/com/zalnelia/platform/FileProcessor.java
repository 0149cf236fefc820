/*
 * Reads and writes the file rows behind the tracks and search content URIs, using the
 * ContentResolver and turning each row into a CloudFile through cloudFileFromCursor. Every read
 * goes through query, which throws rather than return a null cursor, and most readers choose the
 * regular or the search table by a fromSearch flag or by the folder's own search state. Writers
 * first load the existing rows for the incoming source ids, then queue an update or an insert for
 * each file with FileOperations into a BatchOperation. The batch is then executed here, adding
 * content URIs to the collection it hands back, except in the bucket variant of updateFiles, which
 * leaves execution to the caller. The favourites search path stamps downloaded files with search
 * fields and saves them through the same update-or-insert flow.
 */
package com.zalnelia.platform;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.zalnelia.SelectedItems;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFilesList;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObjectList;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.CursorWrapperEx;
import com.zalnelia.download.Helpers;
import com.zalnelia.provider.CloudContract;
import com.zalnelia.provider.CloudProvider;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * <pre>
 * Work with files' part of the database
 * </pre>
 */
public class FileProcessor {
	private static final String TAG = "FileProcessor";

	/**
	 * Filters by parent and source id, in that argument order, and skips rows whose status is
	 * 'trashed'.
	 */
	private static final String SELECTION_FILE_EXCLUDE_TRASH_BY_PARENT = "parent_id=? AND source_id=? AND status <> 'trashed'";
	private static final String SELECTION_FILE_EXCLUDE_TRASH = "source_id=?";

	/**
	 * Utility
	 */
	private static final class DirtyQuery {


		/**
		 * Tracks URI (regular or search) carrying caller_is_syncadapter=true, so the provider can
		 * tell these reads come from the sync side.
		 */
		public static Uri CONTENT_URI(final boolean isSearchFile) {
			return TracksTable.CONTENT_URI(isSearchFile).buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
		}

		/**
		 * Built from the StateValues enum, so a row matches when its state is neither the idle
		 * value nor the deleted value; any other state counts as dirty.
		 */
		static String SELECTION() {
			return "state<>" + CloudContract.StateValues.STATE_IDLE.getValue() + " AND state<>" + CloudContract.StateValues.STATE_DELETED.getValue();
		}

	}

	/**
	 * Utility
	 */
	private static final class DataQuery {
		static final String SOURCE_ID_SELECTION = "source_id=?";
		/**
		 * Both sides are lowered, so a stored name 'Song.MP3' matches a requested 'song.mp3'
		 * within the given parent.
		 */
		static final String FILE_BY_NAME_SELECTION = "parent_id=? and LOWER(name)=LOWER(?)";

		public static Uri CONTENT_URI(boolean isSearchFile) {
			return TracksTable.CONTENT_URI(isSearchFile);
		}
	}

	/**
	 * Converts the argument list to an array and delegates, so both overloads share the null check
	 * below.
	 */
	public static CursorWrapperEx query(final Uri contentUri, final String[] projection,
									  final String selection, final List<String> selectionArgs,
									  final String sortOrder) {
		return query(contentUri, projection, selection, ArrayUtils.toArray(selectionArgs), sortOrder);
	}

	public static CursorWrapperEx query(final Uri contentUri, final String[] projection,
									  final String selection, final String[] selectionArgs,
									  final String sortOrder) {
		final ContentResolver resolver = PackageUtils.getContentResolver();
		// The result is a raw Cursor; wrapping it lets callers read columns by name with defaults.
		final Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
		// A null cursor is turned into an IllegalStateException, so callers of query never need a
		// null check on its result.
		if (cursor == null) {
			throw new IllegalStateException("Result cursor is null");
		}

		return new CursorWrapperEx(cursor);
	}

	/**
	 * Update cloud files from collection.
	 */
	public static void updateFiles(final List<CloudFile> cloudFiles, final String bucket, final BatchOperation batch) {
		// Null or empty input returns at once, and nothing is added to the batch.
		if (ArrayUtils.isEmpty(cloudFiles)) {
			return;
		}
		// Loads only regular (non-search) rows whose source id is among the incoming ones and
		// whose parent is the bucket, so a file stored under another parent is not found here and
		// is inserted.
		final List<CloudFile> dbCloudFiles = getCloudFiles(new CloudObjectList<>(cloudFiles).getSourceIds(), bucket, false, false);
		final CloudObjectList<CloudFile> dbCloudFileList = new CloudObjectList<>(dbCloudFiles);
		// Queues one operation per incoming file; the batch is not executed here, so the caller
		// must execute it afterwards.
		for (final CloudFile newCloudFile : cloudFiles) {
			final CloudFile oldCloudFile = dbCloudFileList.get(newCloudFile.getSourceId());
			if (oldCloudFile != null) {
				FileOperations.updateFile(oldCloudFile, newCloudFile, true, batch);
			} else {
				FileOperations.insertFile(newCloudFile, true, batch);
			}
		}
	}

	/**
	 * Get cloud file by source id, real, or search.
	 *
	 * @return the cloud file
	 */
	public static CloudFile getCloudFile(final String sourceId) {
		// The regular table is tried first, so when a source id exists in both tables the regular
		// row wins.
		CloudFile cloudFile = getCloudFile(sourceId, false);
		if (cloudFile == null) {
			cloudFile = getCloudFile(sourceId, true);
		}
		return cloudFile;
	}

	/**
	 * @param cloudFilesSourceIds file source ids
	 * @return a list of files with cloudFilesSourceIds.
	 */
	public static List<CloudFile> getCloudFiles(final Collection<String> cloudFilesSourceIds, final boolean fromSearch) {
		// Delegates to the private overload with no parent filter and no exclusion, so only the
		// source id set decides the match.
		return getCloudFiles(cloudFilesSourceIds, false, null, fromSearch);
	}

	public static List<CloudFile> getLocalFiles() {
		final Uri localFilesUri = TracksTable.CONTENT_URI(false);
		// Local files are stored under the fixed parent id "local_files".
		final String selection = "(parent_id=?)";
		final String[] selectionArgs = new String[]{"local_files"};
		final CursorWrapperEx cursor = FileProcessor.query(localFilesUri, null, selection, selectionArgs, null);
		try {
			// The list is sized from the row count; an empty cursor yields an empty list, never
			// null.
			final List<CloudFile> cloudFiles = new ArrayList<>(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					cloudFiles.add(FileProcessor.cloudFileFromCursor(cursor));
				} while (cursor.moveToNext());
			}
			return cloudFiles;
		} finally {
			cursor.close();
		}
	}

	public static CloudFile getLocalFileByPath(final String filePath) {
		// The local file's source id is derived from its path, so this finds the row only if it
		// was stored under that same derived id.
		final String sourceId = LocalFileUtils.getSourceIdForLocalFile(filePath);
		return getCloudFile(sourceId, false);
	}

	/**
	 * @param selectedItems
	 * @param fromSearch
	 * @return a list of files from selected items.
	 */
	public static List<CloudFile> getCloudFiles(final SelectedItems selectedItems, final boolean fromSearch) {
		// A null cursor means no file items were selected; in that case an empty list is returned.
		final CursorWrapperEx cursor = getCloudFilesCursor(selectedItems, fromSearch);
		if (cursor != null) {
			try {
				final List<CloudFile> cloudFiles = new ArrayList<>(cursor.getCount());
				if (cursor.moveToFirst()) {
					do {
						cloudFiles.add(FileProcessor.cloudFileFromCursor(cursor));
					} while (cursor.moveToNext());
				}
				return cloudFiles;
			} finally {
				cursor.close();
			}
		}

		return new ArrayList<>();
	}

	/**
	 * @param cloudFilesSourceIds file source ids
	 * @return a list of files with cloudFilesSourceIds.
	 */
	private static List<CloudFile> getCloudFiles(final Collection<String> cloudFilesSourceIds, final boolean excludeFromParent, final String parentId, final boolean fromSearch) {
		// A null cursor comes back when the id collection is empty, and then an empty list is
		// returned.
		final CursorWrapperEx cursor = getCloudFilesCursor(cloudFilesSourceIds, excludeFromParent, parentId, fromSearch);
		if (cursor != null) {
			try {
				final List<CloudFile> cloudFiles = new ArrayList<>(cursor.getCount());
				if (cursor.moveToFirst()) {
					do {
						cloudFiles.add(FileProcessor.cloudFileFromCursor(cursor));
					} while (cursor.moveToNext());
				}
				return cloudFiles;
			} finally {
				cursor.close();
			}
		}

		return new ArrayList<>();
	}

	public static void updateLinkSourceId(final String oldSourceId, final String newSourceId, final String downloadPage) {
		Log.i(TAG, "Update link: " + oldSourceId + " -> " + newSourceId);

		// The single old id is wrapped in a collection so the bulk lookup can be reused for both
		// tables.
		final Collection<String> cloudFilesSourceIds = ArrayUtils.toArrayList(oldSourceId);
		final List<CloudFile> cloudFiles = getCloudFiles(cloudFilesSourceIds, true);
		// Search rows are collected first and regular rows appended, so both copies of the file
		// get the new link.
		cloudFiles.addAll(getCloudFiles(cloudFilesSourceIds, false));
		if (!cloudFiles.isEmpty()) {
			final BatchOperation batch = new BatchOperation();
			for (final CloudFile cloudFile : cloudFiles) {
				// Rows that already hold the new link id and download page are skipped, so they
				// cause no write.
				if (StringUtils.equals(cloudFile.getLinkSourceId(), newSourceId) && StringUtils.equals(cloudFile.getDownloadPage(), downloadPage)) {
					continue;
				}
				cloudFile.setLinkSourceId(newSourceId);
				cloudFile.setDownloadPage(downloadPage);
				// The same object is passed as both old and new file, because its fields have just
				// been changed in place.
				FileOperations.updateFile(cloudFile, cloudFile, true, batch);
			}
			// Executed only when at least one row was found; a batch with no queued update (all
			// rows skipped) is still executed.
			batch.execute();
		}
	}

	public static void updateFile(final CloudFile newCloudFile, final boolean isFromSearch, final boolean updateTracks, final boolean setPath) {
		// Wraps the single file in a list so the bulk update handles it; findByPath and
		// updateSearch are off.
		final List<CloudFile> cloudFiles = new ArrayList<>(1);
		cloudFiles.add(newCloudFile);
		updateFiles(cloudFiles, isFromSearch, updateTracks, setPath, false, false);
	}

	public static void updateFiles(final Collection<CloudFile> newCloudFiles, final boolean isFromSearch, final boolean updateTracks, final boolean updatePath) {
		updateFiles(newCloudFiles, isFromSearch, updateTracks, updatePath, false, false);
	}

	public static void updateFile(final CloudFile newCloudFile, final boolean isFromSearch) {
		final List<CloudFile> cloudFiles = new ArrayList<>(1);
		cloudFiles.add(newCloudFile);
		// Search-only update: tracks are not touched, and existing search entries are overwritten
		// (updateSearch is true).
		updateFiles(cloudFiles, isFromSearch, false, false, false, true);
	}

	public static void updateFiles(final Collection<CloudFile> newCloudFiles, final boolean isFromSearch) {
		updateFiles(newCloudFiles, isFromSearch, false, false, false, true);
	}

	/**
	 * Update cloud file from collection.
	 *
	 * @param updateTracks updating tracks
	 * @param setPath keep the path of the existing file
	 * @param findByPath will find local file by path
	 */
	public static void updateFile(final CloudFile newCloudFile, final boolean isFromSearch, final boolean updateTracks, final boolean setPath, final boolean findByPath, final boolean updateSearch) {
		final List<CloudFile> cloudFiles = new ArrayList<>(1);
		cloudFiles.add(newCloudFile);
		updateFiles(cloudFiles, isFromSearch, updateTracks, setPath, findByPath, updateSearch);
	}

	/**
	 * Update cloud files in the files table.
	 *
	 * @param updateTracks updating tracks
	 * @param setPath keep the path of the existing file
	 * @param findByPath will find local file by path
	 * @param updateSearch update existing search entries
	 */
	public static void updateFiles(final Collection<CloudFile> newCloudFiles, final boolean isFromSearch, final boolean updateTracks, final boolean setPath, final boolean findByPath, final boolean updateSearch) {

		// Null or empty input returns before any query or batch is created.
		if (ArrayUtils.isEmpty(newCloudFiles)) {
			return;
		}

		final BatchOperation batch = new BatchOperation();
		// Parent ids are gathered while looping, so the URIs for each affected folder can be added
		// once after the batch runs.
		final Set<String> parentsToBeUpdated = new HashSet<>(8);

		// Existing search entries are only loaded when updating search results
		final CloudFilesList cloudSearchFileList;
		if (isFromSearch) {
			// The global query of the first file is used for the whole lookup, so all files in one
			// call are expected to come from the same search query.
			final List<CloudFile> dbCloudSearchFiles = getCloudFilesFromSearch(new CloudObjectList<>(newCloudFiles).getSourceIds(), newCloudFiles.iterator().next().globalQuery);
			cloudSearchFileList = new CloudFilesList(dbCloudSearchFiles);
		} else {
			cloudSearchFileList = new CloudFilesList(0);
		}

		final CloudObjectList<CloudFile> cloudFileList;
		// Regular track rows are loaded when the call is not a search update or when search
		// results must also be synced into tracks; otherwise an empty list avoids the query.
		if (!isFromSearch || updateTracks) {
			final List<CloudFile> dbCloudFiles = getCloudFiles(new CloudObjectList<>(newCloudFiles).getSourceIds(), false);
			cloudFileList = new CloudObjectList<>(dbCloudFiles);
		} else {
			cloudFileList = new CloudObjectList<>(0);
		}

		for (final CloudFile thisCloudFile : newCloudFiles) {

			final String parentId = thisCloudFile.getParentId();
			// Files without a parent still get written but add no folder URI.
			if (parentId != null) {
				parentsToBeUpdated.add(parentId);
			}

			// Decided per file, not by isFromSearch; if isFromSearch is false the search list is
			// empty, so every search file reaching here is inserted.
			if (thisCloudFile.isFromSearch()) {

				// Search entries are matched by both source id and parent, so the same file under
				// two search parents gives two separate entries.
				final CloudFile dbCloudSearchFile = cloudSearchFileList.get(thisCloudFile.getSourceId(), thisCloudFile.getParentId());
				// An existing entry is replaced by an insert only when its global category differs
				// and the parent is a local search id; for example same source id, category 2
				// stored and 5 incoming under a local search parent gives an insert.
				final boolean needToInsertSearchFile = dbCloudSearchFile == null || (dbCloudSearchFile.globalCategory != thisCloudFile.globalCategory && CloudFolder.isLocalSearchSourceId(thisCloudFile.getParentId()));

				if (needToInsertSearchFile) {
					FileOperations.insertFile(thisCloudFile, true, batch);
				} else {
					// With updateSearch false an existing search entry is left as it is and the
					// file is not written to the search table.
					if (updateSearch) {
						FileOperations.updateFile(dbCloudSearchFile, thisCloudFile, true, batch);
					}
				}
			}

			// Without updateTracks the loop stops here, so only the search table is changed.
			if (!updateTracks) {
				continue;
			}

			// The search entry has already been queued with the search fields; they are reset
			// before the same object is matched and written to the tracks table.
			if (thisCloudFile.isFromSearch()) {
				thisCloudFile.resetGlobalRequestParams();
			}

			// sync with tracks
			CloudFile dbCloudFile = cloudFileList.get(thisCloudFile.getSourceId());
			// A row with the same source id under a different parent is not reused, so the file is
			// inserted under its new parent instead of moving the old row.
			if (dbCloudFile != null && !StringUtils.equals(dbCloudFile.getParentId(), thisCloudFile.getParentId())) {
				dbCloudFile = null;
			}
			// Path fallback applies only when no row matched, findByPath is set, the source id is
			// not itself a local file id and the file has a path; the cloud path is mapped to a
			// local path and looked up as a local file.
			if (dbCloudFile == null && findByPath && !LocalFileUtils.isLocalFileId(thisCloudFile.getSourceId()) && !StringUtils.isEmpty(thisCloudFile.getPath())) {
				final String localFilePath = Helpers.getLocalFilePath(thisCloudFile.getPath());
				dbCloudFile = FileProcessor.getLocalFileByPath(localFilePath);
			}

			if (dbCloudFile != null) {
				// Copying the stored path onto the incoming file keeps the existing path when the
				// update is applied.
				if (setPath) {
					thisCloudFile.setPath(dbCloudFile.getPath());
				}
				FileOperations.updateFile(dbCloudFile, thisCloudFile, true, batch);
			} else {
				FileOperations.insertFile(thisCloudFile, true, batch);
			}

		}

		// The callback adds content URIs to the collection handed in by the batch, chosen by which
		// tables were written.
		batch.execute(uris -> {

			// Search writes add the category and global search URIs plus the search-mode contents
			// URI of every affected parent.
			if (isFromSearch) {
				uris.add(SearchTable.CONTENT_SEARCH_CATEGORY_URI());
				uris.add(SearchTable.CONTENT_GLOBAL_SEARCH_URI());
				for (final String parent : parentsToBeUpdated) {
					uris.add(ContentsTable.CONTENT_URI(parent, true));
				}
			}

			// Track writes add, for each affected parent, the tracks URI in the matching mode and
			// the regular contents URI.
			if (updateTracks) {
				for (final String parent : parentsToBeUpdated) {
					uris.add(TracksTable.CONTENT_URI(isFromSearch, parent));
					uris.add(ContentsTable.CONTENT_URI(parent));
				}

				// In the non-search case the parent contents URIs are added a second time by this
				// loop.
				if (!isFromSearch) {
					for (final String parent : parentsToBeUpdated) {
						uris.add(ContentsTable.CONTENT_URI(parent));
					}
				}
			}

		});
	}

	/**
	 * Update cloud files from collection, return a number of updated entries.
	 */
	public static int updateFavouritesFiles(final CloudFile[] favouritesFiles) {
		final BatchOperation batch = new BatchOperation();
		// Sized to the input length, since at most one parent per file can be collected.
		final Set<String> parentsToBeUpdated = new HashSet<>(favouritesFiles.length);

		int countUpdatedFavouritesFiles = 0;
		for (final CloudFile newCloudFile : favouritesFiles) {
			// Parents are gathered for every file, favourite or not, so all their folders get a
			// URI.
			final String parentId = newCloudFile.getParentId();
			if (parentId != null) {
				parentsToBeUpdated.add(parentId);
			}

			// Only favourite files are counted and written; the others are skipped apart from
			// their parent.
			if (newCloudFile.isFavourite()) {
				countUpdatedFavouritesFiles++;

				// The lookup uses the file's search fields, so the existing row is searched in the
				// search table with the same request uuid, category and query.
				final CloudFile oldCloudFile = getCloudFile(newCloudFile.getSourceId(), newCloudFile.globalRequestUuid, newCloudFile.globalCategory, newCloudFile.globalQuery);
				if (oldCloudFile != null) {
					FileOperations.updateFile(oldCloudFile, newCloudFile, true, batch);
				} else {
					FileOperations.insertFile(newCloudFile, true, batch);
				}

				// The search fields are cleared only after the file has been passed to the batch,
				// so the lookup and the queued write above still see them.
				newCloudFile.resetGlobalRequestParams();
			}
		}

		// The favourites search URI is always added, plus the regular contents URI of each
		// collected parent.
		batch.execute(uris -> {
			uris.add(SearchTable.CONTENT_SEARCH_FAVORITES_URI());
			for (final String parent : parentsToBeUpdated) {
				uris.add(ContentsTable.CONTENT_URI(parent));
			}
		});

		// Counts favourite files in the input, whether each was queued as an update or an insert.
		return countUpdatedFavouritesFiles;
	}

	/**
	 * Gets the dirty files.
	 *
	 * @return the list
	 */
	public static List<CloudFile> getDirtyFiles(final boolean fromSearch) {
		final List<CloudFile> dirtyFiles = new ArrayList<>();

		// A limit=1 parameter is appended to the dirty-rows URI; the loop below collects every row
		// the provider returns.
		final Uri uri = DirtyQuery.CONTENT_URI(fromSearch).buildUpon().appendQueryParameter("limit", "1").build();
		final CursorWrapperEx cursor = query(uri, (String[]) null, DirtyQuery.SELECTION(), (String[]) null, (String) null);
		try {
			// moveToNext from the initial position reads the first row too, so no separate
			// moveToFirst is needed.
			while (cursor.moveToNext()) {
				final CloudFile cloudFile = cloudFileFromCursor(cursor);
				dirtyFiles.add(cloudFile);
			}
		} finally {
			cursor.close();
		}

		return dirtyFiles;
	}

	public static CloudFile getCloudFile(final String sourceId, final boolean fromSearch) {
		// Adds limit=1 so the provider can stop after the first match; only the first row is read
		// anyway.
		final Uri assetUri = DataQuery.CONTENT_URI(fromSearch).buildUpon().appendQueryParameter("limit", "1").build();
		final CursorWrapperEx cursor = query(assetUri, null, DataQuery.SOURCE_ID_SELECTION, new String[]{sourceId}, null);
		try {
			// No matching row gives null rather than an exception.
			if (cursor.moveToFirst()) {
				return cloudFileFromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The returned cursor stays open; the caller must close it.
	 */
	public static ContentsCursor getContentsCursor(final Uri uri, String selection, String[] selectionArgs) {
		final CursorWrapperEx cursor = query(uri, null, selection, selectionArgs, null);
		return new ContentsCursor(cursor);
	}

	public static ContentsCursor getCloudFilesFromSearchAsCursor(final Collection<String> fileIds, final String query) {
		final Uri contentUri = TracksTable.CONTENT_URI(true);
		// The selection starts empty and each present filter is appended, joined with AND when
		// both are used.
		String selection = "";
		if (!ArrayUtils.isEmpty(fileIds)) {
			// Source ids are written into the SQL text by CloudProvider.sourceIdsToStr, not bound
			// as arguments.
			selection += "(source_id IN (" + CloudProvider.sourceIdsToStr(fileIds) + "))";
		}

		String[] selectionArgs = null;
		if (!StringUtils.isEmpty(query)) {
			if (!StringUtils.isEmpty(selection)) {
				selection += " AND ";
			}
			// The query is bound as the only argument with no wildcards added, so it is matched as
			// given, with any % or _ in it acting as LIKE wildcards.
			selection += "(global_query LIKE ?)";
			// With neither ids nor query the selection stays the empty string and the arguments
			// stay null.
			selectionArgs = new String[]{query};
		}

		final CursorWrapperEx cursor = query(contentUri, null, selection, selectionArgs, null);
		return new ContentsCursor(cursor);
	}

	/**
	 * Gets the cloud files from search. In order to show all category we must use group query
	 *
	 * @param query       the file is from search query
	 * @return from a collection of files
	 */

	public static ContentsCursor getCloudFilesFromSearchAsCursor(final String query) {
		// Uses the search category URI for the MUSIC ordinal, with the query and
		// group_categories=true passed as URI parameters instead of a selection.
		final Uri uri = SearchTable.CONTENT_SEARCH_CATEGORY_URI(ZalneLiaCategorySearch.MUSIC.ordinal())
				.buildUpon()
				.appendQueryParameter("global_files_query", query)
				.appendQueryParameter("group_categories", String.valueOf(true))
				.build();

		// Search Track
		final CursorWrapperEx cursor = query(uri, (String[]) null, (String) null, (String[]) null, (String) null);
		final ContentsCursor contentsCursor = new ContentsCursor(cursor);
		// The cursor's notification URI is set to the same built URI, so changes notified on it
		// reach this cursor.
		contentsCursor.setNotificationUri(uri);

		return contentsCursor;
	}

	/**
	 * Gets the cloud files from search.
	 *
	 * @param fileIds the file ids
	 * @return from a collection of files
	 */
	public static List<CloudFile> getCloudFilesFromSearch(final Collection<String> fileIds, final String query) {
		// Reuses the cursor builder above, so the same id and query filters apply.
		final ContentsCursor cursor = FileProcessor.getCloudFilesFromSearchAsCursor(fileIds, query);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// The list is created only when there is at least one row; an empty cursor
					// falls through to the empty list below.
					final List<CloudFile> cloudFiles = new ArrayList<>(cursor.getCount());
					do {
						cloudFiles.add(FileProcessor.cloudFileFromCursor(cursor));
					} while (cursor.moveToNext());
					return cloudFiles;
				}
			} finally {
				cursor.close();
			}
		}

		return new ArrayList<>();

	}

	public static List<CloudFile> getCloudFilesByParentId(final CloudFolder cloudFolder) {
		return getCloudFilesByParentId(cloudFolder, null, null);
	}

	public static List<CloudFile> getCloudFilesByParentId(final CloudFolder cloudFolder, String appendSelection, String[] appendSelectionArgs) {

		// A search folder reads from the search URI, any other folder from the regular tracks URI.
		final Uri contentUri = cloudFolder.isFromSearch() ? SearchTable.CONTENT_SEARCH_URI() : TracksTable.CONTENT_URI(false);

		String selection = "(parent_id=?)";
		final List<String> selectionArgs = new ArrayList<>(8);
		selectionArgs.add(cloudFolder.getSourceId());

		// Extra arguments are used only together with an extra selection; without one they are
		// dropped.
		if (!StringUtils.isEmpty(appendSelection)) {
			// The extra selection is bracketed so an OR inside it cannot escape the parent filter;
			// for example "a=1 OR b=2" becomes "(parent_id=?) AND (a=1 OR b=2)".
			selection = "(parent_id=?) AND (" + appendSelection + ")";

			if (appendSelectionArgs != null && appendSelectionArgs.length > 0) {
				// Extra arguments follow the parent id, matching the placeholder order in the
				// built selection.
				Collections.addAll(selectionArgs, appendSelectionArgs);
			}
		}

		final CursorWrapperEx cursor = query(contentUri, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
		try {
			final List<CloudFile> cloudFiles = new ArrayList<>(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					cloudFiles.add(FileProcessor.cloudFileFromCursor(cursor));
				} while (cursor.moveToNext());
			}
			return cloudFiles;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same selection building as getCloudFilesByParentId, but the open cursor is returned and the
	 * caller must close it.
	 */
	public static CursorWrapperEx getFilesCursorByParentId(final CloudFolder cloudFolder, String where, String[] selectionArgs) {
		final Uri contentUri = cloudFolder.isFromSearch() ? SearchTable.CONTENT_SEARCH_URI() : TracksTable.CONTENT_URI(false);
		String selection = "(parent_id=?)";
		final List<String> argsList = new ArrayList<>(8);
		argsList.add(cloudFolder.getSourceId());

		if (!StringUtils.isEmpty(where)) {
			selection = "(parent_id=?) AND (" + where + ")";

			if (selectionArgs != null && selectionArgs.length > 0) {
				Collections.addAll(argsList, selectionArgs);
			}
		}

		return query(contentUri, null, selection, argsList.toArray(new String[argsList.size()]), null);
	}

	/**
	 * Here the bucket is the parent filter and excludeFromBucket turns the id match into NOT IN,
	 * despite its name.
	 */
	public static List<CloudFile> getCloudFiles(final Collection<String> cloudFilesSourceIds, final String bucket, final boolean fromSearch, final boolean excludeFromBucket) {
		final CursorWrapperEx cursor = getCloudFilesCursor(cloudFilesSourceIds, excludeFromBucket, bucket, fromSearch);
		if (cursor != null) {
			try {
				final List<CloudFile> cloudFiles = new ArrayList<>(cursor.getCount());
				if (cursor.moveToFirst()) {
					do {
						cloudFiles.add(FileProcessor.cloudFileFromCursor(cursor));
					} while (cursor.moveToNext());
				}
				return cloudFiles;
			} finally {
				cursor.close();
			}
		}
		return new ArrayList<>();
	}

	/**
	 * @return a cursor of files with cloudFilesSourceIds. Caller must close it.
	 */
	private static CursorWrapperEx getCloudFilesCursor(final Collection<String> cloudFilesSourceIds, final boolean excludeFromBucket, final String bucket, final boolean fromSearch) {
		// An empty or null id collection returns null instead of running a query with an empty IN
		// list.
		if (!ArrayUtils.isEmpty(cloudFilesSourceIds)) {
			final Uri uri = TracksTable.CONTENT_URI(fromSearch);
			// For example, ids {a, b}, exclude true and bucket "x" give "source_id NOT IN (<ids>)
			// AND parent_id=?" with the single argument "x".
			final String selection = "source_id" + (excludeFromBucket ? " NOT" : "")
					+ " IN (" + CloudProvider.sourceIdsToStr(cloudFilesSourceIds) + ")"
					+ (!StringUtils.isEmpty(bucket) ? " AND parent_id=?" : "");
			// The bucket is the only bound argument; without one there are no arguments.
			final String[] selectionArgs = !StringUtils.isEmpty(bucket) ? new String[]{bucket} : null;
			return query(uri, null, selection, selectionArgs, null);
		}
		return null;
	}

	/**
	 * @return a cursor of files with SelectedItems. Caller must close it.
	 */
	private static CursorWrapperEx getCloudFilesCursor(final SelectedItems selectedItems, final boolean fromSearch) {
		// Only file items are used; with none selected, null is returned and callers treat it as
		// no files.
		if (!selectedItems.getFileItems().isEmpty()) {
			final Uri uri = TracksTable.CONTENT_URI(fromSearch);
			// The selection text comes wholly from CloudProvider, so no arguments are bound.
			final String selection = CloudProvider.selectedItemsInfoToSelection(selectedItems.getFileItems());
			return query(uri, null, selection, (String[]) null, null);
		}
		return null;
	}



	/**
	 * Searches regular rows only and returns the first case-insensitive name match in the bucket,
	 * or null.
	 */
	public static CloudFile getCloudFileByName(final String bucketSourceId, final String name) {
		final CursorWrapperEx cursor = query(DataQuery.CONTENT_URI(false), null, DataQuery.FILE_BY_NAME_SELECTION, new String[]{String.valueOf(bucketSourceId), String.valueOf(name)}, null);
		try {
			if (cursor.moveToFirst()) {
				return FileProcessor.cloudFileFromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	private static CloudFile getCloudFile(final String sourceId, final String globalRequestUuid, final int globalCategory, final String globalQuery) {
		// The search table is used when either the request uuid or the query is set; both null
		// means the regular table.
		final boolean fromSearch = globalRequestUuid != null || globalQuery != null;
		final Uri.Builder uri = TracksTable.CONTENT_URI(fromSearch).buildUpon();
		if (fromSearch) {
			// The category is sent only for search lookups; for example uuid "u", category 3 and
			// query null give global_files_category=3 and global_files_request_uuid=u.
			uri.appendQueryParameter("global_files_category", String.valueOf(globalCategory));
		}
		if (globalRequestUuid != null) {
			uri.appendQueryParameter("global_files_request_uuid", globalRequestUuid);
		}
		if (globalQuery != null) {
			uri.appendQueryParameter("global_files_query", globalQuery);
		}
		final CursorWrapperEx cursor = query(uri.build(), null, DataQuery.SOURCE_ID_SELECTION, new String[]{sourceId}, null);
		try {
			if (cursor.moveToFirst()) {
				return FileProcessor.cloudFileFromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public static CloudFile getCloudFileByLinkSourceID(final String linkSourceId) {
		// Regular rows are tried before search rows, as in getCloudFile(String).
		CloudFile cloudFile = getCloudFileByLinkSourceID(linkSourceId, false);
		if (cloudFile == null) {
			cloudFile = getCloudFileByLinkSourceID(linkSourceId, true);
		}
		return cloudFile;
	}

	public static CloudFile getCloudFileByLinkSourceID(final String linkSourceId, final boolean fromSearch) {
		final CursorWrapperEx cursor = query(DataQuery.CONTENT_URI(fromSearch), null, "link_source_id=?", new String[]{linkSourceId}, null);
		try {
			if (cursor.moveToFirst()) {
				return FileProcessor.cloudFileFromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public static CloudFile getCloudFileByLinkSourceID(final String bucket, final String linkSourceId) {
		// Arguments follow the selection order, link id then bucket, though the method takes the
		// bucket first.
		final CursorWrapperEx cursor = query(DataQuery.CONTENT_URI(false), null, "link_source_id=? AND parent_id=?", new String[]{linkSourceId, bucket}, null);
		try {
			if (cursor.moveToFirst()) {
				return FileProcessor.cloudFileFromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Lists the files of a folder.
	 *
	 * @return the list
	 */
	public static List<CloudFile> listFilesOfFolder(final String parentFolderId) {
		return listFilesOfFolder(parentFolderId, null);
	}

	/**
	 * Lists the files of a folder.
	 *
	 * @return the list
	 */
	public static List<CloudFile> listFilesOfFolder(final String folderSourceId, final String mimeType) {
		// The initial capacity is only a sizing hint; the list grows as needed.
		final ArrayList<CloudFile> list = new ArrayList<>(128);
		String selection = "parent_id=?";
		String[] selectionArgs = new String[]{folderSourceId};

		// A null or empty mime type lists every file of the folder.
		if (!StringUtils.isEmpty(mimeType)) {
			String mimeTypeSelector = mimeType;
			if (mimeType.endsWith("*")) {
				mimeTypeSelector = mimeType.substring(0, mimeType.length() - 1);
			}
			selection = "parent_id=? AND mime_type LIKE ?";
			selectionArgs = new String[]{folderSourceId, mimeTypeSelector + "%"}; //NOTE: applied % operator by just adding to selectionArgs
		}

		final CursorWrapperEx cursor = query(DataQuery.CONTENT_URI(false), null, selection, selectionArgs, null);

		try {
			while (cursor.moveToNext()) {
				list.add(cloudFileFromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static ContentsCursor getFolderContent(final String parentId, final boolean fromSearch, final String orderBy) {
		// Search folders are read by parent id from the search URI and ignore orderBy; regular
		// folders go through the contents URI with the order.
		if (fromSearch) {
			return getFolderContentFromSearch(parentId);
		} else {
			return getFolderContent(parentId, orderBy);
		}

	}

	/**
	 * Gets the folder content.
	 */
	private static ContentsCursor getFolderContent(final String bucketSourceId, final String orderBy) {
		// The contents URI carries the bucket, the TRACKS_ONLY content type and the order, so no
		// selection is passed.
		final Uri contentUri = ContentsTable.CONTENT_URI(bucketSourceId, false, PlayListsTable.PlayListContentType.TRACKS_ONLY, orderBy);
		final CursorWrapperEx cursor = query(contentUri, (String[]) null, (String) null, (String[]) null, (String) null);
		return new ContentsCursor(cursor);
	}

	/**
	 * Gets the folder content.
	 */
	private static ContentsCursor getFolderContentFromSearch(final String searchId) {
		// Search results are read by parent id with no sort order.
		final Uri contentUri = SearchTable.CONTENT_SEARCH_URI();
		final CursorWrapperEx cursor = query(contentUri, null, "parent_id=?", new String[]{searchId}, null);
		return new ContentsCursor(cursor);
	}

	/**
	 * Gets the cloud file as cursor.
	 */
	public static ContentsCursor getCloudFileAsCursor(final CloudFile cloudFile) {
		final Cursor cursor;
		// A search file is read by its own search URI; a regular file is looked up by source id
		// among its parent's track contents.
		if (cloudFile.isFromSearch()) {
			final Uri contentUri = SearchTable.CONTENT_SEARCH_URI(cloudFile.getSourceId());
			cursor = query(contentUri, (String[]) null, (String) null, (String[]) null, (String) null);
		} else {
			final String selection = "source_id=?";
			final Uri contentUri = ContentsTable.CONTENT_URI(cloudFile.getParentId(), false, PlayListsTable.PlayListContentType.TRACKS_ONLY, null);
			cursor = query(contentUri, null, selection, new String[]{cloudFile.getSourceId()}, null);
		}

		// On a hit the wrapper is moved to the first row and returned open for the caller to
		// close; on a miss the cursor is closed and null returned.
		if (cursor.moveToFirst()) {
			final ContentsCursor wrapper = new ContentsCursor(cursor);
			wrapper.moveToFirst();
			return wrapper;
		} else {
			cursor.close();
		}
		return null;
	}

	/**
	 * Counts the files of a folder.
	 *
	 * @return the number
	 */
	public static int countFilesOfFolder(final String parentFolderId, final boolean fromSearch) {
		return countFilesOfFolder(parentFolderId, null, fromSearch);
	}

	/**
	 * Count files of a folder.
	 *
	 * @return the number
	 */
	public static int countFilesOfFolder(final String folderSourceId, final String mimeType, final boolean fromSearch) {
		String selection = "parent_id=?";
		String[] selectionArgs = new String[]{folderSourceId};

		if (!StringUtils.isEmpty(mimeType)) {
			String mimeTypeSelector = mimeType;
			if (mimeType.endsWith("*")) {
				mimeTypeSelector = mimeType.substring(0, mimeType.length() - 1);
			}
			selection = "parent_id=? AND mime_type LIKE ?";
			selectionArgs = new String[]{folderSourceId, mimeTypeSelector + "%"}; //NOTE: applied % operator by just adding to selectionArgs
		}

		final Cursor cursor = query(DataQuery.CONTENT_URI(fromSearch), null, selection, selectionArgs, null);
		try {
			// The count comes from the result cursor's row count, not a COUNT query.
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Gets the cloud file by the bucket and the source id.
	 */
	public static CloudFile getCloudFile(final String bucket, final String sourceId) {
		// Regular table only; limit=1 is added since only the first row is used.
		final Uri tracksUri = TracksTable.CONTENT_URI(false).buildUpon().appendQueryParameter("limit", "1").build();
		final CursorWrapperEx cursor;
		// An empty or null bucket drops the parent filter, so the first row with that source id in
		// any parent is returned.
		if (!StringUtils.isEmpty(bucket)) {
			cursor = query(tracksUri, null, "parent_id=? AND " + DataQuery.SOURCE_ID_SELECTION, new String[]{bucket, sourceId}, null);

		} else {
			cursor = query(tracksUri, null, DataQuery.SOURCE_ID_SELECTION, new String[]{sourceId}, null);
		}

		try {
			if (cursor.moveToFirst()) {
				return FileProcessor.cloudFileFromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Checks whether the cloud file with the bucket and the source id exists.
	 */
	public static boolean isCloudFileExists(final String bucket, final String sourceId) {
		final Uri tracksUri = TracksTable.CONTENT_URI(false).buildUpon().appendQueryParameter("limit", "1").build();
		final Cursor cursor;
		if (!StringUtils.isEmpty(bucket)) {
			cursor = query(tracksUri, null, "parent_id=? AND " + DataQuery.SOURCE_ID_SELECTION, new String[]{bucket, sourceId}, null);
		} else {
			cursor = query(tracksUri, null, DataQuery.SOURCE_ID_SELECTION, new String[]{sourceId}, null);
		}

		try {
			// True when the query returns at least one row.
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Gets the cloud file by the bucket and the source id.
	 */
	public static CloudFile getCloudFile(final String bucket, final String sourceId, final boolean fromSearch) {
		// Like the two-argument form but table-selectable and without the limit parameter; only
		// the first row is read.
		final Uri tracksUri = TracksTable.CONTENT_URI(fromSearch);
		final CursorWrapperEx cursor;
		if (!StringUtils.isEmpty(bucket)) {
			cursor = query(tracksUri, null, "parent_id=? AND " + DataQuery.SOURCE_ID_SELECTION, new String[]{bucket, sourceId}, null);
		} else {
			cursor = query(tracksUri, null, DataQuery.SOURCE_ID_SELECTION, new String[]{sourceId}, null);
		}

		try {
			if (cursor.moveToFirst()) {
				return FileProcessor.cloudFileFromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Gets the cloud file by the bucket and the source id, and exclude "trashed" files.
	 */
	public static CloudFile getCloudFileExcludeTrash(final String bucketSourceId, final String sourceId) {
		final Uri.Builder assetUriBuilder = TracksTable.CONTENT_URI(false).buildUpon();
		final CursorWrapperEx cursor;
		// With a bucket the selection filters by parent and status; without one it filters by
		// source id only.
		if (!StringUtils.isEmpty(bucketSourceId)) {
			cursor = query(assetUriBuilder.build(), null, SELECTION_FILE_EXCLUDE_TRASH_BY_PARENT, new String[]{bucketSourceId, sourceId}, null);
		} else {
			cursor = query(assetUriBuilder.build(), null, SELECTION_FILE_EXCLUDE_TRASH, new String[]{sourceId}, null);
		}

		try {
			if (cursor.moveToFirst()) {
				return FileProcessor.cloudFileFromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * @param cursor the cursor
	 * @return the list of cloud files
	 */
	public static List<CloudFile> cloudFilesFromCursor(final CursorWrapperEx cursor) {
		return cloudFilesFromCursor(cursor, true);
	}

	/**
	 * @param cursor the cursor
	 * @param doCloseCursor close the cursor when done
	 * @return the list of cloud files
	 */
	public static List<CloudFile> cloudFilesFromCursor(final CursorWrapperEx cursor, final boolean doCloseCursor) {
		// A null cursor gives an empty list; with doCloseCursor false the caller keeps the cursor,
		// left positioned after the last row.
		if (cursor != null) {
			try {
				final List<CloudFile> cloudFiles = new ArrayList<>(cursor.getCount());
				if (cursor.moveToFirst()) {
					do {
						cloudFiles.add(FileProcessor.cloudFileFromCursor(cursor));
					} while (cursor.moveToNext());
				}
				return cloudFiles;
			} finally {
				if (doCloseCursor) {
					cursor.close();
				}
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Converts the cursor to the cloudFile.
	 *
	 * @return the cloudFile object
	 */
	public static CloudFile cloudFileFromCursor(final CursorWrapperEx cursor) {
		// Columns marked with a default may be absent from the projection; for example a missing
		// state gives the idle value and a missing owner_only gives 1, which becomes true.
		final CloudFile cloudFile = new CloudFile(
				cursor.getString("source_id"),
				cursor.getInt("state", CloudContract.StateValues.STATE_IDLE.getValue()),
				cursor.getString("state_extra", null),
				cursor.getString("name"),
				cursor.getLong("size"),
				new Date(cursor.getLong("modified")),
				cursor.getString("description"),
				cursor.getString("path"),

				cursor.getString("parent_id"),
				cursor.getString("download_page", cursor.getString("page", null)),
				cursor.getString("owner_id"),
				cursor.getString("mime_type"),

				cursor.getString("md5", null),
				cursor.getInt("owner_only", 1) == 1,
				cursor.getString("status", "normal"),
				cursor.getString("virus_scan_result", null),
				cursor.getString("id3_info"),
				cursor.getString("exif", null)
		);

		// These fields are set after construction; a missing global_category leaves -1, and
		// missing thumbnail, link, tmp name and query columns give null.
		cloudFile.downloadStatus = cursor.getInt("download_status");
		cloudFile.globalRequestUuid = cursor.getString("global_request_uuid", null);
		cloudFile.globalCategory = cursor.getInt("global_category", -1);
		cloudFile.setSmallThumbnail(cursor.getString("small_thumbnail_data", null));
		cloudFile.setMediumThumbnail(cursor.getString("medium_thumbnail_data", null));
		cloudFile.setLargeThumbnail(cursor.getString("large_thumbnail_data", null));
		cloudFile.setLinkSourceId(cursor.getString("link_source_id", null));
		cloudFile.setTmpName(cursor.getString("tmp_name", null));
		cloudFile.globalQuery = cursor.getString("global_query", null);

		return cloudFile;
	}

	private static CloudFile[] getFavoriteCloudFilesWithLimits(final String globalQuery, final int offset, final int limit) {
		final Uri uri = TracksTable.CONTENT_URI(false);
		// Words are split on runs of whitespace after trimming, so "  rock   song " gives ["rock",
		// "song"].
		final String[] messsages = globalQuery.trim().split("\\s+");

		// A blank query trims to "", whose split is [""], so it returns null without querying.
		if (messsages.length < 1 || messsages[0].isEmpty()) {
			return null;
		}

		// Each word becomes a quoted case-insensitive substring match, ORed together and combined
		// with the download status filter; "rock song" gives LOWER(name) LIKE '%rock%' OR
		// LOWER(name) LIKE '%song%' inside the brackets.
		String selection = "download_status in (201, 299, 200) AND (LOWER(name) LIKE " + CloudProvider.quoteSQLString("%" + messsages[0].toLowerCase() + "%");

		for (int i = 1; i < messsages.length; i++) {
			selection = selection.concat(" OR LOWER(name) LIKE " + CloudProvider.quoteSQLString("%" + messsages[i].toLowerCase() + "%"));
		}

		selection = selection.concat(")");

		// Paging is added through the sort order argument; limit 20 and offset 40 give " limit 20
		// offset 40".
		final CursorWrapperEx cursor = query(uri, (String[]) null, selection, (String[]) null, " limit " + limit + " offset " + offset);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}

			// The array is sized from the row count and filled by cursor position, so row 0 lands
			// at index 0.
			final CloudFile[] cloudFiles = new CloudFile[cursor.getCount()];
			do {
				cloudFiles[cursor.getPosition()] = cloudFileFromCursor(cursor);
			} while (cursor.moveToNext());

			return cloudFiles;

		} finally {
			cursor.close();
		}
	}

	/**
	 * Marks downloaded files matching the query as results of a fake favourites search category.
	 *
	 * @param globalQuery  query
	 * @param globalOffset offset of the first file
	 * @param limit        maximum number of files
	 */
	public static void favouriteSearch(final String globalQuery, final int globalOffset, final int limit) {
		// A null result (blank query or no match) leaves the database unchanged.
		final CloudFile cloudFilesToUpdateFavourites[] = getFavoriteCloudFilesWithLimits(globalQuery, globalOffset, limit);
		if (cloudFilesToUpdateFavourites != null) {
			int offset = globalOffset;
			// One uuid is shared by every file of this page, marking them as one search request.
			final String globalRequestUuid = UUID.randomUUID().toString();

			for (final CloudFile cloudFile : cloudFilesToUpdateFavourites) {

				cloudFile.globalRequestUuid = globalRequestUuid;
				cloudFile.globalCategory = SearchTable.CATEGORY_FAVORITES; // fake category
				cloudFile.globalQuery = globalQuery;
				// Indexes continue from the offset; with offset 40 and three files they get 40, 41
				// and 42.
				cloudFile.globalIndex = offset++;
			}

			// The returned count of favourite files is not used here.
			FileProcessor.updateFavouritesFiles(cloudFilesToUpdateFavourites);
		}

	}

	public static boolean isTrackInFavouritePlaylist(final String trackSourceId) {
		// A track counts as in the favourite playlist when a regular row with its source id exists
		// under the liked-tracks folder.
		return FileProcessor.isCloudFileExists(UserUtils.getLikedTracksFolderId(), trackSourceId);
	}

	public static boolean hasTracksInFavoritePlaylist() {
		return FolderProcessor.getNumFiles(UserUtils.getLikedTracksFolderId(), false, "*/*") > 0;
	}

}
