/*
 * Keeps a CloudObjectList of CloudFile and, beside it, a map keyed by the pair of source id and
 * parent id, so get(sourceId, parentId) finds the file stored under that parent.
 */
package com.zalnelia.client;

import androidx.core.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CloudFilesList extends CloudObjectList<CloudFile> {

    private Map<Pair<String, String>, CloudFile> parentsIdMap;

    /**
     * The map is created on first use and sized from size() at that moment.
     */
    private Map<Pair<String, String>, CloudFile> getParentsIdMap() {
        if(parentsIdMap == null) {
            parentsIdMap = new HashMap<>(size());
        }
        return parentsIdMap;
    }

    public CloudFilesList(int capacity) {
        super(capacity);
    }

    public CloudFilesList(Collection<CloudFile> c) {
        super(c);
        put(c);
    }

    @Override
    public CloudFile put(String sourceId, CloudFile value) {
        // This runs before super.put. The value must be non-null because its parent id is read
        // first, and a repeated pair replaces the earlier file.
        getParentsIdMap().put(new Pair<>(sourceId, value.getParentId()), value);
        return super.put(sourceId, value);
    }

    public CloudFile get(String sourceId, String parentId) {
        return getParentsIdMap().get(new Pair<>(sourceId, parentId));
    }
}
