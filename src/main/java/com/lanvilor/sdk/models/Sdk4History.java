/*
 * Groups folders and files with an update hash and with reset and hasNext flags. Only getters
 * exist, so the class itself never assigns any of these fields.
 */
package com.lanvilor.sdk.models;

public class Sdk4History extends Sdk4Object {
    private Sdk4Folder[] folders;
    private Sdk4File[] files;
    private String updateHash;
    private boolean reset;
    private boolean hasNext;
         
    
    public Sdk4Folder[] getFolders() {
        return folders;
    }

    public Sdk4File[] getFiles() {
        return files;
    }

    public String getUpdateHash() {
        return updateHash;
    }

    public boolean isReset() {
        return reset;
    }

    public boolean isHasNext() {
        return hasNext;
    }
}
