/*
 * Column names for position records: path, type, total, position, size and source id.
 */
package com.zalnelia.provider.colums;

public interface PositionsColumns {
    String PATH = "path";
    String TYPE = "type";
    String TOTAL = "total";
    String POSITION = "position";
    String SIZE = "size";
    String SOURCE_ID="source_id";
}
