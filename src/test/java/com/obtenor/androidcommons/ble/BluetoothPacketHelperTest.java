/*
 * Checks the BLE framing codec only through its listener callbacks. encodeData hands a finished
 * frame to onDataEncoded. decodeData collects frame pieces and reports either the payload through
 * onDataDecoded or a failed check through onCRCInvalid. The callbacks feed bounded queues and a
 * latch that the test thread waits on with timeouts.
 */
package com.obtenor.androidcommons.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPacketHelperTest {

    private final BlockingQueue<byte[]> encoded = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<byte[]> decoded = new ArrayBlockingQueue<>(4);
    /**
     * Stays at 1 until a CRC failure is reported. The round-trip test asserts it is still 1.
     */
    private final CountDownLatch crcInvalid = new CountDownLatch(1);

    private final BluetoothPacketHelper helper = new BluetoothPacketHelper(new BluetoothPacketHelper.Listener() {
        @Override
        public String getKey() {
            return "key";
        }

        @Override
        public void onDataEncoded(byte[] data) {
            encoded.add(data);
        }

        @Override
        public void onDataDecoded(byte[] data) {
            decoded.add(data);
        }

        @Override
        public void onCRCInvalid() {
            crcInvalid.countDown();
        }
    });

    /**
     * Holds both 0x7E and 0x7D so both escapes are exercised, and 0xFF to check that a negative
     * byte value survives.
     */
    private static final byte[] PAYLOAD = {0x08, 0x01, 0x7E, 0x10, 0x7D, 0x22, (byte) 0xFF};

    private byte[] encode(byte[] payload) throws InterruptedException {
        helper.encodeData(payload);
        final byte[] frame = encoded.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame;
    }

    @Test
    public void frameRoundTripEscapesFlagAndEscapeBytes() throws Exception {
        final byte[] frame = encode(PAYLOAD);

        assertEquals(0x7E, frame[0]);
        assertEquals(0x7E, frame[frame.length - 1]);
        // 0x7E and 0x7D inside the frame are sent as 0x7D 0x5E and 0x7D 0x5D
        assertArrayEquals(new byte[]{0x08, 0x01, 0x7D, 0x5E, 0x10, 0x7D, 0x5D, 0x22, (byte) 0xFF},
                Arrays.copyOfRange(frame, 1, 10));
        for (int i = 1; i < frame.length - 1; i++) {
            assertTrue(frame[i] != 0x7E);
        }

        // delivered in two pieces, as BLE notifications split it
        helper.decodeData(Arrays.copyOfRange(frame, 0, 4));
        helper.decodeData(Arrays.copyOfRange(frame, 4, frame.length));
        assertArrayEquals(PAYLOAD, decoded.poll(5, TimeUnit.SECONDS));
        // A count still at 1 shows that no CRC failure was reported for the good frame.
        assertEquals(1, crcInvalid.getCount());
    }

    @Test
    public void frameWithBadCrcIsRejected() throws Exception {
        final byte[] frame = encode(PAYLOAD);
        // Flips 0x08 to 0x09. That is neither a flag nor an escape byte, so the framing stays
        // intact and only the CRC check can catch the change.
        frame[1] ^= 0x01;

        helper.decodeData(frame);
        assertTrue(crcInvalid.await(5, TimeUnit.SECONDS));
        // Gives a wrongly decoded payload 200 ms to appear before concluding none was delivered.
        assertNull(decoded.poll(200, TimeUnit.MILLISECONDS));

        // the codec keeps working for the next good frame
        helper.decodeData(encode(PAYLOAD));
        assertArrayEquals(PAYLOAD, decoded.poll(5, TimeUnit.SECONDS));
    }
}
