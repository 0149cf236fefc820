/*
 * Serves audio bytes over a local HTTP server. handle routes only paths whose first segment is
 * "cache". handleCacheRequest turns the cloud id in the last path segment into a source id, then
 * answers from a complete cached preview or from a ranged web connection. The body is a
 * CacheEntityTemplate wrapping a CacheContentProducer, so bytes are streamed when the server
 * writes the entity, after handle returns. Before a new producer is built,
 * CacheContentProducer.stop waits for any producer still streaming the same source id. Failures
 * become status 422, and non-preload failures mostly also broadcast ACTION_HANDLE_ERROR with the
 * cloud id.
 */
package com.zalnelia.core.handlers.audio;

import android.net.Uri;

import com.zalnelia.cache.BasicCacheEntityInfo;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudSourceIdResolver;
import com.zalnelia.controllers.AudioConnectionController;
import com.zalnelia.core.PlayerType;
import com.zalnelia.core.handlers.DLNAController;
import com.zalnelia.core.handlers.HandlerUtils;
import com.zalnelia.core.handlers.HttpRangeHelper;
import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.FakeUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.internal.http.StatusLine;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpDateGenerator;
import org.apache.http.protocol.HttpRequestHandler;

public class AudioHandler implements HttpRequestHandler {
    public static final String URL_CACHE_PATTERN = "/cache/*";
    /**
     * Broadcast action sent by sendErrorEvent; the extra stored under EXTRA_SOURCE_ID holds the
     * cloud id taken from the URL, not the resolved source id.
     */
    public static final String ACTION_HANDLE_ERROR = "ACTION_HANDLE_ERROR";
    public static final String EXTRA_SOURCE_ID = "source_id";

    private static final String TAG = Log.getTag(AudioHandler.class);

    private static final String TRANSFER_MODE_STREAMING = "Streaming";
    private static final String DEFAULT_AUDIO_CONTENT_TYPE = "audio/mpeg";
    private static final String REQUEST_TYPE_CACHE = "cache";

