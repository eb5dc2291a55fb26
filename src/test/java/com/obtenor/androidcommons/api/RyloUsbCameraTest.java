package com.obtenor.androidcommons.api;

import static com.obtenor.selene.camera.Waiting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtenor.androidcommons.MagentaApplication;
import com.obtenor.androidcommons.error.RyloError;
import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.selene.stubs.camera.StandInCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The USB path of androidcommons against the stand-in camera: attach through UsbReceiverActivity
 * and RyloUsbManager, bulk transfers through RyloUsbAccessory and SafeUsbRequest, RyloDevice
 * framing, RyloAPI requests; detach through UsbReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MagentaApplication.class)
public class RyloUsbCameraTest {
    /**
     * Gives each test a new empty directory, so what one test writes to or deletes from the card
     * never reaches the next.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private StandInCamera camera;
    private File card;
    /**
     * Filled with seeded random bytes so the content is the same on every run. A misplaced or
     * repeated range then fails the byte-for-byte comparison. At 2,500,000 bytes it is long enough
     * to be cut off at 1,000,000 bytes by the unplug and reset tests.
     */
    private byte[] longClip;

    @Before
    public void attachCamera() throws Exception {
        card = temporary.newFolder("card");
        longClip = new byte[2_500_000];
        new Random(7).nextBytes(longClip);
        Files.write(new File(card, "CLIP0001.MP4").toPath(), longClip);
        Files.write(new File(card, "CLIP0002.JPG").toPath(), new byte[10_000]);
        Files.write(new File(card, "CLIP0003.MP4").toPath(), new byte[100]);
        // This file is on the card, yet listsClipsPageByPage expects only three entries in total,
        // so the listing is expected to leave it out.
        Files.write(new File(card, "CLIP0001.rylo").toPath(), new byte[10]);
        camera = StandInCamera.attach(RuntimeEnvironment.getApplication(), card);
        // Blocks until the static link state reports connected, so no test body runs before the
        // USB attach has finished.
        waitFor(RyloDevice::isConnected);
    }

    @After
    public void detachCamera() {
        camera.detach();
        waitFor(() -> !RyloDevice.isConnected());
    }

    /**
     * Turns each callback into one queued outcome, either the response or the error. The queue
     * holds at most 4, and add throws IllegalStateException if a fifth outcome arrives before any
     * is taken.
     */
    private static final class Reply implements RyloDevice.MessageHandler {
        final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);

        @Override
        public void onMessageResponse(RyloMessage.Message response, RyloError error) {
            // When both arguments are non-null, only the error is recorded.
            results.add(error != null ? error : response);
        }

        RyloMessage.Message message() throws InterruptedException {
            // poll returns null after 10 seconds without an answer. The instanceof check below
            // then fails with "got null" instead of the test hanging.
            final Object result = results.poll(10, TimeUnit.SECONDS);
            assertTrue("expected a message, got " + result, result instanceof RyloMessage.Message);
            return (RyloMessage.Message) result;
        }

