/*
 * Puts either a DiskLruCache or a MemLruCache behind one cache API, chosen by the constructor that
 * is called. The other backing field stays null, and every public method switches on
 * cacheStorageType to reach the matching store. In disk mode the isSecured flag decides two
 * things: whether keys get a "$" suffix, and whether streams are wrapped in XorOutputStream,
 * XorInputStream or SecureRandomFileOutputStream. When the flag is off, reads still fall back to
 * the suffixed key. In memory mode a writer gets a draft MemCacheObject from getOrCreateMemObject
 * and fills it through MemOutputStream. commit then re-inserts the object, so it becomes valid and
 * counts toward the cache size.
 */
package com.zalnelia.cache;

import android.graphics.Bitmap;

import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class LruCacheWrapper {
    private static final String TAG = "LruCacheWrapper";
    /**
     * Used as the buffer size for every buffered stream here and as the starting capacity of
     * MemOutputStream.
     */
    private static final int IO_BUFFER_SIZE = 8192;

    /**
     * Called by setSecured only when the flag actually changes value, and only after the new value
     * is stored.
     */
    public interface SecureCallback {
        void onSecureChanged(boolean current);
    }

    public static enum CacheStorageType {MEMORY, DISK}

    private final CacheType cacheType;
    private final CacheStorageType cacheStorageType;
    private final DiskLruCache diskLruCache;
    private final MemLruCache memLruCache;
    /**
     * Read on every key and stream decision, so changing it between a write and a later read
     * changes which disk key that read resolves first.
     */
    private final AtomicBoolean isSecured = new AtomicBoolean(false);

    public LruCacheWrapper(final CacheType cacheType, final DiskLruCache diskLruCache,
                           final boolean isSecured) {
        this.cacheType = cacheType;
        this.cacheStorageType = CacheStorageType.DISK;
        this.diskLruCache = diskLruCache;
        this.memLruCache = null;
        this.isSecured.set(isSecured);
    }

    /**
     * Memory caches are always unsecured, and setSecured only changes the flag that the disk paths
     * read.
     */
    public LruCacheWrapper(final CacheType cacheType, final MemLruCache memLruCache) {
        this.cacheType = cacheType;
        this.cacheStorageType = CacheStorageType.MEMORY;
        this.diskLruCache = null;
        this.memLruCache = memLruCache;
        this.isSecured.set(false);
    }

    /**
     * Setting the same value again does nothing and skips the callback; a null callback is
     * allowed.
     */
    public void setSecured(final boolean isSecured,
                           final SecureCallback callback) {
        if (this.isSecured.get() != isSecured) {
            this.isSecured.set(isSecured);
            if (null != callback)
                callback.onSecureChanged(isSecured);
        }
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    /**
     * Returns null in memory mode, so it is only called from DISK branches or after the storage
     * type has been checked.
     */
    private DiskLruCache getDiskLruCache() {
        return diskLruCache;
    }

    /**
     * Throws in disk mode, so a memory call on a disk wrapper fails loudly instead of returning
     * null.
     */
    private MemLruCache getMemLruCache() {
        if (memLruCache == null)
            throw new IllegalStateException("Memory cache is null");
        return memLruCache;
    }

    public CacheStorageType getCacheStorageType() {
        return cacheStorageType;
    }

    /**
     * Only the disk store has this threshold, so memory mode ignores the value.
     */
    public void setRedundantCountThreshold(final int value) {
        switch (cacheStorageType) {
            case DISK:
                getDiskLruCache().setRedundantCountThreshold(value);
                break;
            case MEMORY:
                break;
        }
    }

    /**
     * In disk mode only the key for the current secure state is removed, even though reads also
     * fall back to the "$" key. In memory mode the result is true when a value was mapped.
     */
    public boolean remove(final String hashKey) {
        boolean result = false;
        switch (cacheStorageType) {
            case DISK:
                result = removeDiskEntry(hashKey);
                break;
            case MEMORY:
                result = getMemLruCache().remove(hashKey) != null;
                break;
        }
        return result;
    }

    /**
     * Memory mode has no separate cleanup step, so this empties the cache just as clearCache does.
     */
    public void cleanup() {
        switch (cacheStorageType) {
            case DISK:
                getDiskLruCache().cleanup();
                break;
            case MEMORY:
                getMemLruCache().evictAll();
                break;
        }
    }

    public long getMaxSize() {
        long result = -1;
        switch (cacheStorageType) {
            case DISK:
                result = getDiskLruCache().getMaxSize();
                break;
            case MEMORY:
                result = getMemLruCache().maxSize();
                break;
        }
        return result;
    }

    public void setMaxSize(final long maxSize) {
        switch (cacheStorageType) {
            case DISK:
                getDiskLruCache().setMaxSize(maxSize);
                break;
            case MEMORY:
                // The long is narrowed with an int cast, so only values up to Integer.MAX_VALUE
                // pass through unchanged.
                getMemLruCache().resize((int) maxSize);
                break;
        }
    }

    public boolean isValid() {
        boolean result = false;
        switch (cacheStorageType) {
            case DISK:
                result = getDiskLruCache().isValid();
                break;
            case MEMORY:
                // A memory store has no backing directory to check, so it always reports valid.
                result = true;
                break;
        }
        return result;
    }

    /**
     * In disk mode this opens an editor for the key in its current secure form and commits it. In
     * memory mode the object is removed and put back as a new MemCacheObject wrapping the same
     * data. That constructor clears the draft flag when the data is non-empty, and the re-put
     * makes sizeOf count the bytes, since a draft counted 0. If the object is missing or empty,
     * the error is logged and the key stays removed.
     */
    public void commit(final String hashKey) {
        switch (cacheStorageType) {
            case DISK:
                DiskLruCache.Editor editor = getDiskEntryEditor(hashKey);
                if (editor != null)
                    editor.commit();
                break;
            case MEMORY:
                MemCacheObject obj = getMemLruCache().remove(hashKey);
                if (obj != null && obj.getData().getDataLength() > 0)
                    getMemLruCache().put(hashKey, new MemCacheObject(obj.getData()));
                else Log.e(TAG, "MemCacheObject commit fail: " + hashKey);
                break;
        }
    }

    /**
     * Disk mode returns false when no editor can be opened. The entry is committed only when
     * compression succeeds and aborted on a false result or an IOException. Memory mode always
     * returns true, and the MemCacheObject constructor stores the bitmap as JPEG bytes.
     */
    public boolean putBitmap(final String hashKey, final Bitmap value) {
        boolean result = false;
        switch (cacheStorageType) {
            case DISK:
                DiskLruCache.Editor editor = getDiskEntryEditor(hashKey);
                if (editor != null)
                    try {
                        result = writeBitmapToFile(value, editor);
                        if (result) editor.commit();
                        else editor.abort();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        editor.abort();
                    }
                break;
            case MEMORY:
                getMemLruCache().put(hashKey, new MemCacheObject(value));
                result = true;
                break;
        }
        return result;
    }

    /**
     * The bitmap is written as JPEG at quality 70. The stream is closed in finally before
     * putBitmap commits, so buffered bytes reach the editor's file first. An IOException from
     * close propagates to putBitmap, which aborts the entry.
     */
    private boolean writeBitmapToFile(final Bitmap bitmap,
                                      final DiskLruCache.Editor editor) throws IOException {
        boolean result;
        OutputStream out = null;
        try {
            out = isSecured.get() ? new XorOutputStream(editor.newOutputStream(), IO_BUFFER_SIZE) :
                    new BufferedOutputStream(editor.newOutputStream(), IO_BUFFER_SIZE);
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return result;
    }

    /**
     * Returns null in memory mode.
     */
    public String getDirectoryCache() {
        String result = null;
        switch (cacheStorageType) {
            case DISK:
                result = getDiskLruCache().getDirectory().getAbsolutePath();
                break;
        }
        return result;
    }

    /**
     * Picks the key that writes, edits and removes use; only reads try both forms.
     */
    private String getDiskCacheKey(final String hashKey) {
        return isSecured.get() ? getSecuredKey(hashKey) : hashKey;
    }

    /**
     * Appends "$", so the key "abc" becomes "abc$"; disk mode uses it while secured.
     */
    public static String getSecuredKey(final String hashKey) {
        return hashKey.concat("$");
    }

    /**
     * When secured, only "abc$" is looked up. When not secured, "abc" is tried first and "abc$" is
     * the fallback. An entry that is found but not readable yields null.
     */
    private DiskLruCache.Entry getDiskCacheEntry(final String hashKey) {
        DiskLruCache.Entry entry = getDiskLruCache().getEntry(getDiskCacheKey(hashKey));
        if (entry == null && !isSecured.get())
            entry = getDiskLruCache().getEntry(getSecuredKey(hashKey));
        return entry != null && entry.isReadable() ? entry : null;
    }

    /**
     * True either when the wrapper is secured, or when no plain-key entry exists, which means
     * getDiskCacheEntry found the "$" fallback. Readers use it to choose XorInputStream over a
     * plain buffered stream.
     */
    private boolean isSecuredDiskEntry(final String hashKey) {
        return isSecured.get() || getDiskLruCache().getEntry(hashKey) == null;
    }

    /**
     * Returns BasicCacheEntityInfo.EMPTY when nothing is found. On disk an entry counts as valid
     * when its size is above 0; in memory a draft reports invalid with size 0.
     */
    public BasicCacheEntityInfo getInfo(final String hashKey) {
        BasicCacheEntityInfo result = BasicCacheEntityInfo.EMPTY;
        switch (cacheStorageType) {
            case DISK:
                DiskLruCache.Entry diskCacheEntry = getDiskCacheEntry(hashKey);
                if (diskCacheEntry != null)
                    result = new BasicCacheEntityInfo(getCacheType(), hashKey,
                            diskCacheEntry.getSize() > 0, diskCacheEntry.getSize());
                break;
            case MEMORY:
                MemCacheObject object = getMemLruCache().get(hashKey);
                if (object != null)
                    result = new BasicCacheEntityInfo(getCacheType(), hashKey,
                            object.isValid(), object.getDataSize());
                break;
        }
        return result;
    }

    /**
     * The disk path returns early with a stream only after LocalFileUtils.checkLocalFile passes;
     * otherwise, or on an IOException, the result is null. The memory path returns a stream only
     * for valid, non-draft objects.
     */
    public BufferedInputStream getStreamToRead(final String hashKey) {
        BufferedInputStream result = null;
        switch (cacheStorageType) {
            case DISK:
                DiskLruCache.Entry diskCacheEntry = getDiskCacheEntry(hashKey);
                if (diskCacheEntry != null)
                    try {
                        if (LocalFileUtils.checkLocalFile(diskCacheEntry.getEntryFile())) {
                            FileInputStream fileInput = new FileInputStream(diskCacheEntry.getEntryFile());
                            return isSecuredDiskEntry(hashKey) ? new XorInputStream(fileInput) :
                                    new BufferedInputStream(fileInput, IO_BUFFER_SIZE);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e);
                    }
                break;
            case MEMORY:
                MemCacheObject object = getMemLruCache().get(hashKey);
                if (object != null && object.isValid())
                    result = new BufferedInputStream(
                            new ByteArrayInputStream(object.getDataInArray()), IO_BUFFER_SIZE);
                break;
        }
        return result;
    }

    /**
     * Only unsecured disk mode can return a raw file, and only for a plain-key entry. A "$" entry
     * found through the fallback is reported by isSecuredDiskEntry and yields null, because its
     * bytes are read through XorInputStream.
     */
    public File getFileToRead(final String hashKey) {
        File result = null;
        switch (cacheStorageType) {
            case DISK:
                if (!isSecured.get()) {
                    DiskLruCache.Entry diskCacheEntry = getDiskCacheEntry(hashKey);
                    if (diskCacheEntry != null && !isSecuredDiskEntry(hashKey))
                        return diskCacheEntry.getEntryFile();
                }
                break;
        }
        return result;
    }

    /**
     * Unlike getStreamToRead, the disk path skips the checkLocalFile test. The memory path creates
     * and caches an empty draft object when the key is absent, and that object stays in the cache
     * after the call.
     */
    public InputStream getOrCreateStreamToRead(final String hashKey) {
        InputStream result = null;
        switch (cacheStorageType) {
            case DISK:
                DiskLruCache.Entry diskCacheEntry = getDiskCacheEntry(hashKey);
                if (diskCacheEntry != null)
                    try {
                        FileInputStream fileInput = new FileInputStream(diskCacheEntry.getEntryFile());
                        return isSecuredDiskEntry(hashKey) ? new XorInputStream(fileInput) :
                                new BufferedInputStream(fileInput, IO_BUFFER_SIZE);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                break;
            case MEMORY:
                MemCacheObject object = getOrCreateMemObject(hashKey);
                return new BufferedInputStream(
                        new ByteArrayInputStream(object.getDataInArray()), IO_BUFFER_SIZE);
        }
        return result;
    }

    /**
     * The disk editor is not committed here; commit(hashKey) is the call that commits it. The file
     * stream is positioned at the current file size, so writes append to any existing content.
     */
    public OutputStream getOrCreateStreamToWrite(final String hashKey) {
        OutputStream result = null;
        switch (cacheStorageType) {
            case DISK:
                DiskLruCache.Editor editor = getDiskEntryEditor(hashKey);
                if (editor != null)
                    try {
                        File cacheFile = editor.getEntry().getEntryFile();
                        RandomFileOutputStream fileOutput = isSecured.get() ?
                                new SecureRandomFileOutputStream(cacheFile) :
                                new RandomFileOutputStream(cacheFile);
                        // Seeking to the end makes a second writer for the same key continue after
                        // the bytes already written instead of overwriting them.
                        fileOutput.seek(fileOutput.getFileSize());
                        result = fileOutput;
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                break;
            case MEMORY:
                // The returned MemOutputStream writes into this object's MemCacheData only on
                // flush or close. The object stays a draft until commit(hashKey) re-inserts it.
                MemCacheObject object = getOrCreateMemObject(hashKey);
                if (object.isValid())
                    Log.e(TAG, "Fix me: MemCacheObject already exists: " + hashKey);
                return new MemOutputStream(object.getData(), IO_BUFFER_SIZE);
        }
        return result;
    }

    /**
     * A new draft object is put into the cache right away. Its size is 0 to sizeOf, so it takes no
     * room until it is committed.
     */
    private MemCacheObject getOrCreateMemObject(final String hashKey) {
        MemCacheObject result = getMemLruCache().get(hashKey);
        if (null == result) {
            result = new MemCacheObject();
            getMemLruCache().put(hashKey, result);
        }
        return result;
    }

    private DiskLruCache.Editor getDiskEntryEditor(final String hashKey) {
        return getDiskLruCache().edit(getDiskCacheKey(hashKey));
    }

    private boolean removeDiskEntry(final String hashKey) {
        return getDiskLruCache().remove(getDiskCacheKey(hashKey));
    }

    public void clearCache() {
        switch (cacheStorageType) {
            case DISK:
                getDiskLruCache().clearCache();
                break;
            case MEMORY:
                getMemLruCache().evictAll();
                break;
        }
    }

    /**
     * On disk the source is found with the "$" fallback, while the destination uses the current
     * key form. Any file already at the destination is deleted, the source file is moved there,
     * the destination is committed and only then is the old key removed. Any Throwable is logged
     * and leaves the old entry in place. In memory mode the same object is moved to the new key.
     */
    public void renameKey(final String oldKey, final String newKey) {
        switch (cacheStorageType) {
            case DISK:
                Log.d(TAG, "Rename cache file: " + oldKey + " -> " + newKey);
                DiskLruCache.Entry srcEntry = getDiskCacheEntry(oldKey);
                if (srcEntry != null) {
                    DiskLruCache.Editor dstEditor = getDiskEntryEditor(newKey);
                    if (dstEditor != null) {
                        DiskLruCache.Entry dstEntry = dstEditor.getEntry();
                        LocalFileUtils.deleteLocalFile(dstEntry.getEntryFile());
                        try {
                            LocalFileUtils.moveFile(srcEntry.getEntryFile(),
                                    dstEntry.getEntryFile(), true);
                            dstEditor.commit();
                            removeDiskEntry(oldKey);
                        } catch (Throwable e) {
                            Log.d(TAG, e);
                        }
                    }
                }
                break;
            case MEMORY:
                MemLruCache cache = getMemLruCache();
                MemCacheObject srcObj = cache.get(oldKey);
                if (srcObj != null) {
                    cache.remove(oldKey);
                    cache.put(newKey, srcObj);
                }
                break;
        }
    }

    /**
     * Copies only between wrappers of the same storage type; any other pairing does nothing. On
     * disk the destination key follows dstCache's secure state while the file bytes are copied as
     * they are, and any Throwable aborts the destination editor. In memory the same MemCacheObject
     * instance is shared by both caches, and only valid objects are copied.
     */
    public void copyFileToCache(final String hashKey, final LruCacheWrapper dstCache) {
        switch (cacheStorageType) {
            case DISK:
                if (dstCache.getCacheStorageType() == CacheStorageType.DISK) {
                    DiskLruCache.Entry srcEntry = getDiskCacheEntry(hashKey);
                    if (srcEntry != null) {
                        DiskLruCache.Editor dstEditor = dstCache.getDiskEntryEditor(hashKey);
                        if (dstEditor != null) {
                            try {
                                DiskLruCache.Entry dstEntry = dstEditor.getEntry();
                                LocalFileUtils.copyFile(srcEntry.getEntryFile(),
                                        dstEntry.getEntryFile());
                                dstEditor.commit();
                            } catch (Throwable ignored) {
                                dstEditor.abort();
                            }
                        }
                    }
                }
                break;
            case MEMORY:
                if (dstCache.getCacheStorageType() == CacheStorageType.MEMORY) {
                    MemCacheObject srcObj = getMemLruCache().get(hashKey);
                    if (srcObj != null && srcObj.isValid())
                        dstCache.getMemLruCache().put(hashKey, srcObj);
                }
                break;
        }
    }

}
