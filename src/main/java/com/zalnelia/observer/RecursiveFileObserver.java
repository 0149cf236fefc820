/*
 * Extends Android's FileObserver to watch a whole directory tree: startWatching walks the tree and
 * starts one SingleFileObserver per directory, and each of these prefixes its directory to the
 * event path and feeds onEvent under mLock. onEvent reduces raw events to a smaller set. A
 * MOVED_FROM is held for 300 ms as a pending delete, and a following MOVED_TO is classified as a
 * move (same name, other folder) or a rename (same folder, other name), which cancels that delete;
 * a MOVED_TO with no pending source becomes CREATE. A new directory restarts watching so it gets
 * an observer, and deleted or moved-away subdirectories lose theirs. Results reach one
 * IRecursiveFileObserverCallback through doEvent.
 */
package com.zalnelia.observer;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Simple observer for the following events:
 * <ul>
 * <li>File created</li>
 * <li>File deleted</li>
 * <li>File moved</li>
 * <li>File moved from</li>
 * <li>File moved to</li>
 * <li>File renamed</li>
 * </ul>
 **/
public class RecursiveFileObserver extends FileObserver {
    //region Inner Interfaces
    public interface IRecursiveFileObserverCallback {
        void onFileChanged(int event, boolean isDir, boolean isRoot, String filePath, String oldFilePath);
    }
    //endregion

    //region Params
    public static final int MOVED_FROM = 0x00000040;
    public static final int MOVED_TO = 0x00000080;
    public static final int CREATE = 0x00000100; // File was created
    public static final int DELETE = 0x00000200; // File was deleted
    public static final int DELETE_SELF = 0x00000400;
    public static final int MOVE_SELF = 0x00000800;
    /**
     * Not a FileObserver event; it is produced only here, from a MOVED_TO that keeps its folder
     * and changes its name.
     */
    public static final int RENAMED = 0x00001000;
    //endregion =======================================================================

    //region Private params
    private static final int IN_IGNORED = 0x00008000;
    /**
     * Flag bit set on events whose subject is a directory; onEvent strips it before comparing
     * event codes.
     */
    private static final int IN_ISDIR = 0x40000000;
    /**
     * A null relative path becomes the literal text "null" when SingleFileObserver concatenates
     * it, so a path ending in "/null" denotes the watched directory itself.
     */
    private final String SUFFIX_NULL = "null";
    /**
     * Milliseconds a MOVED_FROM waits for its MOVED_TO before it is reported as DELETE.
     */
    private final long MOVING_DIFF_LIMIT = 300;
    //endregion =======================================================================

