/*
 * Adds a fixed set of DLNA and UPnP response headers to an HTTP response; only the transfer mode
 * varies per call.
 */
package com.zalnelia.core.handlers;

import org.apache.http.HttpResponse;

public class DLNAController {
	
	public static void setDLNAHeaders(HttpResponse response, String transferMode) {
		response.setHeader("Server", "DLNADOC/1.50 UPnP/1.0 ZalneLiaDLNA/1.0");
		response.setHeader("EXT", "");
		response.setHeader("realTimeInfo.dlna.org", "DLNA.ORG_TLAG=*");

		response.setHeader("transferMode.dlna.org", transferMode);

		String contentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
		response.setHeader("contentFeatures.dlna.org", contentFeatures);
	}
}
