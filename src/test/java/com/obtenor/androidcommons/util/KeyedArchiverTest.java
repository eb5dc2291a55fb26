/*
 * Round-trips a map of mixed values through KeyedArchiver's file format and checks that a foreign
 * file is rejected. Bag encodes each map entry under its own key. The unarchiver from
 * Bag.unarchiver decodes only the keys it is given, then adds typed reads of "int" and "float".
 * The same archive is therefore read through both the generic decoder and the typed decoders.
 */
package com.obtenor.androidcommons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyedArchiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Archives whatever it holds and reads every key back into a fresh map. */
    private static class Bag implements Archivable {
        /**
         * Encoding follows HashMap iteration, whose order is unspecified, so reading back goes by
         * key only.
         */
        final Map<String, Object> values = new HashMap<>();

        @Override
        public void archive(KeyedArchiver archiver) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                archiver.encode(entry.getKey(), entry.getValue());
            }
        }

        static Unarchiver<Bag> unarchiver(final String... keys) {
            return archiver -> {
                Bag bag = new Bag();
                for (String key : keys) {
                    bag.values.put(key, archiver.decodeObject(key));
                }
                // The -1 defaults would show up if the key were missing or unreadable as that
                // type.
                bag.values.put("longValue", archiver.decodeLong("int", -1));
                bag.values.put("doubleValue", archiver.decodeDouble("float", -1));
                return bag;
            };
        }
    }

    @Test
    public void writesAndReadsBack() throws Exception {
        final UUID uuid = UUID.randomUUID();
        final Bag bag = new Bag();
        bag.values.put("string", "camera");
        // Archived as an Integer, but decodeObject returns 42L, so whole numbers come back widened
        // to Long.
        bag.values.put("int", 42);
        // "float" is not in the key list passed below, so it is read only as a double. 1.5f
        // converts to exactly 1.5.
        bag.values.put("float", 1.5f);
        bag.values.put("flag", true);
        bag.values.put("date", new Date(1500000000123L));
        bag.values.put("uuid", uuid);
        // 1,500 milliseconds read back equals a Time built from 1.5 seconds.
        bag.values.put("time", new Time(1500, TimeUnit.MILLISECONDS));
        // Read back, this is compared with new AVTime(3, 1), not with the same arguments it was
        // built from.
        bag.values.put("avtime", new AVTime(90, 30));
        bag.values.put("bytes", new byte[]{1, 2, (byte) 0xFF});
        // A Long inside a list stays a Long after the round trip.
        bag.values.put("list", Arrays.asList("a", 7L));
        bag.values.put("map", Collections.singletonMap("k", "v"));
        // A null value is archived too, and decodeObject returns null for it.
        bag.values.put("absent", null);

        final String path = new File(folder.getRoot(), "bag.kyar").getPath();
        KeyedArchiver.archiveToFile(path, bag);
        final Bag read = KeyedArchiver.unarchiveFromFile(path, Bag.unarchiver(
                "string", "int", "flag", "date", "uuid", "time", "avtime", "bytes", "list", "map", "absent"));

        assertEquals("camera", read.values.get("string"));
        assertEquals(42L, read.values.get("int"));
        assertEquals(42L, read.values.get("longValue"));
        assertEquals(1.5, read.values.get("doubleValue"));
        assertEquals(true, read.values.get("flag"));
        assertEquals(new Date(1500000000123L), read.values.get("date"));
        assertEquals(uuid, read.values.get("uuid"));
        assertEquals(Time.Companion.initWithSeconds(1.5), read.values.get("time"));
        assertEquals(new AVTime(3, 1), read.values.get("avtime"));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, (byte[]) read.values.get("bytes"));
        assertEquals(Arrays.asList("a", 7L), read.values.get("list"));
        assertEquals(Collections.singletonMap("k", "v"), read.values.get("map"));
        assertNull(read.values.get("absent"));
    }

    @Test(expected = KeyedArchiver.ArchiveException.class)
    public void rejectsFileThatIsNotAnArchive() throws Exception {
        final File file = folder.newFile("other");
        // These bytes are not an archive that archiveToFile would write, and unarchiveFromFile
        // must throw ArchiveException instead of returning.
        java.nio.file.Files.write(file.toPath(), new byte[]{(byte) 0xA3, 'x', 'y', 'z', 0});
        // No keys are requested, so the exception has to come from opening the file rather than
        // from decoding a value.
        KeyedArchiver.unarchiveFromFile(file.getPath(), Bag.unarchiver());
    }
}
