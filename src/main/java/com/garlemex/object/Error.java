/*
 * Error details with a type, message and numeric code; Radios reads the code in needLoadLists.
 */
package com.garlemex.object;

public class Error {

    public String type;
    public String message;
    public int code;

}
