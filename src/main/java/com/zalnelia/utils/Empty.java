/*
 * Sentinel object that equals null, itself or the Empty class object, hashes to 0 and prints as
 * null.
 */
package com.zalnelia.utils;

public final class Empty {
    public static final Empty EMPTY = new Empty();

    private Empty(){};

    @Override
    public boolean equals(Object obj) {
        return obj == null || obj == this || obj == Empty.class;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "null";
    }
}
