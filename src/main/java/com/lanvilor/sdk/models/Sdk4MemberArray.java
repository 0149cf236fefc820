/*
 * Wraps a package-visible Sdk4Member array, readable through a getter only.
 */
package com.lanvilor.sdk.models;

public class Sdk4MemberArray {
    Sdk4Member[] members;

    public Sdk4Member[] getMembers() {
        return members;
    }
}
