/*
 * Indexes cloud objects by source id in a HashMap. The collection constructors size the map to the
 * input count and load each element through the bulk put, so an object whose source id repeats
 * replaces the earlier one.
 */
package com.zalnelia.client;

import java.util.Collection;
import java.util.HashMap;

public class CloudObjectList<V extends ICloudObject> extends HashMap<String, V> implements ICloudData {

    public CloudObjectList(final int size) {
        super(size);
    }

    @Deprecated
    public CloudObjectList(final V[] data) {
        super(data.length);
        put(data);
    }

    public CloudObjectList(final Collection<V> data) {
        super(data.size());
        put(data);
    }

    @Deprecated
    public void put(final V[] data) {
        for (final V entry : data) {
            put(entry.getSourceId(), entry);
        }
    }

    public void put(final Collection<V> data) {
        for (final V entry : data) {
            put(entry.getSourceId(), entry);
        }
    }

    @Override
    public V put(final String key, final V object) {
        return super.put(key, object);
    }

    /**
     * Returns the map's live key set, so removing an id through it also removes that entry.
     */
    public Collection<String> getSourceIds() {
        return keySet();
    }

}
