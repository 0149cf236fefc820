/*
 * Keeps a size-bounded, least-recently-used cache of files in one directory, one file per key,
 * with an append-only journal of DIRTY, CLEAN, READ and REMOVE lines from which the in-memory map
 * is rebuilt on open. The constructor only queues journal loading on a shared single-thread
 * executor, and `initialized` turns true once that succeeds. Writers get an Editor from edit,
 * write through a stream that records I/O failures, then commit, which adds the file length to the
 * current size and journals CLEAN. Every journaled line counts toward a cleanup that trims old
 * entries and rewrites the journal compactly. Map locking always comes before the journal lock.
 */
package com.zalnelia.cache;

import android.os.Build;

import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class DiskLruCache implements Closeable {

    /**
     * Name of the live journal inside the cache directory; the backup and temporary names below
     * derive from it.
     */
    public final static String JOURNAL_FILE = "journal";

    private static final String TAG = "DiskLruCache";
    private static final String MAGIC = "io.DiskLruCache";
    private static final String VERSION_1 = "1";
    private static final String VERSION_2 = "2";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";

    private static final String JOURNAL_FILE_BACKUP = JOURNAL_FILE + ".bkp";
    private static final String JOURNAL_FILE_TMP = JOURNAL_FILE + ".tmp";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * With zero core threads, one maximum thread and an unbounded queue, submitted tasks run one
     * at a time in submission order on a single worker that exits after 60 idle seconds. The field
     * is static, so every cache instance shares this worker.
     */
    private static final ThreadPoolExecutor executorService = new ThreadPoolExecutor(
            0, 1, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(1);

                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "DiskLruCache.executorService #" + counter.getAndIncrement());
                }
            });

    /**
     * Discards every byte; newOutputStream returns it when the entry file cannot be opened, so the
     * commit that follows finds an empty file and drops the entry.
     */
    private static final OutputStream NULL_OUTPUT_STREAM = new OutputStream() {
        @Override
        public void write(int b) {
        }
    };


    private final File journalFile;
    private final CacheType cacheType;
    private final File directory;
    private final Object journalLock = new Object();
    private Writer journalWriter;
    /**
     * Access-ordered (third argument true), so get and put move a key to the tail and iteration
     * starts at the least recently used entry, which trimToSize evicts first.
     */
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(4096, 0.75f, true);

    /**
     * Counts journal lines appended since the last cleanup; checkCleanup compares it with
     * redundantCountThreshold.
     */
    private final AtomicInteger redundantOpCount = new AtomicInteger(0);
    private final AtomicLong curSize = new AtomicLong(0);
    /**
     * Starts at Long.MAX_VALUE, so no trimming happens until setMaxSize is called.
     */
    private final AtomicLong maxSize = new AtomicLong(Long.MAX_VALUE);
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * In milliseconds; zero disables the protection trimToSize gives to recently modified files.
     */
    private long keepAliveTimeout = 0;

    private final int REDUNDANT_OP_COMPACT_THRESHOLD = 1024;
    private int redundantCountThreshold = REDUNDANT_OP_COMPACT_THRESHOLD;

    private final Runnable cleanupTask = new Runnable() {
        private final AtomicBoolean isActive = new AtomicBoolean(false);

        @Override
        public void run() {
            if (isActive.compareAndSet(false, true)) {
                try {
                    long maxSizeNow = getMaxSize();
                    // Trims only above 95% of the limit, down to 70%: with max 1000 and current
                    // 960, 96 > 95, so entries are evicted until the size is 700 or less. A max
                    // size of zero makes this division throw, and the catch below only logs it.
                    if (getCurrentSize() * 100 / maxSizeNow > 95) {
                        // The journal is rewritten only if trimming removed something; below the
                        // threshold it is always rewritten to drop redundant lines.
                        if (trimToSize(maxSizeNow * 70 / 100)) {
                            rebuildJournal();
                        }
                    } else {
                        rebuildJournal();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    isActive.set(false);
                }
            }
        }
    };

    private final Runnable initJournalTask = new Runnable() {
        @Override
        public void run() {
            // Holds the map lock and then the journal lock, the same order used elsewhere, so no
            // append or eviction can run against a half-loaded map.
            synchronized (lruEntries) {
                synchronized (journalLock) {
                    File backupFile = new File(directory, JOURNAL_FILE_BACKUP);
                    // A backup next to a live journal means a rebuild finished its renames, so the
                    // backup is stale. A backup without a journal means the rebuild stopped
                    // between its two renames, so the backup becomes the journal again.
                    if (backupFile.exists()) {
                        if (journalFile.exists()) {
                            backupFile.delete();
                        } else {
                            try {
                                renameTo(backupFile, journalFile, false);
                            } catch (IOException e) {
                                Log.e(TAG, "Restore backup file fail");
                            }
                        }
                    }
                    // Prefer to pick up where we left off.
                    if (directory.exists() && directory.isDirectory() && journalFile.exists()) {
                        try {
                            readJournal();
                            processJournal();
                            initialized.set(true);
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            lruEntries.clear();
                            curSize.set(0);
                            try {
                                delete();
                            } catch (IOException deleteEx) {
                                Log.e(TAG, "Delete cache fail");
                            }
                        }
                    }

                    // If the directory can neither be found nor created, the task returns with
                    // `initialized` still false.
                    if (!directory.exists() && !directory.mkdirs()) {
                        return;
                    }
                    try {
                        createNoMediaFile();
                        rebuildJournal();
                        initialized.set(true);
                    } catch (IOException e) {
                        Log.e(TAG, "Rebuild journal fail");
                    }
                }
            }
        }
    };

    /**
     * Last line appended to the journal, used to skip writing the same operation for the same key
     * twice in a row.
     */
    private KeyInfo lastKeyInfo = null;

    /**
     * Pairs a key with a journal operation; toString gives the exact journal line text, such as
     * "CLEAN key".
     */
    private static class KeyInfo {
        private final String key;
        private final String operation;

        KeyInfo(String key, String operation) {
            this.key = key;
            this.operation = operation;
        }

        public boolean equals(KeyInfo info) {
            return key.equals(info.key) && operation.equals(info.operation);
        }

        @Override
        public String toString() {
            return operation + " " + key;
        }
    }

    /**
     * Returns before the journal is read; the map stays empty until initJournalTask has run on the
     * executor.
     */
    private DiskLruCache(CacheType type, File directory) {
        Log.d(TAG, "Init DiskLruCache: " + type + "; Path: " + directory.getAbsolutePath());
        this.cacheType = type;
        this.directory = directory;
        this.journalFile = new File(directory, JOURNAL_FILE);
        executorService.submit(initJournalTask);
    }

    public static DiskLruCache open(CacheType type, File dir) {
        return new DiskLruCache(type, dir);
    }

    /**
     * When removeSource is true, the target file is deleted first so the rename can take its name.
     * A failed rename throws a plain IOException.
     */
    private void renameTo(File sourceFile, File targetFile, boolean removeSource) throws IOException {
        if (removeSource) {
            deleteCacheFileIfExists(targetFile);
        }
        if (!sourceFile.renameTo(targetFile)) {
            throw new IOException();
        }
    }

    /**
     * Reads the older journal layout: three header lines follow the version, and a cache file
     * named "<key>.0" is renamed to the bare key name used by entries here. Reaching the end of
     * input, signalled by EOFException, rewrites the journal in version 2 form.
     */
    private void readJournal_v1(StrictLineReader reader) throws IOException {
        Log.w(TAG, "Load from old cache");
        reader.readLine(); // skip key size
        reader.readLine(); // skip value count
        reader.readLine(); // skip blank line

        while (true) {
            try {
                Entry entry = readJournalLine(reader.readLine());
                if (entry != null) {
                    File cacheFile = entry.getEntryFile();
                    File oldFile = new File(cacheFile.getAbsolutePath() + ".0");
                    if (oldFile.exists()) {
                        if (oldFile.renameTo(cacheFile)) {
                            Log.d(TAG, "Rename old cache file: " + entry.key);
                        }
                    }
                }
            } catch (EOFException e) {
                rebuildJournal();
                return;
            }
        }
    }

    /**
     * Replays each line into the map until EOFException. When the last line lacks its newline, the
     * journal is rewritten so the partial record is dropped before new lines are appended.
     */
    private void readJournal_v2(StrictLineReader reader) throws IOException {
        reader.readLine(); // skip blank line

        while (true) {
            try {
                readJournalLine(reader.readLine());
            } catch (EOFException e) {
                // Tolerate a truncated record at end of the file.
                if (reader.hasUnterminatedLine()) {
                    rebuildJournal();
                }
                return;
            }
        }
    }

    private void readJournal() throws IOException {
        // Expected header: magic line, version line, then the version-specific lines read by the
        // two methods above.
        StrictLineReader reader = new StrictLineReader(new FileInputStream(journalFile), UTF_8);
        try {
            String magic = reader.readLine();
            if (!StringUtils.equals(magic, MAGIC)) {
                throw new IOException("Bad journal header");
            }

            String version = reader.readLine();
            switch (version) {
                case VERSION_1:
                    readJournal_v1(reader);
                    break;

                case VERSION_2:
                    readJournal_v2(reader);
                    break;

                default:
                    throw new IOException("Bad journal header");
            }
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Parses "OPERATION key" with any further text ignored; for "CLEAN abc 12" the operation is
     * CLEAN and the key is abc. A line without a space, or with an unknown operation, throws,
     * which makes initJournalTask discard the cache.
     */
    private Entry readJournalLine(final String line) throws IOException {
        int firstSpace = line.indexOf(' ');
        if (firstSpace == -1) {
            throw new IOException("unexpected journal line: " + line);
        }

        String operation = line.substring(0, firstSpace);
        String key;

        int keyStart = firstSpace + 1;
        int secondSpace = line.indexOf(' ', keyStart);

        if (secondSpace == -1) {
            key = line.substring(keyStart);
        } else {
            key = line.substring(keyStart, secondSpace);
        }

        synchronized (lruEntries) {
            Entry entry;
            switch (operation) {
                // REMOVE drops the key and yields null; every other operation first creates the
                // entry if it was not seen before.
                case REMOVE:
                    lruEntries.remove(key);
                    return null;
                default:
                    entry = lruEntries.get(key);
                    if (entry == null) {
                        entry = new Entry(key);
                        lruEntries.put(key, entry);
                    }
                    break;
            }

            switch (operation) {
                case CLEAN:
                    entry.readable = true;
                    break;
                // Removing and re-putting moves the key to the most recent end, so replaying READ
                // lines restores the access order.
                case READ:
                    lruEntries.remove(key);
                    lruEntries.put(key, entry);
                    break;
                case DIRTY:
                    entry.readable = false;
                    break;
                default:
                    throw new IOException("Unexpected journal line: " + line);
            }
            return entry;
        }

    }

    /**
     * Deletes any leftover temporary journal, then sums the file lengths of all entries into
     * curSize. A committed entry whose file is empty or missing is dropped along with its file,
     * while uncommitted zero-length entries stay in the map.
     */
    private void processJournal() {
        deleteCacheFileIfExists(new File(directory, JOURNAL_FILE_TMP));
        synchronized (lruEntries) {
            ArrayList<Entry> temp = new ArrayList<>(lruEntries.values());
            long total = 0;
            for (Entry e : temp) {
                if (e.getSize() > 0) {
                    total += e.getSize();
                } else {
                    if (e.isReadable()) {
                        lruEntries.remove(e.key);
                        deleteCacheFileIfExists(e.getEntryFile());
                    }
                }
            }
            curSize.set(total);
        }
    }

    // Writes a fresh journal from the in-memory entries
    private void rebuildJournal() throws IOException {
        Log.d(TAG, cacheType + " rebuildJournal");
        List<Entry> temp;
        // Snapshots entries under the map lock so the file writing below does not block readers
        // and writers of the map.
        synchronized (lruEntries) {
            temp = new ArrayList<>(lruEntries.values());
        }

        synchronized (journalLock) {
            // Closing the appending writer makes getJournalWriter reopen it on the new journal
            // file at the next append.
            closeQuietly(journalWriter);
            journalWriter = null;

            File journalFileTmp = new File(directory, JOURNAL_FILE_TMP);
            Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFileTmp), UTF_8));
            try {
                writer.write(MAGIC);
                writer.write("\n");
                writer.write(VERSION_2);
                writer.write("\n");
                // The blank line after magic and version is what readJournal_v2 skips.
                writer.write("\n");
                // Entries are written in map order, least recent first, so replay rebuilds the
                // same LRU order. Uncommitted entries are kept as DIRTY.
                for (Entry entry : temp) {
                    if (entry.isReadable()) {
                        writer.write(CLEAN + " " + entry.key + '\n');
                    } else {
                        writer.write(DIRTY + " " + entry.key + '\n');
                    }
                }
            } finally {
                writer.close();
            }

            // Swap order: old journal to backup, temporary to journal, then delete the backup. A
            // stop between the first two steps leaves only the backup, which initJournalTask
            // restores.
            File bkpFile = new File(directory, JOURNAL_FILE_BACKUP);
            if (journalFile.exists()) {
                renameTo(journalFile, bkpFile, true);
            }
            renameTo(journalFileTmp, journalFile, false);
            bkpFile.delete();
        }
    }

    private void deleteCacheFileIfExists(File file) {
        if (file.exists() && file.isFile()) {
            Log.w(TAG, cacheType + " Remove file from cache: " + file.getName());
            if (!file.delete()) {
                Log.e(TAG, cacheType + " Fail delete file: " + file.getName());
            }
        }
    }

    /**
     * Returns the entry whether or not it is committed, or null if the key is unknown; callers
     * must check readability themselves. Only committed entries get a READ recorded.
     */
    public Entry getEntry(String key) {
        key = getValidKey(key);
        Entry entry;
        synchronized (lruEntries) {
            entry = lruEntries.get(key);
        }
        if (entry != null && entry.isReadable()) {
            setEntryAsRead(entry);
        }
        return entry;
    }

    /**
     * Moves the entry to the most recent end and journals READ on the executor, keeping file I/O
     * off the caller's thread.
     */
    private void setEntryAsRead(final Entry entry) {
        executorService.submit(() -> {
            synchronized (lruEntries) {
                lruEntries.remove(entry.key);
                lruEntries.put(entry.key, entry);
            }
            appendKeyInfoToJournal(entry, READ);
        });
    }

    /**
     * Double-checked creation under the journal lock; the file is opened in append mode, so lines
     * go after whatever is already in the journal.
     */
    private Writer getJournalWriter() throws IOException {
        if (journalWriter == null) {
            synchronized (journalLock) {
                if (journalWriter == null) {
                    journalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFile, true), UTF_8));
                }
            }
        }
        return journalWriter;
    }

    private void appendKeyInfoToJournal(Entry entry, String operation) {
        KeyInfo keyInfo = new KeyInfo(entry.key, operation);
        // A repeat of the previous operation on the same key writes nothing and does not count
        // toward cleanup.
        if (lastKeyInfo != null && lastKeyInfo.equals(keyInfo)) {
            return;
        }
        lastKeyInfo = keyInfo;
        String keyInfoStr = keyInfo.toString();
        Log.d(TAG, cacheType + " " + keyInfoStr + "; Size: " + entry.getSize());
        try {
            synchronized (journalLock) {
                Writer writer = getJournalWriter();
                writer.write(keyInfoStr);
                writer.write('\n');
                // Only state changes are flushed at once; READ lines stay buffered until a later
                // flush, close or journal rewrite.
                switch (operation) {
                    case CLEAN:
                    case REMOVE:
                    case DIRTY:
                        writer.flush();
                        break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // A write failure marks the cache uninitialized and queues the load again;
            // compareAndSet makes sure that happens once until loading succeeds.
            if (initialized.compareAndSet(true, false)) {
                executorService.submit(initJournalTask);
            }
            return;
        }
        checkCleanup();
    }

    /**
     * Every appended line counts; reaching the threshold (1024 by default) or exceeding the size
     * limit resets the counter and queues a cleanup.
     */
    private void checkCleanup() {
        synchronized (redundantOpCount) {
            if (redundantOpCount.incrementAndGet() >= redundantCountThreshold || curSize.get() > maxSize.get()) {
                redundantOpCount.set(0);
                cleanup();
            }
        }
    }

    /**
     * Returns an editor for the entry named {@code key}, or null if
     * the entry is already committed.
     */
    public Editor edit(String key) {
        // Keys are normalized first, so "a b" and "a_b" name the same entry.
        key = getValidKey(key);
        boolean newEntry = false;
        Entry entry;
        synchronized (lruEntries) {
            entry = lruEntries.get(key);
            if (entry == null) {
                entry = new Entry(key);
                lruEntries.put(key, entry);
                newEntry = true;
            }
        }
        // Only a newly created entry is journaled as DIRTY. An existing uncommitted entry returns
        // its current editor, and a committed one returns null.
        if (newEntry) {
            appendKeyInfoToJournal(entry, DIRTY);
        }
        return entry.getEditor();
    }

    public File getDirectory() {
        return directory;
    }

    public boolean isValid() {
        return directory != null && directory.isDirectory();
    }

    public long getMaxSize() {
        return maxSize.get();
    }

    public long getCurrentSize() {
        return curSize.get();
    }

    /**
     * A value of one or less makes every journal append queue a cleanup.
     */
    public void setRedundantCountThreshold(int threshold) {
        redundantCountThreshold = threshold;
    }

    /**
     * Before loading finishes the new limit is only stored; the next cleanup applies it.
     */
    public void setMaxSize(long maxSize) {
        if (this.maxSize.get() != maxSize) {
            Log.d(TAG, cacheType + " Set max size: " + maxSize);
            this.maxSize.set(maxSize);
            if (initialized.get()) {
                cleanup();
            }
        }
    }

    /**
     * The timeout is stored in milliseconds; changing it queues a cleanup once the cache is
     * initialized.
     */
    public void setKeepAliveTimeout(long timeout, TimeUnit unit) {
        long keepAliveTimeoutTemp = unit.toMillis(timeout);
        if (keepAliveTimeout != keepAliveTimeoutTemp) {
            Log.d(TAG, "Set keep alive timeout: " + keepAliveTimeoutTemp);
            keepAliveTimeout = keepAliveTimeoutTemp;
            if (initialized.get()) {
                cleanup();
            }
        }
    }

    // Trims the cache and rebuilds the journal in the background
    public void cleanup() {
        // cleanupTask guards itself with its own flag, so a run already in progress makes a queued
        // repeat return without doing anything.
        executorService.submit(cleanupTask);
    }

    public long size() {
        return curSize.get();
    }

    /**
     * Ignores editors whose entry is already committed. A commit succeeds only if the file has a
     * nonzero length: writing zero bytes makes Entry.commit return false, and the entry is removed
     * instead of journaled CLEAN.
     */
    private void completeEdit(Editor editor, boolean success) {
        Entry entry = editor.entry;
        if (entry.isReadable()) {
            Log.w(TAG, cacheType + " Editor already committed");
            return;
        }
        if (success && entry.commit()) {
            curSize.addAndGet(entry.getSize());
            appendKeyInfoToJournal(entry, CLEAN);
        } else {
            remove(entry.key);
        }
    }

    /**
     * Returns false when the key is unknown. Only committed entries count toward curSize, so only
     * they subtract their size; uncommitted ones just lose their editor. The key's file is deleted
     * either way.
     */
    public boolean remove(String key) {
        Log.d(TAG, cacheType + " Remove key: " + key);
        key = getValidKey(key);
        Entry entry;
        synchronized (lruEntries) {
            entry = lruEntries.get(key);
            if (entry != null) {
                lruEntries.remove(key);
            }
        }

        if (entry != null) {
            if (entry.isReadable()) {
                curSize.addAndGet(-entry.getSize());
            } else {
                entry.abort();
            }
            appendKeyInfoToJournal(entry, REMOVE);
            deleteCacheFileIfExists(entry.getEntryFile());
            return true;
        }
        return false;
    }

    /**
     * Trims synchronously on the calling thread, then pushes buffered journal lines, such as READ,
     * to the file.
     */
    void flush() throws IOException {
        trimToSize(getMaxSize());
        getJournalWriter().flush();
    }

    @Override
    public void close() throws IOException {
        // For uncommitted entries, getEditor returns an existing editor or creates one, and abort
        // removes the entry and deletes its file. Iterating over a copy lets those removals change
        // the map.
        synchronized (lruEntries) {
            ArrayList<Entry> temp = new ArrayList<>(lruEntries.values());
            for (Entry entry : temp) {
                Editor editor = entry.getEditor();
                if (editor != null) {
                    editor.abort();
                }
            }
        }

        synchronized (journalLock) {
            closeQuietly(journalWriter);
            journalWriter = null;
        }
    }

    // Closes 'closeable', ignoring any checked exceptions. Does nothing if 'closeable' is null.
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    // Remove least recently used entries, skipping files younger than keepAliveTimeout
    private boolean trimToSize(long maxSize) {
        Log.d(TAG, cacheType + " trim to size: " + "curSize=" + curSize.get() + " targetSize=" + maxSize);
        boolean modified = false;
        // Each outer pass evicts at most one entry: the least recently used one that is not
        // protected by keepAliveTimeout. If every entry is protected, nothing is removed and
        // trimming stops.
        while (curSize.get() > maxSize) {
            synchronized (lruEntries) {
                Iterator<Map.Entry<String, Entry>> iterator = lruEntries.entrySet().iterator();
                boolean evicted = false;
                if (!iterator.hasNext()) {
                    return modified;
                }

                while (iterator.hasNext()) {
                    Map.Entry<String, Entry> toEvict = iterator.next();
                    // With a 60000 ms timeout, a file modified 30 seconds ago is skipped, and the
                    // next older candidate is tried.
                    if (keepAliveTimeout > 0) {
                        File file = toEvict.getValue().getEntryFile();
                        if (file.exists()) {
                            long lastModify = file.lastModified();
                            if (System.currentTimeMillis() - lastModify <= keepAliveTimeout) {
                                continue;
                            }
                        }
                    }

                    // remove re-enters the map lock already held here and changes the map;
                    // breaking right away means the iterator is not used again.
                    if (remove(toEvict.getKey()) || modified) {
                        modified = true;
                    }
                    evicted = true;
                    break;
                }
                if (!evicted) {
                    return modified;
                }
            }
        }
        return modified;
    }

    public void delete() throws IOException {
        close();
        LocalFileUtils.deleteFolder(directory);
    }

    /**
     * Empties the map and size under the lock, then queues a cleanup; at zero size that cleanup
     * only rewrites the journal, which then lists no entries. Files are deleted afterwards,
     * without REMOVE lines.
     */
    public void clearCache() {
        List<Entry> list = null;
        synchronized (lruEntries) {
            list = new ArrayList<>(lruEntries.values());
            lruEntries.clear();
            curSize.set(0);
        }
        cleanup();
        for (Entry e : list) {
            if (!e.isReadable()) {
                e.abort();
            }
            deleteCacheFileIfExists(e.getEntryFile());
        }
    }

    /**
     * Spaces and line breaks would break the space- and newline-delimited journal lines, so each
     * becomes '_': "my key\n" becomes "my_key_". The result is interned.
     */
    private static String getValidKey(String key) {
        char[] chars = key.toCharArray();
        boolean changed = false;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n' || chars[i] == '\r' || chars[i] == ' ') {
                chars[i] = '_';
                changed = true;
            }
        }
        if (changed) {
            key = String.valueOf(chars);
        }
        return key.intern();
    }

    private void createNoMediaFile() {
        // A ".nomedia" file tells Android's media scanner to skip this directory; failing to
        // create it is only logged.
        File nomedia = new File(directory, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the static executor that every cache instance shares, not one per cache.
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Cache state for one key: committed or not, cached file length, current editor, and the file
     * at directory/key.
     */
    public final class Entry {
        private final String key;
        private long fileSize = 0;
        private boolean readable = false;
        private Editor editor = null;
        private File entryFile = null;

        private Entry(String key) {
            this.key = key;
        }

        /**
         * Gives the same editor until the entry is committed or aborted, and null once it is
         * readable.
         */
        public Editor getEditor() {
            if (!readable) {
                if (editor == null) {
                    synchronized (this) {
                        if (editor == null) {
                            editor = new Editor(this);
                        }
                    }
                }
                return editor;
            }
            return null;
        }

        boolean isReadable() {
            return readable;
        }

        void setReadable() {
            readable = true;
            editor = null;
        }

        /**
         * Zero is treated as "not measured", so an empty or missing file is measured again on each
         * call.
         */
        public long getSize() {
            if (fileSize == 0) {
                File entryFile = getEntryFile();
                fileSize = entryFile.length();
            }
            return fileSize;
        }

        /**
         * Resets the cached length so the bytes just written are measured; the entry becomes
         * readable only if that length is nonzero.
         */
        public boolean commit() {
            fileSize = 0;
            if (getSize() > 0) {
                setReadable();
                return true;
            }
            return false;
        }

        /**
         * Clears only the editor; the file and the map entry stay.
         */
        public void abort() {
            editor = null;
        }

        public File getEntryFile() {
            if (entryFile == null) {
                synchronized (this) {
                    if (entryFile == null) {
                        entryFile = new File(directory, key);
                    }
                }
            }

            return entryFile;
        }
    }

    /**
     * Write handle for one entry; hasErrors records any I/O failure from the streams it hands out.
     */
    public final class Editor {
        private final Entry entry;
        private boolean hasErrors;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        public Entry getEntry() {
            return entry;
        }

        /**
         * Returns a stream only for a committed entry whose file can be opened; otherwise null.
         */
        public InputStream newInputStream() throws IOException {
            if (entry.isReadable()) {
                try {
                    return new FileInputStream(entry.getEntryFile());
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }
            return null;
        }

        /**
         * Opens the file for overwrite, not append. If it cannot be opened, the discarding stream
         * is returned, and the empty file makes the later commit fail.
         */
        public OutputStream newOutputStream() throws IOException {
            if (entry.isReadable()) {
                Log.e(TAG, cacheType + " Editor already committed");
                return null;
            }

            File entryFile = entry.getEntryFile();
            try {
                return new FaultHidingOutputStream(new FileOutputStream(entryFile));
            } catch (FileNotFoundException e) {
                return NULL_OUTPUT_STREAM;
            }
        }

        public void commit() {
            Log.d(TAG, cacheType + " Commit: " + entry.key);
            // A failed write drops the entry instead of committing it
            if (hasErrors) {
                completeEdit(this, false);
                remove(entry.key);
            } else {
                // Even without write errors, completeEdit still rejects a file with zero length.
                completeEdit(this, true);
            }
        }

        /**
         * Completes as a failure, which removes the entry and deletes its file.
         */
        void abort() {
            completeEdit(this, false);
        }

        /**
         * Swallows every IOException from the wrapped stream and sets hasErrors instead, so
         * callers can write without handling exceptions, and commit drops the entry.
         */
        private class FaultHidingOutputStream extends FilterOutputStream {
            private FaultHidingOutputStream(OutputStream out) {
                super(out);
            }

            @Override
            public void write(int oneByte) {
                try {
                    out.write(oneByte);
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                try {
                    out.write(bytes, offset, length);
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void close() {
                // A failed close, which can be where buffered bytes are lost, also marks the edit
                // as failed.
                try {
                    out.close();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void flush() {
                try {
                    out.flush();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }
        }
    }
}
