/*
 * Names the access column and its two stored values, public and private.
 */
package com.zalnelia.provider.colums;

public interface AccessColumns {
    String ACCESS = "access";

    public static final String ACCESS_TYPE_PUBLIC = "public";
    public static final String ACCESS_TYPE_PRIVATE = "private";
}
