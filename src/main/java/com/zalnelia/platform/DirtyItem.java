/*
 * Plain holder pairing a source id with an integer state.
 */
package com.zalnelia.platform;

public class DirtyItem {

    public String sourceId;
    public int state;

    public DirtyItem(String sourceId, int state) {
        this.sourceId = sourceId;
        this.state = state;
    }
}
