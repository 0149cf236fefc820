/*
 * Sits on top of RecursiveFileObserver as its own callback, filters the normalized events it
 * reports and forwards them to one IFavoritesFileObserverCallback. Each event is first matched
 * against expected events registered through addIgnoreEvent; a match consumes that entry and drops
 * the event, so code that changes a file itself can suppress its own echo. Entries older than ten
 * seconds are pruned lazily during lookups. Moves and renames are matched by their old path, other
 * events by their path. Deletes and moves of the watched root go to onRootDelete and onRootMoved
 * instead of the per-file methods.
 */
package com.zalnelia.observer;

import com.zalnelia.download.Helpers;

import java.util.ArrayList;

/**
 * Class that override  {@link android.os.FileObserver} and can observe for events of all files under root folder
 * Note: We can observe for only some events in real.
 *
 */
public class CloudFileObserver extends RecursiveFileObserver
        implements RecursiveFileObserver.IRecursiveFileObserverCallback {

    //region Inner Interfaces
    public interface IFavoritesFileObserverCallback {
        void onCreate(boolean isDir, String path);

        void onDelete(boolean isDir, String path);

        void onRenamed(boolean isDir, String oldPath, String newPath);

        void onMoved(boolean isDir, String oldPath, String newPath);

        void onRootMoved(String path);

        void onRootDelete(String path);
    }
    //endregion

    //region StaticFields
    public static final int MOVES_ONLY = MOVED_FROM | MOVED_TO | CREATE | DELETE | DELETE_SELF | MOVE_SELF;
    //endregion

    //region Fields
    private IFavoritesFileObserverCallback mFavoritesFileObserverCallback;
    /**
     * One-shot entries, guarded by mLock because registration and lookup can happen on different
     * threads.
     */
    private ArrayList<IgnoreEvent> mIgnoreEvents = new ArrayList<>();
    private final Object mLock = new Object();
    //endregion =======================================================================

    //region Constructors
    public CloudFileObserver(String path, int mask, boolean forStatistics) {
        super(path, mask);
        // Registering itself as the parent's callback is what routes doEvent into onFileChanged
        // below.
        setCallback(this);

        if (forStatistics) {
            Helpers.setCloudFileObserver(this);
        }
    }

    public CloudFileObserver(String path, boolean forStatistics) {
        // Defaults to MOVES_ONLY, i.e. moves, creates, deletes and self-delete or self-move of
        // watched directories.
        super(path, MOVES_ONLY);
        setCallback(this);

        if (forStatistics) {
            Helpers.setCloudFileObserver(this);
        }
    }
    //endregion

    //region Override Methods for FileObserver
    @Override
    public void onFileChanged(int event, boolean isDir, boolean isRoot, String path, String oldPath) {
        switch (event) {
            case MOVED_TO:
            case RENAMED:
                // Moves and renames are matched on the source path, so callers must register these
                // events with the path the file had before the move.
                if (isInIgnoreEvents(event, oldPath)) {
                    return;
                }
                break;
            default:
                if (isInIgnoreEvents(event, path)) {
                    return;
                }
                break;
        }
        // There is no MOVED_FROM case because the parent never forwards it; it turns it into a
        // delayed DELETE or cancels it when a matching MOVED_TO follows.
        switch (event) {
            case CREATE:
                if (mFavoritesFileObserverCallback != null) {
                    mFavoritesFileObserverCallback.onCreate(isDir, path);
                }
                break;
            case DELETE:
                // Each delete reaches exactly one method: onDelete for items inside the tree,
                // onRootDelete for the root.
                if (!isRoot) {
                    if (mFavoritesFileObserverCallback != null) {
                        mFavoritesFileObserverCallback.onDelete(isDir, path);
                    }
                }
                if (isRoot && mFavoritesFileObserverCallback != null) {
                    mFavoritesFileObserverCallback.onRootDelete(path);
                }
                break;
            case DELETE_SELF:
                // Only the root reaches here, since the parent drops DELETE_SELF for
                // subdirectories after removing their observers.
                if (isRoot && mFavoritesFileObserverCallback != null) {
                    mFavoritesFileObserverCallback.onRootDelete(path);
                }
                break;
            case MOVED_TO:
                if (!isRoot) {
                    if (mFavoritesFileObserverCallback != null) {
                        mFavoritesFileObserverCallback.onMoved(isDir, oldPath, path);
                    }
                }
                if (isRoot && mFavoritesFileObserverCallback != null) {
                    mFavoritesFileObserverCallback.onRootMoved(path);
                }
                break;
            case MOVE_SELF:
                if (isRoot && mFavoritesFileObserverCallback != null) {
                    mFavoritesFileObserverCallback.onRootMoved(path);
                }
                break;
            case RENAMED:
                if (mFavoritesFileObserverCallback != null) {
                    mFavoritesFileObserverCallback.onRenamed(isDir, oldPath, path);
                }
                break;
        }
    }
    //endregion

    //region Public Methods
    public void setFavoritesFileObserverCallback(IFavoritesFileObserverCallback callback) {
        mFavoritesFileObserverCallback = callback;
    }

    /**
     * Duplicates are allowed; each registered entry suppresses one matching event.
     */
    public void addIgnoreEvent(int event, String path) {
        synchronized (mLock) {
            mIgnoreEvents.add(new IgnoreEvent(event, path));
        }
    }

    /**
     * Walks the list once, removing entries older than LIFE_TIME on the way, and removes and
     * reports the first live match. Example: registering (DELETE, "/r/A.txt") at t=0 makes a
     * DELETE for "/r/a.txt" at t=3000 return true and consumes the entry; at t=12000 the entry
     * would be pruned instead.
     */
    public boolean isInIgnoreEvents(int event, String path) {
        synchronized (mLock) {
            IgnoreEvent ignoreEvent = new IgnoreEvent(event, path);

            long timeNow = System.currentTimeMillis();
            int i = 0;
            while (i < mIgnoreEvents.size()) {
                if (timeNow - mIgnoreEvents.get(i).timeOfAdding > IgnoreEvent.LIFE_TIME) {
                    mIgnoreEvents.remove(i);
                    // The index is not advanced after a removal, because the next entry has
                    // shifted into slot i.
                    continue;
                }

                if (mIgnoreEvents.get(i).equals(ignoreEvent)) {
                    mIgnoreEvents.remove(i);
                    return true;
                }
                i++;
            }
        }
        return false;
    }
    //endregion =======================================================================

    //region Inner Classes
    private class IgnoreEvent {
        /**
         * Lifetime of an ignore entry in milliseconds, measured from its creation.
         */
        static final long LIFE_TIME = 10000;
        int event;
        String fullPath;
        long timeOfAdding;

        public IgnoreEvent(int event, String fullPath) {
            this.event = event;
            this.fullPath = fullPath;
            timeOfAdding = System.currentTimeMillis();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IgnoreEvent that = (IgnoreEvent) o;

            // The event must be equal, while the path is compared ignoring case.
            return event == that.event && fullPath.equalsIgnoreCase(that.fullPath);

        }

        @Override
        public int hashCode() {
            int result = event;
            result = 31 * result + fullPath.hashCode();
            return result;
        }
    }
    //endregion =======================================================================

}
