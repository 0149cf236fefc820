/*
 * Uploads a local backup file to a cloud folder in two calls: init registers the name, folder and
 * size and returns a file record, then upload streams the whole file to that record's id, from
 * offset 0 through its full length.
 */
package com.zalnelia.backup;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4File;
import com.zalnelia.forshared.Api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class BackUpUploadHelper {
      private static final String TAG = BackUpUploadHelper.class.getName();

      public static void upload(File file, String folderId) throws ForsharedSdkException, IOException {
            // Upload file to cloud
            long fileSize = file.length();
            // Init upload
            Sdk4File fileDownload = Api.getInstance().uploads().init(file.getName(), folderId, fileSize);
            // Upload
            Api.getInstance().uploads().upload(fileDownload.getId(), new FileInputStream(file), 0, fileSize, fileSize);
      }

}
