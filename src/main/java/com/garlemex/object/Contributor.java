/*
 * Credited person held in lists on Album and Track, with artist-like fields plus a radio flag and
 * a role string.
 */
package com.garlemex.object;

public class Contributor {

    public String id;
    public String name;
    public String link;
    public String share;
    public String picture;
    public String picture_small;
    public String picture_medium;
    public String picture_big;
    public String picture_xl;
    public boolean radio;
    public String tracklist;
    public String type;
    public String role;

}
