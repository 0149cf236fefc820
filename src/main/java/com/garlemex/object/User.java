/*
 * Minimal user record with id, name, tracklist and type; Playlist holds one in its user field.
 */
package com.garlemex.object;

public class User {

    public String id;
    public String name;
    public String tracklist;
    public String type;

}