    private static final HttpDateGenerator DATE_GENERATOR = new HttpDateGenerator();
    private static final ConcurrentHashMap<String, Integer> ERROR_STATUS_LIST
            = new ConcurrentHashMap<String, Integer>();

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        try {
            // A null uri ends handling with the response left exactly as handlingRequest set it.
            Uri uri = HandlerUtils.handlingRequest(request, response);
            if (uri == null) {
                return;
            }
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.isEmpty()) {
                throw new IllegalArgumentException("Bad request: " + uri);
            }
            String command = pathSegments.get(0);
            switch (command) {
                case REQUEST_TYPE_CACHE:
                    handleCacheRequest(request, response);
                    break;
                default:
                    throw new IllegalArgumentException("Bad request: " + uri);
            }
        } catch (Exception e) {
            Log.e(TAG, e);
            response.setStatusCode(422);
            response.setReasonPhrase("Internal error.");
        }
    }

    public static Integer getErrorStatus(String sourceId) {
        return ERROR_STATUS_LIST.get(sourceId);
    }

    private void handleCacheRequest(HttpRequest request, HttpResponse response) throws Exception {
        // The last path segment is the cloud id, e.g. /cache/abc123 gives abc123.
        Uri uri = Uri.parse(request.getRequestLine().getUri());
        String cloudId = uri.getLastPathSegment();

        // These flags count as set when the query parameter has any non-empty value, e.g.
        // preload=1 or from_search=true.
        boolean preload = !StringUtils.isEmpty(uri.getQueryParameter("preload"));
        boolean fromSearch = !StringUtils.isEmpty(uri.getQueryParameter("from_search"));
        String parentId = uri.getQueryParameter("parent_id");

        // A preload HEAD only warms source-id resolution and returns 200 with Connection: close,
        // so no producer or web connection is created for it.
        if (preload && isHeadRequest(request)) {
            CloudSourceIdResolver.resolveSourceId(cloudId, true);

            response.setStatusCode(HttpStatus.SC_OK);
            response.setHeader(HTTP.CONN_DIRECTIVE, "close");
            return;
        }

        // rangeEnd -1 marks an open-ended range; without a parsable Range header the whole content
        // is served with 200.
        long rangeStart = 0;
        long rangeEnd = -1;
        Header headerRange = request.getFirstHeader("Range");
        if (headerRange != null && headerRange.getValue() != null) {
            HttpRangeHelper.Range range = HttpRangeHelper.parseHttpRange(headerRange.getValue());
            Log.d(TAG, "Range - ", range);
            if (range != null) {
                rangeStart = range.start;
                rangeEnd = range.end;
                response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
            } else {
                response.setStatusCode(HttpStatus.SC_OK);
            }
        } else {
            response.setStatusCode(HttpStatus.SC_OK);
        }

        String contentType = DEFAULT_AUDIO_CONTENT_TYPE;
        String sourceId = CloudSourceIdResolver.resolveSourceId(cloudId, true);
        if (StringUtils.isEmpty(sourceId)) {
            if (!preload) sendErrorEvent(cloudId);
            throw new IllegalArgumentException("Fail resolving sourceId: " + cloudId);
        }

        // Blocks until an earlier stream for the same source id has left its writeTo, so it is no
        // longer reading or writing this source's cache entries when the new producer is set up.
        CacheContentProducer.stop(sourceId);

        PlayerType player = getPlayerType(uri);
        CacheType cacheType = CacheType.getCacheType(uri.getQueryParameter("cache_type"));
        // Only file caches look for a partial PREVIEW_TMP entry to resume; for memory caches
        // cachePreloadInfo stays equal to cacheMediaKeyInfo.
        boolean isFileCache = !FileCache.getInstance().isMemoryCache(cacheType);
        // PREVIEW is the completed download and PREVIEW_TMP the part downloaded so far;
        // commitCacheFile moves the latter onto the former's key.
        String cacheMediaKey = FileCache.getKey(sourceId, CacheFileType.PREVIEW);
        String cachePreloadKey = FileCache.getKey(sourceId, CacheFileType.PREVIEW_TMP);
        CacheContentProducer producer;
        HttpRangeHelper.ContentRange range;
        BasicCacheEntityInfo cacheMediaKeyInfo = FileCache.getInstance().getInfoWithOffline(cacheMediaKey, cacheType);

        // A valid complete entry is served entirely from cache, using its stored size as the total
        // and its own cache type.
        if (cacheMediaKeyInfo.isValid()) {
            Log.d(TAG, "Load from cache: ", sourceId);
            range = new HttpRangeHelper.ContentRange(rangeStart, rangeEnd, cacheMediaKeyInfo.getDataSize());
            producer = new CacheContentProducer(CacheContentProducer.LOAD_FROM_CACHE, range,
                    sourceId, cacheMediaKeyInfo.getCacheType());
            producer.setLength(cacheMediaKeyInfo.getDataSize());
            // send GA
            sendGAEvent(cloudId, parentId, fromSearch, true);
        } else {

            if (!CheckConnectionUtils.isOnline()) {
                if (!preload) sendErrorEvent(cloudId);
                throw new IllegalStateException("No active connection");
            }

            // Web loading continues after the already preloaded part
            long loadStart = rangeStart;
            BasicCacheEntityInfo cachePreloadInfo = cacheMediaKeyInfo;
            if (isFileCache) {
                cachePreloadInfo = FileCache.getInstance()
                        .getInfoWithOffline(cachePreloadKey, cacheType);
                if (cachePreloadInfo.isValid()) {
                    Log.d(TAG, "Get length from preload: ", sourceId, " length: ", cachePreloadInfo.getDataSize());
                    // Example: Range bytes=0- with 300000 bytes preloaded gives loadStart 300000,
                    // so only the remainder is fetched and the client gets 206; the producer
                    // replays the preloaded bytes first.
                    loadStart = Math.max(rangeStart, cachePreloadInfo.getDataSize());
                    response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                }
            }

            Log.d(TAG, String.format("Start load sourceId: %s range: %d", sourceId, loadStart));

            HttpRangeHelper.Range loadRange =
                    new HttpRangeHelper.Range(loadStart, rangeEnd);

            Response webResponse = AudioConnectionController.openPreviewConnection(cloudId, sourceId, loadRange.start, loadRange.end);

            if (webResponse == null) {
                if (!preload) sendErrorEvent(cloudId);
                throw new IllegalStateException(String.format("Resolve preview URL fail for %s", sourceId));
            }

            int code = webResponse.code();
            Log.d(TAG, "Response code: ", code, " for sourceId: ", sourceId);

            // Any 2xx counts as success, so the body length and Content-Range below come from this
            // response.
            if (code / 100 == 2) {
                long contentLength = webResponse.body().contentLength();
                contentType = FakeUtils.fixContentType(sourceId,
                        FakeUtils.contentTypeToString(webResponse.body().contentType()));

                // Each throw path after the connection is opened closes webResponse first so the
                // connection is released.
                if (!FileInfoUtils.isAudioFile(contentType) && !FileInfoUtils.isVideoFile(contentType)) {
                    webResponse.close();
                    throw new IllegalStateException(String.format("Wrong content type for %s: %s", sourceId, contentType));
                }

                Log.d(TAG, "Content length from body: ", contentLength);

                long webTotalLength;
                try {
                    // The total comes from the part after the last slash of Content-Range, e.g.
                    // bytes 300000-999999/1000000 gives 1000000. A missing or non-numeric header
                    // throws here, and the response is closed before the exception is rethrown.
                    webTotalLength = getLengthFromContentRange(webResponse);
                } catch (RuntimeException e) {
                    webResponse.close();
                    throw e;
                }

                if (webTotalLength <= 0) {
                    webResponse.close();
                    throw new IllegalStateException(String.format("Wrong content length for %s: %d", sourceId, webTotalLength));
                }

                Log.d(TAG, "Content length from web: ", webTotalLength);

                // The client-facing range uses the web total rather than the fetched part, so
                // Content-Range describes the whole file.
                range = new HttpRangeHelper.ContentRange(rangeStart, rangeEnd, webTotalLength);
                producer = new CacheContentProducer(CacheContentProducer.LOAD_FROM_WEB, range, sourceId, cacheType);
                producer.setConnection(webResponse);
                // Example: a request from 0 with 300000 bytes preloaded and a 700000-byte body
                // gives length 1000000, equal to the total, which lets loadFromWeb replay the
                // preload and cache the rest. In any other case the length is just the body
                // length.
                long preloadedLength = Math.max(rangeStart, cachePreloadInfo.getDataSize());
                if (rangeStart == 0 && preloadedLength > 0) {
                    producer.setLength(preloadedLength + contentLength);
                } else {
                    producer.setLength(contentLength);
                }

                sendGAEvent(cloudId, parentId, fromSearch, false);
            } else if (code == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                webResponse.close();
                commitCacheFile(sourceId, cacheType);
                cacheMediaKeyInfo = FileCache.getInstance().getInfoWithOffline(cacheMediaKey, cacheType);
                if (cacheMediaKeyInfo.isValid()) {
                    range = new HttpRangeHelper.ContentRange(rangeStart, rangeEnd, cacheMediaKeyInfo.getDataSize());
                    producer = new CacheContentProducer(CacheContentProducer.LOAD_FROM_CACHE, range,
                            sourceId, cacheType);
                    producer.setLength(cacheMediaKeyInfo.getDataSize());
                } else {
                    throw new IllegalStateException(String.format("Load from cache fail for %s", sourceId));
                }
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                webResponse.close();
                throw new IllegalStateException(String.format("Wrong response for %s: %s", sourceId, StatusLine.get(webResponse)));
            } else {
                if (!preload) sendErrorEvent(cloudId);
                webResponse.close();
                throw new IllegalStateException(String.format("Wrong response for %s: %s", sourceId, StatusLine.get(webResponse)));
            }
        }

        response.setHeader(HTTP.CONTENT_TYPE, contentType);

        // Content-Range is sent only when the client sent a Range header, e.g. bytes
        // 0-999999/1000000.
        if (headerRange != null) {
            Log.d(TAG, "Content range - ", range);
            response.setHeader("Accept-Ranges", "bytes");
            response.setHeader("Content-Range", "bytes" + " " +
                    range.start + "-" + range.end + "/" +
                    range.total);
        } else {
            response.setHeader(HTTP.CONTENT_LEN, String.valueOf(-1));
        }

        Log.d(TAG, "Content length - ", range.length);
        response.setHeader(HTTP.CONTENT_LEN, String.valueOf(range.length));
        response.setHeader("Date", DATE_GENERATOR.getCurrentDate());

        // The producer's writeTo runs only when the server sends this entity, after this method
        // has returned.
        response.setEntity(new CacheEntityTemplate(producer, range.length));
        if (player == PlayerType.DLNA) {
            DLNAController.setDLNAHeaders(response, AudioHandler.TRANSFER_MODE_STREAMING);
        }
        HandlerUtils.dumpHeaders(response.getAllHeaders(), "OUT");
    }

    /**
     * Returns 0 when nothing follows the last slash, which the caller treats as an error; a total
     * such as * throws NumberFormatException.
     */
    private long getLengthFromContentRange(Response response) {
        String rangeHeader = response.header("Content-Range");
        String rightRange = rangeHeader.substring(rangeHeader.lastIndexOf("/") + 1);
        if (!StringUtils.isEmpty(rightRange)) {
            return Long.parseLong(rightRange);
        }
        return 0;
    }

    /**
     * Commits the tmp entry under its own key first, then renames it to the PREVIEW key that the
     * cache lookup above uses.
     */
    private void commitCacheFile(String mSourceId, CacheType cacheType) {
        Log.d(TAG, "Commit to cache: ", mSourceId);
        String key = FileCache.getKey(mSourceId, CacheFileType.PREVIEW);
        String keyTmp = FileCache.getKey(mSourceId, CacheFileType.PREVIEW_TMP);
        FileCache.getInstance().commit(keyTmp, cacheType);
        FileCache.getInstance().renameKey(keyTmp, key, cacheType);
    }

    /**
     * The player parameter is an integer code passed to PlayerType.valueOf; a missing or
     * non-numeric value such as player=abc falls back to DEFAULT.
     */
    private PlayerType getPlayerType(Uri uri) {
        String playerParameter = uri.getQueryParameter("player");

        if(!StringUtils.isEmpty(playerParameter)) {
            try {
                return PlayerType.valueOf(Integer.valueOf(playerParameter).intValue());
            } catch (NumberFormatException e) {
                //return default if not parsed
            }
        }

        return PlayerType.DEFAULT;
    }

    private void sendErrorEvent(String cloudId) {
        BroadcastManager
                .action(ACTION_HANDLE_ERROR)
                .withExtra(EXTRA_SOURCE_ID, cloudId)
                .send(500L);
    }

    private static boolean isHeadRequest(HttpRequest request) {
        return request.getRequestLine().getMethod().equalsIgnoreCase("HEAD");
    }

    private static boolean validateSourceIdForPreload(String sourceId) {
        return !StringUtils.isEmpty(sourceId) &&
                !CloudObject.isLocalSourceId(sourceId) &&
                !CloudObject.isSoundCloudSourceId(sourceId);
    }

    /**
     * Tracking happens only when both ids are non-empty, so requests without parent_id send no
     * event; the event is posted off the serving thread.
     */
    private void sendGAEvent(String cloudId, String parentId, boolean fromSearch, boolean fromCache) {
        if (StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(parentId)) return;
        Executor.runInBackgroundAsync(() ->
                GoogleAnalyticsUtils.getInstance().eventAction(
                        GoogleAnalyticsUtils.TrackerType.TOP_RADIO_TRACKER,
                        getGAAction(parentId, fromSearch),
                        getGALabel(cloudId, fromCache)
                )
        );
    }

    /**
     * Precedence: a local-device or discovery parent id wins over the search flag, which wins over
     * the Playlists default.
     */
    private String getGAAction(String parentId, boolean fromSearch) {
        if (!StringUtils.isEmpty(parentId)) {
            if (LocalFileUtils.isLocalFileId(parentId)) return "Device";
            if (CloudFolder.isDiscovery(parentId)) return "Discovery";
        }

        if (fromSearch) return "Search";

        return "Playlists";
    }

    /**
     * Picks a label by the kind of source the cloud id denotes, with a final fallback label. The
     * flag passed is !fromCache, so it is true for web loads.
     */
    private String getGALabel(String cloudId, boolean fromCache) {

        if (CloudObject.isSoundCloudSourceId(cloudId)) {
            return GoogleAnalyticsUtils.getEventLabelWithFlag("Soundcloud", !fromCache);
        } else if (CloudObject.isTeltaVikSourceId(cloudId)) {
            return GoogleAnalyticsUtils.getEventLabelWithFlag("teltavik.fm", !fromCache);
        } else if (CloudObject.isLocalSourceId(cloudId)) {
            return GoogleAnalyticsUtils.getEventLabelWithFlag("Local", !fromCache);
        } else {
            return GoogleAnalyticsUtils.getEventLabelWithFlag("4shared", !fromCache);
        }
    }
}
