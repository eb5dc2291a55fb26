/*
 * Builds UUIDs from raw bytes and from camera file info, and turns UUIDs back into 16 bytes. A
 * file's own uuid string is used when it parses. Otherwise a replacement is derived from hashes of
 * the device serial, file size and file key.
 */
package com.obtenor.selene.util;

import com.obtenor.androidcommons.api.RyloDevice;
import com.obtenor.androidcommons.proto.RyloMessage;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDUtils {
    /**
     * Generates non-standard UUID
     */
    public static UUID getUUIDFromByteArray(byte[] data) throws InvalidUUIDArrayException {
        try {
            ByteBuffer buffer;
            // Input shorter than 16 bytes is zero-padded at the end, and longer input is read only
            // through its first 16 bytes. Example: bytes 01 02 03 04 give most significant bits
            // 0x0102030400000000 and least significant bits 0.
            if (data.length < 16) {
                buffer = ByteBuffer.allocate(16);
                buffer.put(data);
                buffer.rewind();
            } else {
                buffer = ByteBuffer.wrap(data);
            }
            long msl = buffer.getLong();
            long lsl = buffer.getLong();

            return new UUID(msl, lsl);

        } catch (BufferUnderflowException e) {
            throw new InvalidUUIDArrayException(e);
        } catch (BufferOverflowException e) {
            throw new InvalidUUIDArrayException(e);
        }
    }

    public static UUID uuidForFileInfo(RyloMessage.FileInfo fileInfo) throws InvalidUUIDArrayException {
        UUID uuid = null;

        try {
            uuid = UUID.fromString(fileInfo.getUuid());
            // A uuid that does not parse, or that equals the zero UUID, is replaced by the derived
            // one below.
            if (uuid == null || uuid.toString().equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                throw new IllegalArgumentException(); //caught below
            }
        } catch (IllegalArgumentException e) {
            //Jenkins one-at-a-time hash
            String key = fileInfo.getKey();
            long size = fileInfo.getSize();
            String source = RyloDevice.serialNumber() + Long.toHexString(size);
            byte[] hash = source.getBytes();
            int serialAndSizeHash = jenkins(hash);

            hash = key.getBytes();
            int keyHash = jenkins(hash);

            // toHexString drops leading zeros, so each half is one to eight characters. Example:
            // hashes 0x1a2b and 0xff give "1a2bff".
            String uuidStr = Integer.toHexString(serialAndSizeHash) + Integer.toHexString(keyHash);
            uuid = getUUIDFromByteArray(buildBytes(uuidStr));
        }

        return uuid;
    }

    public static byte[] asBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    private static int jenkins(byte[] key) {
        int hash = 0;
        // Each byte is masked to 0..255 before mixing, and int overflow wraps. Example: the single
        // byte 1 becomes 1041 in the loop and 307143837 after the final steps.
        for (byte b : key) {
            hash += b & 0xFF;
            hash += hash << 10;
            hash ^= hash >>> 6;
        }
        hash += hash << 3;
        hash ^= hash >>> 11;
        hash += hash << 15;
        return hash;
    }

    private static byte[] buildBytes(String uuidStr) {
        byte[] bytes = uuidStr.getBytes();
        byte version = (byte) 4;
        byte res = (byte) 2;
        // These bits are set on the ASCII bytes of the hex string. Example: 'a' (0x61) becomes
        // 0x41 at index 6 and 0xA1 at index 8.
        bytes[6] &= 0x0f;    /* clear version        */
        bytes[6] |= version << 4;  /* set to version 4        */
        bytes[8] &= 0x3f;    /* clear variant        */
        bytes[8] |= res << 6;  /* set to IETF variant        */
        return bytes;
    }

    public static class InvalidUUIDArrayException extends Exception {

        InvalidUUIDArrayException(BufferOverflowException e) {
            super(e);
        }

        InvalidUUIDArrayException(BufferUnderflowException e) {
            super(e);
        }
    }
}
