/*
 * Exercises a two-level cache. put stores into a memory layer bounded by an entry count and writes
 * to disk on the cache's ioQueue. get falls back to the disk copy through an Unarchiver. Opening a
 * cache whose directory is over a size cap empties that directory. Disk work is asynchronous, so
 * each test drains the queue before it checks files or clears memory.
 */
package com.obtenor.androidcommons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Round-trips one string under the key "text", the smallest Archivable the cache can store and
     * rebuild.
     */
    private static class Entry implements Archivable {
        final String text;

        Entry(String text) {
            this.text = text;
        }

        @Override
        public void archive(KeyedArchiver archiver) {
            archiver.encode("text", text);
        }

        static final Unarchiver<Entry> UNARCHIVER = archiver -> new Entry(archiver.decodeObject("text"));
    }

    /**
     * An empty dispatchSync returns only after every task queued before it has run. That makes it
     * a barrier for pending writes and deletions.
     */
    private static void drain(DiskCache cache) {
        cache.ioQueue.dispatchSync(() -> { });
    }

    @Test
    public void putThenGetFromMemoryAndFromDisk() {
        // The third argument caps the memory layer at 2 entries, as the eviction test shows.
        final DiskCache cache = new DiskCache(folder.getRoot(), "entries", 2);
        cache.put("a", new Entry("alpha"));
        assertEquals("alpha", ((Entry) cache.getFromMemory("a")).text);

        // Draining first ensures the disk copy exists. Otherwise, with memory cleared, get could
        // find nothing.
        drain(cache);
        cache.clearMemory();
        assertNull(cache.getFromMemory("a"));
        assertTrue(cache.containsKey("a"));
        assertEquals("alpha", cache.get("a", Entry.UNARCHIVER).text);
        // An unknown key yields null rather than an exception.
        assertNull(cache.get("missing", Entry.UNARCHIVER));

        cache.remove("a");
        // Removal from disk is queued too, so the queue is drained before containsKey is checked.
        drain(cache);
        assertFalse(cache.containsKey("a"));
        assertNull(cache.get("a", Entry.UNARCHIVER));
    }

    @Test
    public void memoryKeepsOnlyCacheSizeEntriesButDiskKeepsAll() {
        final DiskCache cache = new DiskCache(folder.getRoot(), "lru", 2);
        cache.put("1", new Entry("one"));
        cache.put("2", new Entry("two"));
        // The third put pushes "1", the oldest entry, out of memory. "2" and "3" stay.
        cache.put("3", new Entry("three"));
        drain(cache);

        assertNull(cache.getFromMemory("1"));
        assertNotNull(cache.getFromMemory("2"));
        assertNotNull(cache.getFromMemory("3"));
        // The evicted entry is still read back from its disk copy.
        assertEquals("one", cache.get("1", Entry.UNARCHIVER).text);
    }

    @Test
    public void cacheOverSizeCapIsEmptiedWhenOpened() throws Exception {
        // The test expects the cache named "big" under this root to live in the directory
        // "com.obtenor.big" and creates it in advance.
        final File cacheDir = new File(folder.getRoot(), "com.obtenor.big");
        assertTrue(cacheDir.mkdirs());
        final File small = new File(cacheDir, "small");
        new RandomAccessFile(small, "rw").close();

        DiskCache cache = new DiskCache(folder.getRoot(), "big");
        drain(cache);
        assertTrue("a cache under 150 MB is kept", small.exists());

        // a sparse file: 150 MB + 1 byte of length without writing the data
        try (RandomAccessFile big = new RandomAccessFile(new File(cacheDir, "big"), "rw")) {
            // 150,000,001 bytes is one byte over 150,000,000. setLength extends the file without
            // writing the data, so the test stays fast.
            big.setLength(150000001L);
        }
        cache = new DiskCache(folder.getRoot(), "big");
        drain(cache);
        assertTrue(cacheDir.isDirectory());
        // The directory itself is kept, but everything in it is deleted, including the small file
        // that survived the first opening.
        assertEquals(0, cacheDir.listFiles().length);
    }
}
