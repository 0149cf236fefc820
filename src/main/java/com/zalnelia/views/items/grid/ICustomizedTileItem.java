/*
 * Lets a tile item take its background from a resource id.
 */
package com.zalnelia.views.items.grid;

public interface ICustomizedTileItem {
    void setTileBackground(int resId);
}
