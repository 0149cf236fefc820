package com.lanvilor.sdk.upload.exceptions;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;

/**
 * The data is over the size the request accepts. Codes of the 600 family are upload errors.
 */
public class UploadLargeDataException extends ForsharedSdkException {

    /**
     * Handed to the base exception as its error code; 602 marks upload data over the accepted
     * size.
     */
    public static final int UPLOAD_LARGE_DATA_CODE = 602;

    public UploadLargeDataException() {
        super(UPLOAD_LARGE_DATA_CODE);
    }
}
