/*
 * Builds URIs that address the local media proxy server and starts and stops that server through
 * the MediaProxyServer singleton. Content URIs go under the "cache" path and thumbnail URIs under
 * the "thumbnail" path, with the source id appended as a path segment and query parameters added.
 * Every URI carries securityId, and validateSecurityId checks incoming URIs against that value.
 * preload builds a content URI, flags it and sends it as a HEAD request.
 */
package com.zalnelia.core;

import android.net.Uri;

import com.zalnelia.cache.CacheEntityInfo;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.Log;

import java.util.UUID;

public class MediaProxyService {
	private static final String TAG = "MediaProxyService";
	public static final String URI_PARAM_CACHE_TYPE = "cache_type";
	public static final String URI_PARAM_SECURITY_ID = "security_id";
	public static final String URI_PARAM_PLAYER = "player";
	public static final String URI_PARAM_PRELOAD = "preload";
	/**
	 * Generated once when the class loads and never changed, so only URIs built in the same
	 * process pass validateSecurityId.
	 */
	static final String securityId = UUID.randomUUID().toString();
    private static final String THUMBNAIL_SERVICE_PATH = "thumbnail";
    private static final String CACHE_SERVICE_PATH = "cache";
    public static final String URI_PARAM_IS_FOLDER = "is_folder";
    public static final String URI_PARAM_DEF_ICON = "def_icon";
    public static final String URI_PARAM_CACHE_FILE_TYPE = "cache_file_type";
    public static final String URI_PARAM_PARENT_ID = "parent_id";
    public static final String URI_PARAM_DLNA = "dlna";
    public static final String URI_PARAM_FROM_SEARCH = "from_search";

    public static void stopProxyServer() {
		// Runs on a background thread, so this method returns before the server has actually
		// stopped.
		Executor.runInBackgroundAsync(new Runnable() {
			@Override public void run() {
				MediaProxyServer.getInstance().stopServer();
			}
		});
	}
	
	public static void startProxyServer() {
		MediaProxyServer.getInstance(); // get, start lazy
	}

    public static Uri getServerUri(String path) {
        // Uri.withAppendedPath treats the path as already encoded and appends it to the server's
        // base URI.
        return Uri.withAppendedPath(MediaProxyServer.getInstance().getServerUri(),path);
    }

    public static Uri getContentServiceUri(String sourceId, String parentId, boolean inSearchMode) {
        // Produces a URI of the form
        // <server>/cache/<sourceId>?cache_type=…&security_id=…&parent_id=…. The cache type comes
        // from FileCache for this parent and source, and from_search is added only in search mode.
        Uri.Builder uri = Uri.withAppendedPath(getServerUri(CACHE_SERVICE_PATH), sourceId).buildUpon();
        uri.appendQueryParameter(URI_PARAM_CACHE_TYPE, FileCache.getCacheType(parentId, sourceId).name());
        uri.appendQueryParameter(URI_PARAM_SECURITY_ID, MediaProxyService.securityId);
        uri.appendQueryParameter(URI_PARAM_PARENT_ID, parentId);
        if(inSearchMode) {
            uri.appendQueryParameter(URI_PARAM_FROM_SEARCH, "true");
        }

        return uri.build();
    }

    public static Uri getAsLocalUri(Uri uri) {
        int port = uri.getPort();
        // Keeps only the port of the given URI and replaces the host and any user info with the
        // loopback address.
        return uri.buildUpon().encodedAuthority("127.0.0.1:"+String.valueOf(port)).build();
    }

    public static Uri setPlayerType(Uri uri, PlayerType playerType) {
        // The player is sent as the enum ordinal, so reordering PlayerType constants changes the
        // meaning of URIs that were already built.
        return uri.buildUpon().appendQueryParameter(URI_PARAM_PLAYER, String.valueOf(playerType.ordinal())).build();
    }

    public static Uri getThumbnailServiceUri( CacheEntityInfo cacheEntityInfo) {
        return internalGetThumbnailServiceUri(cacheEntityInfo.getSourceId(), cacheEntityInfo.getCacheType(), cacheEntityInfo.getFileType(),
                isFolderThumbnail(cacheEntityInfo.getSourceId()), false);
    }

    public static Uri getThumbnailServiceUri( ThumbnailDownloader.ThumbnailInfo thumbnailInfo) {
        return internalGetThumbnailServiceUri(thumbnailInfo.getSourceId(), thumbnailInfo.getCacheType(), thumbnailInfo.getCacheFileType(),
                isFolderThumbnail(thumbnailInfo.getSourceId()), false);
    }

    private static boolean isFolderThumbnail(String sourceId) {
        // Local source ids never get the folder flag, whatever CloudFolder reports.
        return !CloudObject.isLocalSourceId(sourceId) && CloudFolder.isFolder(sourceId);
    }

    public static Uri getThumbnailServiceUri(String sourceId, CacheType cacheType, CacheFileType cacheFileType, boolean isFolder, boolean defIcon) {
        return internalGetThumbnailServiceUri(sourceId, cacheType, cacheFileType, isFolder, defIcon);
    }

    private static Uri internalGetThumbnailServiceUri(String sourceId, CacheType cacheType, CacheFileType cacheFileType, boolean isFolder,
            boolean defIcon) {
        Uri.Builder uri = Uri.withAppendedPath(getServerUri(THUMBNAIL_SERVICE_PATH), sourceId).buildUpon();
        uri.appendQueryParameter(URI_PARAM_CACHE_TYPE, cacheType.name());
        uri.appendQueryParameter(URI_PARAM_CACHE_FILE_TYPE, cacheFileType.getCacheFileExt());
        uri.appendQueryParameter(URI_PARAM_SECURITY_ID, MediaProxyService.securityId);
        // The is_folder and def_icon parameters are only present when their flag is true, so their
        // absence means false.
        if(isFolder) {
            uri.appendQueryParameter(URI_PARAM_IS_FOLDER, "true");
        }
        if(defIcon) {
            uri.appendQueryParameter(URI_PARAM_DEF_ICON, "true");
        }
        return uri.build();
    }

    public static void preload(String sourceId, String parentId, boolean inSearchMode) {
        Log.d(TAG, "Preload: ", sourceId);
        Uri.Builder uri = getContentServiceUri(sourceId, parentId, inSearchMode).buildUpon();
        uri.appendQueryParameter(URI_PARAM_PRELOAD, "true");
        Uri preloadUri = uri.build();
        try {
            // Any failure of the request is logged and swallowed, so preload never throws to its
            // caller.
            RestClientUtils.sendHeadRequest(preloadUri);
        } catch (Exception ex) {
            Log.e(TAG, ex);
        }
    }

    public static boolean validateSecurityId(Uri uri) {
        // Opaque URIs are rejected here because Android's getQueryParameter throws on
        // non-hierarchical URIs. A missing parameter returns null, and equals then gives false.
        if (uri == null || !uri.isHierarchical()) {
            return false;
        }
        return securityId.equals(uri.getQueryParameter(URI_PARAM_SECURITY_ID));
	}

}
