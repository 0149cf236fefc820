/*
 * Android Service that hands the SyncAdapter's binder to the system, plus static entry points that
 * queue sync work. Each entry point builds a Bundle tagged with a sync_action string and its own
 * extras, then dispatches it through requestSync. Only getSettings goes through the system
 * ContentResolver sync for the app account. requestExternalTrack and getAlikeFiles go to the
 * SyncAdapter asynchronously, and every other request goes to it with async false.
 */
package com.zalnelia.syncadapter;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.zalnelia.SelectedItems;
import com.zalnelia.provider.tables.BaseTable;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.UserUtils;

import java.util.ArrayList;

/**
 * Run sync operations in service thread
 */

public class SyncService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Ensures the adapter exists before the system binds.
        SyncAdapter.getInstance(); // create the SyncAdapter instance
    }

    @Override
    public IBinder onBind(Intent intent) {
        return SyncAdapter.getInstance().getSyncAdapterBinder();
    }

    /**
     * The system sync path needs an account, so a default one is created when the user has none.
     */
    private static Account getAccount() {
        Account account = UserUtils.getAccount();
        if (account == null) {
            account = UserUtils.createDefAccount();
        }
        return account;
    }

    /**
     * With system true, a framework sync is queued for this app's authority; otherwise the bundle
     * goes straight to SyncAdapter, and async selects its mode.
     */
    private static void requestSync(Bundle bundle, boolean system, boolean async) {
        if (system) {
            ContentResolver.requestSync(getAccount(), BaseTable.AUTHORITY(), bundle);
        } else {
            SyncAdapter.getInstance().requestSync(bundle, async);
        }
    }
    private static void requestSync(Bundle bundle, boolean system) {
        requestSync(bundle, system, false);
    }
    /**
     * Shorthands: requestSync(bundle) dispatches to the adapter with async false and requestAsync
     * with async true; neither uses the system path.
     */
    private static void requestSync(Bundle bundle) {
        requestSync(bundle, false, false);
    }
    private static void requestAsync(Bundle bundle) {
        requestSync(bundle, false, true);
    }

    private static Bundle getBundleForSyncRequest(String action) {
        // Each request carries these three ContentResolver flags, so a system sync runs at once
        // and ignores the user's sync settings; the initial capacity of 16 leaves room for
        // per-action extras.
        Bundle bundle = new Bundle(16);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putString("sync_action", action);
        return bundle;
    }

    public static void initialize(boolean afterLogin) {
        Bundle bundle = getBundleForSyncRequest("action_initialize");
        bundle.putBoolean("after_login", afterLogin);
        requestSync(bundle);
    }

    public static void getCloudUser(String id, String email) {
        Bundle bundle = getBundleForSyncRequest("action_get_cloud_user");
        bundle.putString("user_id", id);
        bundle.putString("email", email);
        requestSync(bundle);
    }

    public static void getSettings() {
        // The only request routed through the system sync framework.
        requestSync(getBundleForSyncRequest("action_get_settings"), true);
    }

    public static void getFolder(String id) {
        Bundle bundle = getBundleForSyncRequest("action_get_folder");
        bundle.putString("source_id", id);
        requestSync(bundle);
    }

    public static void getFile(String id, boolean fromSearch) {
        Bundle bundle = getBundleForSyncRequest("action_get_file");
        bundle.putString("source_id", id);
        bundle.putBoolean("is_from_search", fromSearch);
        requestSync(bundle);
    }

    public static void initMelrito() {
        requestSync(getBundleForSyncRequest("action_init_melrito"));
    }

    public static void initITunes() {
        requestSync(getBundleForSyncRequest("action_init_itunes"));
    }

    public static void syncFolderContents(String id, boolean syncDate) {
        // Argument order differs: this overload and the three-argument one take syncDate before
        // showToast, while the four-argument form puts fromSearch second; both shorter forms pass
        // fromSearch false.
        syncFolderContents(id, syncDate, false);
    }

    public static void syncFolderContents(String id, boolean fromSearch, boolean syncDate, boolean showToast) {
        Bundle bundle = getBundleForSyncRequest("action_get_folder_contents");
        bundle.putBoolean("syncdate", syncDate);
        // source_id is the same key that getFolder, getFile and updateArtistInfo use for their
        // ids.
        bundle.putString("source_id", id);
        bundle.putBoolean("is_from_search", fromSearch);
        bundle.putBoolean("show_toast", showToast);
        bundle.putBoolean("skip_if_no_connection", true);
        requestSync(bundle);
    }

    public static void syncFolderContents(String id, boolean syncDate, boolean showToast) {
        syncFolderContents(id, false, syncDate, showToast);
    }

    // request sync to push changes to forshared
    public static void requestUploadSync() {
        requestSync(getBundleForSyncRequest("action_upload_changes"));
    }

    public static void instantRestore(SelectedItems selectedItems) {
        Bundle bundle = getBundleForSyncRequest("action_instant_restore");
        // The selection is written into the bundle as JSON, under keys chosen by SelectedItems.
        selectedItems.putToBundleAsJSON(bundle);
        requestSync(bundle);
    }

    public static void deleteItems(SelectedItems selectedItems) {
        Bundle bundle = getBundleForSyncRequest("action_delete_items");
        selectedItems.putToBundleAsJSON(bundle);
        requestSync(bundle);
    }

    public static void requestCopyPlaylist(String srcPlaylistId, String dstParentId, boolean createDstSubfolder) {
        // Defaults: not a new playlist, and the toast is shown.
        requestCopyPlaylist(srcPlaylistId, dstParentId, createDstSubfolder, false, true);
    }

    public static void requestCopyPlaylist(String srcPlaylistId, String dstParentId, boolean createDstSubfolder, boolean isNewPlaylist, boolean showToast) {
        Bundle bundle = getBundleForSyncRequest("action_copy_playlist");
        bundle.putString("playlist_id", srcPlaylistId);
        bundle.putString("dest_playlist_id", dstParentId);
        bundle.putBoolean("dest_subfolder_create", createDstSubfolder);
        // isNewPlaylist travels under keep_sub_folder_source_id.
        bundle.putBoolean("keep_sub_folder_source_id", isNewPlaylist);
        bundle.putBoolean("show_toast", showToast);
        requestSync(bundle);
    }

    public static void requestCopyTracks(SelectedItems selectedItems, boolean isFromSearch, String dstParentId, String dstSubfolderStr) {
        Bundle bundle = getBundleForSyncRequest("action_copy_tracks");
        selectedItems.putToBundleAsJSON(bundle);
        bundle.putBoolean("is_from_search", isFromSearch);
        bundle.putString("dest_playlist_id", dstParentId);
        // dstSubfolderStr is sent as folder_name, and dest_playlist_id is the same key
        // requestCopyPlaylist uses for its destination.
        bundle.putString("folder_name", dstSubfolderStr);
        requestSync(bundle);
    }

    public static void requestGlobalSearchSync(ZalneLiaCategorySearch category, SearchRequestBuilder.CategorySearchExParam[] categorySearchExParams, String query, ArrayList<String> parents, int offset, int limit) {
        Bundle bundle = getBundleForSyncRequest("action_global_files");
        // The category is sent by constant name, not by ordinal.
        bundle.putString("global_files_category_titles", category.name());
        bundle.putString("global_files_query", query);
        if (!ArrayUtils.isEmpty(parents)) {
            // parents is joined into one string with ArrayUtils.join and left out entirely when
            // empty.
            bundle.putString("global_files_parents", ArrayUtils.join(parents));
        }
        if (categorySearchExParams != null && categorySearchExParams.length > 0) {
            // Only the first extra parameter is sent; any further entries in the array are
            // dropped.
            bundle.putString("global_files_categories_ex", categorySearchExParams[0].getCategorySearchEx().getValue());
            bundle.putString("global_files_categories_ex_value", categorySearchExParams[0].getParamValue());
        }
        bundle.putInt("offset", offset);
        bundle.putInt("limit", limit);
        bundle.putBoolean("skip_if_no_connection", true); // skip call if we have no connection
        bundle.putBoolean("show_toast", true);
        requestSync(bundle);
    }

    public static void requestExternalTrack(String sourceId) {
        Bundle bundle = getBundleForSyncRequest("action_get_external_track");
        bundle.putString("source_id", sourceId);
        bundle.putBoolean("skip_if_no_connection", true); // skip call if we have no connection
        bundle.putBoolean("show_toast", true);
        // Asynchronous, unlike the search request above.
        requestAsync(bundle);
    }

    public static void getAlikeFiles(String id, String categoryId, String historyHash, int offset, int limit) {
        Bundle bundle = getBundleForSyncRequest("action_alike_files");
        bundle.putString("source_id", id);
        bundle.putString("category_id", categoryId);
        bundle.putString("history_hash", historyHash);
        bundle.putInt("offset", offset);
        bundle.putInt("limit", limit);
        bundle.putBoolean("skip_if_no_connection", true); // skip call if we have no connection
        bundle.putBoolean("show_toast", false);
        // Also asynchronous, and with the toast off, unlike the other requests that skip when
        // offline.
        requestAsync(bundle);
    }

    public static void updateArtistInfo(String id, boolean fromSearch) {
        Bundle bundle = getBundleForSyncRequest("action_get_artist");
        bundle.putString("source_id", id);
        bundle.putBoolean("is_from_search", fromSearch);
        requestSync(bundle);
    }
}
