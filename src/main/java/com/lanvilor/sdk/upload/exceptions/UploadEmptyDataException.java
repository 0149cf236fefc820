package com.lanvilor.sdk.upload.exceptions;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;

/**
 * Nothing to upload. Codes of the 600 family are upload errors.
 */
public class UploadEmptyDataException extends ForsharedSdkException {

    /**
     * Handed to the base exception as its error code; 601 marks upload data that is empty.
     */
    public static final int UPLOAD_EMPTY_DATA_CODE = 601;

    public UploadEmptyDataException() {
        super(UPLOAD_EMPTY_DATA_CODE);
    }
}
