/*
 * General column names for name, parent and owner ids, path, modified time, status and
 * description.
 */
package com.zalnelia.provider.colums;

public interface CommonColumns {

    String NAME = "name";
    String PARENT_ID = "parent_id";
    String OWNER_ID = "owner_id";
    String PATH = "path";
    String MODIFIED = "modified";
    String STATUS = "status";
    String DESCRIPTION = "description";

}
