/*
 * Download source kinds, converted to and from ordinals, so reordering constants changes stored
 * values.
 */
package com.lanvilor.sdk.download.core;

public enum DownloadType {
	TYPE_4SHARED,
	TYPE_4SHARED_PREVIEW,
	TYPE_4SHARED_PREVIEW_ONLY,
	TYPE_URL;

	public int getType() {
		return ordinal();
	}

	public static DownloadType getDownloadType(int type) {
		return DownloadType.values()[type];
	}
}
