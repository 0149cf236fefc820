/*
 * Widens an int's bits as unsigned: -1 becomes 4294967295.
 */
package com.zalnelia.utils;

public class NumberUtils {
    public static long getUnsignedInt(int value) {
        return value & 0xffffffffL;
    }

}
