/*
 * Holds only a total count, with no item list.
 */
package com.garlemex.object;

public class TracksCount {

    public int total;

}
