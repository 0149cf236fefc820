package com.zalnelia.fragments;

import com.zalnelia.core.CurrentFolder;

public interface IFolderContent {
    CurrentFolder getCurrentFolder();

    boolean isWritableFolder();

    String getSourceId();

    /**
     * Builds a new folder name from string resource ids: the base name and the numbered template
     * used when the base name is taken.
     */
    String makeNewFolderName(int mainNameId, int templateNameId);

    String makeNewFolderName();
}
