/*
 * Exposes a trash listing as folder and file arrays, through getters only.
 */
package com.zalnelia.client;

public class CloudTrash {
    private CloudFolder[] folders;
    private CloudFile[] files;

    public CloudFolder[] getFolders() {
        return folders;
    }

    public CloudFile[] getFiles() {
        return files;
    }
}
