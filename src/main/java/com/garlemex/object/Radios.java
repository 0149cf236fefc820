/*
 * Radio list that may carry an Error beside its data.
 */
package com.garlemex.object;

import java.util.ArrayList;

public class Radios {

    public ArrayList<RadioData> data;
    public Error error;

    /**
     * True only for an error with code 700 or more; code 699 or a null error gives false.
     */
    public boolean needLoadLists() {
        if (error != null && error.code >= 700)
            return true;
        else
            return false;
    }

}
