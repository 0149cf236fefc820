/*
 * Declares an empty class with no fields or methods.
 */
package com.zalnelia.recyclerView;

public class ArtistItemInfo {
}
