/*
 * Keeps playlist backups as zipped JSON files on the SD card and, for a logged-in user, in a cloud
 * folder, and restores playlists from the newest one. A backup serializes every folder under the
 * app root folder with its tracks and writes a new local file. It then uploads the newest local
 * file and enqueues a cleanup job that deletes the oldest backups by name beyond seven in each
 * place. Daily runs go through BackupScheduleManager alarms and DailyBackingUpService jobs,
 * sharing the enable flag, first-run flag and last run time through BackUpPref_. The cloud folder
 * id is cached in UserUtils and cleared on certain server errors so it can be found or created
 * again.
 */
package com.zalnelia.backup;

import com.lanvilor.sdk.exceptions.BadRequestException;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.exceptions.ResourceInTrashException;
import com.lanvilor.sdk.exceptions.ResourceNotFoundException;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.models.Sdk4Folder;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.forshared.Api;
import com.zalnelia.lib.core.R;
import com.zalnelia.permissions.PermissionDispatcher;
import com.zalnelia.platform.BatchOperation;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderOperations;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.utils.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BackUpManager {
    /**
     * Interval between daily runs, and the upper bound on the wait computed in
     * checkScheduleDailyBackup.
     */
    public static final long DELAY_BACKUP_DAILY = TimeUnit.HOURS.toMillis(24);
    /** Minimum delay before a scheduled backing up starts */
    public static      final long   DELAY_BACKUP_MIN = TimeUnit.MINUTES.toMillis(1);

    private static final String TAG = BackUpManager.class.getName();

    /**
     * Number of backups kept in each place by cleanup; backups beyond this count, oldest by name
     * first, are deleted.
     */
    private static final int COUNT_FILE_FOR_REMOVE = 7;

    /**
     * getInstance returns the manager held here, built by the protected constructor, so every
     * caller shares one preference object.
     */
    private static final SuspendValue<BackUpManager> sInstance = SuspendValue.of(BackUpManager::new);

    public static BackUpManager getInstance() {
          return sInstance.get();
    }

    /**
     * Holds the daily flag, first-run flag and last run time; the accessors below read and write
     * it directly on each call.
     */
    BackUpPref_ backUpPref = new BackUpPref_(AppContextWrapper.getAppContext());

    protected BackUpManager() {}

    public boolean isEnableDailyBackingUp() {
        return backUpPref.enableDailyBackingUp().get();
    }
    /**
     * Only stores the flag; startBackingUp and scheduleDailyBackUp read it at run time, so a
     * pending alarm still fires but the run is skipped.
     */
    public void setEnableDailyBackingUp(boolean value) {
        backUpPref.enableDailyBackingUp().put(value);
    }

    public long getLastTimeDailyBackingUp() {
        return backUpPref.getLastTimeDailyBackingUp().get();
    }
    public void setLastTimeDailyBackingUp(long value) {
        backUpPref.getLastTimeDailyBackingUp().put(value);
    }

    /**
     * The first-run flag defaults to false, so the first call enqueues a backup at once and sets
     * the flag. Later calls only set the alarm from the last run time.
     */
    public void startFirstDailyBackingUp() {
        Log.i(TAG, "Daily backup service: starting");

        if (!backUpPref.isFirstDailyBackingUp().get()) {
            startDailyBackingUpService();

            backUpPref.isFirstDailyBackingUp().put(true);
            Log.i(TAG, "Daily backup service: started");
        } else {
            checkScheduleDailyBackup();
        }
    }

    public void checkScheduleDailyBackup() {
        // Time since the last run; with the stored default of 0 it is the whole current epoch
        // time, so the one-minute delay is chosen.
        final long timeDelay = System.currentTimeMillis()-getLastTimeDailyBackingUp();
        Log.i(TAG, "Check backup schedule: "+timeDelay);
        // Less than 24 hours elapsed waits out the rest, e.g. a run 20 hours ago gives 4 hours; 24
        // hours or more gives the one-minute minimum.
        BackupScheduleManager.getInstance().scheduleDailyBackUp(timeDelay < DELAY_BACKUP_DAILY ? DELAY_BACKUP_DAILY-timeDelay : DELAY_BACKUP_MIN);
    }

    /**
     * Cleanup, start and cancel requests run inside DailyBackingUpService jobs rather than on the
     * caller's thread.
     */
    public void startCleanBackUpFiles() {
          DailyBackingUpService.start(PackageUtils.getAppContext(), DailyBackingUpService.ACTION_CLEAN);
    }

    public void startDailyBackingUpService() {
        DailyBackingUpService.start(PackageUtils.getAppContext(), DailyBackingUpService.ACTION_START_BACKING_UP);
    }

    public void cancelDailyBackingUpService() {
        DailyBackingUpService.start(PackageUtils.getAppContext(), DailyBackingUpService.ACTION_CANCEL_BACKING_UP);

    }

    /**
     * The SD card is cleaned in both branches; the cloud folder is cleaned only for a logged-in
     * user.
     */
    public void cleanBackUps() {
        if (UserUtils.isLoggedIn()) {
            cleanBackUpsOnSDCard();
            cleanBackUpsOnWeb();
        } else {
            cleanBackUpsOnSDCard();
        }
    }


    private void cleanBackUpsOnSDCard() {
        File[] files = BackUpIOHelper.getBackUpsFolder().listFiles();

        if (files != null && files.length > 0) {
            // File sorts by path name, so the order here is name order, not modification time.
            Arrays.sort(files);

            // Delete newest files modified in the future
            long last_time = System.currentTimeMillis();
            // Walks back from the last name and stops at the first file not dated in the future,
            // so only a trailing run of future-dated files is removed.
            for (int i = files.length-1; i >= 0; i--) {
                if (files[i].lastModified() > last_time) {
                      if (files[i].delete()) {
                            Log.d(TAG, String.format("Clean file %s from sd card", files[i].getName()));
                      }
                } else {
                    break;
                }
            }

            // Check is limit overcome
            if (files.length > COUNT_FILE_FOR_REMOVE) {
                // Delete oldest files
                for (int i = 0; i < files.length - COUNT_FILE_FOR_REMOVE; i++) {
                    // With 10 files the loop deletes indices 0 to 2 and keeps the last seven
                    // names; the count uses the length of the original listing, which still
                    // includes files deleted by the loop above.
                    if (files[i].delete()) {
                        Log.d(TAG, String.format("Clean file %s from sd card", files[i].getName()));
                    }
                }
            } else {
                Log.i(TAG, "Clean: limit is not exceeded backup files on sd card");
            }
        } else {
            // Also reached when the folder is empty or cannot be listed, since listFiles then
            // returns null.
            Log.i(TAG, "Failed to clean up backup files from sd card");
        }
    }

    private void cleanBackUpsOnWeb() {
        try {
            String folderId = getBackUpFolderId();

            if (!StringUtils.isEmpty(folderId)) {
                // The folder's file count sizes the paged listing and decides whether anything is
                // deleted; every file in the folder counts, not only names passing isBackUpFile.
                long limit = Api.getInstance().folders().get(folderId).getNumFiles();

                if (limit > COUNT_FILE_FOR_REMOVE) {
                    List<Sdk4File> backUps = getSdk4Files(folderId, limit);

                    if (!backUps.isEmpty()) {
                        // Sort SDK4 files array
                        Collections.sort(backUps, (t1, t2) -> t1.getName().compareTo(t2.getName())
                        );

                        // Get files for deleting
                        List<Sdk4File> removeBackUpFiles = backUps.subList(0, backUps.size() - COUNT_FILE_FOR_REMOVE);

                        // E.g. 10 files sorted by name give subList(0, 3), so the first three
                        // names are deleted; an SDK error ends the loop and leaves the rest in
                        // place.
                        for (Sdk4File file : removeBackUpFiles) {
                            Api.getInstance().files().delete(file.getId());
                            Log.d(TAG, String.format("Clean file %s from web", file.getName()));
                        }
                    }
                } else {
                    Log.i(TAG, "Clean: limit is not exceeded backup files on web");
                }
            }
        } catch (ForsharedSdkException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs only while daily backups are enabled; the run time is stored whatever createBackUp
     * returns, and the next alarm is set from it.
     */
    public void startBackingUp() {
        if (isEnableDailyBackingUp()) {
            Log.i(TAG, "Start daily backing up...");
            createBackUp(false);
            setLastTimeDailyBackingUp(System.currentTimeMillis());

            // BackupScheduleManager adds this delay to the time just stored, so the next trigger
            // lands 24 hours after this run.
            BackupScheduleManager.getInstance().scheduleDailyBackUp(DELAY_BACKUP_DAILY);
        }
    }

    /**
     * The web upload runs only when the SD card step succeeded and a user is logged in, and its
     * result then replaces the SD result. showMsgError only controls the no-connection toast.
     * Cleanup is enqueued whatever the result.
     */
    public boolean createBackUp(boolean showMsgError) {
        // Create backup file on sdcard
        boolean result = createBackUpOnSDCard();

        // Create backup file on web(cloud)
        if (result && UserUtils.isLoggedIn()) {
            result = createBackUpOnWeb(showMsgError);
        }

        // Clean backup files(this code must be executed after create backup files)
        startCleanBackUpFiles();

        return result;
    }

    private boolean createBackUpOnWeb(boolean showMsgError) {
        return createBackUpOnWeb(showMsgError, true);
    }

    /**
     * Returns true whenever the device is online and no exception occurs, even if no local file or
     * folder id was found to upload; returns false when offline or on an SDK or IO error.
     */
    private boolean createBackUpOnWeb(boolean showMsgError, boolean retry) {
        try {
            if (CheckConnectionUtils.isOnline()) {
                // Get web backups folder id
                String backUpFolderId = getBackUpFolderId();

                // Get last backup file from sdcard for upload in web
                File file = getLastFileBackUp();

                // Upload file to web
                if (file != null && !StringUtils.isEmpty(backUpFolderId)) {
                    // Uploads the newest local backup by name, which need not be written by this
                    // run when there were no playlists.
                    BackUpUploadHelper.upload(file, backUpFolderId);
                    Log.i(TAG, "Web backup: created");
                }

                return true;
            } else {
                Log.i(TAG, "No connection");
                // Show toast
                if (showMsgError) {
                    showToast(R.string.error_message_connection);
                }
            }
        } catch (ForsharedSdkException | IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // Precedence groups this as retry and either a BadRequestException with additional
            // code 402 or a ResourceInTrashException. Then the cached folder id is cleared so
            // getBackUpFolderId finds or creates the folder again, and one more attempt runs with
            // retry false. Its result is not returned, so this call still returns false.
            if (retry && (e instanceof BadRequestException
                    && ((BadRequestException) e).getCloudError().getAdditionalCode() == 402
                    || e instanceof ResourceInTrashException)) {
                UserUtils.setBackUpsFolderId("");
                createBackUpOnWeb(showMsgError, false);
            }
        }

        return false;
    }

    private boolean createBackUpOnSDCard() {
        Log.i(TAG, "SDCard backup: starting");
        // Without storage permission this returns false, which also keeps createBackUp from
        // uploading.
        if (PermissionDispatcher.getInstance().isCheckPermissionsNotRationale(PermissionDispatcher.READ_WRITE_STORAGE)) {
            // Get all playlists
            List<CloudFolder> folders = FolderProcessor.getCloudFoldersByParentId("app_root_folder_id");

            // No playlists counts as success, but no file is written.
            if (folders.isEmpty()) {
                Log.i(TAG, "Playlists is empty");
                return true;
            }

            // Get all tracks
            List<BackUp.BackUpItem> items = new ArrayList<>();
            for (CloudFolder cloudFolder : folders) {
                // Each item pairs a playlist folder with the tracks FileProcessor reads for it.
                items.add(new BackUp.BackUpItem(cloudFolder, FileProcessor.getCloudFilesByParentId(cloudFolder)));
            }

            // Preparing backup data
            String jsonData = toJSON(new BackUp(items));

            // Create backup file
            if (!StringUtils.isEmpty(jsonData)) {
                // The new file is named by getBackUpFullFileName; an IOException while creating or
                // zipping it is logged and gives false.
                try {
                    // Create file
                    File file = BackUpIOHelper.createFile(BackUpIOHelper.getBackUpFullFileName());
                    // Added data in file
                    BackUpIOHelper.zip(file, jsonData);
                    Log.i(TAG, "SDCard backup: created");
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return false;
    }

    public boolean restoreFromBackUp() {
        if (UserUtils.isLoggedIn()) {
            // The non-short-circuit | runs both restores, and Java evaluates the web download
            // first, so its file is written before the SD card restore picks the newest local
            // backup. The result is true if either one succeeds.
            return restoreFromBackUpFromWeb() | restoreFromBackUpFromSdCard();
        } else {
            return restoreFromBackUpFromSdCard();
        }
    }

    /**
     * Only downloads the newest cloud backup into a local file with the cloud file's name;
     * applying the playlists is left to the SD card restore. Returns true after the download,
     * false when there is no folder id or no backup file, or on error.
     */
    private boolean restoreFromBackUpFromWeb() {
        try {
            // Get backup folder id
            String folderId = getBackUpFolderId();

            if (!StringUtils.isEmpty(folderId)) {
                // Get last backup
                Sdk4File lastBackUpFile = getLastFileBackUp(folderId);

                if (lastBackUpFile != null) {
                    // Create file
                    File file = BackUpIOHelper.createFile(lastBackUpFile.getName());
                    // Download backup file from web
                    BackUpDownloadHelper.download(file, lastBackUpFile.getId());
                    return true;
                } else {
                    Log.i(TAG, "Not find any backup files on web");
                }
            }
        } catch (ForsharedSdkException e) {
            Log.e(TAG, e.getMessage(), e);

            // For a missing or trashed folder the cached id is cleared and the whole lookup runs
            // again, so getBackUpFolderId finds or creates the folder; that call's result is not
            // used and false is returned.
            if (e instanceof ResourceNotFoundException) {
                UserUtils.setBackUpsFolderId("");
                restoreFromBackUpFromWeb();
            } else if (e instanceof ResourceInTrashException) {
                UserUtils.setBackUpsFolderId("");
                restoreFromBackUpFromWeb();
            }
        }

        return false;
    }

    private boolean restoreFromBackUpFromSdCard() {
        // Get all backup from sdcard
        if (PermissionDispatcher.getInstance().isCheckPermissionsNotRationale(PermissionDispatcher.READ_WRITE_STORAGE)) {
            // Newest local backup by name, parsed; null when there is none, unzipping fails or the
            // content is empty.
            BackUp lastBackUp = getLastBackUp();

            if (lastBackUp != null) {
                // Get all cloud folders
                List<CloudFolder> folders = lastBackUp.getAllCloudFolders();
                // Folders are written first, before their tracks are queued in the batch.
                FolderProcessor.updateFoldersWithSkipName(folders, false, false);

                // Added to DB tracks and update folders
                BatchOperation operation = new BatchOperation();
                // Source ids of restored folders, used after the batch runs to notify track lists.
                List<String> folderSourceId = new ArrayList<>();

                for (BackUp.BackUpItem backUpItem : lastBackUp.getBackUpItems()) {
                    CloudFolder folder = backUpItem.getCloudFolder();

                    // Items without a folder are skipped along with their tracks.
                    if (folder != null) {
                        // Add cloud folder source id
                        folderSourceId.add(folder.getSourceId());

                        // Update files in cloud folder
                        FileProcessor.updateFiles(backUpItem.getCloudFiles(), folder.getSourceId(), operation);
                    }
                }

                // All track updates are applied in one batch. The callback adds a tracks content
                // URI per restored folder for change notification, then recounts files for each
                // folder.
                operation.execute(uris -> {
                    // Added uris for notify UI
                    for (String id : folderSourceId) {
                        uris.add(TracksTable.CONTENT_URI(false, id));
                    }
                    // Update folders numFiles field
                    for (CloudFolder folder : folders) {
                        FolderOperations.fixNumFilesAndChildren(folder);
                    }
                });

                // True once the batch has run, whether or not any item had a folder.
                return true;
            } else {
                Log.i(TAG, "Not find any backup files on sd card");
            }
        } else {
            Log.i(TAG, "Permissions read/write to storage is denied");
        }

        return false;
    }

    /**
     * The method for get last backup from sdcard
     * @return backup or null
     */
    private BackUp getLastBackUp() {
        // Get last backup
        File file = getLastFileBackUp();

        if (file != null) {
            try {
                // Unzipping gives back the JSON written by createBackUpOnSDCard, which Gson maps
                // to BackUp.
                String jsonData = BackUpIOHelper.unzip(file);
                if (!StringUtils.isEmpty(jsonData)) {
                    return toBackUp(jsonData);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return null;
    }

    private BackUp toBackUp(String jsonData) {
        // The same shared Gson instance writes backups in toJSON and reads them here.
        return ConvertUtils.getGson().fromJson(jsonData, BackUp.class);
    }

    private String toJSON(BackUp backUp) {
        return ConvertUtils.getGson().toJson(backUp);
    }

    /**
     * The method for getting last backup file from sdcard
     * @return backup file
     */
    private File getLastFileBackUp() {
        // Get last backup file
        File[] files = BackUpIOHelper.getBackUpsFolder().listFiles((f, name) -> BackUpIOHelper.isBackUpFile(name));

        // Only names passing isBackUpFile are listed; after sorting by path name the last one
        // counts as newest.
        if (files != null && files.length > 0) {
            Arrays.sort(files);
            return files[files.length-1];
        }

        return null;
    }

    /**
     * Lists every file in the cloud folder page by page, keeps backup names and returns the last
     * one by name, or null if none match; SDK errors propagate to the caller.
     */
    private Sdk4File getLastFileBackUp(String folderId) throws ForsharedSdkException {
        // Get folder
        Sdk4Folder folder = Api.getInstance().folders().get(folderId);
        List<Sdk4File> files = getSdk4Files(folderId, folder.getNumFiles());

        // Get backup file
        if (!files.isEmpty()) {
            // Select necessary files
            List<Sdk4File> filteredFiles = new ArrayList<>();

            for (Sdk4File file : files) {
                if (BackUpIOHelper.isBackUpFile(file.getName())) {
                    filteredFiles.add(file);
                }
            }

            if (!filteredFiles.isEmpty()) {
                // Sort SDK4 files array
                Collections.sort(filteredFiles, (t1, t2) -> t1.getName().compareTo(t2.getName())
                );

                return filteredFiles.get(filteredFiles.size()-1);
            }
        }

        return null;
    }

    /**
     * The method for get folder to backing up on web
     * @return folder id
     * @throws ForsharedSdkException
     */
    private String getBackUpFolderId() throws ForsharedSdkException {
        // A cached id is used as is. Only when it is empty is the folder looked up by the backup
        // folder name under the user's web root, created if absent, and its id cached. With an
        // empty root id the empty id is returned and callers skip the web step.
        String folderId = UserUtils.getBackUpsFolderId();

        if (StringUtils.isEmpty(folderId)) {
            String name = PackageUtils.getString(com.zalnelia.lib.baseapp.R.string.back_up_folder_name);
            String parentId = UserUtils.getUserWebRootFolderId();

            if (!StringUtils.isEmpty(parentId)) {
                // Try to get folder
                Sdk4Folder[] folders = Api.getInstance().folders().getChildren(parentId, 0, 1, name);

                // Create folder
                if (folders.length == 0) {
                    Sdk4Folder folder = Api.getInstance().folders().create(parentId, name, null);
                    folderId = folder.getId();
                } else {
                    folderId = folders[0].getId();
                }

                UserUtils.setBackUpsFolderId(folderId);
            }
        }

        return folderId;
    }

    private List<Sdk4File> getSdk4Files(String folderId, long filesCount) throws ForsharedSdkException {
        // Pages of 20, rounded up: 45 files give 2 plus 1 for the remainder, so 3 pages; 0 files
        // make no request and give an empty list.
        long pageCount = (filesCount/20);

        if (filesCount % 20 != 0) {
            pageCount++;
        }

        List<Sdk4File> files = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            // Page i is requested with i*20 and i*20+20, e.g. 0 and 20, then 20 and 40, then 40
            // and 60.
            files.addAll(Arrays.asList(Api.getInstance().folders().getFiles(folderId, i *20, i *20 +20, null)));
        }

        return files;
    }

    private void showToast(int msgId) {
        ViewUtils.showToast(msgId);
    }
}
