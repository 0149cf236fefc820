package com.zalnelia.activities;

/**
 * Told when the secondary (details) panel of a previewable activity has been closed.
 */
public interface ISecondaryPanelChangedListener {
    /**
     * Listeners are added through IPreviewableActivity.addSecondaryPanelChangedListener.
     */
    void onSecondaryPanelClosed();
}
