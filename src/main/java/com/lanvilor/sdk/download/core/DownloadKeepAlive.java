/*
 * Selects a task's Connection header policy; valueOf(int) maps a stored ordinal back, with DEFAULT
 * for unknown values.
 */
package com.lanvilor.sdk.download.core;

public enum DownloadKeepAlive {
	DEFAULT,
	WITHOUT,
	API;

    public static DownloadKeepAlive valueOf(int ordinal) {
        for (final DownloadKeepAlive type: DownloadKeepAlive.values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        return DEFAULT;
    }

}
