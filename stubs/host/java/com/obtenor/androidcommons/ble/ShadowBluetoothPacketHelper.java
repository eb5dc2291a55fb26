// Stand-in for libhdlc, the native HDLC codec behind BluetoothPacketHelper's JNI methods (no
// Android native library runs on the host). Frames and unframes for real: 0x7E flags, 0x7D
// escapes (byte XOR 0x20) and a CRC-16/X.25 FCS sent low byte first.
package com.obtenor.androidcommons.ble;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = BluetoothPacketHelper.class, isInAndroidSdk = false)
public class ShadowBluetoothPacketHelper {
    private static final int FLAG = 0x7E;
    private static final int ESCAPE = 0x7D;
    private static final int ESCAPE_XOR = 0x20;

    private static final AtomicLong nextInstance = new AtomicLong(1);

    @RealObject
    private BluetoothPacketHelper realHelper;

    /** Receive state of each codec instance handed out by initHLDC. */
    private final Map<Long, Decoder> decoders = new HashMap<>();

    @Implementation
    protected static void oneTimeInit() {
    }

    @Implementation
    protected synchronized long initHLDC() {
        final long instance = nextInstance.getAndIncrement();
        decoders.put(instance, new Decoder());
        return instance;
    }

    @Implementation
    protected synchronized void clearHdlc(long instance) {
        decoders.remove(instance);
    }

    @Implementation
    protected void sendDataNative(long instance, byte[] data, int length) {
        final ByteArrayOutputStream frame = new ByteArrayOutputStream(length + 8);
        final int fcs = crc16(data, length);
        frame.write(FLAG);
        for (int i = 0; i < length; i++) {
            writeEscaped(frame, data[i] & 0xFF);
        }
        writeEscaped(frame, fcs & 0xFF);
        writeEscaped(frame, (fcs >> 8) & 0xFF);
        frame.write(FLAG);
        callback("onHdlcEncode", frame.toByteArray());
    }

    @Implementation
    protected void readDataNative(long instance, byte[] data, int length) {
        final Decoder decoder;
        synchronized (this) {
            decoder = decoders.get(instance);
        }
        if (decoder == null) {
            return;
        }
        for (int i = 0; i < length; i++) {
            final int b = data[i] & 0xFF;
            if (b == FLAG) {
                decoder.endFrame();
            } else if (decoder.inFrame) {
                if (b == ESCAPE) {
                    decoder.escaped = true;
                } else {
                    decoder.frame.write(decoder.escaped ? b ^ ESCAPE_XOR : b);
                    decoder.escaped = false;
                }
            }
        }
    }

    private void writeEscaped(ByteArrayOutputStream out, int b) {
        if (b == FLAG || b == ESCAPE) {
            out.write(ESCAPE);
            out.write(b ^ ESCAPE_XOR);
        } else {
            out.write(b);
        }
    }

    private void callback(String method, byte[] data) {
        ReflectionHelpers.callInstanceMethod(realHelper, method, ClassParameter.from(byte[].class, data));
    }

    /** CRC-16/X.25: reflected polynomial 0x1021, initial 0xFFFF, final XOR 0xFFFF. */
    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc ^ 0xFFFF;
    }

    private final class Decoder {
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame;
        boolean escaped;

        /** A flag closes the frame in progress (if any) and opens the next one. */
        void endFrame() {
            final byte[] bytes = frame.toByteArray();
            frame.reset();
            escaped = false;
            // Back-to-back flags (an empty frame) carry nothing.
            if (inFrame && bytes.length > 0) {
                final int payloadLength = bytes.length - 2;
                final int fcs = bytes.length < 2 ? -1
                        : (bytes[payloadLength] & 0xFF) | ((bytes[payloadLength + 1] & 0xFF) << 8);
                if (payloadLength < 0 || crc16(bytes, payloadLength) != fcs) {
                    ReflectionHelpers.callInstanceMethod(realHelper, "onCRCInvalid");
                } else {
                    final byte[] payload = new byte[payloadLength];
                    System.arraycopy(bytes, 0, payload, 0, payloadLength);
                    callback("onHdlcDecode", payload);
                }
            }
            inFrame = true;
        }
    }
}