    //region Fields
    private final Object mLock = new Object();
    private int mMask;
    /**
     * Source path of the last unmatched MOVED_FROM; an empty string means no move is pending.
     */
    private String mLastMovedFromPath = "";
    private String mPath;
    /**
     * Root path in its "/null" form, used to recognize self events of the root.
     */
    private String mPathEndsNull;
    /**
     * Most recent pending delete, kept so that a matching MOVED_TO can cancel it.
     */
    private MovingRunnable mCurrentRunnable = null;
    private IRecursiveFileObserverCallback mCallback;
    /**
     * Pending deletes run on the main looper, not on the observer thread that posted them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    //endregion =======================================================================

    //region Private fields
    private List<SingleFileObserver> mObservers;
    //endregion =======================================================================

    //region Constructors
    public RecursiveFileObserver(String path) {
        this(path, ALL_EVENTS);
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        // Drops one trailing separator, e.g. "/sdcard/Fav/" becomes "/sdcard/Fav", so root
        // comparisons and the "/null" form line up.
        mPath = path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
        mPathEndsNull = mPath + File.separator + SUFFIX_NULL;
        mMask = mask;
    }
    //endregion =======================================================================

    //region FileObserver Methods
    @Override
    public void startWatching() {
        synchronized (mLock) {
            // A second call while already watching does nothing; stopWatching must run first to
            // rescan.
            if (mObservers != null) {
                return;
            }

            mObservers = new ArrayList<>();
            // Iterative depth-first walk; every directory popped from the stack gets its own
            // observer.
            Stack<String> stack = new Stack<>();
            stack.push(mPath);

            while (!stack.empty()) {
                String parent = stack.pop();
                mObservers.add(new SingleFileObserver(parent, mMask));
                File path = new File(parent);
                File[] files = path.listFiles();
                // listFiles returns null when the entry cannot be listed; that directory keeps its
                // observer, but no children are pushed.
                if (files == null) continue;
                for (File file : files) {
                    if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
                        stack.push(file.getPath());
                    }
                }
            }

            // Observers start only after the full scan, still under mLock.
            for (int i = 0; i < mObservers.size(); i++) {
                (mObservers.get(i)).startWatching();
            }
        }
    }

    @Override
    public void stopWatching() {
        synchronized (mLock) {
            if (mObservers == null) {
                return;
            }
            for (int i = 0; i < mObservers.size(); ++i) {
                (mObservers.get(i)).stopWatching();
            }
            // Setting the list to null is what lets the next startWatching rebuild it.
            mObservers.clear();
            mObservers = null;
        }
    }

    @Override
    public void onEvent(int event, String path) {
        boolean isDir = false;
        boolean isDelMovSelf = false;
        // Root check ignores case and chooses the form that matches the path, e.g. with root
        // "/sdcard/Fav", a DELETE_SELF arriving as "/sdcard/Fav/null" counts as root.
        boolean isRoot = path.equalsIgnoreCase(path.endsWith(SUFFIX_NULL) ? mPathEndsNull : mPath);
        if (event == MOVE_SELF || event == DELETE_SELF) {
            isDelMovSelf = true;
        }
        //ignore events "null" for certain files and folders
        if (isDelMovSelf || !path.endsWith(SUFFIX_NULL)) {
            if (!isDelMovSelf) {
                if ((event & IN_ISDIR) == IN_ISDIR) {
                    isDir = true;
                }
                if (isDir) {
                    // Masking with 0xFFF clears IN_ISDIR and the other high flags, e.g. 0x40000100
                    // becomes 0x100 (CREATE).
                    event = event & 0xFFF;
                }
            } else {
                // A subdirectory deleted itself: its observer and every descendant observer are
                // dropped, the "/null" suffix is stripped to get its path, and nothing is
                // reported.
                if (event == DELETE_SELF) {
                    if (!isRoot) {
                        removeChildObservers(path.endsWith(SUFFIX_NULL) ? extractFileDir(path) : path);
                        return;
                    }
                }
                // Self-moves of subdirectories are dropped here; only the root's is reported.
                if (!isRoot) {
                    if (event == MOVE_SELF) {
                        return;
                    }
                }
                // Self events always concern a directory, because only directories are watched.
                isDir = true;
                if (path.endsWith(SUFFIX_NULL)) {
                    path = extractFileDir(path);
                }
            }
            if (event == MOVED_TO) {
                if (!StringUtils.isEmpty(mLastMovedFromPath)) {
                    // Lowercasing makes the comparison case-insensitive. With a pending
                    // "/r/a/x.txt": MOVED_TO "/r/b/x.txt" is a move, "/r/a/y.txt" is a rename, and
                    // "/r/b/y.txt" or the same path is dropped, so the pending DELETE still fires.
                    String oldPathFolder = extractFileDir(mLastMovedFromPath).toLowerCase();
                    String newPathFolder = extractFileDir(path).toLowerCase();
                    String oldFileName = extractFileName(mLastMovedFromPath).toLowerCase();
                    String newFileName = extractFileName(path).toLowerCase();
                    if (StringUtils.equals(oldFileName, newFileName) && !StringUtils.equals(oldPathFolder, newPathFolder)) {
                        //move
                        ignoreMovingRunnable();
                    } else if (!StringUtils.equals(oldFileName, newFileName) && StringUtils.equals(oldPathFolder, newPathFolder)) {
                        //rename
                        ignoreMovingRunnable();
                        // Keeps the MOVED_TO path as the new path; the old path is passed along
                        // from mLastMovedFromPath below.
                        event = RENAMED;
                    } else {
                        //unknown. Do nothing
                        return;
                    }
                } else {
                    //create
                    event = CREATE;
                }
            } else if (event == MOVED_FROM) {
                //delete
                mLastMovedFromPath = path;
                // Reports DELETE after MOVING_DIFF_LIMIT ms unless a matching MOVED_TO cancels it
                // first. This runs on the main looper and takes mLock.
                mCurrentRunnable = new MovingRunnable(isDir, isRoot, path);
                // A second MOVED_FROM overwrites the reference, but the earlier runnable stays
                // posted and will still report its delete.
                mHandler.postDelayed(mCurrentRunnable, MOVING_DIFF_LIMIT);
                // MOVED_FROM is never forwarded directly; it reaches the callback only as the
                // delayed DELETE.
                return;
            } else if (isDir && event == CREATE) {
                if (!path.equals(".") && !path.equals("..")) {
                    // Restarting rebuilds every observer so the new directory and its contents are
                    // covered; re-entering mLock here works because Java monitors are reentrant.
                    stopWatching();
                    startWatching();
                }
            }
            // Moves and renames carry the source path, and clearing it ends the pending move so a
            // later MOVED_TO is treated as CREATE.
            if (event == MOVED_TO || event == RENAMED) {
                doEvent(event, isDir, isRoot, path, mLastMovedFromPath);
                mLastMovedFromPath = "";
            } else {
                doEvent(event, isDir, isRoot, path, "");
            }
        }
    }
    //endregion

    //region Public Methods
    public boolean pathExists(String path) {
        path = path.endsWith(File.separator) ? path.toLowerCase() : (path + File.separator).toLowerCase();
        for (SingleFileObserver singleFileObserver : mObservers) {
            String s = (singleFileObserver.getPath() + File.separator).toLowerCase();
            if (s.startsWith(path)) {
                return true;
            }
        }
        return false;
    }
    //endregion =======================================================================

    //region Private methods
    private void doEvent(int event, boolean isDir, boolean isRoot, String path, String oldPath) {
        if (mCallback != null) {
            mCallback.onFileChanged(event, isDir, isRoot, path, oldPath);
        }
    }

    /**
     * Only marks the pending delete; the Handler still runs it, and it returns early.
     */
    private void ignoreMovingRunnable() {
        if (mCurrentRunnable != null) {
            mCurrentRunnable.ignoreIt();
            mCurrentRunnable = null;
        }
    }

