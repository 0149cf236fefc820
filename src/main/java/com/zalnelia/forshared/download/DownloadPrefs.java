/*
 * Declares the single boolean download preference: whether preview files are downloaded.
 */
package com.zalnelia.forshared.download;

public interface DownloadPrefs {
    boolean downloadPreviewFiles();
}
