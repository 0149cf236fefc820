/*
 * Wraps an Sdk4Folder array in a private field exposed by a getter only.
 */
package com.lanvilor.sdk.models;

public class Sdk4FolderArray {
    private Sdk4Folder[] folders;

    public Sdk4Folder[] getFolders() {
        return folders;
    }
}
