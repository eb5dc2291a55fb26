/*
 * Connects a Listener to a native HDLC codec. Outgoing bytes go through encodeData into
 * sendDataNative, and incoming bytes go through decodeData into readDataNative. The callback
 * methods onHdlcEncode, onHdlcDecode and onCRCInvalid pass results on to the Listener. Native
 * calls and the encode and decode deliveries all run on one per-instance DispatchQueue, so they
 * execute one at a time in submission order. The native handle is created on that queue at
 * construction and replaced by reset, which first drops any queued work.
 */
package com.obtenor.androidcommons.ble;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.Logger;

import java.util.Arrays;

public class BluetoothPacketHelper {

    private static final Logger logger = new Logger(BluetoothPacketHelper.class);

    static {
        // Runs once, when the class is loaded, before any instance can be built.
        oneTimeInit();
    }

    private final Listener listener;
    /**
     * Native handle. It stays zero until the queued initHLDC task has run, and every access shown
     * happens inside a task on sendQueue.
     */
    private long hdlcInstance;

    public BluetoothPacketHelper(@NonNull Listener listener) {
        this.listener = listener;
        // The handle is created on sendQueue rather than inline, so every later encode or decode
        // task, queued behind it, sees the initialized value. sendQueue is usable here even though
        // it is declared below, because field initializers run before the constructor body.
        sendQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                hdlcInstance = initHLDC();
            }
        });
    }

    public void reset(@Nullable final Runnable callback) {
        // Drops tasks that are queued but not yet started, including pending encodes, decodes and
        // listener deliveries. A task that is already running still finishes.
        sendQueue.cancelAllScheduledOperations();
        sendQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                inSample = null;
                // The handle is still zero when the construction-time init was cancelled above
                // before it ran, so there is nothing to clear.
                if (hdlcInstance != 0)
                    clearHdlc(hdlcInstance);
                hdlcInstance = initHLDC();
                // The callback runs on the sendQueue thread, after the new handle exists.
                if (callback != null)
                    callback.run();
            }
        });
    }

    /**
     * Adding hashCode gives each instance its own thread name.
     */
    private final DispatchQueue sendQueue = new DispatchQueue("com.obtenor.bluetooth.out " + hashCode());

    // JNI methods
    public static native void oneTimeInit();
    private native long initHLDC();
    private native void clearHdlc(long instance);
    private native void sendDataNative(long instance, byte[] data, int length);
    private native void readDataNative(long instance, byte[] data, int length);

    /**
     * Receives codec output. onDataEncoded and onDataDecoded are delivered on the sendQueue
     * thread; onCRCInvalid runs on whatever thread calls this class's onCRCInvalid.
     */
    public interface Listener {
        String getKey();
        void onDataEncoded(byte[] data);
        void onDataDecoded(byte[] data);
        void onCRCInvalid();
    }

    private void onHdlcEncode(byte[] data) {
        // The buffer is copied before queuing, so later reuse of the passed array cannot change
        // what the listener receives.
        final byte[] encodedDataCopy = Arrays.copyOf(data, data.length);

        sendQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                printBytesIfDebug("Encoded data", encodedDataCopy);
                listener.onDataEncoded(encodedDataCopy);
            }
        });
    }

    public void encodeData(final byte[] data) {
        // The array goes to the task without being copied, so the caller should leave it unchanged
        // until the task has run.
        sendQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                printBytesIfDebug("Data to encode", data);

                sendDataNative(
                        hdlcInstance,
                        data,
                        data.length
                );
            }
        });
    }

    private void onHdlcDecode(byte[] data) {
        final byte[] decodedDataCopy = Arrays.copyOf(data, data.length);

        for (int i = 0; i < decodedDataCopy.length; ++i) {
            decodedDataCopy[i] = (byte)(decodedDataCopy[i] & 255);
        }

        sendQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                printBytesIfDebug("Decoded data", decodedDataCopy);
                logger.d("Passing to listener");
                listener.onDataDecoded(decodedDataCopy);
            }
        });
    }

    public void decodeData(final byte[] data) {
        sendQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                printBytesIfDebug("Data from characteristic", data);

                readDataNative(
                        hdlcInstance,
                        data,
                        data.length
                );
            }
        });
    }

    private void onCRCInvalid() {
        // Runs directly on the calling thread, unlike the encode and decode deliveries, which are
        // queued.
        listener.onCRCInvalid();
    }

    // incoming sample
    private byte[] inSample = null;
    /**
     * Appends sample to inSample and returns a copy of the whole buffer, so callers cannot alter
     * the stored bytes. For example, 3 stored bytes plus a 2-byte sample give a 5-byte result. A
     * null inSample, as after reset, starts a fresh buffer.
     */
    private byte[] appendSample(byte[] sample) {
        int bytesRead = sample.length;
        if (inSample == null) {
            inSample = Arrays.copyOfRange(sample, 0, bytesRead);
        } else {
            byte[] newSample = new byte[inSample.length + bytesRead];
            System.arraycopy(inSample, 0, newSample, 0, inSample.length);
            System.arraycopy(sample, 0, newSample, inSample.length, bytesRead);
            inSample = newSample;
        }

        return Arrays.copyOf(inSample, inSample.length);
    }
    /**
     * Drops the first size bytes. inSample must be non-null and size at most its length, otherwise
     * array creation fails on a negative size. For example, trimming 2 from 5 bytes keeps the last
     * 3.
     */
    private void trimBytesFromBeginning(int size) {
        byte[] newInSample = new byte[inSample.length - size];
        System.arraycopy(inSample, size, newInSample, 0, inSample.length - size);
        inSample = newInSample;
    }

    // misc
    private byte[] getKey() {
        // String.getBytes uses the platform default charset, so the bytes for non-ASCII keys
        // depend on that setting.
        byte[] data = this.listener.getKey().getBytes();
        printBytesIfDebug("key", data);
        return data;
    }

    //------------------------------------------------------------------------------------------
    // PKCS5/7 Padding

    /**
     * Removes PKCS5/7 padding from the end of the data, using the value of the last byte
     * as the padding length (capped at the data length).
     *
     * An empty array is returned as is.
     *
     * byte[] = original data
     *
     * @return new buffer with padding removed
     */
    private static byte[] dataByRemovingPkcsPadding(byte[] data) {
        if (data.length < 1)
            return data;

        printBytesIfDebug("dataByRemovingPkcsPadding", data);

        // The mask reads the last byte as unsigned. A final 0x04 on 16 bytes removes 4 and leaves
        // 12; 0xFF reads as 255, is capped to 16, and leaves an empty array.
        int pkcsSize = Math.min((0xff & (int) data[data.length-1]), data.length);
        return Arrays.copyOfRange(data, 0, data.length - pkcsSize);
    }

    private static void printBytesIfDebug(String message, byte[] data) {
    }

    //------------------------------------------------------------------------------------------

}