    /**
     * Removes the observer for filePath and for every directory below it, comparing
     * case-insensitively with a trailing separator so that sibling names sharing a prefix are
     * kept.
     */
    private void removeChildObservers(String filePath) {
        if (mObservers == null) {
            return;
        }
        filePath = (filePath + File.separator).toLowerCase();
        int i = 0;
        while (i < mObservers.size()) {
            String observerPath = (mObservers.get(i).getPath() + File.separator).toLowerCase();
            if (observerPath.startsWith(filePath)) {
                mObservers.get(i).stopWatching();
                mObservers.remove(i);
            } else {
                // The index advances only when nothing was removed, since a removal shifts the
                // next observer into slot i.
                i++;
            }
        }
    }
    //endregion

    //region Inner classes
    private class SingleFileObserver extends FileObserver {
        private String mPath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Turns the relative name into a full path; for events on the directory itself the
            // name is null, which yields the "/null" suffix.
            String newPath = mPath + "/" + path;
            synchronized (mLock) {
                // Holding mLock serializes events from all per-directory observers with the
                // delayed runnables.
                RecursiveFileObserver.this.onEvent(event, newPath);
            }
        }

        public String getPath() {
            return mPath;
        }
    }

    /**
     * Delayed DELETE for a MOVED_FROM whose destination never showed up inside the tree.
     */
    private class MovingRunnable implements Runnable {
        private boolean mIsDir;
        private boolean mIgnored;
        private String mPath;
        private boolean mIsRoot;

        public MovingRunnable(boolean isDir, boolean isRoot, String path) {
            mIsDir = isDir;
            mIsRoot = isRoot;
            mPath = path;
            mIgnored = false;
        }

        @Override
        public void run() {
            synchronized (mLock) {
                // Clears the shared reference only if it still points here, so that a newer
                // pending move is kept.
                if (mCurrentRunnable == this) {
                    mCurrentRunnable = null;
                }
                if (mIgnored) {
                    return;
                }
                // Clears the pending source only when it is still this runnable's path, so a later
                // MOVED_FROM is left intact.
                if (mPath.equals(mLastMovedFromPath)) {
                    mLastMovedFromPath = "";
                }
                doEvent(RecursiveFileObserver.DELETE, mIsDir, mIsRoot, mPath, "");
                // A directory moved out of the tree takes its observers with it; the root keeps
                // its own.
                if (mIsDir && !mIsRoot) {
                    removeChildObservers(mPath);
                }
            }
        }

        public void ignoreIt() {
            mIgnored = true;
        }
    }
    //endregion =======================================================================

    //region Helpers
    public String extractFileDir(String path) {
        String result;
        if (!StringUtils.isEmpty(path) && path.length() > File.separator.length() && !path.endsWith(File.separator)) {
            int pos = path.lastIndexOf(File.separator);
            if (pos > 0) {
                result = path.substring(0, pos);
            } else {
                result = "";
            }
        } else {
            result = path;
        }
        return result;
    }

    /**
     * Returns the last path element, e.g. "/a/b.txt" gives "b.txt". A path whose only separator is
     * at index 0 is returned whole, and an empty path or one ending in a separator gives an empty
     * string.
     */
    public String extractFileName(String path) {
        String result;
        if (!StringUtils.isEmpty(path) && !path.endsWith(File.separator)) {
            int pos = path.lastIndexOf(File.separator);
            if (pos > 0) {
                pos++;
                result = path.substring(pos, path.length());
            } else {
                result = path;
            }
        } else {
            result = "";
        }
        return result;
    }
    //endregion =======================================================================

    //region Getters, Setters
    public void setCallback(IRecursiveFileObserverCallback callback) {
        // Only one callback is held; a later call replaces the earlier one.
        mCallback = callback;
    }
    //endregion
}
