/*
 * Wraps an Sdk4File array that is read through a getter only, with no setter.
 */
package com.lanvilor.sdk.models;

public class Sdk4FileArray {
    Sdk4File[] files;

    public Sdk4File[] getFiles() {
        return files;
    }
}
