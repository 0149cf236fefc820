/*
 * Network operations a download task needs: resolving the download URL, the server MD5 and the
 * content size, and sending GET requests with custom headers.
 */
package com.lanvilor.sdk.download.core;

import android.net.Uri;

import com.lanvilor.sdk.download.Task;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

public interface ICloudRequestExecutor {

	Uri getDownloadUrl(final Task task) throws Exception;

	String getServerMd5(final Task task) throws Exception;

	void resolveContentInfo(final Task task) throws Exception;
	
	Response request(final Uri uri, final Map<String, String> mapHeaders) throws IOException;

}
