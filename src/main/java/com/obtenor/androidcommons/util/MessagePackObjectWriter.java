/*
 * Converts a tree of plain Java values to MessagePack and back. writeObject dispatches on the
 * runtime type: it packs scalars, strings and byte arrays directly, recurses into lists and maps,
 * and wraps Date, UUID, Time and AVTime as extension values whose payload is itself a small
 * MessagePack buffer. readObject reverses this from the next value's format, decoding extension
 * payloads by their one-byte type code. The round trip is not type-exact: integers return as Long,
 * floats as Double, lists as ArrayList and maps as HashMap.
 */
package com.obtenor.androidcommons.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.msgpack.core.ExtensionTypeHeader;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessageFormatException;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ValueType;

/**
 * Generic object serializer using MessagePack
 */

public class MessagePackObjectWriter {
    public static <T> void writeObjectToPacker(T object, MessagePacker packer) throws IOException {
        writeObject(object, packer);
    }
    /**
     * The cast is erased, so a type mismatch surfaces only where the caller uses the result.
     */
    public static <T> T readObjectFromUnpacker(MessageUnpacker unpacker) throws IOException {
        return (T) readObject(unpacker);
    }

    /*
     * PRIVATE
     */

    private static final byte DATE_HEADER = 1;
    /**
     * These extension type codes are written into the output, so they must stay as they are for
     * earlier data to read back as the same types.
     */
    private static final byte UUID_HEADER = 2;
    private static final byte TIME_HEADER = 3;
    private static final byte AV_TIME_HEADER = 4;

