/*
 * Names the single stored path, lastLocalUploadFolderPath, that UploadPrefs_ uses.
 */
package com.zalnelia.prefs;

public interface UploadPrefs {

    public String lastLocalUploadFolderPath();
}
