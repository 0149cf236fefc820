/*
 * Storage contract the download code uses to map download ids to source ids, list active
 * downloads, look up parent paths and sizes, and report status by destination.
 */
package com.zalnelia.forshared.download;

import android.content.Context;

public interface IDatabaseWorker {
	public void saveDmFileIdInDatabase(Context context, long downloadId, String sourceId);
	public void removeDmFileIdInDatabase(Context context, String sourceId);
	public FileDownloadInfo[] listDownloadingFiles(Context context);
	public String getParentPathByFileSourceId(Context context, String sourceId);
	public void notifyDownloadStatusThroughDatabase(int status, String destination);
	public long getFileSize(Context context, String destination);
}
