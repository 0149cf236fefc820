/*
 * Maps a track source id to the id that should actually be used, with two shared static stores: a
 * set of ignored ids and a list of candidate results per id. resolveSourceId picks a path by id
 * kind, and ids that need a link are looked up in the local database through FileProcessor. If no
 * usable link exists and loading is allowed, SyncService is asked for the track while the caller
 * waits for the broadcast that sendTrackLoaded emits, and then the lookup runs once more without
 * loading. Code that holds the result lock also takes the ignore lock.
 */
package com.zalnelia.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;

import com.zalnelia.platform.FileProcessor;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CloudSourceIdResolver {
    private static final String TAG = "CloudSourceIdResolver";

    private static final String ACTION_TRACK_LOADED = "action_track_loaded";
    private static final String EXTRA_TRACK_SOURCE_ID = "source_id";

    /**
     * A snapshot of one candidate file, taken from a CloudFile when results are stored.
     */
    public static class ResultInfo {
        private String sourceId;
        private String downloadPage;
        private String trackName;
        private String artist;

        ResultInfo(final String sourceId, final String downloadPage, final String trackName, final String artist) {
            this.sourceId = sourceId;
            this.downloadPage = downloadPage;
            this.trackName = trackName;
            this.artist = artist;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getDownloadPage() {
            return downloadPage;
        }

        @Override
        public String toString() {
            return "Track: \"" + trackName + "\"" +
                    " Artist: " + (!StringUtils.isEmpty(artist) ? "\"" + artist + "\"" : "none");
        }
    }

    /**
     * 20 000 ms, the longest resolveExternalTrackSourceId blocks while waiting for the loaded
     * broadcast.
     */
    private static final long TRACK_LOADING_TIMEOUT = 20 * 1000;
    private static final HashSet<String> ignoreSourceIdsMap;
    private static final HashMap<String, List<ResultInfo>> resultSourceIdsMap;

    static {
        ignoreSourceIdsMap = new HashSet<>(128);
        resultSourceIdsMap = new HashMap<>();
    }

    public static void addIgnoreSourceId(final String sourceId) {
        synchronized (ignoreSourceIdsMap) {
            ignoreSourceIdsMap.add(sourceId);
        }
    }

    public static boolean isInIgnoreList(final String sourceId) {
        synchronized (ignoreSourceIdsMap) {
            return ignoreSourceIdsMap.contains(sourceId);
        }
    }

    /**
     * Replaces the stored candidates for originalSourceId with the files that are not currently
     * ignored. An empty or fully ignored input leaves an empty list, for which
     * getResultForSourceId returns null.
     */
    public static void addResultSourceIds(final String originalSourceId, final Collection<CloudFile> files) {
        synchronized (resultSourceIdsMap) {
            List<ResultInfo> results = resultSourceIdsMap.get(originalSourceId);
            if (results == null) {
                results = new ArrayList<>(16);
                resultSourceIdsMap.put(originalSourceId, results);
            } else {
                // Reuse the existing list
                results.clear();
            }

            for (final CloudFile file : files) {
                if (!isInIgnoreList(file.getSourceId())) {
                    results.add(new ResultInfo(file.getSourceId(), file.getDownloadPage(),
                            file.getName(), file.getId3().getArtist()));
                }
            }
        }
    }

    /**
     * Returns the first stored candidate that is still not ignored. It checks again because ids
     * can join the ignore set after the list was stored, and it returns null when no candidate
     * remains.
     */
    public static ResultInfo getResultForSourceId(final String sourceId) {
        synchronized (resultSourceIdsMap) {
            final List<ResultInfo> resultInfos = resultSourceIdsMap.get(sourceId);
            if (resultInfos != null) {
                for (final ResultInfo result : resultInfos) {
                    if (!isInIgnoreList(result.sourceId)) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * isFromSearch chooses between the two FileProcessor lookups. A linked id that is present and
     * not ignored is returned at once; otherwise the result is null unless loading is allowed and
     * the device is online.
     */
    private static String resolveExternalTrackSourceId(String sourceId, String parentId,
            boolean isFromSearch, boolean loadTrackIfNecessary) {
        final CloudFile file = isFromSearch ?
                FileProcessor.getCloudFile(sourceId, true) : FileProcessor.getCloudFile(parentId, sourceId);
        if (file != null) {
            final String linkedSourceId = file.getLinkSourceId();
            if (!StringUtils.isEmpty(linkedSourceId)) {
                if (!isInIgnoreList(linkedSourceId)) {
                    Log.d(TAG, "Resolved external track: ", sourceId, " -> ", linkedSourceId);
                    return linkedSourceId;
                } else {
                    Log.e(TAG, "Linked file in ignore list: ", sourceId, " -> ", linkedSourceId);
                }
            }

            if (!loadTrackIfNecessary) {
                // Loading was not requested
                Log.w(TAG, "Linked file not exist (skip request): ", sourceId);
                return null;
            }

            // linked file doesn't exist, need to load file info
            if (!CheckConnectionUtils.isOnline()) {
                Log.e(TAG, "Skip request (Offline): ", sourceId);
                return null;
            }

            // The receiver is registered before requestExternalTrack so that a quick broadcast is
            // not missed. It opens the condition only for a matching source id, so broadcasts for
            // other tracks are ignored.
            final ConditionVariable entryLoaded = new ConditionVariable(false);
            final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String sourceIdExtra = intent.getStringExtra(EXTRA_TRACK_SOURCE_ID);
                    if (StringUtils.equals(sourceIdExtra, sourceId)) {
                        entryLoaded.open();
                    }
                }
            };
            BroadcastManager.registerLocalReceiver(loadReceiver, ACTION_TRACK_LOADED);

            SyncService.requestExternalTrack(sourceId);
            try {
                // Blocks the calling thread for up to the timeout. On timeout it only logs, and
                // the lookup below is still retried.
                if (!entryLoaded.block(TRACK_LOADING_TIMEOUT)) {
                    Log.e(TAG, "Wait result timeout: ", sourceId);
                }
            } finally {
                // Unregistered in finally, so the receiver is removed even when the wait ends with
                // an exception.
                BroadcastManager.unregisterLocalReceiver(loadReceiver);
            }
            // This second pass runs with loading disabled, so each call makes at most one load
            // request and one wait.
            return resolveExternalTrackSourceId(sourceId, parentId, isFromSearch, false);
        }
        Log.e(TAG, "File not found in DB: ", sourceId);
        return null;
    }

    /**
     * Must carry the same source id that was requested, because the waiting receiver compares ids
     * for equality.
     */
    public static void sendTrackLoaded(String sourceId) {
        BroadcastManager.action(ACTION_TRACK_LOADED).withExtra(EXTRA_TRACK_SOURCE_ID, sourceId).send();
    }

    private static String resolveFeedEntrySourceId(String sourceId, boolean loadTrackIfNecessary) {
        // Feed entries are always looked up under the fixed parent "top_hits" and never as search
        // results.
        final String parentId = "top_hits";
        return resolveExternalTrackSourceId(sourceId, parentId, false, loadTrackIfNecessary);
    }

    /**
     * Reads the file only to learn its parent id and search flag, then resolves through the common
     * path. Returns null when the file is absent.
     */
    private static String resolveOtherTrackSourceId(String sourceId, boolean loadTrackIfNecessary) {
        final CloudFile file = FileProcessor.getCloudFile(sourceId);
        if (file != null) {
            return resolveExternalTrackSourceId(sourceId, file.getParentId(), file.isFromSearch(), loadTrackIfNecessary);
        }
        Log.w(TAG, "resolveOtherTrackSourceId fail: file not found in DB");
        return null;
    }

    /**
     * Checks run in order. Local ids pass unchanged even if ignored, and feed-entry ids and
     * isDeezerSourceId ids go through the database. Any other id is returned unless it is in the
     * ignore set, in which case the result is null.
     */
    public static String resolveSourceId(final String sourceId, boolean loadTrackIfNecessary) {
        if (CloudObject.isLocalSourceId(sourceId)) {
            return sourceId;
        }
        if (CloudObject.isFeedEntrySourceId(sourceId)) {
            return resolveFeedEntrySourceId(sourceId, loadTrackIfNecessary);
        }
        if (CloudObject.isDeezerSourceId(sourceId)) {
            return resolveOtherTrackSourceId(sourceId, loadTrackIfNecessary);
        }
        return !isInIgnoreList(sourceId) ? sourceId : null;
    }
}
