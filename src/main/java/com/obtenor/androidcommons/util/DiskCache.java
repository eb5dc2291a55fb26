/*
 * A two-level cache of Archivable values keyed by string: an LruCache in memory in front of one
 * file per key under cacheBasePath. Each file is named by the hex MD5 of its key. Every put,
 * remove and clear changes memory at once and queues the file work on ioQueue, a serial queue, so
 * disk operations run in call order. Reads check memory first and, on a miss, load from disk on
 * ioQueue either blocking or with a completion, and loaded objects are put back into memory. A
 * low-memory notification empties only the memory level, and bitmaps are stored as compressed
 * image bytes wrapped in ArchivableBitmap.
 */
package com.obtenor.androidcommons.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class DiskCache {
    /**
     * Result callback for the asynchronous get. It receives null when the key is in neither memory
     * nor a readable file.
     */
    public interface Completion<T extends Archivable> {
        void onCompletion(T result);
    }

    public interface BitmapCompletion {
        void onCompletion(Bitmap result);
    }

    /**
     * Unregisters the low-memory observer when the cache is collected. The observer holds the
     * cache only weakly, so the registration alone does not keep it alive.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.notificationObserver.release();
    }

    /**
     * Holds a bitmap as compressed image bytes, which are what is archived, and decodes them into
     * a Bitmap only when first asked.
     */
    private static class ArchivableBitmap implements Archivable {
        private byte[] data;
        private Bitmap decoded = null;

        public static final Unarchiver<ArchivableBitmap> unarchiver = new Unarchiver<ArchivableBitmap>() {
            @Override
            public ArchivableBitmap unarchive(KeyedArchiver archiver) throws KeyedArchiver.ArchiveException  {
                return new ArchivableBitmap(archiver);
            }
        };

        protected ArchivableBitmap(Bitmap bitmap) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // PNG keeps the alpha channel and is lossless, so its quality argument has no effect.
            // Opaque bitmaps use JPEG at quality 80, which is lossy and smaller.
            if (bitmap.hasAlpha()) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            }
            data = outStream.toByteArray();
            IOUtils.close(outStream);
        }

        protected ArchivableBitmap(KeyedArchiver archiver) throws KeyedArchiver.ArchiveException {
            data = (byte[]) archiver.decodeObject("data");
        }

        protected Bitmap getBitmap() {
            // The decoded Bitmap is kept, so repeated calls return the same instance. If decoding
            // yields null, the next call tries again.
            if (decoded != null) return decoded;

            decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
            return decoded;
        }

        public void archive(KeyedArchiver archiver) {
            archiver.encode("data", data);
        }
    }

    private static String MD5Hash(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            logger.e(e);
        }
        md.update(input.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero digits, so a digest starting with byte 0x0a gives a name
        // starting with "a" and may be shorter than 32 characters. The name is still the same for
        // the same key.
        return new BigInteger(1, md.digest()).toString(16);
    }

    /**
     * Registers for "OnLowMemoryNotificationName" through a weak reference, so a cache that has
     * been collected is simply skipped.
     */
    private static class NotificationObserver {
        // Held so the observer can be released when DiskCache is disposed.
        protected final NotificationCenter.ObserverHandle lowMemoryObserver;

        NotificationObserver(final DiskCache cache) {
            final WeakReference<DiskCache> weakSelf = new WeakReference<>(cache);
            lowMemoryObserver = NotificationCenter.defaultCenter.addObserver("OnLowMemoryNotificationName", new NotificationCenter.Observer() {
                @Override
                public void onNotification(@NonNull NotificationCenter.Notification note) {
                    DiskCache strongCache = weakSelf.get();
                    if (strongCache != null) {
                        logger.w("Low memory warning, dumping memory cache");
                        strongCache.clearMemory();
                    }
                }
            });
        }

        protected void release() {
            lowMemoryObserver.release();
        }
    }

    private static final Logger logger = new Logger(DiskCache.class);

    /**
     * LruCache counts entries here, not bytes, because sizeOf is not overridden, so this allows
     * 256 objects.
     */
    private static final int defaultCacheEntryCount = 256;
    private final LruCache<String, Archivable> memoryCache;
    private final String cacheBasePath;

    // keep file cache under 150MB
    private final static long MAX_CACHE_SIZE = 150000000L;

    private final NotificationObserver notificationObserver;

    /**
     * Public so callers can schedule work in order with the cache's file operations. Its single
     * thread runs writes, reads and deletes first in, first out.
     */
    public final DispatchQueue ioQueue;

    public DiskCache(String name) {
        // Falls back to the working directory "." when java.io.tmpdir is not set.
        this(new File(System.getProperty("java.io.tmpdir", ".")), name);
    }

    public DiskCache(File containingDirectory, String name) {
        this(containingDirectory, name, defaultCacheEntryCount);
    }

    public DiskCache(File containingDirectory, final String name, int cacheSize) {
        // The containing directory must already exist; only the cache subfolder is created here.
        AssertUtils.assertTrue(containingDirectory.exists());

        memoryCache = new LruCache<>(cacheSize);
        ioQueue = new DispatchQueue("com.obtenor.diskcache." + name);
        notificationObserver = new NotificationObserver(this);
        // For example, directory /data/cache and name "thumbs" give /data/cache/com.obtenor.thumbs.
        cacheBasePath = containingDirectory.getAbsolutePath() + File.separator + "com.obtenor." + name;
        final File cacheDir = new File(cacheBasePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        } else {
            //check size of cache, if its larger than max cache size, just delete it all
            ioQueue.dispatchAsync(new Runnable() {
                @Override
                public void run() {
                    final long fileCacheSize = DirectoryUtils.Companion.getSizeRecursively(cacheDir);
                    logger.d(name + " has size: " + fileCacheSize);
                    logger.d("Max size: " + MAX_CACHE_SIZE);
                    // For example, 160,000,000 bytes exceeds 150,000,000, so every file in the
                    // folder is deleted rather than the oldest ones.
                    if (fileCacheSize > MAX_CACHE_SIZE) {
                        //Todo: check LRU rather than clearing all cache
                        DirectoryUtils.Companion.deleteEverythingInFolderRecursive(cacheDir);
                    }
                }
            });
        }
    }

    // if the key is in memory, returns immediately, otherwise dispatches sync to ioQueue
    public <T extends Archivable> T get(final String key, final Archivable.Unarchiver<T> unarchiver) {
        // A memory hit returns without blocking. The unchecked cast assumes each key is always
        // stored and read with the same Archivable type.
        Archivable o = memoryCache.get(key);
        if (o != null) return (T) o;

        if (DispatchQueue.isMainThread()) {
            logger.w("Calling blocking IO operation on main thread. Clowntown.");
        }
        if (ioQueue.isCurrentContext()) {
            // Runs inline on ioQueue; a blocking dispatch from the queue's own thread could not be
            // waited on.
            return readObjectForKey(key, unarchiver);
        } else {
            // A list carries the result out of the Runnable, because an anonymous class can only
            // capture effectively final locals. An empty list, meaning a missing or unreadable
            // file, yields null.
            final ArrayList<T> tmp = new ArrayList<>();
            ioQueue.dispatchSync(new Runnable() {
                @Override
                public void run() {
                    T t = readObjectForKey(key, unarchiver);
                    if (t != null) {
                        tmp.add(t);
                    }
                }
            });
            return (tmp.size() > 0) ? tmp.get(0) : null;
        }
    }

    /**
     * WARNING don't call this unless you absolutely have to!!!
     *
     * This method will retrieve all Archivable's found in this DiskCache. It first adds retrievable
     * Archivable's from in memory, and then grabs any Archivables that are stored on disk but not
     * in memory.
     *
     */

    public <T extends Archivable> List<T> getAllArchivables(final Archivable.Unarchiver<T> unarchiver) {
        // Takes the snapshot first so the set of in-memory keys stays fixed while disk is read.
        // Each key that is in memory then comes from memory only and is not loaded again from its
        // file.
        final Map<String, Archivable> inMemoryMap = memoryCache.snapshot();
        if (DispatchQueue.isMainThread()) {
            logger.w("Calling blocking IO operation on main thread. Clowntown.");
        }

        final Set<String> inMemoryKeys = inMemoryMap.keySet();

        // Values are copied raw, so memory entries of other Archivable types end up in the list
        // without a check.
        final List<T> allArchivables = new ArrayList(inMemoryMap.values());

        if (ioQueue.isCurrentContext()) {
            addArchivablesFromDisk(allArchivables, unarchiver, inMemoryKeys);
        } else {
            ioQueue.dispatchSync(new Runnable() {
                @Override
                public void run() {
                    addArchivablesFromDisk(allArchivables, unarchiver, inMemoryKeys);
                }
            });
        }

        return allArchivables;
    }

    /**
     * Gets the file paths of items which are not in memory.
     * @param inMemoryKeys items which are in memory
     * @return items which are not in memory
     */

    private List<String> getNotInMemoryFilePaths(Set<String> inMemoryKeys) {
        // Lists the directory, so it is called on ioQueue, the queue that runs the file writes and
        // deletes.
        ioQueue.assertCurrentContext();
        final List<String> noInMemoryPaths = new ArrayList<>();

        final File directory = new File(cacheBasePath);
        File[] children = directory.listFiles();
        // listFiles returns null when the directory is missing or cannot be read; that case gives
        // an empty list.
        if (children == null) return noInMemoryPaths;
        for (File child : children) {
            // Subdirectories are skipped; only files count as entries.
            if (child.isFile()) {
                noInMemoryPaths.add(child.getPath());
            }
        }

        //turn archivable keys into file paths
        final List<String> allInMemoryPathsToBeRemoved = new ArrayList<>();
        for (String key : inMemoryKeys) {
            allInMemoryPathsToBeRemoved.add(filePathFromKey(key));
        }

        //using listIterator to remove all archivables paths that are in memory
        final ListIterator<String> iterator = noInMemoryPaths.listIterator();
        while(iterator.hasNext()) {
            final String potentialInMemoryFilePath = iterator.next();
            // contains on a list is linear, so 1,000 files against 200 in-memory keys means up to
            // 200,000 string comparisons.
            if (allInMemoryPathsToBeRemoved.contains(potentialInMemoryFilePath)) {
                iterator.remove();
            }
        }

        return noInMemoryPaths;
    }

    /**
     * The key set passed in is the in-memory key set from getAllArchivables. Files that fail to
     * unarchive are logged and left out, and objects loaded here are not added to the memory
     * cache.
     */
    private <T extends Archivable> void addArchivablesFromDisk(List<T> allArchivables, Archivable.Unarchiver<T> unarchiver, Set<String> notInMemoryKeys) {
        for (String path : getNotInMemoryFilePaths(notInMemoryKeys)) {
            try {
                T archivableFile = KeyedArchiver.unarchiveFromFile(path, unarchiver);
                allArchivables.add(archivableFile);
            } catch (KeyedArchiver.ArchiveException ae) {
                logger.e(ae);
            }
        }
    }

    // returns null immediately unless in memory
    public <T extends Archivable> T getFromMemory(String key) {
        //noinspection unchecked
        return (T) memoryCache.get(key);
    }

    public boolean containsKey(String key) {
        final File file = new File(filePathFromKey(key));

        // Reads the file's existence on the calling thread. After remove, the memory entry is gone
        // at once but the file remains until the queued delete runs, so this can still return true
        // until then.
        return memoryCache.get(key) != null || file.exists();
    }

    // stores in memory, then writes to disk asynchronously on ioQueue
    public void put(final String key, final Archivable value) {
        // Memory is updated first so gets succeed before the file write. The value object itself
        // is queued, so changes made to it before the write runs are what get stored.
        memoryCache.put(key, value);
        ioQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                writeObjectForKey(key, value);
            }
        });
    }

    /**
     * On a memory hit the completion runs at once on the calling thread; otherwise it runs on the
     * main thread after the disk read.
     */
    public <T extends Archivable> void get(final String key, final Archivable.Unarchiver<T> unarchiver, final Completion<T> completion) {
        @SuppressWarnings("unchecked")
        T o = (T) memoryCache.get(key);
        if (o != null) {
            completion.onCompletion(o);
            return;
        }

        ioQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                final T loaded = readObjectForKey(key, unarchiver);
                // onMain runs inline if already on the main thread and otherwise posts to it.
                DispatchQueue.onMain(new Runnable() {
                    @Override
                    public void run() {
                        completion.onCompletion(loaded);
                    }
                });
            }
        });
    }

    public void remove(final String key) {
        memoryCache.remove(key);
        // The delete is queued behind any earlier write for the same key, so a put followed by
        // remove leaves no file.
        ioQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                final File file = new File(filePathFromKey(key));
                file.delete();
            }
        });
    }

    public void clearMemory() {
        memoryCache.evictAll();
    }

    public void clear() {
        clearMemory();
        ioQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                final File file = new File(cacheBasePath);
                // The folder is recreated after the recursive delete so later queued writes have
                // somewhere to go.
                IOUtils.deleteRecursive(file);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        });
    }

    private String filePathFromKey(String key) {
        // Hashing turns any key, including ones with separators or other characters not allowed in
        // file names, into one flat file name.
        return cacheBasePath + File.separator + MD5Hash(key);
    }

    private void writeObjectForKey(String key, Archivable value) {
        String path = filePathFromKey(key);
        try {
            KeyedArchiver.archiveToFile(path, value);
        } catch (KeyedArchiver.ArchiveException ae) {
            logger.e(ae);
        }
    }

    private <T extends Archivable> T readObjectForKey(String key, Archivable.Unarchiver<T> unarchiver) {
        String path = filePathFromKey(key);
        File file = new File(path);

        // A missing file returns null and leaves memory unchanged.
        if (!file.exists()) return null;

        T object = null;
        try {
            object = KeyedArchiver.unarchiveFromFile(path, unarchiver);
            if (object != null) {
                // A successful load is put back into memory, so the next get for this key needs no
                // I/O.
                memoryCache.put(key, object);
            }
        } catch (KeyedArchiver.ArchiveException ae) {
            logger.e(ae);
        }

        return object;
    }

    // specialized methods for bitmaps.
    // Note that even simply casting the bitmap as an Archivable causes a compile time error.

    public void put(final String key, final Bitmap bitmap) {
        // Compression runs on the calling thread; only the file write is queued.
        put(key, new ArchivableBitmap(bitmap));
    }

    // use this if you know you are on ioQueue
    public Bitmap get(final String key) {
        // When called off ioQueue this blocks until the read finishes. Decoding happens here, on
        // the calling thread.
        ArchivableBitmap archivableBitmap = get(key, ArchivableBitmap.unarchiver);
        return (archivableBitmap != null) ? archivableBitmap.getBitmap() : null;
    }
    public void getBitmap(final String key, final BitmapCompletion completion) {
        get(key, ArchivableBitmap.unarchiver, new Completion<ArchivableBitmap>() {
            @Override
            public void onCompletion(ArchivableBitmap result) {
                // Decoding happens inside the completion, so on a memory miss it runs on the main
                // thread.
                completion.onCompletion((result != null) ? result.getBitmap() : null);
            }
        });
    }
}