        RyloError error() throws InterruptedException {
            final Object result = results.poll(10, TimeUnit.SECONDS);
            assertTrue("expected an error, got " + result, result instanceof RyloError);
            return (RyloError) result;
        }
    }

    /**
     * Gathers the chunks of one getBytesInRange call. The write is synchronized so chunks
     * delivered from different threads cannot interleave inside the stream. The volatile flags let
     * waitFor on the test thread see completion or failure.
     */
    private static final class Download implements RyloAPI.GetBytesHandler {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        volatile boolean finished;
        volatile RyloError error;

        @Override
        public synchronized void onDataReceived(byte[] bytes, boolean isFinished) {
            data.write(bytes, 0, bytes.length);
            // Uses |= so a later chunk flagged not finished cannot clear a completion already
            // seen.
            finished |= isFinished;
        }

        @Override
        public void onError(RyloError error) {
            this.error = error;
        }
    }

    /**
     * Lists entries 0 to 13 and returns the first whose key matches. getBytesInRange needs this
     * FileInfo rather than a bare key. An unlisted key fails the test with the key in the message.
     */
    private RyloMessage.FileInfo fileInfo(String key) throws InterruptedException {
        final Reply list = new Reply();
        RyloAPI.sendFileListRequest(0, 14, list);
        for (RyloMessage.FileInfo info : list.message().getListResponse().getFilesList()) {
            if (info.getKey().equals(key)) {
                return info;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    @Test
    public void attachConnectsOverUsbSyncsTheClockAndStopsCharging() {
        assertEquals(RyloAccessory.AccessoryType.USB, RyloDevice.getCurrentDeviceType());
        // The serial RyloDevice reports is 16 characters long and ends with the camera's own
        // serial.
        assertEquals(16, RyloDevice.serialNumber().length());
        assertTrue(RyloDevice.serialNumber().endsWith(camera.deviceInfo().getSerialNumber()));
        // The camera stops charging some time after attach rather than at once, so this waits
        // instead of asserting straight away.
        waitFor(() -> !camera.deviceInfo().getIsCharging());
        // The attach sets the camera clock to the host time, allowing 2 seconds of drift.
        assertTrue(Math.abs(camera.clockMillis() - System.currentTimeMillis()) < 2_000);
    }

    @Test
    public void listsClipsPageByPage() throws Exception {
        final Reply first = new Reply();
        // Arguments are the start index and the count: entries 0 and 1, in card order.
        RyloAPI.sendFileListRequest(0, 2, first);
        final RyloMessage.ListResponse page = first.message().getListResponse();
        assertEquals(2, page.getFilesCount());
        assertEquals("CLIP0001.MP4", page.getFiles(0).getKey());
        assertEquals(longClip.length, page.getFiles(0).getSize());
        assertEquals("CLIP0002.JPG", page.getFiles(1).getKey());

        final Reply second = new Reply();
        // Starting at index 2 only CLIP0003.MP4 is left, so a count of 2 returns one entry.
        RyloAPI.sendFileListRequest(2, 2, second);
        final RyloMessage.ListResponse rest = second.message().getListResponse();
        assertEquals(1, rest.getFilesCount());
        assertEquals("CLIP0003.MP4", rest.getFiles(0).getKey());
    }

    @Test
    public void downloadsAClipInByteRanges() throws Exception {
        final Download whole = new Download();
        // A Range of (0, 0) yields the whole 2,500,000-byte clip here, and the call is expected to
        // return a non-null value.
        assertNotNull(RyloAPI.getBytesInRange(fileInfo("CLIP0001.MP4"), new RyloAPI.Range(0, 0), 1, whole));
        // Waits for either outcome, so a failed download ends the wait instead of running until
        // waitFor gives up.
        waitFor(() -> whole.finished || whole.error != null);
        assertEquals(null, whole.error);
        assertArrayEquals(longClip, whole.data.toByteArray());

        final Download part = new Download();
        // Range takes an offset, then a length: 50,000 bytes starting at byte 1,000,000, checked
        // by the size and the first byte below.
        RyloAPI.getBytesInRange(fileInfo("CLIP0001.MP4"), new RyloAPI.Range(1_000_000, 50_000), part);
        waitFor(() -> part.finished);
        assertEquals(50_000, part.data.size());
        assertEquals(longClip[1_000_000], part.data.toByteArray()[0]);
    }

    @Test
    public void writesAndDeletesFilesOnTheCard() throws Exception {
        // Snapshot taken so the growth caused by the two writes can be checked as an exact
        // difference.
        final long used = camera.deviceInfo().getUsedStorage();
        final byte[] edits = "edits".getBytes();
        final Reply put = new Reply();
        // The e:\DCIM\100MEDIA\ path is expected to land in the card root. CLIP0003.rylo does not
        // exist yet, so the write at offset 0 creates it.
        RyloAPI.sendPutDataRequest("e:\\DCIM\\100MEDIA\\CLIP0003.rylo", 0, edits, edits.length, put);
        put.message();
        final Reply append = new Reply();
        // Writes at offset 5 with a length of 2, so only "ed" of "edits" is written. The file
        // becomes "edits" + "ed" = "editsed", and 5 + 2 = 7 bytes are added to the used storage.
        RyloAPI.sendPutDataRequest("e:\\DCIM\\100MEDIA\\CLIP0003.rylo", edits.length, edits, 2, append);
        append.message();
        assertEquals("editsed", new String(Files.readAllBytes(new File(card, "CLIP0003.rylo").toPath())));
        assertEquals(used + 7, camera.deviceInfo().getUsedStorage());

        final Reply delete = new Reply();
        // A delete takes the bare listing key rather than the card path used by the writes.
        RyloAPI.sendDeleteRequest("CLIP0003.MP4", delete);
        delete.message();
        assertFalse(new File(card, "CLIP0003.MP4").exists());
        final Reply again = new Reply();
        RyloAPI.sendDeleteRequest("CLIP0003.MP4", again);
        // Deleting a file that is already gone comes back through the error path of the callback
        // with this message.
        assertEquals("no such file", again.error().errorMessage);
    }

    @Test
    public void unplugMidDownloadFailsItAsOffline() throws Exception {
        final RyloMessage.FileInfo clip = fileInfo("CLIP0001.MP4");
        // The camera drops off the bus once 1,000,000 bytes of the clip have been sent, partway
        // through the download.
        camera.unplugAfterBytes(1_000_000);
        final Download download = new Download();
        RyloAPI.getBytesInRange(clip, new RyloAPI.Range(0, 0), 1, download);
        waitFor(() -> download.error != null);
        assertTrue(download.error.isDeviceOfflineError());
        assertFalse(download.finished);
        // The link is also reported down afterwards. The teardown's detach then meets an
        // already-disconnected camera.
        waitFor(() -> !RyloDevice.isConnected());
    }

    @Test
    public void linkResetFailsTheDownloadAndTheLinkCarriesOn() throws Exception {
        final RyloMessage.FileInfo clip = fileInfo("CLIP0001.MP4");
        // Unlike the unplug, this resets the link mid-transfer without detaching the camera.
        camera.resetLinkAfterBytes(1_000_000);
        final Download download = new Download();
        RyloAPI.getBytesInRange(clip, new RyloAPI.Range(0, 0), 1, download);
        waitFor(() -> download.error != null);
        assertEquals(RyloMessage.ErrorCode.LINK_RESET_VALUE, download.error.errorCode);
        assertFalse(download.finished);

        final Reply after = new Reply();
        // After the reset, a new request on the same link still gets an answer, and the link stays
        // connected.
        RyloAPI.sendDeviceInfoRequest(after);
        assertEquals(camera.deviceInfo().getSerialNumber(), after.message().getDeviceInfoResponse().getSerialNumber());
        assertTrue(RyloDevice.isConnected());
    }
}
