/*
 * Logs an incoming proxy request and gates it on the service's security id check, returning the
 * parsed URI or null with an error status already set on the response.
 */
package com.zalnelia.core.handlers;

import android.net.Uri;

import com.zalnelia.core.MediaProxyService;
import com.zalnelia.utils.Log;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class HandlerUtils {
	private static final String TAG = Log.getTag(HandlerUtils.class);
	
	public static void dumpHeaders(final Header[] headers, String direction) {
		// A null header array logs nothing rather than failing.
		if (headers == null) return;
		
		for (Header header : headers) {
			Log.d(TAG, "    ", direction, " ", header.getName(), ": ", header.getValue());
		}
	}

	/**
	 * Callers should stop when this returns null, because the response already holds 403 for a
	 * failed check, or 422 if any exception occurred while logging, parsing or checking.
	 */
	public static Uri handlingRequest(final HttpRequest request,
	final HttpResponse response) {
		try {
			// HTTP/1.1 RequestLine [Method URI Protocol]
			Log.d(TAG, request.getRequestLine().getMethod(), " ",
					request.getRequestLine().getUri());

			HandlerUtils.dumpHeaders(request.getAllHeaders(), "IN");

			Uri requestUri = Uri.parse(request.getRequestLine().getUri());

			// The Host header is the client's to choose, so only the security id tells the app's
			// own requests from others.
			if (!MediaProxyService.validateSecurityId(requestUri)) {
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				response.setReasonPhrase("Permission denied");
				return null;
			}
			return requestUri;
			
		} catch (Exception e) {
			Log.e(TAG, e);
			response.setStatusCode(HttpStatus.SC_UNPROCESSABLE_ENTITY);
			response.setReasonPhrase("Internal error.");
			return null;
		}
	}
}
