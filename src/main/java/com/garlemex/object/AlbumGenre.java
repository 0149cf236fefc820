/*
 * Genre entry held in an Album's genres list, with a name and picture fields in several sizes.
 */
package com.garlemex.object;

public class AlbumGenre {

    public String id;
    public String name;
    public String picture;
    public String picture_small;
    public String picture_medium;
    public String picture_big;
    public String picture_xl;
    public String type;

}
