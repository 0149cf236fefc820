package com.zalnelia.fragments;

import com.zalnelia.core.CurrentFolder;

public interface IFolderContent {
    CurrentFolder getCurrentFolder();

    boolean isWritableFolder();

    String getSourceId();

    /**
     * Builds a new folder name; bottom and top give the numeric range to try.
     */
    String makeNewFolderName(int bottom, int top);

    String makeNewFolderName();
}
