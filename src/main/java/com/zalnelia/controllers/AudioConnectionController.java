/*
 * Opens an HTTP connection to a track preview, optionally for a byte range, and recovers from some
 * failure codes by retrying. The source id is resolved to a URL, and a Range header and a
 * SoundCloud User-Agent are added when they apply. Depending on the status code, it may mark the
 * SoundCloud key state, ignore the source and look up a replacement, then call itself again. The
 * caller gets the final open Response, which can still carry an error code, or null when no URL
 * resolves.
 */
package com.zalnelia.controllers;

import android.net.Uri;

import com.zalnelia.cache.PreviewUrlResolver;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudSourceIdResolver;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.soundcloud.SoundCloudWrapper;
import com.zalnelia.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class AudioConnectionController {

    public static Response openPreviewConnection(final String externalObjectId, final String externalSourceId,
                                                 final long rangeStart, final long rangeEnd) throws IOException {
        Uri soundUri = PreviewUrlResolver.getInstance().resolve(externalSourceId);
        // When there is no resolvable URL, no request is made and the result is null.
        if (soundUri != null) {
            Map<String, String> headers = new HashMap<>();
            // A negative rangeStart sends no Range header. For example, 100 and 199 give
            // "bytes=100-199", while 100 and -1 give the open-ended "bytes=100-".
            if (rangeStart >= 0) {
                String range;
                if (rangeEnd >= 0) {
                    range = "bytes=" + rangeStart + "-" + rangeEnd;
                } else {
                    range = "bytes=" + rangeStart + "-";
                }
                if (!StringUtils.isEmpty(range)) {
                    headers.put("Range", range);
                }
            }
            if (CloudObject.isSoundCloudSourceId(externalSourceId)) {
                headers.put("User-Agent", SoundCloudWrapper.getSoundCloudUserAgent());
            }
            Response response = RestClientUtils.getHttpConnection(soundUri, headers);

            if (CloudObject.isSoundCloudSourceId(externalSourceId)) {
                int code = response.code();
                // A 401 marks the current key INACTIVE before the retry logic below runs.
                if (code == 401) {
                    SoundCloudWrapper.getInstance().updateKey(SoundCloudWrapper.KeyInfoState.INACTIVE);
                }
                if (code == 401 || code == 404 || code == 429) {
                    // A 429 retries the same source only when updateKey(EXPIRED) returns true.
                    // Otherwise the 429 response itself is returned.
                    if ((code == 429 && SoundCloudWrapper.getInstance().updateKey(SoundCloudWrapper.KeyInfoState.EXPIRED))) {
                        RestClientUtils.close(response);
                        return openPreviewConnection(externalObjectId, externalSourceId, rangeStart, rangeEnd);
                    } else if (code != 429) {
                        CloudSourceIdResolver.addIgnoreSourceId(externalSourceId);
                        final String replacedSourceId = CloudSourceIdResolver.resolveSourceId(externalObjectId, true);
                        if (!StringUtils.isEmpty(replacedSourceId)) {
                            RestClientUtils.close(response);
                            return openPreviewConnection(externalObjectId, replacedSourceId, rangeStart, rangeEnd);
                        }
                    }
                }
            } else if (CloudObject.isTeltaVikProvider(externalSourceId)) {
                int code = response.code();
                // For this provider, only 404 and 503 lead to a replacement source. Other codes
                // are returned unchanged.
                if (code == 404 || code == 503) {
                    CloudSourceIdResolver.addIgnoreSourceId(externalSourceId);
                    final String replacedSourceId = CloudSourceIdResolver.resolveSourceId(externalObjectId, true);
                    if (!StringUtils.isEmpty(replacedSourceId)) {
                        RestClientUtils.close(response);
                        return openPreviewConnection(externalObjectId, replacedSourceId, rangeStart, rangeEnd);
                    }
                }
            }
            return response;
        } else {
            return null;
        }
    }

}
