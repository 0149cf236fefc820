/*
 * Holds the folders and files of a trash listing, with a getter and setter for each array, and
 * compares two listings by value.
 */
package com.lanvilor.sdk.models;

import com.lanvilor.sdk.utils.Utils;

import java.util.Arrays;

public class Sdk4Trash {
    private Sdk4Folder[] folders;
    private Sdk4File[] files;
    
    public Sdk4Folder[] getFolders() {
        return folders;
    }

    public Sdk4File[] getFiles() {
        return files;
    }
    
    public void setFolders(Sdk4Folder[] folders) {
        this.folders = folders;
    }
    
    public void setFiles(Sdk4File[] files) {
        this.files = files;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Sdk4Trash sdk4Trash = (Sdk4Trash) o;
        // Both arrays are compared element by element; null matches only null, and an empty array
        // differs from null.
        return Arrays.equals(files, sdk4Trash.files) && Arrays.equals(folders, sdk4Trash.folders);
    }

    @Override
    public int hashCode() {
        return Utils.hashCode(folders, files);
    }
}
