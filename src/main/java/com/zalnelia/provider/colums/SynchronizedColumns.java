package com.zalnelia.provider.colums;

public interface SynchronizedColumns {

    /**
     * Indicates whether the contents of this folder have been synchronized.
     */
    String SYNCHRONIZED = "synchronized";

    /**
     * If this is a folder, specifies whether all its subfiles are
     * synchronized.
     */
    String SUBFILES_SYNCHRONIZED = "subfiles_synchronized";

    /**
     * If this is a folder, specifies whether all its subfolders are
     * synchronized.
     */
    String SUBFOLDERS_SYNCHRONIZED = "children_synchronized";

}
