/*
 * Lists the preference names and value types that TipsPrefs_ exposes as typed fields.
 */
package com.zalnelia.tips;

public interface TipsPrefs {
    boolean userIsNew();

    int myFilesOpeningsCount();

    int rootFilesCount();

    boolean feedTabActive();

    boolean addedToFavorites();

    boolean addedToAccount();

    boolean searchLongTapped();

    boolean shareFolderClicked();

    boolean uploadFileClicked();

    long lastTipShown();
}
