/*
 * Coalesces content-change notifications. Callers flag URIs, plus contents URIs linked to playlist
 * URIs, in a concurrent map and open a condition variable. A daemon thread started by onInit then
 * sends ObserversController.notifyChange for each flagged URI at most once per UPDATE_TIMEOUT. It
 * drops entries that stay unflagged for a full window and closes the condition when the map
 * empties.
 */
package com.zalnelia.platform;

import android.net.Uri;
import android.os.ConditionVariable;
import android.os.SystemClock;

import com.zalnelia.executor.ObserversController;
import com.zalnelia.provider.CloudUriMatcher;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NotifyChangeController {

    /**
     * Minimum gap between two notifications for the same URI; also the sleep between passes while
     * entries remain.
     */
    private final static long UPDATE_TIMEOUT = 500; //ms

    private final ConcurrentHashMap<Uri, NotifyUriInfo> notifyList = new ConcurrentHashMap<>(128);

    private final ConditionVariable wait = new ConditionVariable(false);

    private final Thread notifyThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                while (!notifyThread.isInterrupted()) {
                    wait.block();
                    long timestamp = SystemClock.uptimeMillis();
                    for (Uri uri : notifyList.keySet()) {
                        NotifyUriInfo info = notifyList.get(uri);
                        if (info == null){
                            continue;
                        }
                        // lastNotified starts at 0, so a new entry fires on the first pass. If a
                        // URI was notified at 1000 and a pass runs at 1300, the gap of 300 is
                        // below 500, so it waits for a later pass.
                        long lastNotify = Math.abs(timestamp - info.lastNotified.get());
                        if (lastNotify >= UPDATE_TIMEOUT) {
                            // Clearing the flag atomically means a flag set by setForNotify after
                            // this point is sent on a later pass rather than lost.
                            if (info.needForNotify.compareAndSet(true, false)) {
                                ObserversController.notifyChange(uri);
                                info.lastNotified.set(timestamp);
                            } else {
                                // The entry was not re-flagged within a full window, so it is
                                // dropped.
                                notifyList.remove(uri);
                                // An entry flagged again meanwhile is kept in the map.
                                if (info.needForNotify.get()) {
                                    notifyList.putIfAbsent(uri, info);
                                }
                            }
                        }
                    }
                    // The thread blocks again only when nothing is pending; otherwise it keeps
                    // polling every UPDATE_TIMEOUT.
                    if (notifyList.size() == 0) {
                        wait.close();
                        // A uri added before the close keeps the condition open.
                        if (notifyList.size() > 0) {
                            wait.open();
                        }
                    } else {
                        Thread.sleep(UPDATE_TIMEOUT);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    });

    /**
     * A new entry starts flagged, with a last-notified time of 0, so it is sent promptly.
     */
    private static class NotifyUriInfo {
        final AtomicLong lastNotified = new AtomicLong(0);
        final AtomicBoolean needForNotify = new AtomicBoolean(true);
    }

    /**
     * The lock makes the lazy creation in the generated subclass happen once.
     */
    public static synchronized NotifyChangeController getInstance() {
        return NotifyChangeController_.getInstance_(PackageUtils.getAppContext());
    }

    protected void onInit() {
        notifyThread.setDaemon(true);
        notifyThread.start();
    }

    @Override
    protected void finalize() throws Throwable {
        // Opening the condition releases a thread waiting in block() after the interrupt.
        notifyThread.interrupt();
        wait.open();
        super.finalize();
    }

    private static String extractParentFolder(Uri uri){
        // Takes the second path segment as the folder id; a URI with fewer than two segments
        // throws.
        return uri.getPathSegments().get(1);
    }

    /**
     * For playlist track and sub-playlist URIs, adds the contents URI of the folder. When that
     * folder is the user's playlists folder, it also adds the contents URI for the literal
     * argument "app_root_folder_id".
     */
    private void getLinkedUris(Uri uri, HashSet<Uri> linkedExists){
        CloudUriMatcher um = CloudUriMatcher.getInstance();
        int match = um.match(uri);
        final String rootFolderArg = "app_root_folder_id";
        if (match == CloudUriMatcher.PLAY_LIST_TRACKS ||
            match == CloudUriMatcher.PLAY_LIST_SUBPLAY_LISTS ||
            match == CloudUriMatcher.PLAY_LIST_SUBPLAY_LIST_ID ||
            match == CloudUriMatcher.PLAY_LIST_TRACK_SOURCE_ID){
            String folderSourceId = extractParentFolder(uri);
            if (!StringUtils.isEmpty(folderSourceId)){
                if (StringUtils.equals(folderSourceId, UserUtils.getUserPlaylistsFolderId())){
                    linkedExists.add(ContentsTable.CONTENT_URI(rootFolderArg));
                }
                linkedExists.add(ContentsTable.CONTENT_URI(folderSourceId));
            }
        }
    }

    private void setForNotify(HashSet<Uri> list){
        for (Uri uri : list){
            // Existing entries are re-flagged; putIfAbsent re-adds an entry the thread removed
            // between get and here.
            NotifyUriInfo info = notifyList.get(uri);
            if (info == null){
                info = new NotifyUriInfo();
                notifyList.put(uri, info);
            }else{
                info.needForNotify.compareAndSet(false, true);
                notifyList.putIfAbsent(uri, info);
            }
        }
        // Wakes the notify thread even if it had closed the condition.
        wait.open();
    }

    /**
     * An empty set returns early, so the thread is not woken.
     */
    public void notifyChange(HashSet<Uri> uriList){
        if (uriList.size() > 0){
            HashSet<Uri> linkedExists = new HashSet<>(uriList.size());
            for (Uri uri : uriList){
                linkedExists.add(uri);
                getLinkedUris(uri, linkedExists);
            }
            setForNotify(linkedExists);
        }
    }

    public void notifyChange(Uri uri){
        HashSet<Uri> list = new HashSet<>(1);
        list.add(uri);
        notifyChange(list);
    }
}
