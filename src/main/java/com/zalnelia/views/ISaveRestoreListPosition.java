package com.zalnelia.views;

/**
 * A list view whose position can be saved and restored.
 */
public interface ISaveRestoreListPosition {
    /**
     * Save the given list position so it can be restored later.
     */
    void saveListPosition(int index);

    /**
     * Restore the previously saved list position.
     */
    int restoreListPosition();
}
