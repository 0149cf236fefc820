package com.zalnelia.client;

/**
 * Anything keyed by a source id, as CloudObjectList requires.
 */
public interface ICloudObject {
    /**
     * @return source id of the entry.
     */
    String getSourceId();
}
