/*
 * Radio entry with an id, a title, picture fields in several sizes and a tracklist string.
 */
package com.garlemex.object;

public class RadioData {

    public String id;
    public String title;
    public String picture;
    public String picture_small;
    public String picture_medium;
    public String picture_big;
    public String picture_xl;
    public String tracklist;

}
