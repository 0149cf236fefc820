/*
 * Exposes an upload dialog's target cloud folder ID and its numeric dialog type.
 */
package com.zalnelia.upload;

public interface IUploadDialog {
    public String getCloudFolderId();

    public int getDialogType();
}
