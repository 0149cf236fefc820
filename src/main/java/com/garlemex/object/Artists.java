/*
 * Artist list with a next string and a total count alongside the data items.
 */
package com.garlemex.object;

import java.util.ArrayList;

public class Artists {

    public String next;
    public int total;
    public ArrayList<Artist> data;

}