    /**
     * A 36-character UUID string packs as a two-byte str8 header plus 36 bytes, so the extension
     * length is 38.
     */
    private static void packTaggedUUID(UUID uuid, MessagePacker packer) throws IOException {
        // The UUID is stored as its string form inside the extension payload
        MessageBufferPacker uuidPacker = MessagePack.newDefaultBufferPacker();
        uuidPacker.packString(uuid.toString());
        uuidPacker.close();
        byte[] bytes = uuidPacker.toByteArray();

        packer.packExtensionTypeHeader(UUID_HEADER, bytes.length);
        packer.writePayload(bytes);
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string, which is not an
     * IOException.
     */
    private static UUID readUUID(byte[] bytes) throws IOException {
        MessageUnpacker uuidUnpacker = MessagePack.newDefaultUnpacker(bytes);
        final String uuidString = uuidUnpacker.unpackString();
        uuidUnpacker.close();
        return UUID.fromString(uuidString);
    }

    /**
     * Stores milliseconds since the epoch; e.g. new Date(1000) packs 1000 in three bytes, so the
     * extension length is 3.
     */
    private static void packTaggedDate(Date date, MessagePacker packer) throws IOException {
        MessageBufferPacker longPacker = MessagePack.newDefaultBufferPacker();
        longPacker.packLong(date.getTime());
        longPacker.close();
        byte[] bytes = longPacker.toByteArray();

        packer.packExtensionTypeHeader(DATE_HEADER, bytes.length);
        packer.writePayload(bytes);
    }

    private static Date readDate(byte[] bytes) throws IOException {
        MessageUnpacker longUnpacker = MessagePack.newDefaultUnpacker(bytes);
        final long dateMillis = longUnpacker.unpackLong();
        longUnpacker.close();

        return new Date(dateMillis);
    }

    /**
     * Stores the time as a nanosecond count, and readTime rebuilds it with NANOSECONDS as the
     * unit.
     */
    private static void packTaggedTime(Time time, MessagePacker packer) throws IOException {
        MessageBufferPacker longPacker = MessagePack.newDefaultBufferPacker();
        longPacker.packLong(time.nanos());
        longPacker.close();
        byte[] bytes = longPacker.toByteArray();

        packer.packExtensionTypeHeader(TIME_HEADER, bytes.length);
        packer.writePayload(bytes);
    }

    private static Time readTime(byte[] bytes) throws IOException {
        MessageUnpacker longUnpacker = MessagePack.newDefaultUnpacker(bytes);
        final long timeNanos = longUnpacker.unpackLong();
        longUnpacker.close();

        return new Time(timeNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Packs two longs, value then timeScale; readAVTime must unpack them in that same order.
     */
    private static void packTaggedAVTime(AVTime time, MessagePacker packer) throws IOException {
        MessageBufferPacker avPacker = MessagePack.newDefaultBufferPacker();
        avPacker.packLong(time.value());
        avPacker.packLong(time.timeScale());
        avPacker.close();
        byte[] bytes = avPacker.toByteArray();

        packer.packExtensionTypeHeader(AV_TIME_HEADER, bytes.length);
        packer.writePayload(bytes);
    }

    private static AVTime readAVTime(byte[] bytes) throws IOException {
        MessageUnpacker avUnpacker = MessagePack.newDefaultUnpacker(bytes);
        final long value = avUnpacker.unpackLong();
        final long timeScale = avUnpacker.unpackLong();
        avUnpacker.close();

        return new AVTime(value, timeScale);
    }

    private static void writeObject(Object object, MessagePacker packer) throws IOException {
        if (object == null) {
            packer.packNil();

        } else if (object instanceof Boolean) {
            packer.packBoolean((boolean) object);

        } else if (object instanceof Byte) {
            // Byte, Short and Integer are widened and packed as long. MessagePack picks the
            // smallest encoding, and reading gives a Long, e.g. Integer 5 comes back as 5L.
            packer.packLong((byte) object);

        } else if (object instanceof Short) {
            packer.packLong((short) object);

        } else if (object instanceof Integer) {
            packer.packLong((int) object);

        } else if (object instanceof Long) {
            packer.packLong((long) object);

        } else if (object instanceof Float) {
            // A float is widened to double, so 1.5f reads back as Double 1.5.
            packer.packDouble((float) object);

        } else if (object instanceof Double) {
            packer.packDouble((double) object);

        } else if (object instanceof String) {
            packer.packString((String) object);

        } else if (object instanceof Date) {
            packTaggedDate((Date) object, packer);

        } else if (object instanceof UUID) {
            packTaggedUUID((UUID) object, packer);

        } else if (object instanceof Time) {
            packTaggedTime((Time) object, packer);

        } else if (object instanceof AVTime) {
            packTaggedAVTime((AVTime) object, packer);

        } else if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;

            // Writes a binary header followed by the raw bytes; readObject returns them as a byte
            // array.
            packer.packBinaryHeader(bytes.length);
            packer.writePayload(bytes);

        } else if (object instanceof List) {
            final List list = (List) object;
            packer.packArrayHeader(list.size());
            for (Object element : list) {
                writeObject(element, packer);
            }

        } else if (object instanceof Map) {
            final Map dict = (Map) object;
            packer.packMapHeader(dict.size());
            // Keys are written in the map's iteration order and may be any supported type, not
            // only strings.
            for (Object key : dict.keySet()) {
                writeObject(key, packer);
                writeObject(dict.get(key), packer);
            }

        } else {
            // Any other type, including sets and arrays other than byte[], throws
            // MessageFormatException.
            throw new MessageFormatException("Can't pack this type of object: " + object.getClass().getSimpleName());
        }
    }

    private static Object readObject(MessageUnpacker unpacker) throws IOException {
        Object obj = null;

        // getNextFormat only peeks, so each branch below still has to consume the value itself.
        final MessageFormat format = unpacker.getNextFormat();
        switch (format.getValueType()) {
            case NIL:
                // Consumes the nil byte; without this, the next read would see it again.
                unpacker.unpackNil();
                obj = null;
                break;

            case BOOLEAN:
                obj = unpacker.unpackBoolean();
                break;

            case INTEGER:
                if (format == MessageFormat.UINT64) {
                    // UINT64 is the one integer format whose values can exceed a signed long, so
                    // it is read as a BigInteger before converting to long.
                    obj = unpacker.unpackBigInteger().longValue();
                } else {
                    obj = unpacker.unpackLong();
                }
                break;

            case FLOAT:
                obj = unpacker.unpackDouble();
                break;

            case STRING:
                obj = unpacker.unpackString();
                break;

            case BINARY:
                final int len = unpacker.unpackBinaryHeader();
                obj = unpacker.readPayload(len);
                break;

            case ARRAY:
                final int num_elements = unpacker.unpackArrayHeader();
                List new_list = new ArrayList();
                // The recursion mirrors writeObject, consuming exactly the number of elements the
                // header announced.
                for (int i = 0; i < num_elements; i++) {
                    Object element = readObject(unpacker);
                    new_list.add(element);
                }
                obj = new_list;
                break;

            case MAP:
                final int num_key_values = unpacker.unpackMapHeader();
                Map new_dict = new HashMap();
                for (int i = 0; i < num_key_values; i++) {
                    Object key = readObject(unpacker);
                    Object value = readObject(unpacker);
                    // A repeated key in the data keeps the last value read.
                    new_dict.put(key, value);
                }
                obj = new_dict;
                break;

            case EXTENSION:
                // Read a taggable type
                final ExtensionTypeHeader exType = unpacker.unpackExtensionTypeHeader();
                // The whole payload is read before the type is examined, so the stream stays
                // positioned after this value whatever the type code.
                final byte[] bytes = unpacker.readPayload(exType.getLength());
                switch (exType.getType()) {
                    case DATE_HEADER:
                        obj = readDate(bytes);
                        break;

                    case UUID_HEADER:
                        obj = readUUID(bytes);
                        break;

                    case TIME_HEADER:
                        obj = readTime(bytes);
                        break;

                    case AV_TIME_HEADER:
                        obj = readAVTime(bytes);
                        break;
                }
                break;
        }
        return obj;
    }
}
