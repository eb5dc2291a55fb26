/*
 * Saves an object to a file and restores it by keys. The object puts values into a string-keyed
 * map through encode, and the map is written as MessagePack after a type string and a version
 * number. Reading checks that header, loads the map, and hands this archiver to an unarchiver that
 * pulls values out with the decode methods. Each static call builds its own instance, and the
 * static calls are synchronized on the class, so only one of them runs at a time.
 */
package com.obtenor.androidcommons.util;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

/**
 * A simple Archiving system based on keyed serialization. Objects implementing the
 * Archivable interface can implement archiving: Objects can serialize themselves
 * into a Bundle-like dictionary structure from which unarchiving is possible.
 */

public class KeyedArchiver {

    /**
     * Reads the file at filename and returns what the unarchiver builds from its keyed values;
     * failures in opening, the header or the format arrive as ArchiveException.
     */
    public static synchronized <T extends Archivable> T unarchiveFromFile(String filename, Archivable.Unarchiver<T> unarchiver, boolean lazyLoad) throws ArchiveException {
        KeyedArchiver archiver = new KeyedArchiver(filename, lazyLoad);
        return archiver.unarchive(unarchiver);
    }

    public static synchronized <T extends Archivable> T unarchiveFromFile(String filename, Archivable.Unarchiver<T> unarchiver) throws ArchiveException {
        return unarchiveFromFile(filename, unarchiver, false);
    }

    /**
     * Returns true on success; any failure is thrown instead, so false is never returned.
     */
    public static synchronized boolean archiveToFile(String filename, Archivable obj) throws ArchiveException {
        KeyedArchiver archiver = new KeyedArchiver(filename, false);
        return archiver.archive(obj);
    }

    public class ArchiveException extends Exception {
        protected ArchiveException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Only valid while archive runs, since that is where the map is created. Null values are
     * dropped, so the key stays absent and decoding it yields the default.
     */
    public void encode(String key, Object obj) {
        if (obj == null) { return; }
        encodeMap.put(key, obj);
    }

    public <T> T decodeObject(String key, T defaultValue) {
        Object obj = null;
        // The map is still null when the stored version number did not match, and then each decode
        // returns its default.
        if (encodeMap != null) {
            obj = encodeMap.get(key);
        }
        // The cast is unchecked, so a value of the wrong type fails with ClassCastException where
        // the caller uses it, not here.
        return obj != null ? (T)obj : defaultValue;
    }

    public <T> T decodeObject(String key) {
        return decodeObject(key, null);
    }

    public long decodeLong(String key, final long defaultValue) {
        Object obj = decodeObject(key);
        // Every integer comes back from MessagePack as a Long, so an int stored as 7 decodes here
        // as 7L; floats likewise come back as Double. A value of any other type yields the
        // default.
        return (obj instanceof Long ? ((Long)obj) : defaultValue);
    }

    public double decodeDouble(String key, final double defaultValue) {
        Object obj = decodeObject(key);
        return (obj instanceof Double ? ((Double)obj) : defaultValue);
    }

    /*
     * PRIVATE
     */

    private enum ArchiveVersion {
        /**
         * Only the ordinal is written, so this constant's position (0) is the version number on
         * disk.
         */
        CURRENT_VERSION
    }

    private static final String ArchiveType = "KYAR";
    private static final Logger logger = new Logger(KeyedArchiver.class);

    private KeyedArchiver(String archivePath, boolean lazyLoad) {
        this.archivePath = archivePath;
        this.lazyLoad = lazyLoad;
    }
    private boolean archive(Archivable obj) throws ArchiveException {
        final long startTime = SystemClock.elapsedRealtime();
        MessagePacker packer = null;

        try {
            encodeMap = new HashMap<>();
            obj.archive(this);

            final File file = new File(archivePath);
            packer = MessagePack.newDefaultPacker(new FileOutputStream(file));
            packer.packString(ArchiveType);
            packer.packInt(ArchiveVersion.CURRENT_VERSION.ordinal());
            MessagePackObjectWriter.writeObjectToPacker(encodeMap, packer);

        } catch (IOException|SecurityException e) {
            logger.e(e);
            throw new ArchiveException(e);

        } finally {
            IOUtils.close(packer);
        }

        final long endTime = SystemClock.elapsedRealtime();
        logger.v("Serialize: " + (endTime - startTime) + " ms");

        return true;
    }

    @SuppressWarnings("unchecked")
    private <T extends Archivable> T unarchive(Archivable.Unarchiver<T> unarchiver) throws ArchiveException {
        final long startTime = SystemClock.elapsedRealtime();
        T result = null;
        MessageUnpacker unpacker = null;

        try {
            final File file = new File(archivePath);
            unpacker = MessagePack.newDefaultUnpacker(new FileInputStream(file));

            final String archiveType = unpacker.unpackString();
            // The type string is compared ignoring case; a mismatch is reported as an IOException
            // and so as ArchiveException.
            if (archiveType == null || !archiveType.equalsIgnoreCase(ArchiveType)) {
                throw new IOException("Invalid archive file");
            }
            if (unpacker.unpackInt() == ArchiveVersion.CURRENT_VERSION.ordinal()) {
                // A top-level value that is not a map throws ClassCastException here, which the
                // catch below turns into ArchiveException.
                encodeMap = (HashMap) MessagePackObjectWriter.readObjectFromUnpacker(unpacker);
            }

            result = unarchiver.unarchive(this);

        } catch (IOException|ClassCastException|MessagePackException e) {
            logger.e(e);
            throw new ArchiveException(e);

        } finally {
            IOUtils.close(unpacker);
        }

        final long endTime = SystemClock.elapsedRealtime();
        logger.v("Deserialize: " + (endTime - startTime) + " ms");

        return result;
    }

    private HashMap<String, Object> encodeMap = null;
    private final String archivePath;
    private final boolean lazyLoad;
}
