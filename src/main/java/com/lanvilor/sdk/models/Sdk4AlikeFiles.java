/*
 * Holds a history hash together with an array of Sdk4File, and compares two such holders by value.
 */
package com.lanvilor.sdk.models;

import com.lanvilor.sdk.utils.Utils;

import java.util.Arrays;

public class Sdk4AlikeFiles {
    private String historyHash;
    private Sdk4File[] files;
    
    public String getHistoryHash() {
        return historyHash;
    }

    public void setHistoryHash(String historyHash) {
        this.historyHash = historyHash;
    }

    public Sdk4File[] getFiles() {
        return files;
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

        Sdk4AlikeFiles alikeFiles = (Sdk4AlikeFiles) o;

        // Arrays.equals matches the files element by element, so two null arrays are equal but a
        // null array and an empty one are not; historyHash goes through Utils.isEquals.
        return Utils.isEquals(historyHash, alikeFiles.historyHash) && Arrays.equals(files, alikeFiles.files);

    }
}
