/*
 * Holds the details of one tracked download, set once in the constructor and exposed only through
 * getters.
 */
package com.zalnelia.forshared.download;

import android.content.Intent;

public class FileDownloadInfo {
	/**
	 * Id of the download this entry tracks, stored as given with no validity check.
	 */
	private long downloadId;
	private String mSourceId;
	private String mFileName;
	private String mDestination;
	/**
	 * MIME type stored for opening the finished file, alongside the intent kept in mOnClickIntent.
	 */
	private String mMimeTypeToOpenWith;
	private Intent mOnClickIntent;
	/**
	 * Flag marking the download as a preview file.
	 */
	private boolean preview;

	public FileDownloadInfo(long downloadId, String sourceId, String filename,
			String destination, String mimeTypeToOpenWith, Intent onClickIntent, 
			boolean preview) {
		this.downloadId = downloadId;
		mSourceId = sourceId;
		mFileName = filename;
		mDestination = destination;
		mMimeTypeToOpenWith = mimeTypeToOpenWith;
		mOnClickIntent = onClickIntent;
		this.preview = preview;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getDestination() {
		return mDestination;
	}

	public String getMimeTypeToOpenWith() {
		return mMimeTypeToOpenWith;
	}

	public Intent getOnClickIntent() {
		return mOnClickIntent;
	}

	public long getDownloadId() {
		return downloadId;
	}

    public boolean isPreview() {
        return preview;
    }
}
