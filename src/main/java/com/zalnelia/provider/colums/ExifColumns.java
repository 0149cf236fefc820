/*
 * Declares the single column name that holds EXIF data.
 */
package com.zalnelia.provider.colums;

public interface ExifColumns {

    /*
     * EXIF data
     */

    String EXIF = "exif";

}
