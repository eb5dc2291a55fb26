/*
 * Runs a full request and reply between RyloAPI and a fake camera without USB hardware.
 * PipeAccessory writes outgoing frames into one pipe. A camera thread reads length-delimited
 * protobuf messages from that pipe and writes delimited replies into a second pipe, which the
 * accessory's reader thread feeds back to RyloDevice. The test makes the device current and checks
 * that the host time goes out first. It then checks the sequence id and the decoded fields of a
 * device info request and its answer.
 */
package com.obtenor.androidcommons.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtenor.androidcommons.error.RyloError;
import com.obtenor.androidcommons.proto.RyloMessage;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RyloAPI builds a request, RyloDevice frames it onto an accessory whose link is a pair of pipes,
 * a camera on the other end answers, and RyloDevice parses the answer back to the handler.
 */
@RunWith(RobolectricTestRunner.class)
public class RyloAPIStreamTest {

    /** An accessory over two pipes; reads are handed on like RyloAOAccessory does. */
    private static class PipeAccessory extends RyloAccessory {
        final PipedOutputStream toCamera = new PipedOutputStream();
        /**
         * A 64 KiB buffer leaves the camera's replies room, so its writer seldom blocks on a full
         * pipe.
         */
        final PipedInputStream fromCamera = new PipedInputStream(64 * 1024);
        private volatile boolean open = true;

        @Override
        protected void writeData(byte[] bytes) {
            try {
                toCamera.write(bytes);
                toCamera.flush();
            } catch (IOException e) {
                // A broken pipe marks the accessory disconnected instead of throwing.
                open = false;
            }
        }

        @Override
        protected boolean isConnected() {
            return open;
        }

        @Override
        protected void close() {
            open = false;
        }

        @Override
        protected void start(DataHandler dataHandler) {
            final Thread reader = new Thread(() -> {
                final byte[] input = new byte[32 * 1024];
                try {
                    int length;
                    // read blocks until bytes arrive and returns -1 once the writing side is
                    // closed, which ends the loop. Each chunk is copied into a buffer of exactly
                    // its length because input is reused.
                    while ((length = fromCamera.read(input)) >= 0) {
                        final ByteBuffer buffer = ByteBuffer.allocate(length);
                        buffer.put(input, 0, length);
                        this.dataHandler.onDataReceived(new DataHandlerBufferWrapper(buffer, null));
                    }
                } catch (IOException ignored) {
                    // pipe closed
                }
            }, "pipe.in");
            // A daemon thread, so a reader still blocked on the pipe cannot keep the JVM alive
            // after the tests.
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        protected String serialNumber() {
            return "ABC123";
        }

        @Override
        protected AccessoryType getDeviceType() {
            return AccessoryType.USB;
        }
    }

    /**
     * Capacity 16 is ample for the two requests this test sends.
     */
    private final BlockingQueue<RyloMessage.Message> cameraReceived = new ArrayBlockingQueue<>(16);
    private PipeAccessory accessory;

    /** Reads each delimited request and answers device info requests; others get a success. */
    private void startCamera(PipedInputStream in, PipedOutputStream out) {
        final Thread camera = new Thread(() -> {
            try {
                RyloMessage.Message request;
                // parseDelimitedFrom returns null at a clean end of stream, which ends the loop.
                while ((request = RyloMessage.Message.parseDelimitedFrom(in)) != null) {
                    cameraReceived.add(request);
                    // The reply copies the request's sequence id, which the test later compares
                    // with the response handed to the callback.
                    final RyloMessage.Message.Builder response = RyloMessage.Message.newBuilder()
                            .setApiVersion(request.getApiVersion())
                            .setSequenceId(request.getSequenceId());
                    if (request.getBodyCase() == RyloMessage.Message.BodyCase.DEVICE_INFO_REQUEST) {
                        response.setDeviceInfoResponse(RyloMessage.DeviceInfoResponse.newBuilder()
                                .setSerialNumber("ABC123")
                                .setFwVersion("1.2.3")
                                .setBatteryLevel(87)
                                .setTotalStorage(64_000_000_000L)
                                .setSdState(RyloMessage.SdState.SD_CARD_PRESENT)
                                .setCaptureMode(RyloMessage.CaptureMode.Video360));
                    } else {
                        response.setSuccessResponse(RyloMessage.SuccessResponse.getDefaultInstance());
                    }
                    // Delimited writing puts a varint length before each message, matching how the
                    // camera side reads requests.
                    response.build().writeDelimitedTo(out);
                    out.flush();
                }
            } catch (IOException ignored) {
                // pipe closed
            }
        }, "camera");
        camera.setDaemon(true);
        camera.start();
    }

    @After
    public void tearDown() throws IOException {
        if (accessory != null) {
            // the device stays current in RyloDevice's statics; it now reads as disconnected
            accessory.close();
            // Closing the pipes ends the camera thread's read loop; both worker threads are
            // daemons in any case.
            accessory.toCamera.close();
            accessory.fromCamera.close();
        }
    }

    @Test
    public void deviceInfoRequestIsAnsweredOverTheStream() throws Exception {
        accessory = new PipeAccessory();
        // Connects the camera's input to the accessory's output, with the same 64 KiB buffer as
        // fromCamera.
        final PipedInputStream cameraIn = new PipedInputStream(accessory.toCamera, 64 * 1024);
        final PipedOutputStream cameraOut = new PipedOutputStream(accessory.fromCamera);
        startCamera(cameraIn, cameraOut);

        final RyloDevice device = new RyloDevice(accessory);
        RyloDevice.setCurrentDevice(null, device);
        assertTrue(RyloDevice.isConnected());
        // The accessory reports ABC123, and the expected value is that serial left-padded with
        // zeros to 16 characters.
        assertEquals("0000000000ABC123", RyloDevice.serialNumber());

        // becoming the current device sends the host's clock first
        final RyloMessage.Message time = cameraReceived.poll(5, TimeUnit.SECONDS);
        assertNotNull(time);
        assertEquals(RyloMessage.Message.BodyCase.HOST_CURRENT_TIME, time.getBodyCase());

        final BlockingQueue<RyloMessage.Message> responses = new ArrayBlockingQueue<>(1);
        final BlockingQueue<RyloError> errors = new ArrayBlockingQueue<>(1);
        // Results pass through queues so the test thread can wait for them with a timeout.
        RyloAPI.sendDeviceInfoRequest((response, error) -> {
            if (error != null) errors.add(error);
            else responses.add(response);
        });

        final RyloMessage.Message request = cameraReceived.poll(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals(RyloMessage.Message.BodyCase.DEVICE_INFO_REQUEST, request.getBodyCase());
        assertEquals(RyloDevice.API_VERSION, request.getApiVersion());
        // Sequence ids go up by one per message sent, so this request follows the time message.
        assertEquals(time.getSequenceId() + 1, request.getSequenceId());

        final RyloMessage.Message response = responses.poll(5, TimeUnit.SECONDS);
        assertNull(errors.poll());
        assertNotNull(response);
        assertEquals(request.getSequenceId(), response.getSequenceId());
        final RyloMessage.DeviceInfoResponse info = response.getDeviceInfoResponse();
        // Each field the fake camera set must come through framing and parsing unchanged.
        assertEquals("ABC123", info.getSerialNumber());
        assertEquals("1.2.3", info.getFwVersion());
        assertEquals(87, info.getBatteryLevel());
        assertEquals(64_000_000_000L, info.getTotalStorage());
        assertEquals(RyloMessage.SdState.SD_CARD_PRESENT, info.getSdState());
        assertEquals(RyloMessage.CaptureMode.Video360, info.getCaptureMode());
    }
}
