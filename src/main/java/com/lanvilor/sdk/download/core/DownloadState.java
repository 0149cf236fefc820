/*
 * Download task states, stored and broadcast by ordinal, so constant order must not change;
 * unknown numbers throw ArrayIndexOutOfBoundsException.
 */
package com.lanvilor.sdk.download.core;

public enum DownloadState {
	NONE,
	IN_QUEUE,
	INIT,
	READY,
	DOWNLOADING,
	PAUSED,
	STOPPED,
	DOWNLOAD_FINISHED,
	CHECK_MD5,
	RENAME_TMP_FILE,
	COMPLETED,
	ERROR,
	WAIT_FOR_CONNECT,
    RESUME;

	public int getState() {
		return ordinal();
	}

	public static DownloadState getDownloadState(int state) {
		return DownloadState.values()[state];
	}

}
