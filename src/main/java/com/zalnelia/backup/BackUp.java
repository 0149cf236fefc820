/*
 * Serializable snapshot of cloud folders, each paired with its list of cloud files and tagged with
 * a format version string. getAllCloudFolders reduces the items to just their folders.
 */
package com.zalnelia.backup;

import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BackUp implements Serializable {

    private static final String VERSION = "1.0";

    /**
     * Every new instance starts with VERSION, and there is no setter, so a different value can
     * only come from a deserialized copy.
     */
    private String version = VERSION;

    private List<BackUpItem> backUpItems;

    public BackUp(List<BackUpItem> backUpItems) {
        this.backUpItems = backUpItems;
    }

    public List<BackUpItem> getBackUpItems() {
        return backUpItems;
    }

    public String getVersion() {
        return version;
    }

    public List<CloudFolder> getAllCloudFolders() {
        // Returns a new list in item order, which is empty when backUpItems is null. A null folder
        // in an item is added as null.
        List<CloudFolder> cloudFolders = new ArrayList<>();
        if (backUpItems != null) {
            for (BackUpItem item : backUpItems) {
                cloudFolders.add(item.cloudFolder);
            }
        }
        return cloudFolders;
    }

    /**
     * One folder and its files. Both fields can be replaced through setters and are stored as
     * given.
     */
    public static class BackUpItem implements Serializable {

        private CloudFolder cloudFolder;

        private List<CloudFile> cloudFiles;

        public BackUpItem(CloudFolder cloudFolder, List<CloudFile> cloudFiles) {
            this.cloudFolder = cloudFolder;
            this.cloudFiles = cloudFiles;
        }

        public CloudFolder getCloudFolder() {
            return cloudFolder;
        }

        public void setCloudFolder(CloudFolder cloudFolder) {
            this.cloudFolder = cloudFolder;
        }

        public List<CloudFile> getCloudFiles() {
            return cloudFiles;
        }

        public void setCloudFiles(List<CloudFile> cloudFiles) {
            this.cloudFiles = cloudFiles;
        }
    }
}
