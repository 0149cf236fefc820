/*
 * Runs named sync actions for a music library on one shared adapter, with settings passed in a
 * Bundle. requestSync wraps the extras in a PerformSyncTask. performSync then calls onPerformSync
 * again and again until a pass records no error in its SyncResult. onPerformSync switches on the
 * SYNC_ACTION extra to helpers that do several jobs: push pending file and folder states, fill
 * folders from the cloud API or outside music providers, search, copy tracks, and delete or
 * restore rows. Most row writes are queued in a BatchOperation and committed with execute. The
 * commit callback recounts parent folders and adds the URIs to notify. Caught exceptions become
 * SyncResult counters, and those counters decide whether performSync repeats the request.
 */
package com.zalnelia.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melrito.object.Category;
import com.melrito.object.Playlist;
import com.melrito.object.Song;
import com.garlemex.object.Albums;
import com.garlemex.object.Artist;
import com.garlemex.object.Artists;
import com.garlemex.object.Genres;
import com.garlemex.object.Playlists;
import com.garlemex.object.Radios;
import com.garlemex.object.Tracks;
import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.lanvilor.sdk.exceptions.AuthenticationException;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.exceptions.NotAllowedConnectionException;
import com.lanvilor.sdk.exceptions.NotAllowedRequestExecution;
import com.lanvilor.sdk.exceptions.RestIOException;
import com.lanvilor.sdk.exceptions.RestJsonSyntaxException;
import com.lanvilor.sdk.exceptions.RestStatusCodeException;
import com.lanvilor.sdk.exceptions.UserNotVerifiedException;
import com.lanvilor.sdk.models.Sdk4AlikeFiles;
import com.google.gson.JsonSyntaxException;
import com.cytefen.object.Entry;
import com.cytefen.object.Feed;
import com.zalnelia.SelectedItems;
import com.zalnelia.melrito.MelriToWrapper;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.events.UserNotVerifiedErrorEvent;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudObjectList;
import com.zalnelia.client.CloudSourceIdResolver;
import com.zalnelia.controllers.liked.LikeFileController;
import com.zalnelia.deezer.DeezerWrapper;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.forshared.Api;
import com.zalnelia.forshared.accounts.SearchInfoHolder;
import com.zalnelia.forshared.utils.PropertiesUtils;
import com.zalnelia.itunes.ITunesWrapper;
import com.zalnelia.lib.core.R;
import com.zalnelia.platform.BatchOperation;
import com.zalnelia.platform.FileOperations;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderOperations;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.platform.LocalFilesOperation;
import com.zalnelia.platform.NotifyChangeController;
import com.zalnelia.provider.CloudContract;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.DiscoveryUtils;
import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.search.GlobalFilesController;
import com.zalnelia.soundcloud.SoundCloudWrapper;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.MusicShuffleProcessor;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StrUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.TransactionUtils;
import com.zalnelia.utils.UserUtils;
import com.vpaliy.soundcloud.model.TrackEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also used as a plain object: performSync calls onPerformSync directly with its own SyncResult,
 * so the framework's provider and authority arguments arrive as null and are never read.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Suffix joined to the package name to form the local broadcast action that getAlikeFiles
     * sends; INTENT_PARAM_ALIKE_HASH and INTENT_PARAM_CATEGORY_ID name its extras.
     */
    public static final String INTENT_ALIKE_HASH = "alike_hash";
    /**
     * Suffix joined to the package name for the broadcast that sendFiles queues once per search
     * file copied into the account; the original id, new id and parent id extras below travel with
     * it.
     */
    public static final String INTENT_FILE_ADDED_TO_ACCOUNT = "file_added_to_account";
    public static final String INTENT_PARAM_ALIKE_HASH = "param_alike_hash";
    public static final String INTENT_PARAM_CATEGORY_ID = "param_category_id";
    public static final String INTENT_PARAM_NEW_ID = "new_id";
    public static final String INTENT_PARAM_ORIGINAL_ID = "original_id";
    public static final String INTENT_PARENT_ID = "parent_id";
    private static final String LOG_MESSAGE_INITIALIZE = "Initialize...";
    /**
     * Key of the extra that names the action; onPerformSync does nothing when the key is absent or
     * its value is null.
     */
    public static final String SYNC_ACTION = "sync_action";
    /**
     * Values of the SYNC_ACTION extra that onPerformSync switches on; each case reads its own
     * subset of the SYNC_EXTRAS keys that follow.
     */
    public static final String SYNC_ACTION_ADD_FILES_TO_LIBRARY = "action_add_files_to_library";
    public static final String SYNC_ACTION_COPY_PLAYLIST = "action_copy_playlist";
    public static final String SYNC_ACTION_COPY_TRACKS = "action_copy_tracks";
    public static final String SYNC_ACTION_DELETE_ITEMS = "action_delete_items";
    public static final String SYNC_ACTION_GET_ALIKE_FILES = "action_alike_files";
    public static final String SYNC_ACTION_GET_CLOUD_USER = "action_get_cloud_user";
    public static final String SYNC_ACTION_GET_EXTERNAL_TRACK = "action_get_external_track";
    public static final String SYNC_ACTION_GET_FILE = "action_get_file";
    public static final String SYNC_ACTION_GET_FOLDER = "action_get_folder";
    public static final String SYNC_ACTION_GET_FOLDER_CONTENTS = "action_get_folder_contents";
    public static final String SYNC_ACTION_GET_GLOBAL_FILES = "action_global_files";
    public static final String SYNC_ACTION_GET_SETTINGS = "action_get_settings";
    public static final String SYNC_ACTION_INITIALIZE = "action_initialize";
    public static final String SYNC_ACTION_INIT_MELRITO = "action_init_melrito";
    public static final String SYNC_ACTION_INIT_ITUNES = "action_init_itunes";
    public static final String SYNC_ACTION_INSTANT_RESTORE = "action_instant_restore";
    public static final String SYNC_ACTION_UPDATE_ARTIST_INFO = "action_get_artist";
    public static final String SYNC_ACTION_UPLOAD_CHANGES = "action_upload_changes";
    /**
     * Extra keys read by the action cases; defaults differ per action, so check the matching
     * getBoolean or getInt call before relying on a missing key.
     */
    public static final String SYNC_EXTRAS_AFTER_LOGIN = "after_login";
    public static final String SYNC_EXTRAS_CATEGORY_ID = "category_id";
    public static final String SYNC_EXTRAS_CONTENTS_URI = "contents_uri";
    public static final String SYNC_EXTRAS_CREATE_DEST_SUB_FOLDER = "dest_subfolder_create";
    public static final String SYNC_EXTRAS_DEST_PLAYLIST_ID = "dest_playlist_id";
    public static final String SYNC_EXTRAS_EMAIL = "email";
    public static final String SYNC_EXTRAS_FOLDER_NAME = "folder_name";
    public static final String SYNC_EXTRAS_FORCE_UPDATE = "force_update";
    public static final String SYNC_EXTRAS_GCM_ON = "gcm_on";
    public static final String SYNC_EXTRAS_GLOBAL_FILES_CATEGORY = "global_files_category_titles";
    public static final String SYNC_EXTRAS_GLOBAL_FILES_CATEGORY_EX = "global_files_categories_ex";
    public static final String SYNC_EXTRAS_GLOBAL_FILES_CATEGORY_EX_VALUE = "global_files_categories_ex_value";
    public static final String SYNC_EXTRAS_GLOBAL_FILES_PARENTS = "global_files_parents";
    public static final String SYNC_EXTRAS_GLOBAL_FILES_QUERY = "global_files_query";
    public static final String SYNC_EXTRAS_HISTORY_HASH = "history_hash";
    public static final String SYNC_EXTRAS_IS_ALLOW = "is_allow";
    public static final String SYNC_EXTRAS_IS_FILE = "is_file";
    public static final String SYNC_EXTRAS_IS_FROM_SEARCH = "is_from_search";
    public static final String SYNC_EXTRAS_KEEP_SUB_FOLDER_SOURCE_ID = "keep_sub_folder_source_id";
    public static final String SYNC_EXTRAS_LIMIT = "limit";
    public static final String SYNC_EXTRAS_OFFSET = "offset";
    public static final String SYNC_EXTRAS_PATH = "path";
    public static final String SYNC_EXTRAS_PERMISSION = "permission";
    public static final String SYNC_EXTRAS_PLAYLIST_ID = "playlist_id";
    public static final String SYNC_EXTRAS_SHOW_TOAST = "show_toast";
    public static final String SYNC_EXTRAS_SHOW_TOAST_ON_FAIL = "show_toast";
    public static final String SYNC_EXTRAS_SKIP_IF_NO_CONNECTION = "skip_if_no_connection";
    public static final String SYNC_EXTRAS_SOURCE_ID = "source_id";
    public static final String SYNC_EXTRAS_SOURCE_IDS = "source_ids";
    public static final String SYNC_EXTRAS_SYNCDATE = "syncdate";
    public static final String SYNC_EXTRAS_SYNC_CONTENT = "sync_content";
    public static final String SYNC_EXTRAS_UPDATE_IF_STALE_ONLY = "stale_only";
    public static final String SYNC_EXTRAS_USER_ID = "user_id";
    public static final String SYNC_EXTRAS_VALUE_1 = "value_1";
    public static final String SYNC_EXTRAS_VALUE_2 = "value_2";
    public static final String SYNC_EXTRAS_VALUE_OLD = "value_old";
    private static final String TAG = "SyncAdapter";
    /**
     * Use only public requests
     */
    public static final boolean USE_ONLY_PUBLIC_REQUESTS = false;
    /**
     * One worker thread with an unbounded queue, so non-forced requests run strictly one after
     * another in submission order; a retry loop inside performSync holds back every request queued
     * behind it. With core and maximum size both 1 the keep-alive setting has no effect.
     */
    private final Executor performSyncPoolExecutor = new ThreadPoolExecutor(1, 1, Integer.MAX_VALUE,
            TimeUnit.HOURS, new LinkedBlockingDeque<>());

    /**
     * The lambda builds the single adapter from the application context, so no caller's context is
     * held; getInstance hands out this one object.
     */
    private static final SuspendValue<SyncAdapter> mInstance = new SuspendValue<>(() ->
            new SyncAdapter(PackageUtils.getAppContext()));

    public static SyncAdapter getInstance() {
        return mInstance.get();
    }

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context) {
        // The true flag is the framework's auto-initialize flag for sync adapters.
        super(context, true);
    }


    /**
     * Forced requests go to the shared background executor and can run alongside other syncs; all
     * others wait their turn on the single-thread pool. Either way the task runs performSync on
     * the singleton, not on the object requestSync was called on.
     */
    public void requestSync(Bundle extras, boolean force) {
        PerformSyncTask task = new PerformSyncTask(extras);
        if (force) {
            com.zalnelia.executor.Executor.runInBackgroundAsync(task);
        } else {
            performSyncPoolExecutor.execute(task);
        }
    }


    /**
     * Repeats the same extras until a pass ends with no error in the stats. After an IO error it
     * first waits until the device is online; after any other counted error, such as an auth
     * error, it sleeps two seconds. Errors that onPerformSync catches without raising a counter
     * end the loop after one pass. InterruptedException from the waits propagates to
     * PerformSyncTask.
     */
    private void performSync(Bundle extras) throws Exception {
        SyncResult syncResult = new SyncResult();
        do {
            // Resets the stats so each pass only reports its own errors; without this, one counted
            // error would keep hasError true and the loop would never end.
            syncResult.clear();
            // The account is fetched again on every pass, and null authority and provider are
            // passed in.
            onPerformSync(UserUtils.getAccount(), extras, null,
                    null, syncResult);
            if (syncResult.hasError()) {
                if (syncResult.stats.numIoExceptions > 0) {
                    waitForConnect();
                } else {
                    Thread.sleep(2000);
                }
            }
        } while (syncResult.hasError());
    }

    /**
     * Checks connectivity every ten seconds and returns at once when already online. It blocks the
     * calling thread, so on the single-thread pool every queued request waits too.
     */
    private void waitForConnect() throws Exception {
        while (!CheckConnectionUtils.isOnline()) {
            Thread.sleep(10000);
        }
    }

    /**
     * Runs one action and maps each caught exception to SyncResult counters, optional toasts or a
     * bus event; the counters are what make performSync retry. Runtime exceptions thrown by the
     * helpers, such as a bad enum name or a failed folder creation, are not caught here and reach
     * the caller.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Defaults to no toast here, while the copy-playlist case reads the same key with a
        // default of true.
        boolean showToast = extras.getBoolean(SYNC_EXTRAS_SHOW_TOAST, false);
        // When set, IO failures are only logged and not counted, so performSync does not retry
        // them.
        boolean skipIfNoConnection = extras.getBoolean(SYNC_EXTRAS_SKIP_IF_NO_CONNECTION, false);
        try {
            // Makes sure an account exists before any action runs; checkLogin logs its own
            // failures instead of throwing.
            checkLogin();
            if (extras.containsKey(SYNC_ACTION)) {
                final String action = extras.getString(SYNC_ACTION);
                if (action == null) {
                    return;
                }
                Log.d(TAG, "Action: " + action + " [" + extras.toString() + "]");
                switch (action) {
                    case SYNC_ACTION_INITIALIZE: {
                        initData(extras.getBoolean(SYNC_EXTRAS_AFTER_LOGIN, false));
                    }
                    break;
                    case SYNC_ACTION_UPLOAD_CHANGES: {
                        uploadChanges();
                    }
                    break;
                    case SYNC_ACTION_GET_SETTINGS: {
                        getSettings();
                    }
                    break;
                    case SYNC_ACTION_GET_FILE: {
                        // A single-file fetch defaults to the search table, unlike folder
                        // contents, which default to the user's own table.
                        boolean isFromSearch = extras.getBoolean(SYNC_EXTRAS_IS_FROM_SEARCH, true);
                        getFile(extras.getString(SYNC_EXTRAS_SOURCE_ID), isFromSearch);
                    }
                    break;
                    case SYNC_ACTION_GET_FOLDER_CONTENTS: {
                        String folderId = extras.getString(SYNC_EXTRAS_SOURCE_ID);
                        if (!StringUtils.isEmpty(folderId)) {
                            // The sync-date flag defaults to true, so contents are refetched only
                            // when the folder's children or files are stale.
                            getFolderContents(folderId,
                                    extras.getBoolean(SYNC_EXTRAS_IS_FROM_SEARCH, false),
                                    extras.getBoolean(SYNC_EXTRAS_SYNCDATE, true));
                        }
                    }
                    break;
                    case SYNC_ACTION_GET_GLOBAL_FILES: {
                        String globalQuery = extras.getString(SYNC_EXTRAS_GLOBAL_FILES_QUERY);
                        if (!StringUtils.isEmpty(globalQuery)) {
                            // Enum valueOf throws IllegalArgumentException for an unknown name and
                            // NullPointerException for a missing one; neither is in the catch list
                            // below.
                            ZalneLiaCategorySearch globalCategory = ZalneLiaCategorySearch.valueOf(extras.getString(SYNC_EXTRAS_GLOBAL_FILES_CATEGORY));
                            // Parent ids arrive as one joined string, which ArrayUtils splits into
                            // a list.
                            ArrayList<String> parents = ArrayUtils.split(extras.getString(SYNC_EXTRAS_GLOBAL_FILES_PARENTS), String.class);
                            int offset = extras.getInt(SYNC_EXTRAS_OFFSET, 0);
                            // Limit defaults to -1 for this action, while the alike-files action
                            // defaults to 0.
                            int limit = extras.getInt(SYNC_EXTRAS_LIMIT, -1);
                            String categoryEx = extras.getString(SYNC_EXTRAS_GLOBAL_FILES_CATEGORY_EX);
                            String categoryExValue = extras.getString(SYNC_EXTRAS_GLOBAL_FILES_CATEGORY_EX_VALUE);
                            SearchRequestBuilder.CategorySearchExParam[] categoryAttrs;
                            // An extended search attribute is sent only when both its name and its
                            // value are non-empty; otherwise the attribute array is null.
                            if (StringUtils.isEmpty(categoryEx) || StringUtils.isEmpty(categoryExValue)) {
                                categoryAttrs = null;
                            } else {
                                categoryAttrs = new SearchRequestBuilder.CategorySearchExParam[]{
                                        new SearchRequestBuilder.CategorySearchExParam(categoryEx, categoryExValue)
                                };
                            }
                            // Requests coming through this action always pass true for
                            // fillToLimit.
                            getGlobalFilesEx(globalCategory,
                                    categoryAttrs,
                                    globalQuery,
                                    parents,
                                    offset,
                                    limit,
                                    true);
                        }
                    }
                    break;
                    case SYNC_ACTION_GET_EXTERNAL_TRACK: {
                        requestExternalTrack(extras.getString(SYNC_EXTRAS_SOURCE_ID));
                    }
                    break;
                    case SYNC_ACTION_GET_ALIKE_FILES: {
                        // For this action the source id extra holds the file whose similar files
                        // are wanted; it is passed on as the search query.
                        String globalQuery = extras.getString(SYNC_EXTRAS_SOURCE_ID);
                        if (!StringUtils.isEmpty(globalQuery)) {
                            int offset = extras.getInt(SYNC_EXTRAS_OFFSET, 0);
                            int limit = extras.getInt(SYNC_EXTRAS_LIMIT, 0);
                            getAlikeFiles(globalQuery,
                                    extras.getString(SYNC_EXTRAS_CATEGORY_ID),
                                    extras.getString(SYNC_EXTRAS_HISTORY_HASH),
                                    offset,
                                    limit);
                        }
                    }
                    break;
                    case SYNC_ACTION_DELETE_ITEMS: {
                        // The selected files and folders are rebuilt from JSON stored in the
                        // extras.
                        deleteItems(SelectedItems.fromBundleWithJSON(extras));
                    }
                    break;
                    case SYNC_ACTION_INSTANT_RESTORE: {
                        instantRestore(SelectedItems.fromBundleWithJSON(extras));
                    }
                    break;
                    case SYNC_ACTION_COPY_PLAYLIST: {
                        // The sub-folder flags default to false when missing, and the toast flag
                        // defaults to true.
                        copyPlayList(extras.getString(SYNC_EXTRAS_PLAYLIST_ID),
                                extras.getString(SYNC_EXTRAS_DEST_PLAYLIST_ID),
                                extras.getBoolean(SYNC_EXTRAS_CREATE_DEST_SUB_FOLDER),
                                extras.getBoolean(SYNC_EXTRAS_KEEP_SUB_FOLDER_SOURCE_ID),
                                extras.getBoolean(SYNC_EXTRAS_SHOW_TOAST, true));
                    }
                    break;
                    case SYNC_ACTION_COPY_TRACKS: {
                        boolean isFromSearch = extras.getBoolean(SYNC_EXTRAS_IS_FROM_SEARCH, false);
                        String destPlaylistId = extras.getString(SYNC_EXTRAS_DEST_PLAYLIST_ID);
                        String subFolderName = extras.getString(SYNC_EXTRAS_FOLDER_NAME);
                        // A non-empty folder name makes the copy go into a new sub-folder of the
                        // destination, or into a restored trashed folder of that name. The copy is
                        // then treated as a new playlist when the toast text is chosen.
                        if (!StringUtils.isEmpty(subFolderName)) {
                            destPlaylistId = createNewFolder(destPlaylistId, subFolderName, null).getSourceId();
                        }
                        // An explicit list of source ids is used ahead of the selected-items JSON
                        // when both are present.
                        if (extras.containsKey(SYNC_EXTRAS_SOURCE_IDS)) {
                            copyTracks(extras.getStringArrayList(SYNC_EXTRAS_SOURCE_IDS),
                                    isFromSearch,
                                    destPlaylistId,
                                    !StringUtils.isEmpty(subFolderName),
                                    true,
                                    null);
                        } else {
                            copyTracks(SelectedItems.fromBundleWithJSON(extras),
                                    isFromSearch,
                                    destPlaylistId,
                                    !StringUtils.isEmpty(subFolderName));
                        }
                    }
                    break;
                    case SYNC_ACTION_INIT_MELRITO: {
                        initMelrito();
                    }
                    break;
                    case SYNC_ACTION_INIT_ITUNES: {
                        initITunes();
                    }
                    break;
                    case SYNC_ACTION_UPDATE_ARTIST_INFO: {
                        String folderId = extras.getString(SYNC_EXTRAS_SOURCE_ID);
                        if (!StringUtils.isEmpty(folderId)) {
                            updateArtistInfo(folderId, extras.getBoolean(SYNC_EXTRAS_IS_FROM_SEARCH));
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
            // Plain IO failures count toward a retry unless the request asked to skip when
            // offline.
            if (!skipIfNoConnection) {
                syncResult.stats.numIoExceptions++;
            }
            Log.e(TAG, e);
        } catch (AuthenticationException e) {
            // Auth failures are counted, so performSync retries after two seconds. After the login
            // check, checkLogin runs again to create a default account if none exists.
            syncResult.stats.numAuthExceptions++;
            UserUtils.doCheckLogin(null);
            checkLogin();
        } catch (RestIOException | NotAllowedConnectionException e) {
            if (!skipIfNoConnection) {
                syncResult.stats.numIoExceptions++;
            }
            // The toast is delayed five seconds and shown only if the device is offline both when
            // the error is caught and when the delay ends, so short drops stay silent.
            if (showToast && !CheckConnectionUtils.isOnline()) {
                com.zalnelia.executor.Executor.runInUIThreadAsync(() -> {
                    if (!CheckConnectionUtils.isOnline()) {
                        showToast(R.string.error_message_connection);
                    }
                }, 5000);
            }
        } catch (UserNotVerifiedException e) {
            // send events to bus receiver
            Log.e(TAG, e.getMessage(), e);
            // No counter is raised, so the request is not retried; the UI learns of the problem
            // through the bus event.
            BusProvider.getInstance().post(new UserNotVerifiedErrorEvent());
        } catch (RestStatusCodeException e) {
            // Status-code errors are not counted, so performSync does not repeat the request.
            if (showToast) {
                showToast(e.getMessage());
            }
        } catch (RestJsonSyntaxException e) {
            // Malformed JSON counts as an IO error even when skipIfNoConnection is set, so the
            // request is repeated once the device is online.
            syncResult.stats.numIoExceptions++;
            if (showToast) {
                showToast(R.string.sync_error_json_syntax);
            }
        } catch (NotAllowedRequestExecution e) {
            // Counted as an auth error, so performSync retries it every two seconds.
            syncResult.stats.numAuthExceptions++;
            if (showToast) {
                showToast(R.string.account_authorization_error_title);
            }
        } catch (ForsharedSdkException e) {
            // Other SDK errors are logged and optionally shown but not counted, which ends
            // performSync's loop.
            Log.e(TAG, e);
            if (showToast) {
                showToast(e.getMessage());
            }
        }
    }

    /**
     * Makes each discovery folder row synchronously first, then queues content syncs through
     * SyncService for every folder except "categories". The rows must exist first because
     * getCloudFolderContents returns without work when the folder row is missing.
     */
    private void initMelrito() throws ForsharedSdkException {
        syncFolder("categories", false);
        syncFolder("radio", false);
        syncFolder("top_artists", false);
        syncFolder("top_albums", false);
        syncFolder("trendings", false);
        syncFolder("genres", false);
        syncFolder("moods", false);
        SyncService.syncFolderContents("radio", true);
        SyncService.syncFolderContents("top_artists", true);
        SyncService.syncFolderContents("top_albums", true);
        SyncService.syncFolderContents("trendings", true);
        SyncService.syncFolderContents("genres", true);
        SyncService.syncFolderContents("moods", true);
    }

    /**
     * Same two steps for the single top-hits folder: make the row, then queue its content sync.
     */
    private void initITunes() throws ForsharedSdkException {
        syncFolder("top_hits", false);
        SyncService.syncFolderContents("top_hits", true);
    }

    /**
     * Makes sure the row for a top-level folder id is present and consistent. Only ordinary
     * folders lead to a server fetch; the special types are built or recounted locally.
     */
    private void syncFolder(String folderSourceId, boolean inBackground) throws ForsharedSdkException {
        int folderType = CloudFolder.getFolderType(folderSourceId);
        // FOLDER_TYPE_UNKNOWN is an ordinary folder and is fetched from the server. Special top
        // folders are created locally if they are missing.
        if (folderType == CloudFolder.FOLDER_TYPE_UNKNOWN) {
            SyncOperations.getFolder(folderSourceId, inBackground);
        } else {
            switch (folderType) {
                case CloudFolder.FOLDER_TYPE_VIRTUAL_PLAYLIST: {
                    // Virtual playlists are only recounted and written back when their row exists;
                    // a missing row is not created.
                    CloudFolder cloudFolder = FolderProcessor.getCloudFolder(folderSourceId, false);
                    if (cloudFolder != null) {
                        FolderProcessor.fixNumFilesAndChildren(cloudFolder);
                        FolderProcessor.updateFolder(cloudFolder, inBackground, false);
                    }
                }
                break;
                case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
                    // Nothing to sync for this folder type
                    break;
                case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS:
                case CloudFolder.FOLDER_TYPE_DEEZER_ARTISTS:
                case CloudFolder.FOLDER_TYPE_DEEZER_PLAYLISTS: {
                    // Deezer folders are created through createTopFolder when missing; existing
                    // ones only get their file and child counts fixed.
                    CloudFolder cloudFolder = FolderProcessor.getCloudFolder(folderSourceId, false);
                    if (cloudFolder == null) {
                        CloudFolder newFolder = FolderProcessor.createTopFolder(folderType);
                        if (newFolder != null) {
                            FolderProcessor.updateFolder(newFolder, inBackground, false);
                        }
                    } else {
                        FolderOperations.fixNumFilesAndChildren(cloudFolder);
                    }
                }
                break;
                default: {
                    // Any other special type is created when missing and left alone when present;
                    // if createTopFolder returns null, nothing is written.
                    if (FolderProcessor.getCloudFolder(folderSourceId, false) == null) {
                        CloudFolder newFolder = FolderProcessor.createTopFolder(folderType);
                        if (newFolder != null) {
                            FolderProcessor.updateFolder(newFolder, inBackground, false);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs syncFolder without blocking the caller; SDK errors are logged, and nothing is reported
     * back.
     */
    protected void syncFolderBg(String sourceId, boolean inBackground) {
        com.zalnelia.executor.Executor.runInBackgroundAsync(() -> {
            try {
                syncFolder(sourceId, inBackground);
            } catch (ForsharedSdkException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Startup or post-login setup. It loads the user (passing both flags as true), makes the
     * account and app-root folder rows, then queues settings, discovery init, iTunes init and an
     * upload of pending changes through SyncService. The final getInstance call makes sure the
     * like controller singleton is built; its return value is not used.
     */
    private void initData(boolean afterLogin) throws ForsharedSdkException {
        Log.d(TAG, LOG_MESSAGE_INITIALIZE);
        Helpers.init();
        UserUtils.getUser(true, true);
        syncFolder("my_account", false);
        syncFolder("app_root_folder_id", false);
        SyncService.getSettings();
        SyncService.initMelrito();
        SyncService.initITunes();
        SyncService.requestUploadSync();
        LikeFileController.getInstance();
    }

    /**
     * Creates a default account only when the user is not logged in and no account exists; any
     * exception is logged so the requested action still runs.
     */
    private void checkLogin() {
        if (!UserUtils.isLoggedIn()) {
            try {
                Account account = UserUtils.getAccount();
                if (account == null) {
                    UserUtils.createDefAccount();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Each step commits its own batch before the next one starts.
     */
    private void uploadChanges() throws ForsharedSdkException {
        /*
         * Send dirty files
         */
        sendFiles(false);
        /*
         * Send dirty search files
         */
        sendFiles(true);
        /*
         * Send dirty folders
         */
        sendFolders();
    }

    /**
     * Reads all dirty folders once and queues, in one batch, the row changes each pending state
     * calls for plus a finished-transaction mark. The batch is committed in finally, so changes
     * queued before an exception are still written.
     */
    private void sendFolders() throws ForsharedSdkException {
        List<CloudFolder> results = FolderProcessor.getDirtyFolders();
        // Collects every parent whose counts must be recomputed after the commit; the set keeps
        // each parent once.
        final Set<String> parentIds = new HashSet<>(8);
        boolean hasTrash = false;
        BatchOperation operation = new BatchOperation();
        try {
            for (CloudFolder folder : results) {
                String srcId = folder.getSourceId();
                String dstId = folder.getParentId();
                parentIds.add(dstId);
                // valueOf runs outside the per-folder try, so an unknown state string ends the
                // whole loop; the finally block still commits what was queued.
                CloudContract.StateValues state = CloudContract.StateValues.valueOf(folder.getState());
                try {
                    switch (state) {
                        case STATE_POSTING:
                        case STATE_PUTTING: {
                            // New or edited folders only need their transaction closed, with
                            // result 0 and no message.
                            FolderOperations.setTransactionFinished(srcId, dstId, 0, null, operation);
                        }
                        break;
                        case STATE_COPYING: {
                            // For copy and move, the state extra holds the target parent id.
                            String parentId = folder.getStateExtra();
                            CloudFolder cloudFolder = folder.copy();
                            // The copy gets a fresh virtual source id so it does not clash with
                            // the original, which keeps its own row and parent.
                            cloudFolder.setSourceId(CloudFolder.createVirtualSourceId());
                            cloudFolder.setParentId(parentId);
                            FolderOperations.insertFolder(cloudFolder, false, false, false, true, operation);
                            FolderOperations.setTransactionFinished(srcId, dstId, 0, null, operation);
                            parentIds.add(parentId);
                        }
                        break;
                        case STATE_MOVING: {
                            String parentId = folder.getStateExtra();
                            // Loads the target folder and its contents before the move is written,
                            // and both the old and the new parent are recounted.
                            FolderProcessor.getCloudFolderAndSyncContents(parentId);
                            parentIds.add(parentId);
                            CloudFolder cloudFolder = folder.copy();
                            cloudFolder.setParentId(parentId);
                            // The old row is passed next to the changed copy, so the existing
                            // folder is rewritten under its new parent.
                            FolderOperations.updateFolder(cloudFolder, folder, true, false, false, true, operation);
                            FolderOperations.setTransactionFinished(srcId, dstId, 0, null, operation);
                            parentIds.add(dstId);
                        }
                        break;
                        case STATE_DELETING: {
                            // hasTrash makes the commit callback add the trash URI so the trash
                            // view refreshes.
                            if (StringUtils.equals(folder.getStatus(), "trashed")) {
                                hasTrash = true;
                            }
                            // The folder, every folder below its path and every file below its
                            // path are all marked deleted in the same batch.
                            FolderOperations.updateFolderState(folder.getSourceId(), folder.getParentId(), CloudContract.StateValues.STATE_DELETED, operation);
                            FolderOperations.updateChildrenFoldersState(folder.getPath(), CloudContract.StateValues.STATE_DELETED, operation);
                            FolderOperations.updateChildrenFilesState(folder.getPath(), CloudContract.StateValues.STATE_DELETED, operation);
                            // Only a folder that was not already in the trash adds its parent for
                            // recounting.
                            if (!folder.getStatus().equals("trashed")) {
                                parentIds.add(dstId);
                            }
                        }
                        break;
                        case STATE_RESTORING_FROM_TRASH: {
                            hasTrash = true;
                            CloudFolder cloudFolder = folder.copy();
                            // A restore sets the status back to normal, passes no old folder, and
                            // closes the transaction under the copy's parent id.
                            cloudFolder.setStatus("normal");
                            FolderOperations.updateFolder(cloudFolder, null, true, true, true, true, operation);
                            FolderOperations.setTransactionFinished(srcId, cloudFolder.getParentId(), 0, null, operation);
                            if (cloudFolder.getParentId() != null) {
                                parentIds.add(cloudFolder.getParentId());
                            }
                        }
                        break;
                        case STATE_MOVING_TO_TRASH: {
                            hasTrash = true;
                            // Moving to trash needs a known user id; without one, nothing is
                            // queued for this folder.
                            String userId = UserUtils.getUserId();
                            if (!StringUtils.isEmpty(userId)) {
                                CloudFolder cloudFolder = folder.copy();
                                cloudFolder.setStatus("trashed");
                                // Only folders owned by the current user are written as trashed
                                // and have their transaction closed; for others, only the parent
                                // is recounted.
                                if (StringUtils.equals(userId, cloudFolder.getOwnerId())) {
                                    FolderOperations.updateFolder(cloudFolder, folder, true, true, true, true, operation);
                                    FolderOperations.setTransactionFinished(srcId, dstId, 0, null, operation);
                                }
                                parentIds.add(dstId);
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    // Skip the failed folder and go on with the rest
                }
            }
        } finally {
            // A final copy is needed because the lambda can only capture effectively final locals.
            final boolean trashedFinal = hasTrash;
            // The callback gets the batch's URI list; it recounts each collected parent and adds
            // its contents and sub-folder URIs, plus the trash URI when any trash state was
            // handled.
            operation.execute(results1 -> {
                for (String parentId : parentIds) {
                    FolderOperations.fixNumFilesAndChildren(parentId, false);
                    results1.add(ContentsTable.CONTENT_URI(parentId));
                    results1.add(PlayListsTable.FOLDER_SUBFOLDERS_URI(parentId));
                }
                if (trashedFinal) {
                    results1.add(ContentsTable.TRASH_CONTENT_URI());
                }
            });
        }
    }


    /**
     * Closes the file's transaction with result 0 and no message.
     */
    private void updateFile(CloudFile file, BatchOperation operation) throws ForsharedSdkException {
        FileOperations.setTransactionFinished(file, 0, null, operation);
    }

    /**
     * Handles dirty files in rounds: after each round's batch is committed, getDirtyFiles is
     * called again, and the loop ends only when it returns null or an empty list. Each round's
     * writes must therefore clear the dirty state of its files, or the same files come back in the
     * next round.
     */
    private void sendFiles(boolean fromSearch) throws ForsharedSdkException {
        // Broadcasts are collected during all rounds and sent only after the finally block, so
        // none are sent if an exception leaves the method.
        List<Intent> intents = new ArrayList<>();
        final Set<String> parentIds = new HashSet<>(8);
        boolean hasTrash = false;
        // One BatchOperation serves all rounds; execute is called on it at the end of each round.
        BatchOperation operation = new BatchOperation();
        try {
            for (List<CloudFile> list = FileProcessor.getDirtyFiles(fromSearch); list != null && !list.isEmpty(); list = FileProcessor.getDirtyFiles(fromSearch)) {
                for (CloudFile file : list) {
                    String srcId = file.getSourceId();
                    String dstId = file.getParentId();
                    // Empty parent ids are not recorded for recounting.
                    if (!StringUtils.isEmpty(dstId)) {
                        parentIds.add(dstId);
                    }
                    CloudContract.StateValues state = CloudContract.StateValues.valueOf(file.getState());
                    try {
                        switch (state) {
                            case STATE_POSTING:
                            case STATE_PUTTING: {
                                if (fromSearch) {
                                    //Nothing to do
                                } else {
                                    updateFile(file, operation);
                                }
                            }
                            break;
                            case STATE_COPYING: {
                                // The copy keeps the link id and large thumbnail, gets status
                                // normal and the target parent, and is inserted; the original's
                                // transaction is then closed.
                                String parentId = file.getStateExtra();
                                CloudFile cloudFile = file.copy();
                                cloudFile.setParentId(parentId);
                                cloudFile.setLinkSourceId(file.getLinkSourceId());

                                cloudFile.setLargeThumbnail(file.getLargeThumbnail());
                                cloudFile.setStatus("normal");
                                FileOperations.insertFile(cloudFile, true, operation);
                                FileOperations.setTransactionFinished(fromSearch, file.getSourceId(), dstId, 0, null, operation);
                                // For a search file, the old and new ids are stored as a pair and
                                // a broadcast is prepared so listeners can swap the search id for
                                // the new account id.
                                if (file.isFromSearch()) {
                                    SearchInfoHolder.addSourceIdPair(file.getSourceId(), cloudFile.getSourceId());
                                    Intent intent = new Intent(PackageUtils.getPackageName() + INTENT_FILE_ADDED_TO_ACCOUNT);
                                    intent.putExtra(INTENT_PARAM_ORIGINAL_ID, file.getSourceId());
                                    intent.putExtra(INTENT_PARAM_NEW_ID, cloudFile.getSourceId());
                                    intent.putExtra(INTENT_PARENT_ID, parentId);
                                    intents.add(intent);
                                }
                                parentIds.add(parentId);
                            }
                            break;
                            case STATE_MOVING: {
                                String parentId = file.getStateExtra();
                                // Loads the target folder and its contents before the move, and
                                // both parents are recounted.
                                FolderProcessor.getCloudFolderAndSyncContents(parentId);
                                CloudFile cloudFile = file.copy();
                                cloudFile.setParentId(parentId);
                                cloudFile.setLargeThumbnail(file.getLargeThumbnail());
                                // The original is passed next to the changed copy, so the existing
                                // row is rewritten with the new parent.
                                FileOperations.updateFile(file, cloudFile, true, operation);
                                FileOperations.setTransactionFinished(fromSearch, srcId, dstId, 0, null, operation);
                                parentIds.add(parentId);
                                parentIds.add(dstId);
                            }
                            break;
                            case STATE_DELETING: {
                                if (StringUtils.equals(file.getStatus(), "trashed")) {
                                    hasTrash = true;
                                }
                                // A plain delete also goes through trashFile; it only sets
                                // hasTrash when the file was already trashed, while a move to
                                // trash always sets it.
                                trashFile(file, operation);
                                parentIds.add(dstId);
                            }
                            break;
                            case STATE_MOVING_TO_TRASH: {
                                hasTrash = true;
                                trashFile(file, operation);
                                parentIds.add(dstId);
                            }
                            break;
                            case STATE_RESTORING_FROM_TRASH: {
                                hasTrash = true;
                                CloudFile cloudFile = file.copy();
                                cloudFile.setStatus("normal");
                                cloudFile.setLargeThumbnail(file.getLargeThumbnail());
                                FileOperations.updateFile(file, cloudFile, true, operation);
                                // The transaction is closed under the restored copy's parent id.
                                FileOperations.setTransactionFinished(fromSearch, srcId, cloudFile.getParentId(), 0, null, operation);
                                if (cloudFile.getParentId() != null) {
                                    parentIds.add(cloudFile.getParentId());
                                }
                            }
                            break;
                        }
                    } catch (RestStatusCodeException exception) {
                        // A status-code error affects only this file. The message is shown as a
                        // toast. A 404 queues removal of the local row; any other code closes the
                        // transaction with a result derived from the code, and a failed put also
                        // queues a fresh fetch of the file. Other exceptions are not caught here
                        // and end the rounds.
                        int statusCode = exception.getStatusCode();
                        String message = exception.getMessage();
                        showToast(message);
                        if (statusCode == 404) {
                            deleteItem(file.getParentId(), file.getSourceId(), true, operation);
                        } else {
                            if (state == CloudContract.StateValues.STATE_PUTTING) {
                                SyncService.getFile(file.getSourceId(), false);
                            }
                            FileOperations.setTransactionFinished(file,
                                    TransactionUtils.resolveTransactionResult(statusCode), message, operation);
                        }
                    }
                }
                // Commits this round, then recounts every parent collected so far; parentIds is
                // never cleared, so parents from earlier rounds are recounted again.
                operation.execute(results -> {
                    for (String parentId : parentIds) {
                        FolderOperations.fixNumFilesAndChildren(parentId, fromSearch);
                    }
                });
            }
        } finally {
            // The trash view is notified once at the end, even when an exception stops the rounds.
            if (hasTrash) {
                NotifyChangeController.getInstance().notifyChange(ContentsTable.TRASH_CONTENT_URI());
            }
        }
        for (Intent intent : intents) {
            BroadcastManager.sendLocalBroadcast(intent);
        }
    }

    /**
     * Writes the file as trashed, clears its link id, keeps the large thumbnail, then closes the
     * transaction with result 0.
     */
    private void trashFile(CloudFile file, BatchOperation operation) throws ForsharedSdkException {
        CloudFile cloudFile = file.copy();
        cloudFile.setStatus("trashed");
        cloudFile.setLargeThumbnail(file.getLargeThumbnail());
        cloudFile.setLinkSourceId(null);
        FileOperations.updateFile(file, cloudFile, true, operation);
        FileOperations.setTransactionFinished(file, 0, null, operation);
    }

    /**
     * Sets up auto-update, checks for an update, then pulls the server settings through Api.
     */
    private void getSettings() throws ForsharedSdkException {
        PropertiesUtils.initAutoUpdate();
        PropertiesUtils.checkForUpdate(true);
        Api.getInstance().updateSettings();
    }

    /**
     * Fills a folder that exists locally. When a server folder with the same name exists under the
     * same parent, it loads that folder's sub-folders and files, removes the local row, maps the
     * local id to the server id, and moves the local files under the server folder. Then it scans
     * the path (the server folder's path when one was found) and passes the lists to
     * LocalFilesOperation.
     */
    private void getLocalFolderContents(String sourceId, boolean isFromSearch) throws ForsharedSdkException {
        CloudFolder cloudFolder = FolderProcessor.getCloudFolder(sourceId, false);
        if (cloudFolder == null) {
            return;
        }
        String path = cloudFolder.getPath();
        CloudFolder destFolder = null;
        // The name lookup runs only when the folder's own id is not a local file id; otherwise
        // destFolder stays null.
        if (!LocalFileUtils.isLocalFileId(cloudFolder.getSourceId())) {
            destFolder = FolderProcessor.getCloudFolderByName(cloudFolder.getParentId(), cloudFolder.getName());
        }
        // Both lists start empty, so without a server folder only the local scan supplies
        // contents.
        List<CloudFolder> folders = new ArrayList<>();
        List<CloudFile> files = new ArrayList<>();
        if (destFolder != null) {
            path = destFolder.getPath();
            folders = SyncOperations.getFolders(destFolder.getSourceId(), isFromSearch);
            files = SyncOperations.getFiles(destFolder.getSourceId(), isFromSearch);
            FolderProcessor.deleteFolder(cloudFolder);
            LocalFileUtils.addServerSourceIdForLocalFile(sourceId, destFolder.getSourceId());
            List<CloudFile> localFiles = FileProcessor.listFilesOfFolder(sourceId);
            for (CloudFile file : localFiles) {
                file.setParentId(destFolder.getSourceId());
            }
            FileProcessor.updateFiles(localFiles, false, true, false);
        }
        // A folder with no path is not scanned.
        if (!StringUtils.isEmpty(path)) {
            LocalFilesOperation.getLocalContents(path, folders, files);
        }
    }

    /**
     * Slashes in the category name are replaced because the name is appended to the parent path
     * with "/" as separator: "Rock/Pop" under "/Categories" gets the name "Rock - Pop" and the
     * path "/Categories/Rock - Pop".
     */
    private CloudFolder categoryToCloudFolder(CloudFolder parent, Category category) {
        CloudFolder folder = new CloudFolder();
        folder.setSourceId(CloudObject.createCloudCategorySourceId(category.Uid));
        folder.setParentId(parent.getSourceId());
        String categoryName = category.Name.replace("/", " - ");
        folder.setName(categoryName);
        folder.setPath(parent.getPath() + "/" + categoryName);
        // The folder link holds the full image URI built by the wrapper, and the category total is
        // stored as the child count.
        folder.setFolderLink(MelriToWrapper.getInstance().getImageUri(category.Image).toString());
        folder.setNumChildren(category.Total);
        return folder;
    }

    /**
     * Returns null, not an empty list, when the parent row is missing; every caller checks for
     * null.
     */
    private List<CloudFolder> categoriesToCloudFolders(String parentId, Category[] categories) {
        CloudFolder parentFolder = FolderProcessor.getCloudFolder(parentId, false);
        if (parentFolder != null) {
            List<CloudFolder> folders = new ArrayList<>(categories.length);
            for (Category category : categories) {
                folders.add(categoryToCloudFolder(parentFolder, category));
            }
            return folders;
        } else {
            return null;
        }
    }

    /**
     * An empty or null radio list changes nothing, so the rows already stored are kept.
     */
    private void updateDeezerTopRadios(Radios radios) {
        if (radios.data != null && radios.data.size() > 0) {
            List<CloudFolder> folders = CloudFolder.fromTopRadios(radios);
            FolderProcessor.updateFolders(folders, false, false, false, true, true, null);
            FolderProcessor.trimFolders(folders, "radio");
            FolderOperations.fixNumFilesAndChildren("radio", false);
        }
    }

    /**
     * Every artist is placed under "top_artists" with the same fixed path, then the parent is
     * trimmed to this list and recounted.
     */
    private void updateDeezerTopArtists(Artists artists) {
        if (!ArrayUtils.isEmpty(artists.data)) {
            List<CloudFolder> folders = new ArrayList<>(artists.data.size());
            for (Artist artist : artists.data) {
                folders.add(CloudFolder.fromArtist(artist, "top_artists", "/Categories/Top playlists"));
            }
            FolderProcessor.updateFolders(folders, true, false);
            FolderProcessor.trimFolders(folders, "top_artists");
            FolderOperations.fixNumFilesAndChildren("top_artists", false);
        }
    }

    /**
     * Albums are written to the search or user table as the flag says, the parent is trimmed to
     * the new list, and its counts are fixed; an empty list changes nothing.
     */
    private void updateDeezerAlbums(Albums albums, String parentId, boolean isFromSearch) {
        if (!ArrayUtils.isEmpty(albums.data)) {
            List<CloudFolder> folders = CloudFolder.fromDzAlbums(albums, parentId, isFromSearch);
            FolderProcessor.updateFolders(folders, isFromSearch, false, true, false, false, null);
            FolderProcessor.trimFolders(folders, parentId);
            FolderOperations.fixNumFilesAndChildren(parentId, isFromSearch);
        }
    }

    /**
     * Same steps as the album update, applied to playlists.
     */
    private void updateDeezerPlaylists(Playlists playlists, String parentId, boolean isFromSearch) {
        if (!ArrayUtils.isEmpty(playlists.data)) {
            List<CloudFolder> folders = CloudFolder.fromDzPlaylists(playlists, parentId, isFromSearch);
            FolderProcessor.updateFolders(folders, isFromSearch, false, true, false, false, null);
            FolderProcessor.trimFolders(folders, parentId);
            FolderOperations.fixNumFilesAndChildren(parentId, isFromSearch);
        }
    }

    /**
     * Tracks are written only when the parent row exists. The folder's id, name and link go to
     * every track, and the folder's own from-search flag sets the tracks' origin.
     */
    private void updateDeezerTracks(Tracks tracks, String parentId, boolean isFromSearch) {
        if (!ArrayUtils.isEmpty(tracks.data)) {
            CloudFolder folder = FolderProcessor.getCloudFolder(parentId, isFromSearch, false);
            if (folder != null) {
                String link = folder.getFolderLink();
                List<CloudFile> files = CloudFile.fromDzTracks(tracks, null, folder.getSourceId(), folder.getName(), link, folder.isFromSearch());
                FileProcessor.updateFiles(files, isFromSearch, true, false, false, isFromSearch);
            }
        }
    }

    /**
     * A missing parent row or an empty result from categoriesToCloudFolders leaves the stored
     * folders as they are.
     */
    private void updateCategories(String parentId, Category[] categories) {
        List<CloudFolder> folders = categoriesToCloudFolders(parentId, categories);
        if (folders != null) {
            FolderProcessor.updateFolders(folders, true, false);
            FolderProcessor.trimFolders(folders, parentId);
        }
    }

    /**
     * The parent id is set after conversion because fromFeedEntry receives only the entry.
     */
    private CloudFile feedEntryToCloudFile(CloudFolder parent, Entry entry) {
        CloudFile file = CloudFile.fromFeedEntry(entry);
        file.setParentId(parent.getSourceId());
        return file;
    }

    /**
     * Returns null when the parent row is missing; updateTopHits then writes nothing.
     */
    private List<CloudFile> feedEntriesToCloudFiles(String parentId, Entry[] entries) {
        CloudFolder parentFolder = FolderProcessor.getCloudFolder(parentId, false);
        if (parentFolder != null) {
            List<CloudFile> files = new ArrayList<>(entries.length);
            for (Entry entry : entries) {
                files.add(feedEntryToCloudFile(parentFolder, entry));
            }
            return files;
        } else {
            return null;
        }
    }

    /**
     * An empty feed or a missing parent row leaves the stored files unchanged.
     */
    private void updateTopHits(String parentId, Feed feed) {
        Entry[] entries = feed.entry;
        if (!ArrayUtils.isEmpty(entries)) {
            List<CloudFile> files = feedEntriesToCloudFiles(parentId, entries);
            if (!ArrayUtils.isEmpty(files)) {
                FileProcessor.updateFiles(files, false, true, false);
            }
        }
    }

    /**
     * Playlist folders are stored with status temporary. The like count goes into position and the
     * track total into the file count, while categories store their total as the child count.
     */
    private CloudFolder playlistToCloudFolder(CloudFolder parent, Playlist playlist) {
        CloudFolder folder = new CloudFolder();
        folder.setStatus("temporary");
        folder.setSourceId(CloudFolder.createCloudPlaylistSourceId(playlist.Uid));
        folder.setParentId(parent.getSourceId());
        folder.setName(playlist.Name);
        folder.setPath(parent.getPath() + "/" + playlist.Name);
        folder.setFolderLink(playlist.Image);
        folder.setPosition(playlist.Likes);
        folder.setNumFiles(playlist.Total);
        return folder;
    }

    private List<CloudFolder> playlistsToCloudFolders(String parentId, Playlist[] playlists) {
        CloudFolder parentFolder = FolderProcessor.getCloudFolder(parentId, false);
        if (parentFolder != null) {
            List<CloudFolder> folders = new ArrayList<>(playlists.length);
            for (Playlist playlist : playlists) {
                folders.add(playlistToCloudFolder(parentFolder, playlist));
            }
            return folders;
        } else {
            return null;
        }
    }

    /**
     * Writes the playlists under their category and trims the category to them; nothing happens
     * when the parent row is missing.
     */
    private void updateCategory(String parentId, Playlist[] playlists) {
        List<CloudFolder> folders = playlistsToCloudFolders(parentId, playlists);
        if (folders != null) {
            FolderProcessor.updateFolders(folders, true, false);
            FolderProcessor.trimFolders(folders, parentId);
        }
    }

    /**
     * The parent folder's name becomes the album tag of each song.
     */
    private CloudFile songToCloudFile(CloudFolder parent, Song song) {
        CloudFile file = CloudFile.fromGoMSong(song);
        file.setParentId(parent.getSourceId());
        file.getId3().setAlbum(parent.getName());
        return file;
    }

    private List<CloudFile> songsToCloudFiles(String parentId, Song[] songs) {
        CloudFolder parentFolder = FolderProcessor.getCloudFolder(parentId, false);
        if (parentFolder != null) {
            List<CloudFile> files = new ArrayList<>(songs.length);
            for (Song song : songs) {
                files.add(songToCloudFile(parentFolder, song));
            }
            return files;
        } else {
            return null;
        }
    }

    /**
     * A missing parent or an empty song list writes nothing.
     */
    private void updatePlaylist(String parentId, Song[] songs) {
        List<CloudFile> files = songsToCloudFiles(parentId, songs);
        if (!ArrayUtils.isEmpty(files)) {
            FileProcessor.updateFiles(files, false, true, false);
        }
    }

    /**
     * Builds genre folders from each enabled provider, writes the mixed list under "genres", trims
     * the rest and recounts. Deezer genres are also parsed a second way and written on their own
     * before the mixed list.
     */
    private void updateDiscoveryGenres() throws IOException {
        List<CloudFolder> foldersTotal = new ArrayList<>();
        List<CloudFolder> folders1 = new ArrayList<>();
        List<CloudFolder> folders2 = new ArrayList<>();
        if (DiscoveryUtils.isDiscoveryGenreProviderEnabled(DiscoveryUtils.DiscoveryProvider.PLAYO)) {
            List<CloudFolder> folders = categoriesToCloudFolders("genres", MelriToWrapper.getInstance().getGenres());
            if (folders != null) {
                // A missing parent leaves this provider's list empty rather than null.
                folders1 = folders;
            }
        }
        if (DiscoveryUtils.isDiscoveryGenreProviderEnabled(DiscoveryUtils.DiscoveryProvider.DEEZER)) {
            Genres genres = DeezerWrapper.getInstance().findGenres();
            if (genres.data != null && genres.data.size() > 0) {
                folders2 = CloudFolder.fromDzGenres(genres);
                FolderProcessor.updateFolders(CloudFolder.parseGenres(genres), true, false);
            }
        }
        foldersTotal.addAll(folders1);
        foldersTotal.addAll(folders2);
        if (foldersTotal.size() > 0) {
            // Mix the folders of both providers
            Collections.shuffle(foldersTotal);
            FolderProcessor.updateFolders(foldersTotal, true, false);
            FolderProcessor.trimFolders(foldersTotal, "genres");
            FolderOperations.fixNumFilesAndChildren("genres", false);
        }
    }

    /**
     * The first provider is used only when it returns exactly one category, whose content fills
     * "trendings"; its parse and IO errors are swallowed so the Deezer part still runs. The Deezer
     * part asks for up to 100 playlists from offset 0.
     */
    private void updateDiscoveryTopPlaylists() throws IOException {
        List<CloudFolder> foldersTotal = new ArrayList<>();
        List<CloudFolder> folders1 = new ArrayList<>();
        List<CloudFolder> folders2 = new ArrayList<>();
        if (DiscoveryUtils.isDiscoveryPlaylistProviderEnabled(DiscoveryUtils.DiscoveryProvider.PLAYO)) {
            try {
                Category[] categories = MelriToWrapper.getInstance().getTopPlaylists();
                if (categories.length == 1) {
                    List<CloudFolder> folders = playlistsToCloudFolders("trendings", MelriToWrapper.getInstance().getCategoryContent("trendings", categories[0].Uid));
                    if (folders != null) {
                        folders1 = folders;
                    }
                }
            } catch (JsonSyntaxException | IOException e) {
                // malformed or failed response, skip this provider
            }
        }
        if (DiscoveryUtils.isDiscoveryPlaylistProviderEnabled(DiscoveryUtils.DiscoveryProvider.DEEZER)) {
            Playlists playlists = DeezerWrapper.getInstance().findTopPlaylists(0, 100);
            if (playlists.data != null && playlists.data.size() > 0) {
                folders2 = CloudFolder.fromTopPlaylists(playlists);
            }
        }

        foldersTotal.addAll(folders1);
        foldersTotal.addAll(folders2);
        if (foldersTotal.size() > 0) {
            // Mix the folders of both providers
            Collections.shuffle(foldersTotal);
            FolderProcessor.updateFolders(foldersTotal, true, false);
            FolderProcessor.trimFolders(foldersTotal, "trendings");
            FolderOperations.fixNumFilesAndChildren("trendings", false);
        }
    }

    /**
     * Looks the folder up in the search table or the user table and returns with no change when it
     * is missing, or, with isFromSyncDate set, when neither children nor files are stale. Ordinary
     * folders load sub-folders and files from the server; special types call their provider. Only
     * on success are both sync dates set to the same moment, so after an exception the folder
     * stays stale and is fetched again later.
     */
    private void getCloudFolderContents(String sourceId, boolean isFromSearch, boolean isFromSyncDate) throws ForsharedSdkException, IOException {
        CloudFolder cloudFolder;
        if (isFromSearch) {
            cloudFolder = FolderProcessor.getCloudFolder(sourceId, true, false);
        } else {
            cloudFolder = FolderProcessor.getCloudFolder(sourceId);
        }
        if (cloudFolder == null) {
            return;
        }
        if (isFromSyncDate && !FolderProcessor.needUpdateChildren(cloudFolder) && !FolderProcessor.needUpdateFiles(cloudFolder)) {
            return;
        }
        int folderType = CloudFolder.getFolderType(sourceId);
        // FOLDER_TYPE_UNKNOWN means an ordinary cloud folder. The other values select a special
        // provider folder.
        if (folderType == CloudFolder.FOLDER_TYPE_UNKNOWN) {
            SyncOperations.getFolders(sourceId, isFromSyncDate);
            SyncOperations.getFiles(sourceId, isFromSyncDate);
        } else {
            switch (folderType) {
                case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS:
                    updateDiscoveryTopPlaylists();
                    break;
                case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES:
                    updateDiscoveryGenres();
                    break;
                case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS:
                    updateCategories("moods", MelriToWrapper.getInstance().getMoods());
                    break;
                case CloudFolder.FOLDER_TYPE_CLOUD_CATEGORY: {
                    // The category type comes from the folder's own id here, but from the parent's
                    // id for a cloud playlist below.
                    String category = DiscoveryUtils.getDiscoveryCategoryTypeName(DiscoveryUtils.getDiscoveryCategoryType(cloudFolder.getSourceId()));
                    String categoryId = CloudFolder.getCloudCategoryId(cloudFolder.getSourceId());
                    Playlist[] playlists = MelriToWrapper.getInstance().getCategoryContent(category, categoryId);
                    updateCategory(cloudFolder.getSourceId(), playlists);
                }
                break;
                case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST: {
                    String category = DiscoveryUtils.getDiscoveryCategoryTypeName(DiscoveryUtils.getDiscoveryCategoryType(cloudFolder.getParentId()));
                    String playlistId = CloudFolder.getCloudPlaylistId(cloudFolder.getSourceId());
                    Song[] songs = MelriToWrapper.getInstance().getPlayListContent(category, playlistId);
                    updatePlaylist(cloudFolder.getSourceId(), songs);
                }
                break;
                case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_HITS: {
                    Feed feed = ITunesWrapper.getInstance().updateFeed();
                    if (feed != null) {
                        updateTopHits("top_hits", feed);
                    }
                }
                break;
                case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS: {
                    String realId = CloudFolder.getSourceIdFromDeezer(sourceId);
                    // Whole-folder provider fetches in this switch pass offset 0 and limit -1.
                    Tracks tracks = DeezerWrapper.getInstance().getAlbumTracks(realId, 0, -1);
                    updateDeezerTracks(tracks, sourceId, cloudFolder.isFromSearch());
                }
                break;
                case CloudFolder.FOLDER_TYPE_DEEZER_ARTISTS: {
                    String realId = CloudFolder.getSourceIdFromDeezer(sourceId);
                    Albums albums = DeezerWrapper.getInstance().getArtistAlbums(realId, 0, -1);
                    updateDeezerAlbums(albums, sourceId, cloudFolder.isFromSearch());
                }
                break;
                case CloudFolder.FOLDER_TYPE_DEEZER_PLAYLISTS: {
                    getFolderContentsForDeezer(cloudFolder);
                }
                break;
                case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ARTISTS: {
                    Artists artists = DeezerWrapper.getInstance().findTopArtists(0, 100);
                    updateDeezerTopArtists(artists);
                }
                break;
                case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS: {
                    Albums albums = DeezerWrapper.getInstance().findTopAlbums(0, 100);
                    updateDeezerAlbums(albums, sourceId, false);
                }
                break;
                case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO: {
                    // The top radio folder itself lists the radios; a direct child of it lists
                    // that radio's tracks; any other folder of this type gets nothing.
                    if ("radio".equals(cloudFolder.getSourceId())) {
                        Radios radios = DeezerWrapper.getInstance().getTopRadio();
                        updateDeezerTopRadios(radios);
                    } else if ("radio".equals(cloudFolder.getParentId())) {
                        String realId = CloudFolder.getSourceIdFromDeezer(sourceId);
                        Tracks tracks = DeezerWrapper.getInstance().getRadioTracks(realId, 0, -1);
                        updateDeezerTracks(tracks, sourceId, cloudFolder.isFromSearch());
                    }
                }
                break;
                case CloudFolder.FOLDER_TYPE_DEEZER_RADIOS: {
                    // Radio folders under "genres" are skipped; anywhere else, their tracks are
                    // loaded.
                    if (!"genres".equals(cloudFolder.getParentId())) {
                        String realId = CloudFolder.getSourceIdFromDeezer(sourceId);
                        Tracks tracks = DeezerWrapper.getInstance().getRadioTracks(realId, 0, -1);
                        updateDeezerTracks(tracks, sourceId, cloudFolder.isFromSearch());
                    }
                }
                break;
                default: {
                    // An unmatched type throws IllegalArgumentException, which skips the sync-date
                    // update and is not caught by onPerformSync.
                    throw new IllegalArgumentException("Fix me for folder type: " + folderType);
                }
            }
        }
        // Child and file sync dates both get this same timestamp.
        Long now = System.currentTimeMillis();
        FolderProcessor.updateFolderSyncDate(cloudFolder, null, now, now);
    }

    /**
     * An empty id does nothing; local ids go to the local-folder path and all other ids to the
     * cloud path.
     */
    private void getFolderContents(String sourceId, boolean isFromSearch, boolean isFromSyncDate) throws ForsharedSdkException, IOException {
        if (StringUtils.isEmpty(sourceId)) {
            return;
        }
        if (LocalFileUtils.isLocalFileId(sourceId)) {
            getLocalFolderContents(sourceId, isFromSyncDate);
        } else {
            getCloudFolderContents(sourceId, isFromSearch, isFromSyncDate);
        }
    }

    /**
     * Folders not from search that pass isDeezerPlaylist are fetched in full with getDzTracks and
     * written to the user's table. Otherwise, search-result album folders, then search-result
     * playlist folders, repeat the global search for their tracks with the folder id as the only
     * attribute, from offset 0 with limit -1.
     */
    private void getFolderContentsForDeezer(CloudFolder cloudFolder) throws IOException, ForsharedSdkException {
        if (CloudFolder.isDeezerPlaylist(cloudFolder.getSourceId()) && !cloudFolder.isFromSearch()) {
            List<CloudFile> files = getDzTracks(cloudFolder);
            FileProcessor.updateFiles(files, false, true, false);
        } else if (CloudFolder.isDeezerAlbumsSourceId(cloudFolder.getSourceId())) {
            if (cloudFolder.isFromSearch()) {
                getGlobalFilesEx(ZalneLiaCategorySearch.DEEZER_ALBUM_TRACKS,
                        null,
                        cloudFolder.getGlobalQuery(),
                        ArrayUtils.toArrayList(cloudFolder.getSourceId()),
                        0,
                        -1,
                        false);
            }
        } else if (CloudFolder.isDeezerPlaylist(cloudFolder.getSourceId())) {
            if (cloudFolder.isFromSearch()) {
                getGlobalFilesEx(ZalneLiaCategorySearch.DEEZER_PLAYLIST_TRACKS,
                        null,
                        cloudFolder.getGlobalQuery(),
                        ArrayUtils.toArrayList(cloudFolder.getSourceId()),
                        0,
                        -1,
                        false);
            }
        }
    }

    /**
     * Short form: shows the toast and passes no callback.
     */
    private void internalCopyTracks(List<CloudFile> cloudFiles,
                                    List<CloudFile> trgFiles,
                                    boolean isFromSearch,
                                    String destFolderId,
                                    boolean isNewPlaylist) {
        internalCopyTracks(cloudFiles, trgFiles, isFromSearch, destFolderId, isNewPlaylist, true, null);
    }

    /**
     * Skips each source track whose id is already among the target's tracks and counts those for a
     * single "already exists" toast. For the liked-tracks folder it records a like; for any other
     * target it starts a copy of the linked file's cached preview. All row writes share one batch,
     * and its commit callback recounts the target, shows the result toast, runs the caller's
     * callback and requests an upload sync.
     */
    private void internalCopyTracks(List<CloudFile> cloudFiles,
                                    List<CloudFile> trgFiles,
                                    boolean isFromSearch,
                                    String destFolderId,
                                    boolean isNewPlaylist,
                                    boolean showToast,
                                    BatchOperation.OnResultCallback callback) {
        // Wrapping both lists lets the target be searched by source id with get.
        CloudObjectList<CloudFile> src = new CloudObjectList<>(cloudFiles);
        CloudObjectList<CloudFile> trg = new CloudObjectList<>(trgFiles);
        BatchOperation operation = new BatchOperation();
        int count = 0;
        int countExists = 0;
        for (CloudFile file : src.values()) {
            CloudFile find = trg.get(file.getSourceId());
            if (find != null) {
                countExists++;
                continue;
            }
            if (StringUtils.equals(destFolderId, UserUtils.getLikedTracksFolderId())) {
                LikeFileController.getInstance().like(file.getSourceId());
            } else {
                copyFromSearchToUserCache(file.getLinkSourceId());
            }
            // Account tracks are copied through an update on the copy URI, matched by source and
            // parent id. Search tracks are moved under the target, their search request data is
            // reset, and they are inserted as new rows.
            if (!isFromSearch) {
                operation.addUpdate(TracksTable.COPY_URI(destFolderId),
                        null,
                        ContentsTable.SELECTION_BY_SOURCE_ID_AND_PARENT_ID(),
                        new String[]{file.getSourceId(), file.getParentId()});
            } else {
                file.setParentId(destFolderId);
                file.resetGlobalRequestParams();
                FileOperations.insertFile(file, false, operation);
            }
            count++;
        }
        if (countExists > 0 && showToast) {
            // "search_saved" is the library target, so it picks the library wording.
            showToast("search_saved".equals(destFolderId) ? R.string.file_exists_in_library : R.string.file_exists_in_playlist);
        }
        final int copiedTracksCount = count;
        operation.execute(result -> {
            FolderOperations.fixNumFilesAndChildren(destFolderId, false);
            if (showToast) {
                String message;
                if ("search_saved".equals(destFolderId)) {
                    // Examples: copying 3 tracks to the library gives the plural string filled
                    // with 3, and copying 1 gives the single-track string. A new playlist always
                    // shows playlist_saved, whatever the count.
                    message = copiedTracksCount > 1
                            ? PackageUtils.getAppContext().getResources().getQuantityString(R.plurals.tracks_add_to_library,
                            copiedTracksCount,
                            copiedTracksCount)
                            : PackageUtils.getString(R.string.track_add_to_library);
                } else {
                    if (isNewPlaylist) {
                        message = PackageUtils.getAppContext().getString(R.string.playlist_saved);
                    } else {
                        message = copiedTracksCount > 1
                                ? PackageUtils.getAppContext().getResources().getQuantityString(R.plurals.tracks_add_to_playlist,
                                copiedTracksCount,
                                copiedTracksCount)
                                : PackageUtils.getString(R.string.track_add_to_playlist);
                    }
                }
                showToast(message);
            }
            if (callback != null) {
                callback.onResult(result);
            }
            SyncService.requestUploadSync();
        });
    }

    /**
     * Source tracks are read by id from the search or user table. The same ids looked up under the
     * destination form the "already exists" filter.
     */
    private void copyTracks(Collection<String> fileIds,
                            boolean isFromSearch,
                            String destFolderId,
                            boolean isNewPlaylist,
                            boolean showToast,
                            BatchOperation.OnResultCallback callback) {
        List<CloudFile> cloudFiles = FileProcessor.getCloudFiles(fileIds, isFromSearch);
        List<CloudFile> trgFiles = FileProcessor.getCloudFiles(fileIds, destFolderId, false, false);
        internalCopyTracks(cloudFiles, trgFiles, isFromSearch, destFolderId, isNewPlaylist, showToast, callback);
    }

    /**
     * Same as the id-list form, but the tracks come from the selected items, with the default
     * toast and no callback.
     */
    private void copyTracks(SelectedItems selected, boolean isFromSearch, String destFolderId, boolean isNewPlaylist) {
        List<CloudFile> cloudFiles = FileProcessor.getCloudFiles(selected, isFromSearch);
        List<CloudFile> trgFiles = FileProcessor.getCloudFiles(selected.getFileSourceIds(), destFolderId, false, false);
        internalCopyTracks(cloudFiles, trgFiles, isFromSearch, destFolderId, isNewPlaylist);
    }

    /**
     * Refreshes the source playlist if it is stale, then copies all of its tracks. When a
     * sub-folder is asked for and the target is history, an existing folder of that name is only
     * logged and nothing is copied. Otherwise a new sub-folder is made, keeping the playlist's own
     * id when asked and the playlist is from search. Copies into history also add the history URI
     * to the notified URIs.
     */
    private void copyPlayList(String playlistSourceId, String destPlaylistId, boolean createDestSubFolder, boolean keepSubFolderSourceId, boolean showToast) throws IOException, ForsharedSdkException {
        boolean isToHistory = StringUtils.equals(destPlaylistId, "parent_history");
        CloudFolder playlistFolder = FolderProcessor.getCloudFolder(playlistSourceId);
        if (playlistFolder != null) {
            /*
             * Load the full playlist contents before copying
             */
            getFolderContents(playlistSourceId, playlistFolder.isFromSearch(), true);
            List<CloudFile> cloudFiles = FileProcessor.getCloudFilesByParentId(playlistFolder);
            if (!ArrayUtils.isEmpty(cloudFiles)) {
                List<String> fileIds = new ArrayList<>(cloudFiles.size());
                for (CloudFile file : cloudFiles) {
                    fileIds.add(file.getSourceId());
                }
                if (createDestSubFolder) {
                    CloudFolder destFolder = FolderProcessor.getCloudFolderByName(destPlaylistId, playlistFolder.getName());
                    if (destFolder != null && isToHistory) {
                        Log.w(TAG, "Playlist already exists: " + destFolder.getName());
                    } else {
                        destFolder = createNewFolder(destPlaylistId, playlistFolder.getName(), keepSubFolderSourceId && playlistFolder.isFromSearch() ? playlistFolder.getSourceId() : null);
                        copyTracks(fileIds, playlistFolder.isFromSearch(), destFolder.getSourceId(), true, showToast,
                                isToHistory ?
                                        uris -> {
                                            uris.add(HistoryTable.HISTORY_CONTENT_URI());
                                        }
                                        : null);
                    }
                } else {
                    copyTracks(fileIds, playlistFolder.isFromSearch(), destPlaylistId, false, showToast,
                            isToHistory ?
                                    uris -> {
                                        uris.add(HistoryTable.HISTORY_CONTENT_URI());
                                    }
                                    : null);
                }
            }
        }
    }

    /**
     * A trashed folder with the wanted name is restored in place and returned. Any other match
     * replaces the name with makeFolderName and repeats the lookup; makeFolderName always gets the
     * original name, so the loop ends only when it returns a name not yet used. The folder is then
     * created with the given id or a fresh virtual one and read back; failure throws
     * IllegalStateException, which onPerformSync does not catch.
     */
    private CloudFolder createNewFolder(String parentId, String folderName, String folderSourceId) {
        CloudFolder folder;
        String newName = folderName;
        boolean handled;
        do {
            handled = true;
            folder = FolderProcessor.getCloudFolderByName(parentId, newName);
            if (folder != null) {
                handled = false;
                if ("trashed".equals(folder.getStatus())) {
                    folder.setParentId(parentId);
                    folder.setStatus("normal");
                    FolderProcessor.updateFolder(folder, false, false);
                    FolderOperations.fixNumFilesAndChildren(parentId, false);
                    return folder;
                }
                newName = FolderProcessor.makeFolderName(folderName, parentId);
            }
        } while (!handled);
        if (StringUtils.isEmpty(folderSourceId)) {
            folderSourceId = CloudFolder.createVirtualSourceId();
        }
        if (FolderOperations.newFolder(newName, parentId, folderSourceId)) {
            folder = FolderProcessor.getCloudFolder(folderSourceId);
            if (folder != null) {
                return folder;
            }
        }
        throw new IllegalStateException("Fail crete folder: " + folderName);
    }

    /**
     * Empty ids and SoundCloud ids return null without a request; onPerformSync ignores the
     * returned file.
     */
    private CloudFile getFile(String sourceId, boolean isFromSearch) throws ForsharedSdkException {
        if (StringUtils.isEmpty(sourceId)) {
            return null;
        }
        if (CloudObject.isSoundCloudSourceId(sourceId)) {
            return null;
        } else {
            return SyncOperations.getFile(sourceId, isFromSearch);
        }
    }

    /**
     * Repeats the search, each time with one more trailing character removed from the query,
     * merging results and dropping repeated source ids. It stops after five searches, when the
     * shortened query is 3 characters or less, or when there are enough results: at least limit
     * with fillToLimit, otherwise any. Offset and limit stay the same each time. For example,
     * "radiohead" with no hits searches "radiohead", "radiohea", "radiohe", "radioh" and "radio",
     * then stops.
     */
    private List<CloudFile> doGlobalFilesSearchNew(String globalQuery,
                                                   SearchRequestBuilder.CategorySearch mainCategory,
                                                   SearchRequestBuilder.CategorySearchExParam[] categoryAttrs,
                                                   int offset,
                                                   int limit,
                                                   boolean fillToLimit)
            throws ForsharedSdkException {
        // limit also sets the starting size of the result list and the id set.
        List<CloudFile> totalResults = new ArrayList<>(limit);
        Set<String> set = new HashSet<>(limit);
        int count = 0;
        do {
            List<CloudFile> files = SyncOperations.getFilesFromSearch(globalQuery, mainCategory, categoryAttrs, offset, limit);
            if (!ArrayUtils.isEmpty(files)) {
                for (CloudFile file : files) {
                    if (!set.contains(file.getSourceId())) {
                        set.add(file.getSourceId());
                        totalResults.add(file);
                    }
                }
            }
            /*
             * Drop the last character of the query and retry
             */
            if (!StringUtils.isEmpty(globalQuery)) {
                globalQuery = globalQuery.substring(0, globalQuery.length() - 1);
            }
            if (globalQuery.length() <= 3 || ++count >= 5) {
                break;
            }
            int totalSize = totalResults.size();
            boolean expression = fillToLimit ? totalSize < limit : totalSize == 0;
            if (!expression) {
                break;
            }
        } while (true);
        return totalResults;
    }

    /**
     * An empty query or a limit of 0 or less gives an empty list. category is an ordinal into
     * CategorySearch, so a value out of range throws. USER always gives an empty list; other
     * categories fill up to the limit only when the limit is exactly 20.
     */
    private List<CloudFile> getGlobalFiles(int category,
                                           SearchRequestBuilder.CategorySearchExParam[] categoryAttrs,
                                           String query,
                                           int offset,
                                           int limit)
            throws ForsharedSdkException {
        if (StringUtils.isEmpty(query) || limit <= 0) {
            return new ArrayList<>();
        }
        SearchRequestBuilder.CategorySearch searchCategory = SearchRequestBuilder.CategorySearch.values()[category];
        List<CloudFile> results;
        switch (searchCategory) {
            case USER: {
                results = new ArrayList<>();
            }
            break;
            default: {
                boolean fillToLimit = limit == 20;
                results = doGlobalFilesSearchNew(query, searchCategory, categoryAttrs, offset, limit, fillToLimit);
            }
        }
        return results;
    }

    /**
     * A limit of 0 returns an empty list without a request; a null or empty answer also gives an
     * empty list.
     */
    private List<CloudFile> getSoundCloudTracks(String genre, String query, int offset, int limit) {
        if (limit == 0) {
            return new ArrayList<>();
        }
        List<TrackEntity> entities = SoundCloudWrapper.getInstance().findTrack(genre, query, offset, limit);
        if (entities != null && entities.size() > 0) {
            return CloudFile.fromTracks(entities);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The last attribute is the folder id whose tracks are wanted. Only the album-track and
     * playlist-track categories fetch anything. Tracks keep the query and get the folder's name
     * and link when its search row exists. IO errors are logged and give an empty list.
     */
    private List<CloudFile> getDzTracks(ZalneLiaCategorySearch mainCategory, String globalQuery, ArrayList<String> categoryAtts, int offset, int limit) {
        try {
            String categoryAtt = categoryAtts.get(categoryAtts.size() - 1);
            String realId = CloudObject.getSourceIdFromDeezer(categoryAtt);
            Tracks tracks = null;
            switch (mainCategory) {
                case DEEZER_ALBUM_TRACKS: {
                    tracks = DeezerWrapper.getInstance().getAlbumTracks(realId, offset, limit);
                }
                break;
                case DEEZER_PLAYLIST_TRACKS: {
                    tracks = DeezerWrapper.getInstance().getPlaylistTracks(realId, offset, limit);
                }
                break;
            }
            if (tracks != null) {
                CloudFolder folder = FolderProcessor.getCloudFolder(categoryAtt, true, false);
                String link = folder != null ? folder.getFolderLink() : null;
                return CloudFile.fromDzTracks(tracks, globalQuery, categoryAtt, folder != null ? folder.getName() : null, link, true);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Picks playlist, album or artist top tracks from the kind of id, fetching from 0 up to
     * Integer.MAX_VALUE. An id of no matching kind, or an IO error, gives an empty list.
     */
    private List<CloudFile> getDzTracks(CloudFolder cloudFolder) {
        Tracks tracks = null;
        try {
            if (CloudFolder.isDeezerPlaylist(cloudFolder.getSourceId())) {
                String realId = CloudFolder.getSourceIdFromDeezer(cloudFolder.getSourceId());
                if (CloudFolder.isDeezerPlaylistsSourceId(cloudFolder.getSourceId())) {
                    tracks = DeezerWrapper.getInstance().getPlaylistTracks(realId, 0, Integer.MAX_VALUE);
                } else if (CloudFolder.isDeezerAlbumsSourceId(cloudFolder.getSourceId())) {
                    tracks = DeezerWrapper.getInstance().getAlbumTracks(realId, 0, Integer.MAX_VALUE);
                } else if (CloudFolder.isDeezerArtistsSourceId(cloudFolder.getSourceId())) {
                    tracks = DeezerWrapper.getInstance().getArtistTopTracks(realId, 0, Integer.MAX_VALUE);
                }
            }
            if (tracks != null) {
                String link = cloudFolder.getFolderLink();
                return CloudFile.fromDzTracks(tracks, null, cloudFolder.getSourceId(), cloudFolder.getName(), link, cloudFolder.isFromSearch());
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * A limit of 0 or an empty query returns an empty list. Album, artist and playlist searches
     * use the query; artist albums use the first attribute as the artist folder id. No data,
     * another category or an IO error all give an empty list.
     */
    private List<CloudFolder> getDzFolders(ZalneLiaCategorySearch mainCategory, String globalQuery, ArrayList<String> categoryAtts, int offset, int limit) {
        try {
            if (limit == 0 || StringUtils.isEmpty(globalQuery)) {
                return new ArrayList<>();
            }
            switch (mainCategory) {
                case DEEZER_ALBUMS: {
                    Albums albums = DeezerWrapper.getInstance().findAlbums(globalQuery, offset, limit);
                    if (albums.data != null && albums.data.size() > 0) {
                        return CloudFolder.fromDzAlbumsForSearch(albums, globalQuery);
                    }
                }
                break;
                case DEEZER_ARTISTS: {
                    Artists artists = DeezerWrapper.getInstance().findArtists(globalQuery, offset, limit);
                    if (artists.data != null && artists.data.size() > 0) {
                        return CloudFolder.fromDzArtists(artists, globalQuery);
                    }
                }
                break;
                case DEEZER_ARTIST_ALBUMS: {
                    if (!ArrayUtils.isEmpty(categoryAtts)) {
                        String categoryAtt = categoryAtts.get(0);
                        String realId = CloudFolder.getSourceIdFromDeezer(categoryAtt);
                        Albums albums = DeezerWrapper.getInstance().getArtistAlbums(realId, offset, limit);
                        if (albums.data != null && albums.data.size() > 0) {
                            return CloudFolder.fromDzAlbumsForSearch(albums, globalQuery, categoryAtt, ZalneLiaCategorySearch.DEEZER_ARTIST_ALBUMS);
                        }
                    }
                }
                break;
                case DEEZER_PLAYLISTS: {
                    Playlists playlists = DeezerWrapper.getInstance().findPlaylists(globalQuery, offset, limit);
                    if (playlists.data != null && playlists.data.size() > 0) {
                        return CloudFolder.fromDzPlaylistsForSearch(playlists, globalQuery);
                    }
                }
                break;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Feed-entry ids are looked up under "top_hits"; any other id is looked up by source id alone.
     * Unknown ids do nothing.
     */
    private void requestExternalTrack(String sourceId) throws IOException, ForsharedSdkException {
        if (CloudObject.isFeedEntrySourceId(sourceId)) {
            requestFeedEntry(sourceId);
        } else {
            requestOtherTrack(sourceId);
        }

    }

    /**
     * Uses a resolver result already stored for this id when there is one; otherwise it searches
     * with the file's query and stores the ranked results. A match writes its source id and
     * download page as the file's link. sendTrackLoaded is called for the id whether or not a
     * match was found.
     */
    private void procQueryForExternalTrack(CloudFile file) throws IOException, ForsharedSdkException {
        String query = file.getQuery();
        String sourceId = file.getSourceId();
        CloudSourceIdResolver.ResultInfo foundInfo = CloudSourceIdResolver.getResultForSourceId(sourceId);
        if (foundInfo == null) {
            List<CloudFile> foundFiles = getFilesForExternalTrack(query);
            if (foundFiles != null) {
                CloudSourceIdResolver.addResultSourceIds(sourceId, foundFiles);
                foundInfo = CloudSourceIdResolver.getResultForSourceId(sourceId);
            }
        }
        if (foundInfo != null) {
            Log.i(TAG, "Query: " + "\"" + query + "\"" + "; Found: " + foundInfo.toString() + "; SourceId: " + foundInfo.getSourceId());
            FileProcessor.updateLinkSourceId(sourceId, foundInfo.getSourceId(), foundInfo.getDownloadPage());
        } else {
            Log.e(TAG, "Match not found. Query: " + "\"" + query + "\"" + "; SourceId: " + sourceId);
        }
        CloudSourceIdResolver.sendTrackLoaded(sourceId);
    }

    private void requestFeedEntry(String sourceId) throws IOException, ForsharedSdkException {
        CloudFile file = FileProcessor.getCloudFile("top_hits", sourceId);
        if (file != null) {
            procQueryForExternalTrack(file);
        }
    }

    private void requestOtherTrack(String sourceId) throws IOException, ForsharedSdkException {
        CloudFile file = FileProcessor.getCloudFile(sourceId);
        if (file != null) {
            procQueryForExternalTrack(file);
        }
    }

    /**
     * Searches music for the query, offset 0, up to 10 results. It keeps results whose lower-cased
     * description contains the title part and, if present, the artist part; if none pass, all
     * results are kept. With more than one result, each is scored, penalised by calcTrackRate and
     * sorted highest first. Returns null when the search gives nothing.
     */
    private List<CloudFile> getFilesForExternalTrack(String query) throws IOException, ForsharedSdkException {
        Log.i(TAG, "Request query: " + query);
        List<CloudFile> cloudFiles = requestGlobalFiles(
                SearchRequestBuilder.CategorySearch.MUSIC.ordinal(),
                null,
                query,
                0,
                10,
                false);
        if (ArrayUtils.isEmpty(cloudFiles)) {
            Log.w(TAG, "Match not found: " + query);
            GoogleAnalyticsUtils.getInstance().eventAction("Search", "Track not found");
            return null;
        } else {
            String parsedArtistQuery;
            String parsedTitleQuery = query;
            // Text before the first " - " is the artist and the text after it is the title. "Daft
            // Punk - One More Time" gives artist "daft punk" and title "one more time"; with no
            // separator, the whole query is the title and the artist is empty.
            if (query.contains(" - ")) {
                String[] words = TextUtils.split(query, " - ");
                parsedArtistQuery = words[0].toLowerCase();
                parsedTitleQuery = words[1].toLowerCase();
            } else {
                parsedArtistQuery = "";
                parsedTitleQuery = query.toLowerCase();
            }
            List<CloudFile> exactFiles = new ArrayList<>(cloudFiles.size());
            for (CloudFile file : cloudFiles) {
                String description = file.getDescription().toLowerCase();
                boolean titleMatch = !StringUtils.isEmpty(parsedTitleQuery) && description.contains(parsedTitleQuery);
                if (!titleMatch) {
                    Log.d(TAG, "Skip result by title: " + description + " [" + file.getSourceId() + "]");
                    continue;
                }
                if (!StringUtils.isEmpty(parsedArtistQuery) && !description.contains(parsedArtistQuery)) {
                    Log.d(TAG, "Skip result by artist: " + description + " [" + file.getSourceId() + "]");
                    continue;
                }
                Log.i(TAG, "Add result: " + description + " [" + file.getSourceId() + "]");
                exactFiles.add(file);
            }
            if (exactFiles.isEmpty()) {
                Log.w(TAG, "Exact match not found: " + query);
                exactFiles.addAll(cloudFiles);
            }
            if (exactFiles.isEmpty()) {
                Log.w(TAG, "Match not found: " + query);
                GoogleAnalyticsUtils.getInstance().eventAction("Search", "Track not found");
                return null;
            }
            if (exactFiles.size() == 1) {
                return exactFiles;
            }
            // The highest raw index is the base for scaling; it stays 0 when every index is 0.
            int max = 0;
            for (CloudFile file : exactFiles) {
                if (file.globalIndex > max) {
                    max = file.globalIndex;
                }
            }
            for (CloudFile file : exactFiles) {
                // Ids that pass isTeltaVikProvider get a fixed 90. Others are scaled against the
                // highest index, so with a highest of 40 a file at 30 becomes 30*100/40 = 75.
                // Files with index 0 get 80.
                if (CloudObject.isTeltaVikProvider(file.getSourceId())) {
                    file.globalIndex = 90;
                } else if (file.globalIndex > 0 && max > 0) {
                    file.globalIndex = Math.round(file.globalIndex * 100 / max);
                } else {
                    file.globalIndex = 80;
                }
                calcTrackRate(file, parsedTitleQuery, parsedArtistQuery);
            }
            // The comparator subtracts o1 from o2, so higher scores come first.
            Collections.sort(exactFiles, (o1, o2) -> o2.globalIndex - o1.globalIndex);
            return exactFiles;
        }
    }

    /**
     * Penalties on globalIndex: length not above 30 or above 600 (10*60) costs 50; "cover",
     * "acoustic" and "live" in the description cost 10, 20 and 30. A title part missing from the
     * tags' "artist - title" costs 50, and a missing artist part costs 30. Words match as
     * substrings. For example, a file scored 75 with length 240 and "live" in its description,
     * whose tags contain both parts, ends at 45.
     */
    private static void calcTrackRate(CloudFile file, String parsedTitleQuery, String parsedArtistQuery) {
        int duration = file.getId3().getLength();
        if (!(duration > 30 && duration <= 10 * 60)) {
            //penalize very short or very long tracks
            file.globalIndex -= 50;
        }
        String description = file.getDescription().toLowerCase();
        boolean isCover = description.contains("cover");
        if (isCover) {
            file.globalIndex -= 10;
        }
        boolean isAcoustic = description.contains("acoustic");
        if (isAcoustic) {
            file.globalIndex -= 20;
        }
        boolean isLive = description.contains("live");
        if (isLive) {
            file.globalIndex -= 30;
        }
        String title = file.getId3().getTitle();
        description = (file.getId3().getArtist() + " - " + title).toLowerCase();
        if (!description.contains(parsedTitleQuery)) {
            file.globalIndex -= 50;
        }
        if (!StringUtils.isEmpty(parsedArtistQuery) && !description.contains(parsedArtistQuery)) {
            file.globalIndex -= 30;
        }
    }

    /**
     * Merges the per-source result lists with rateShuffle and stamps every file with one fresh
     * request UUID, the category ordinal and the query. Files without a parent are placed under
     * "search_files". Empty results give an empty list.
     */
    private List<CloudFile> requestGlobalFiles(int category,
                                               SearchRequestBuilder.CategorySearchExParam[] categoryAttrs,
                                               String globalQuery,
                                               int globalOffset,
                                               int fileCount,
                                               boolean fillToLimit) {
        List<List<CloudFile>> results = GlobalFilesController.getSearchCloudFiles(category,
                categoryAttrs,
                globalQuery,
                globalOffset,
                fileCount,
                fillToLimit);
        if (!results.isEmpty()) {
            List<CloudFile> totalResult = MusicShuffleProcessor.rateShuffle(results);
            if (!totalResult.isEmpty()) {
                String globalUuid = UUID.randomUUID().toString();
                for (CloudFile file : totalResult) {
                    file.globalRequestUuid = globalUuid;
                    file.globalCategory = category;
                    file.globalQuery = globalQuery;
                    if (StringUtils.isEmpty(file.getParentId())) {
                        file.setParentId("search_files");
                    }
                }
                return totalResult;
            }
        }
        return new ArrayList<>();
    }

    /**
     * A null attribute list gives an empty list. Otherwise the files are stamped like
     * requestGlobalFiles, but their parent stays the folder id set when they were built.
     */
    private List<CloudFile> requestDzFiles(ZalneLiaCategorySearch globalCategory,
                                           String globalQuery,
                                           ArrayList<String> categoryAtts,
                                           int globalOffset,
                                           int fileCount) {
        if (categoryAtts != null) {
            List<CloudFile> totalResult = getDzTracks(globalCategory, globalQuery, categoryAtts, globalOffset, fileCount);
            if (!ArrayUtils.isEmpty(totalResult)) {
                String globalUuid = UUID.randomUUID().toString();
                for (CloudFile file : totalResult) {
                    file.globalRequestUuid = globalUuid;
                    file.globalCategory = globalCategory.ordinal();
                    file.globalQuery = globalQuery;
                }
                return totalResult;
            }
        }
        return new ArrayList<>();
    }

    private List<CloudFolder> requestDzFolders(ZalneLiaCategorySearch globalCategory,
                                               String globalQuery,
                                               ArrayList<String> categoryAtts,
                                               int globalOffset,
                                               int fileCount) {
        return getDzFolders(globalCategory, globalQuery, categoryAtts, globalOffset, fileCount);
    }

    /**
     * Local results share a request id made from "local" and the query's hashCode, so repeating a
     * query gives the same id.
     */
    private void makeLocalSearchTracks(List<CloudFile> result, String query) {
        String localUuid = "local" + query.hashCode();
        ArrayUtils.forEach(result, o -> {
            o.globalQuery = query;
            o.globalRequestUuid = localUuid;
            o.globalCategory = SearchRequestBuilder.CategorySearch.MUSIC.ordinal();
        });
    }

    /**
     * Searches the device's files and the user's playlists, writing matches as search rows in four
     * groups: tracks by title or query, artist folders, album folders, and matching playlists.
     * Each group works on copies, so the local rows stay unchanged. Returns true when any group
     * found something.
     */
    private boolean getLocalContents(String query) {
        // An AtomicBoolean is used because the playlist lambda must set the flag, and lambdas can
        // only capture effectively final locals.
        AtomicBoolean found = new AtomicBoolean(false);
        List<CloudFile> local = FileProcessor.getLocalFiles();
        ArrayUtils.forEach(local, CloudFile::getId3);
        //Search by title
        List<CloudFile> directList = ArrayUtils.convert(ArrayUtils.filteredArray(local,
                o -> o.hasQuery(query)),
                CloudFile::copy);
        makeLocalSearchTracks(directList, query);
        found.set(!directList.isEmpty());
        FileProcessor.updateFiles(directList, true, false, false, false, true);
        //Search by artist
        List<CloudFile> artistSrcList = ArrayUtils.convert(ArrayUtils.filteredArray(local,
                o -> StrUtils.contains(o.getId3().getArtist(), query)),
                CloudFile::copy);
        makeLocalSearchTracks(artistSrcList, query);
        Map<String, CloudFolder> artistCloudList = new HashMap<>(artistSrcList.size());
        ArrayUtils.forEach(artistSrcList, cloudFile -> {
            // Tracks of the same artist share one folder: when fromLocalSearch yields an id
            // already in the map, the stored folder is reused, and each track raises its file
            // count by one. Three tracks by one artist therefore add 3 to one folder.
            CloudFolder folder = CloudFolder.fromLocalSearch(cloudFile, ZalneLiaCategorySearch.DEEZER_ARTISTS, query);
            boolean contains = artistCloudList.containsKey(folder.getSourceId());
            if (contains) {
                folder = artistCloudList.get(folder.getSourceId());
            }
            folder.setNumFiles(folder.getNumFiles() + 1);
            cloudFile.setParentId(folder.getSourceId());
            cloudFile.globalCategory = ZalneLiaCategorySearch.DEEZER_ARTISTS.ordinal();
            if (!contains) {
                artistCloudList.put(folder.getSourceId(), folder);
            }
        });
        FileProcessor.updateFiles(artistSrcList, true, false, false, false, true);
        if (!found.get()) {
            found.set(!artistCloudList.isEmpty());
        }
        FolderProcessor.updateFolders(artistCloudList.values(), true, false, true, false, false, null);
        //Search by album
        List<CloudFile> albumSrcList = ArrayUtils.convert(ArrayUtils.filteredArray(local,
                o -> StrUtils.contains(o.getId3().getAlbum(), query)),
                CloudFile::copy);
        makeLocalSearchTracks(albumSrcList, query);
        Map<String, CloudFolder> albumCloudList = new HashMap<>(albumSrcList.size());
        ArrayUtils.forEach(albumSrcList, cloudFile -> {
            // Same grouping as for artists, keyed by the album folder id.
            CloudFolder folder = CloudFolder.fromLocalSearch(cloudFile, ZalneLiaCategorySearch.DEEZER_ALBUMS, query);
            boolean contains = albumCloudList.containsKey(folder.getSourceId());
            if (contains) {
                folder = albumCloudList.get(folder.getSourceId());
            }
            folder.setNumFiles(folder.getNumFiles() + 1);
            cloudFile.setParentId(folder.getSourceId());
            cloudFile.globalCategory = ZalneLiaCategorySearch.DEEZER_ALBUMS.ordinal();
            if (!contains) {
                albumCloudList.put(folder.getSourceId(), folder);
            }
        });
        FileProcessor.updateFiles(albumSrcList, true, false, false, false, true);
        if (!found.get()) {
            found.set(!albumCloudList.isEmpty());
        }
        FolderProcessor.updateFolders(albumCloudList.values(), true, false, true, false, false, null);
        //Search by playlist
        List<CloudFolder> folders = FolderProcessor.getCloudFoldersByParentId(UserUtils.getUserPlaylistsFolderId());
        List<CloudFolder> listCloudList = new ArrayList<>(folders.size());
        ArrayUtils.forEach(folders, folder -> {
            List<CloudFile> files = FileProcessor.getCloudFilesByParentId(folder);
            // A playlist matches by its name or by any of its tracks. Only matching tracks are
            // copied under the result folder, so a name-only match gives a result folder with no
            // tracks.
            boolean matches = StrUtils.contains(folder.getName(), query) ||
                    ArrayUtils.check(files, o -> o.hasQuery(query));
            if (matches) {
                CloudFolder resultFolder = CloudFolder.fromLocalPlaylistAsSearch(folder, query);
                // Stores the link from the result folder id to the real playlist id.
                LocalFileUtils.saveLocalSearchSourceId(resultFolder.getSourceId(), folder.getSourceId());
                List<CloudFile> listlist = ArrayUtils.convert(ArrayUtils.filteredArray(files, o -> o.hasQuery(query)), CloudFile::copy);
                makeLocalSearchTracks(listlist, query);
                ArrayUtils.forEach(listlist, cloudFile -> {
                    cloudFile.setParentId(resultFolder.getSourceId());
                    cloudFile.globalCategory = resultFolder.getGlobalCategory();
                    cloudFile.setTmpName(resultFolder.getName());
                });
                FileProcessor.updateFiles(listlist, true, false, false, false, true);
                if (!found.get()) {
                    found.set(true);
                }
                listCloudList.add(resultFolder);
            }
        });
        FolderProcessor.updateFolders(listCloudList, true, false, true, false, false, null);
        return found.get();
    }

    /**
     * Runs one search per category and writes the results to the search tables. GLOBAL searches
     * locally, then starts four separate threads for MUSIC and three Deezer categories. When
     * nothing local was found and this call produced no files or folders, it calls itself with the
     * last word removed; once one word is left, it notifies the search URIs. For GLOBAL this
     * happens every time, so each shorter query starts four more threads.
     */
    private void getGlobalFilesEx(ZalneLiaCategorySearch globalCategory,
                                  SearchRequestBuilder.CategorySearchExParam[] categoryAttrs,
                                  String globalQuery,
                                  ArrayList<String> categoryAtts,
                                  int globalOffset,
                                  int fileCount,
                                  boolean fillToLimit)
            throws ForsharedSdkException, IOException {
        boolean localFound = false;
        Log.i(TAG, "Global search: ", globalQuery);
        GoogleAnalyticsUtils.getInstance().eventAction("Search", "Request");
        List<CloudFile> totalResult = null;
        List<CloudFolder> totalFolders = null;
        switch (globalCategory) {
            case DEEZER_ALBUM_TRACKS:
            case DEEZER_PLAYLIST_TRACKS: {
                totalResult = requestDzFiles(globalCategory, globalQuery, categoryAtts, globalOffset, fileCount);
                FileProcessor.updateFiles(totalResult, true, false, false);
                if (!ArrayUtils.isEmpty(categoryAtts)) {
                    String categoryAtt = categoryAtts.get(categoryAtts.size() - 1);
                    if (!StringUtils.isEmpty(categoryAtt)) {
                        CloudFolder folder = FolderProcessor.getCloudFolder(categoryAtt, true, false);
                        if (folder != null) {
                            if (folder.getNumFiles() == 0) {
                                // The count is written only when the stored one is 0, so a known
                                // total is not replaced by the size of one page.
                                folder.setNumFiles(totalResult.size());
                                FolderProcessor.updateFolderNumFiles(categoryAtt, folder.getNumFiles(), true);
                            }
                        }
                    }
                }
            }
            break;
            case DEEZER_ALBUMS:
            case DEEZER_ARTISTS:
            case DEEZER_PLAYLISTS:
            case DEEZER_ARTIST_ALBUMS: {
                totalFolders = requestDzFolders(globalCategory, globalQuery, categoryAtts, globalOffset, fileCount);
                FolderProcessor.updateFolders(totalFolders, true, false, true, false, false, null);
                if (!ArrayUtils.isEmpty(categoryAtts)) {
                    String categoryAtt = categoryAtts.get(0);
                    if (!StringUtils.isEmpty(categoryAtt)) {
                        CloudFolder folder = FolderProcessor.getCloudFolder(categoryAtt, true, false);
                        if (folder != null) {
                            if (folder.getNumChildren() == 0) {
                                // Same rule for the child count of the artist or search folder.
                                folder.setNumChildren(totalFolders.size());
                                FolderProcessor.updateFolderNumChildren(categoryAtt, folder.getNumChildren(), true);
                            }
                        }
                    }
                }
            }
            break;
            case MUSIC: {
                totalResult = requestGlobalFiles(
                        SearchRequestBuilder.CategorySearch.MUSIC.ordinal(),
                        categoryAttrs,
                        globalQuery,
                        globalOffset,
                        fileCount,
                        fillToLimit);
                FileProcessor.updateFiles(totalResult, true, false, false);
            }
            break;
            case GLOBAL: {
                localFound = getLocalContents(globalQuery);
                /*
                 * Run each request in its own thread, errors are logged
                 */
                com.zalnelia.executor.Executor.runAsyncThread(() -> {
                    getGlobalFilesSafe(ZalneLiaCategorySearch.MUSIC, categoryAttrs, globalQuery, categoryAtts, globalOffset, fileCount, fillToLimit);
                });
                com.zalnelia.executor.Executor.runAsyncThread(() -> {
                    getGlobalFilesSafe(ZalneLiaCategorySearch.DEEZER_ARTISTS, categoryAttrs, globalQuery, categoryAtts, globalOffset, fileCount, fillToLimit);
                });
                com.zalnelia.executor.Executor.runAsyncThread(() -> {
                    getGlobalFilesSafe(ZalneLiaCategorySearch.DEEZER_ALBUMS, categoryAttrs, globalQuery, categoryAtts, globalOffset, fileCount, fillToLimit);
                });
                com.zalnelia.executor.Executor.runAsyncThread(() -> {
                    getGlobalFilesSafe(ZalneLiaCategorySearch.DEEZER_PLAYLISTS, categoryAttrs, globalQuery, categoryAtts, globalOffset, fileCount, fillToLimit);
                });
            }
            break;
            default:
                break;
        }
        if (!localFound) {
            if (ArrayUtils.isEmpty(totalResult) && ArrayUtils.isEmpty(totalFolders)) {
                // Example: "daft punk live" with no results tries "daft punk", then "daft"; a
                // one-word query with no results only notifies the three search URIs so observers
                // refresh.
                String[] es = globalQuery.split("\\s+");
                if (es.length > 1) {
                    getGlobalFilesEx(globalCategory, categoryAttrs, TextUtils.join(" ", Arrays.copyOf(es, es.length - 1)), categoryAtts, globalOffset, fileCount, fillToLimit);
                } else {
                    NotifyChangeController.getInstance().notifyChange(SearchTable.CONTENT_SEARCH_CATEGORY_URI());
                    NotifyChangeController.getInstance().notifyChange(SearchTable.CONTENT_SEARCH_URI());
                    NotifyChangeController.getInstance().notifyChange(SearchTable.CONTENT_GLOBAL_SEARCH_URI());
                }
            }
        }
    }

    /**
     * Used by the GLOBAL threads; any exception is logged, so one failing source does not affect
     * the others.
     */
    private void getGlobalFilesSafe(ZalneLiaCategorySearch globalCategory,
                                    SearchRequestBuilder.CategorySearchExParam[] categoryAttrs,
                                    String globalQuery,
                                    ArrayList<String> categoryAtts,
                                    int globalOffset,
                                    int fileCount,
                                    boolean fillToLimit) {
        try {
            getGlobalFilesEx(globalCategory,
                    categoryAttrs,
                    globalQuery,
                    categoryAtts,
                    globalOffset,
                    fileCount,
                    fillToLimit);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Requests files similar to srcId, sending paging values and the previous history hash. The
     * returned hash becomes each file's request id, and files are numbered from offset, so offset
     * 20 numbers them 20, 21, and so on. The results go to the search table, then the alike URI is
     * notified and the new hash and category id are broadcast locally.
     */
    private void getAlikeFiles(String srcId, String parentId, String historyHash, int offset, int limit) throws ForsharedSdkException {
        Sdk4AlikeFiles info = Api.getInstance().search().alike(srcId, offset, limit, historyHash);
        String newHash = info.getHistoryHash();
        List<CloudFile> files = CloudFile.from4shFiles(info.getFiles(), true);
        int index = offset;
        for (CloudFile file : files) {
            file.globalRequestUuid = newHash;
            // CATEGORY_FILES_ALIKE marks these results as similar files, not a category search.
            file.globalCategory = SearchTable.CATEGORY_FILES_ALIKE;
            file.globalQuery = srcId;
            file.globalIndex = index++;
        }
        FileProcessor.updateFiles(files, true, false, false);
        NotifyChangeController.getInstance().notifyChange(SearchTable.CONTENT_ALIKE_FILES_URI());
        Intent intent = new Intent(PackageUtils.getPackageName() + INTENT_ALIKE_HASH);
        intent.putExtra(INTENT_PARAM_ALIKE_HASH, newHash);
        intent.putExtra(INTENT_PARAM_CATEGORY_ID, parentId);
        LocalBroadcastManager.getInstance(PackageUtils.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Sets status normal on the selected file and folder rows in one batch and commits it with no
     * callback. It then runs the upload of dirty account files and of folders, so the restored
     * rows are handled in the same call.
     */
    private void instantRestore(SelectedItems selected) throws ForsharedSdkException {
        BatchOperation operation = new BatchOperation();
        if (!selected.getFileItems().isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("status", "normal");
            for (SelectedItems.ItemInfo itemInfo : selected.getFileItems()) {
                operation.addUpdate(TracksTable.CONTENT_URI(false), values, ContentsTable.SELECTION_BY_SOURCE_ID_AND_PARENT_ID(), new String[]{itemInfo.getSourceId(), itemInfo.getParentId()});
            }
        }
        if (!selected.getFolderItems().isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("status", "normal");
            for (SelectedItems.ItemInfo itemInfo : selected.getFolderItems()) {
                operation.addUpdate(PlayListsTable.CONTENT_URI(), values, ContentsTable.SELECTION_BY_SOURCE_ID_AND_PARENT_ID(), new String[]{itemInfo.getSourceId(), itemInfo.getParentId()});
            }
        }
        operation.execute(null);
        sendFiles(false);
        sendFolders();
    }

    /**
     * Deletes every selected file and folder in one batch; after the commit, each parent is
     * recounted.
     */
    private void deleteItems(SelectedItems selected) {
        BatchOperation operation = new BatchOperation();
        final Set<String> parentIds = new HashSet<>(8);
        for (SelectedItems.ItemInfo itemInfo : selected.getFileItems()) {
            parentIds.add(itemInfo.getParentId());
            deleteItem(itemInfo.getParentId(), itemInfo.getSourceId(), true, operation);
        }
        for (SelectedItems.ItemInfo itemInfo : selected.getFolderItems()) {
            parentIds.add(itemInfo.getParentId());
            deleteItem(itemInfo.getParentId(), itemInfo.getSourceId(), false, operation);
        }
        operation.execute(results -> {
            for (String folderId : parentIds) {
                FolderOperations.fixNumFilesAndChildren(folderId, false);
            }
        });
    }

    /**
     * Files are deleted by parent and source id. Folders with no row or an empty path are skipped;
     * otherwise everything under the path is queued for deletion before the folder itself.
     */
    private void deleteItem(String parentId, String sourceId, boolean isFile, BatchOperation operation) {
        if (isFile) {
            FileOperations.deleteFileFromBase(parentId, sourceId, true, operation);
        } else {
            CloudFolder cloudFolder = FolderProcessor.getCloudFolder(sourceId, false);
            if (cloudFolder != null && !StringUtils.isEmpty(cloudFolder.getPath())) {
                FolderOperations.deleteFolderContentsFromBase(cloudFolder.getPath(), operation);
                FolderOperations.deleteFolder(cloudFolder, true, operation);
            }
        }
    }

    /**
     * Empty ids are ignored. The preview copy runs in the background, so the caller's loop and
     * batch are not held up.
     */
    protected void copyFromSearchToUserCache(String sourceId) {
        if (StringUtils.isEmpty(sourceId)) {
            return;
        }
        com.zalnelia.executor.Executor.runInBackgroundAsync(() -> {
            String key = FileCache.getKey(sourceId, CacheFileType.PREVIEW);
            FileCache.getInstance().copyFromSearchToUserCache(key);
        });
    }

    /**
     * Logs the message, then posts the toast to the UI thread, because the helpers call it from
     * sync threads.
     */
    public static void showToast(final String message, final int duration) {
        Log.i("Toast", message);
        com.zalnelia.executor.Executor.runInUIThreadAsync(() -> {
            Toast.makeText(PackageUtils.getAppContext(), message, duration).show();
        });
    }

    public static void showToast(final String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    public static void showToast(final int messageResourceId) {
        showToast(PackageUtils.getString(messageResourceId), Toast.LENGTH_LONG);
    }

    /**
     * Works only on Deezer artist ids. It builds the artist folder from the API when the stored
     * one has no children; otherwise it reuses the stored row. Albums are loaded when there are no
     * children, or when a search artist has no stored albums. Playlists and top tracks are loaded
     * only when stale, and their times are recorded. The folder is written only when something was
     * loaded, and the write's callback sets the sync dates and notifies the artist URI.
     */
    private void updateArtistInfo(String sourceId, boolean isFromSearch) throws IOException {
        if (CloudFolder.isDeezerArtistsSourceId(sourceId)) {
            CloudFolder mainFolder = FolderProcessor.getCloudFolder(sourceId, isFromSearch, false);
            if (mainFolder == null) {
                return;
            }
            String realId = CloudFolder.getSourceIdFromDeezer(sourceId);
            boolean updated = false;
            CloudFolder artistFolder;
            if (mainFolder.getNumChildren() == 0) {
                Artist artist = DeezerWrapper.getInstance().getArtist(realId);
                artistFolder = CloudFolder.fromArtist(artist, mainFolder.getParentId(), LocalFileUtils.extractFilePath(mainFolder.getPath()));
                // Search artists are tagged with "search_saved" as their request id; others get
                // none.
                artistFolder.setGlobalRequestUuid(isFromSearch ? "search_saved" : null);
            } else {
                artistFolder = mainFolder;
            }
            if (mainFolder.getNumChildren() == 0 || (mainFolder.isFromSearch()
                    && FolderProcessor.getAlbumsOfArtistCount(mainFolder.getSourceId(), mainFolder.isFromSearch()) == 0)) {
                Albums albums = DeezerWrapper.getInstance().getArtistAlbums(realId, 0, -1);
                updateDeezerAlbums(albums, sourceId, isFromSearch);
                // The number of albums fetched becomes the folder's child count.
                artistFolder.setNumChildren(albums.data.size());
                updated = true;
            }
            // The dates stay null for parts that were not refreshed in this call.
            Long childSyncDate = null;
            if (FolderProcessor.needUpdateChildren(mainFolder)) {
                Playlists playlists = DeezerWrapper.getInstance().getArtistPlaylists(realId, 0, -1);
                updateDeezerPlaylists(playlists, sourceId, isFromSearch);
                childSyncDate = System.currentTimeMillis();
                updated = true;
            }
            Long filesSyncDate = null;
            if (FolderProcessor.needUpdateFiles(mainFolder)) {
                Tracks tracks = DeezerWrapper.getInstance().getArtistTopTracks(realId, 0, -1);
                updateDeezerTracks(tracks, sourceId, isFromSearch);
                filesSyncDate = System.currentTimeMillis();
                updated = true;
            }
            if (updated) {
                final Long childDate = childSyncDate;
                final Long filesDate = filesSyncDate;
                FolderProcessor.updateFolders(Arrays.asList(artistFolder), isFromSearch, true, true, false, false, uris -> {
                    FolderProcessor.updateFolderSyncDate(artistFolder, null, childDate, filesDate);
                    NotifyChangeController.getInstance().notifyChange(ContentsTable.ARTIST_CONTENT_URI(sourceId, isFromSearch));
                });
            }
        }
    }

    /**
     * Carries one request's extras to the singleton's performSync. Any exception, including an
     * interrupt during a retry wait, is logged and the request is dropped.
     */
    private static class PerformSyncTask implements Runnable {

        private final Bundle extras;

        public PerformSyncTask(Bundle extras) {
            this.extras = extras;
        }

        @Override
        public void run() {
            try {
                SyncAdapter.getInstance().performSync(extras);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
    }
}
