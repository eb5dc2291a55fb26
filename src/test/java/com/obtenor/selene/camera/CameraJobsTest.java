/*
 * Runs each camera job end to end against a StandInCamera that serves the temporary card folder as
 * its storage. Each test drives the app's presenters and API calls, then checks both what the
 * presenters told their views and the camera's own state. setUp writes three files to the card and
 * pins process-wide state: the server property, the static device compatibility and the external
 * storage stats. tearDown restores the property, detaches the presenter views and unplugs the
 * camera, waiting until RyloDevice reports no connection. Every wait goes through waitFor, which
 * idles the main looper so callbacks posted there run while the test polls.
 */
package com.obtenor.selene.camera;

import static com.obtenor.selene.camera.Waiting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.obtenor.androidcommons.MagentaApplication;
import com.obtenor.androidcommons.api.RyloAPI;
import com.obtenor.androidcommons.api.RyloAccessory;
import com.obtenor.androidcommons.api.RyloDevice;
import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.CameraKeyframe;
import com.obtenor.selene.core.CameraTimelineController;
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.core.Project;
import com.obtenor.selene.core.Quaternion;
import com.obtenor.selene.core.Vector2D;
import com.obtenor.selene.device.DeviceCompatUtils;
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetStore;
import com.obtenor.selene.model.auth.AuthHelper;
import com.obtenor.selene.model.mediaedits.EditsHandler;
import com.obtenor.selene.model.mediaedits.MediaEdits;
import com.obtenor.selene.net.ota_schmoo.SDDelayApi;
import com.obtenor.selene.stubs.camera.StandInCamera;
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator;
import com.obtenor.selene.ui.MainPresenter;
import com.obtenor.selene.ui.MainView;
import com.obtenor.selene.ui.handler.CameraLogsHandler;
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryPresenter;
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryView;
import com.obtenor.selene.usb.OnRyloEditWritingDataSource;
import com.obtenor.selene.usb.helper.UsbDataSourceHelper;
import com.obtenor.selene.util.AssetFileData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import kotlinx.coroutines.GlobalScope;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The camera jobs, each through the app's own code and its USB path (UsbReceiverActivity,
 * RyloUsbManager, RyloUsbAccessory, RyloDevice, RyloAPI) to the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MagentaApplication.class)
public class CameraJobsTest {
    /** Screens of earlier test classes that were never destroyed still listen for the camera. */
    @Before
    public void forgetListenersOfEarlierTests() throws Exception {
        // The field is read with get(null), so it is static and its list outlives each test in the
        // same process; it is emptied in place, so anything holding that same list sees it empty
        // too.
        final Field listeners = RyloDevice.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    /**
     * Gives each test a fresh folder, deleted afterwards, so files written or removed on the card
     * never carry into another test.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private Context context;
    /**
     * The folder the camera serves as its card; tests watch files appear here (edits, firmware)
     * and vanish (delete, format).
     */
    private File card;
    /**
     * The bytes of R0010001.MP4, kept so downloads and streamed reads can be compared byte for
     * byte.
     */
    private byte[] longClip;
    /**
     * Null when no camera was attached or when a test unplugged it itself; tearDown only detaches
     * a non-null camera.
     */
    private StandInCamera camera;
    /**
     * Records what MainPresenter calls on its view; refreshDeviceInfo clears its call list.
     */
    private final RecordingView mainCalls = new RecordingView();
    private MainPresenter main;
    private final RecordingView libraryCalls = new RecordingView();
    private OnRyloLibraryPresenter library;
    /**
     * The selene.server value removed in setUp, or null if none was set; tearDown puts back only a
     * non-null value.
     */
    private String webServices;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // no web services: a stand-in server left by an earlier test class would push its SD-card
        // parameters onto the card
        webServices = System.clearProperty("selene.server");
        // what RyloApplication measures at start (GL, codecs): a phone that decodes every clip
        final Field compatibility = DeviceCompatUtils.class.getDeclaredField("deviceCompatibility");
        // The field is static, so the value set here stays for every later test in the process.
        compatibility.setAccessible(true);
        compatibility.set(null, new DeviceCompatUtils.Companion.DeviceCompatibility(
                true, new Vector2D(3840, 2160), true, true, true, true, true));
        // External storage reports 1,000,000 blocks with 500,000 free and 500,000 available to any
        // StatFs query on that path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        card = temporary.newFolder("card");
        // Random seeded with 3 gives the same 2,500,000 bytes every run. That is long enough for a
        // cut after 1,000,000 bytes to stop a transfer part way, and for a 100,000-byte read at
        // offset 1,200,000 to stay inside the file.
        longClip = new byte[2_500_000];
        new Random(3).nextBytes(longClip);
        // The order is fixed: cameraLibrary returns assets in this order, so index 0 is this clip,
        // 1 the 20,000-byte photo and 2 the 300-byte clip.
        Files.write(new File(card, "R0010001.MP4").toPath(), longClip);
        Files.write(new File(card, "R0010002.JPG").toPath(), new byte[20_000]);
        Files.write(new File(card, "R0010003.MP4").toPath(), new byte[300]);
    }

    @After
    public void tearDown() {
        // clearProperty returned null when the property was absent, and setProperty rejects a null
        // value, so only a real earlier value is put back.
        if (webServices != null) {
            System.setProperty("selene.server", webServices);
        }
        if (main != null) {
            // Detaches each presenter from its recording view before the camera is unplugged.
            main.onTryToRemoveView();
        }
        if (library != null) {
            library.onTryToRemoveView();
        }
        if (camera != null) {
            camera.detach();
            // The next test's attach must not meet a connection that is still going away.
            waitFor(() -> !RyloDevice.isConnected());
        }
    }

    /** The main screen's presenter, then the camera plugged in; waits for its device info. */
    private void mainScreenWithCamera() {
        // The view is added before the camera is attached, so the calls made on connect
        // (turnDeviceOn, onUSBDeviceConnected, setRyloInfo) reach the recorder.
        main = new MainPresenter(context);
        main.onTryToAddView(RecordingView.of(MainView.class, mainCalls));
        camera = StandInCamera.attach(context, card);
        // Once setRyloInfo has arrived, the presenter holds the camera's device info before any
        // test step acts.
        waitFor(() -> mainCalls.saw("setRyloInfo"));
    }

    private void refreshDeviceInfo() {
        // Only a setRyloInfo made after this point can satisfy the wait below; stored arguments
        // are not cleared, but the new call overwrites them.
        mainCalls.calls.clear();
        // Showing device settings brings fresh device info, so values changed on the camera since
        // connect (battery, firmware) reach the presenter.
        main.onDeviceSettingsShown();
        waitFor(() -> mainCalls.saw("setRyloInfo"));
    }

    private List<Asset> cameraLibrary() {
        // Kept in a field so tearDown can remove its view and tests can keep calling it.
        library = new OnRyloLibraryPresenter(context);
        library.onTryToAddView(RecordingView.of(OnRyloLibraryView.class, libraryCalls));
        final List<Asset> assets = new ArrayList<>();
        // Three addAsset calls, one per card file, show the presenter has listed the whole card.
        waitFor(() -> libraryCalls.calls.stream().filter("addAsset"::equals).count() == 3);
        // The Assets come from fresh file-list replies, one request per key, not from the view's
        // arguments.
        for (String key : new String[] {"R0010001.MP4", "R0010002.JPG", "R0010003.MP4"}) {
            assets.add(AssetStore.assetForFileInfo(fileInfo(key)));
        }
        return assets;
    }

    private static RyloMessage.FileInfo fileInfo(String key) {
        final BlockingQueue<RyloMessage.Message> reply = new ArrayBlockingQueue<>(1);
        // The callback ignores the error argument and queues whatever response arrives.
        RyloAPI.sendFileListRequest(0, 14, (response, error) -> reply.add(response));
        try {
            // Waits up to 10 seconds for the reply, then scans its file list for an exact key
            // match.
            for (RyloMessage.FileInfo info : reply.poll(10, TimeUnit.SECONDS).getListResponse().getFilesList()) {
                if (info.getKey().equals(key)) {
                    return info;
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(key + " not on the camera");
    }

    // attach, time sync, do-not-charge, pairing, device info
    @Test
    public void usbConnectSyncsTimeStopsChargingPairsAndShowsDeviceInfo() {
        mainScreenWithCamera();
        // The camera arrived through the USB accessory path.
        assertEquals(RyloAccessory.AccessoryType.USB, RyloDevice.getCurrentDeviceType());
        assertTrue(mainCalls.saw("turnDeviceOn"));
        assertTrue(mainCalls.saw("onUSBDeviceConnected"));
        // Do-not-charge is confirmed on the camera's own flag, not on anything the presenter
        // showed.
        waitFor(() -> !camera.deviceInfo().getIsCharging());
        // Time sync: the camera's clock must be within 2 seconds of the phone's.
        assertTrue(Math.abs(camera.clockMillis() - System.currentTimeMillis()) < 2_000);

        // Arguments of the latest setRyloInfo: index 6 carries the firmware version, the same
        // string the camera reports before any update, and index 7 carries the camera's serial
        // number.
        final Object[] info = mainCalls.arguments("setRyloInfo");
        assertEquals(80, info[3]);
        assertEquals("1.1.600", info[6]);
        assertEquals(camera.deviceInfo().getSerialNumber(), info[7]);
        // the packaged firmware (1.1.655) is newer than the camera's
        assertTrue(mainCalls.saw("showFirmwareUpdateAvailable"));

        // Pairing: the camera does not know the phone's AuthHelper Bluetooth UUID before
        // pairConnectedRylo, and does once the dialog is hidden.
        waitFor(() -> mainCalls.saw("showPairNewRyloDialog"));
        final String phone = new AuthHelper(context).getBluetoothUUID();
        assertFalse(camera.isPaired(phone));
        main.pairConnectedRylo();
        waitFor(() -> mainCalls.saw("hidePairNewRyloDialog"));
        assertTrue(camera.isPaired(phone));
    }

    // the settings toggles change the camera's state; format empties its card
    @Test
    public void settingsTogglesAndFormatChangeTheCamera() {
        mainScreenWithCamera();
        // Each setting is toggled once, and the single wait below checks all four camera values
        // together, so the order in which the commands land does not matter.
        main.toggleQuality();
        main.toggleSounds();
        main.toggleVibrations();
        main.togglePhotoTimer();
        waitFor(() -> camera.deviceInfo().getCurrentPhotoDelaySeconds() == 3
                && camera.deviceInfo().getQualitySetting() == RyloMessage.QualitySetting.QUALITY_SETTING_HIGH
                && !camera.deviceInfo().getBuzzerEnabled() && !camera.deviceInfo().getVibeEnabled());
        waitFor(() -> RyloMessage.QualitySetting.QUALITY_SETTING_HIGH.equals(mainCalls.arguments("setRyloQuality")[0]));

        // Formatting must report success to the view, empty the card folder and leave the camera
        // reporting zero used storage.
        main.formatCamera();
        waitFor(() -> mainCalls.saw("onFormatSuccess"));
        waitFor(() -> card.listFiles().length == 0);
        assertEquals(0, camera.deviceInfo().getUsedStorage());
    }

    // the camera tab lists the clips, one is deleted, one downloads to the phone
    @Test
    public void cameraLibraryListsDeletesAndDownloads() throws Exception {
        // No main screen here: the library presenter alone lists the card once RyloDevice reports
        // a connection.
        camera = StandInCamera.attach(context, card);
        waitFor(RyloDevice::isConnected);
        final List<Asset> assets = cameraLibrary();

        // Index 2 is the 300-byte R0010003.MP4; both the view's deleteAsset call and the file gone
        // from the card show the delete.
        library.deleteLibraryAsset(assets.get(2));
        waitFor(() -> libraryCalls.saw("deleteAsset"));
        assertFalse(new File(card, "R0010003.MP4").exists());

        // downloadAsset returns true when the download starts. The wait needs both the local file
        // and the end of the download, so the comparison reads a finished file.
        assertTrue(library.downloadAsset(assets.get(0)));
        waitFor(() -> AssetStore.localMediaFileForAsset(assets.get(0)) != null && !library.isDownloadInProgressForAsset(assets.get(0)));
        assertArrayEquals(longClip, Files.readAllBytes(AssetStore.localMediaFileForAsset(assets.get(0)).toPath()));
    }

    // error paths: the cable comes loose, then the link resets, mid-download
    @Test
    public void downloadFailsWhenUnpluggedOrTheLinkResets() throws Exception {
        camera = StandInCamera.attach(context, card);
        waitFor(RyloDevice::isConnected);
        final Asset clip = cameraLibrary().get(0);

        // The link resets after 1,000,000 of the clip's 2,500,000 bytes. The download must end
        // without a local file, while the camera stays connected.
        camera.resetLinkAfterBytes(1_000_000);
        assertTrue(library.downloadAsset(clip));
        waitFor(() -> !library.isDownloadInProgressForAsset(clip));
        assertNull(AssetStore.localMediaFileForAsset(clip));
        assertTrue(RyloDevice.isConnected());

        // Unplugging after the same count must end the download, tell the view no device is
        // connected and leave RyloDevice disconnected.
        camera.unplugAfterBytes(1_000_000);
        assertTrue(library.downloadAsset(clip));
        waitFor(() -> libraryCalls.saw("onNoDeviceConnected") && !library.isDownloadInProgressForAsset(clip));
        assertNull(AssetStore.localMediaFileForAsset(clip));
        assertFalse(RyloDevice.isConnected());
        // The camera is already gone, so tearDown skips detaching it.
        camera = null;
    }

    // the packaged firmware uploads and installs, then the BLE module updates
    @Test
    public void firmwareUploadInstallsAndTheCameraReportsIt() {
        mainScreenWithCamera();
        // The first call returns false when the presenter shows the one-time warning instead; the
        // second call then starts the upload.
        if (!main.updateCameraFirmware()) {
            // the one-time 5.8K warning comes first
            assertTrue(mainCalls.saw("showDeviceDoesntSupport5_8KVideoDialog"));
            assertTrue(main.updateCameraFirmware());
        }
        waitFor(() -> mainCalls.saw("setFirmwareInstallingState"));
        // The camera reports the packaged version once the install is done, and the uploaded
        // FWUpdate.bin is no longer on the card.
        waitFor(() -> camera.deviceInfo().getFwVersion().equals("1.1.655"));
        assertFalse(new File(card, "FWUpdate.bin").exists());

        // Fresh device info lets the presenter see the installed version.
        refreshDeviceInfo();
        assertEquals("1.1.655", mainCalls.arguments("setRyloInfo")[6]);
        assertEquals(RyloMessage.BleModuleStatus.BleModuleFwUpdateRequired, camera.deviceInfo().getBleStatus());
        // The BLE update runs, the dialog is dismissed, the presenter reports the firmware is
        // latest and the module returns to idle.
        assertTrue(main.updateCameraBLEFirmware());
        waitFor(() -> mainCalls.saw("dismissFWUpdate"));
        assertTrue(mainCalls.saw("onFirmwareAlreadyLatestVersion"));
        assertEquals(RyloMessage.BleModuleStatus.BleModuleIdle, camera.deviceInfo().getBleStatus());
    }

    // error path: the BLE module fails its update (its battery ran down since the last device
    // info); the failure notification counts the one attempt allowed and closes the update
    @Test
    public void aFailedBleModuleUpdateUsesItsOneAttempt() {
        mainScreenWithCamera();
        // Same two-call pattern as the upload test, without checking which dialog came first.
        if (!main.updateCameraFirmware()) {
            assertTrue(main.updateCameraFirmware());
        }
        waitFor(() -> camera.deviceInfo().getFwVersion().equals("1.1.655"));
        refreshDeviceInfo();
        waitFor(() -> mainCalls.saw("showBLEFirmwareUpdateAvailable"));
        final String serial = camera.deviceInfo().getSerialNumber();
        // Attempts are tracked per firmware version and camera serial number; none is used yet.
        assertFalse(FirmwareOTAManager.INSTANCE.isBLEAttemptsExceeded(context, "1.1.655", serial));

        camera.setBatteryLevel(20);
        // The presenter still holds the earlier battery level, so it starts the update, which the
        // camera, now at 20, fails.
        assertTrue(main.updateCameraBLEFirmware());
        waitFor(() -> mainCalls.saw("dismissFWUpdate"));
        assertEquals(RyloMessage.BleModuleStatus.BleModuleFwUpdateFailed, camera.deviceInfo().getBleStatus());
        // That one failure already counts the attempts as exceeded for this version and serial.
        assertTrue(FirmwareOTAManager.INSTANCE.isBLEAttemptsExceeded(context, "1.1.655", serial));
    }

    // error paths: a failed preflight, and the cable coming loose mid-upload
    @Test
    public void firmwareUpdateStopsOnLowBatteryAndOnUnplug() {
        mainScreenWithCamera();
        // The lowered battery reaches the presenter only through fresh device info, so the
        // preflight sees 20 and refuses.
        camera.setBatteryLevel(20);
        refreshDeviceInfo();
        assertFalse(main.updateCameraFirmware());
        assertTrue(mainCalls.saw("showFirmwareUpdateLowBatteryDialog"));

        // Back at 90 and refreshed, the preflight passes; the unplug after 60,000 bytes cuts the
        // upload part way.
        camera.setBatteryLevel(90);
        refreshDeviceInfo();
        camera.unplugAfterBytes(60_000);
        if (!main.updateCameraFirmware()) {
            assertTrue(main.updateCameraFirmware());
        }
        // The error dialog shows and the camera keeps its old firmware, since no install ran.
        waitFor(() -> mainCalls.saw("showFirmwareErrorDialog"));
        assertEquals("1.1.600", camera.deviceInfo().getFwVersion());
        camera = null;
    }

    // SD-card timing parameters pushed to the camera
    @Test
    public void sdDelayParametersReachTheCamera() {
        camera = StandInCamera.attach(context, card);
        waitFor(RyloDevice::isConnected);
        // Random seeded with 5 gives 256 fixed bytes. Their CRC32 goes along as lowercase hex
        // after 0x, without leading zeros, as Long.toHexString writes it.
        final byte[] params = new byte[256];
        new Random(5).nextBytes(params);
        final CRC32 crc = new CRC32();
        crc.update(params);
        // The camera is expected to report the first SDDelayParams argument, 1, as its SD
        // parameters version once it takes them.
        SDDelayApi.Companion.pushSDDelayToCamera(params,
                new SDDelayApi.Companion.SDDelayParams(1, "http://unused", "0x" + Long.toHexString(crc.getValue())));
        waitFor(() -> camera.deviceInfo().getSdParamsVersion() == 1);
    }

    // crash logs harvested 10 s after a USB connect, deleted from the camera
    @Test
    public void crashLogsAreHarvestedAfterConnect() throws Exception {
        // The handler is initialized before the camera is plugged in, so it is already set up when
        // the connect happens.
        final CameraLogsHandler logs = new CameraLogsHandler(GlobalScope.INSTANCE, context);
        logs.initialize();
        // Built directly rather than with attach, so the crash records exist on the camera before
        // it is plugged in.
        camera = new StandInCamera(card, "SC0001");
        camera.crash("panic: watchdog", "console: boot");
        camera.plugIn(context);
        // connected, time synced and charging stopped: the connect notice is posted to main
        waitFor(() -> !camera.deviceInfo().getIsCharging());
        // Runs the connect notice now, so the 10-second delay after connect counts from this clock
        // time.
        shadowOf(Looper.getMainLooper()).idle();
        // 11 seconds is one past the 10-second delay, so the delayed work is due at the next
        // looper idle inside waitFor.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // Polls the camera's crash list until it is empty, with each request waiting up to 5
        // seconds; an empty list shows the logs were fetched and deleted.
        waitFor(() -> {
            final BlockingQueue<RyloMessage.Message> reply = new ArrayBlockingQueue<>(1);
            RyloAPI.sendCrashListRequest((response, error) -> reply.add(response));
            try {
                return reply.poll(5, TimeUnit.SECONDS).getCrashListResponse().getCrashesCount() == 0;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        logs.release();
    }

    // a camera clip streamed for the editor; edits saved to and read back from the camera
    @Test
    public void cameraClipStreamsAndEditsAreSavedOnTheCamera() throws Exception {
        camera = StandInCamera.attach(context, card);
        waitFor(RyloDevice::isConnected);
        final RyloMessage.FileInfo info = fileInfo("R0010001.MP4");
        final Asset clip = AssetStore.assetForFileInfo(info);

        // Streams straight from the camera by file info, without downloading.
        final UsbDataSourceHelper stream = new UsbDataSourceHelper(info);
        final byte[] read = new byte[100_000];
        // One read of 100,000 bytes at offset 1,200,000 must return the full length, and byte i
        // must equal longClip[1,200,000 + i].
        assertEquals(read.length, stream.read(1_200_000, read, 0, read.length));
        for (int i = 0; i < read.length; i++) {
            assertEquals(longClip[1_200_000 + i], read[i]);
        }
        stream.release();

        final OnRyloEditWritingDataSource edits = new OnRyloEditWritingDataSource(clip);
        // Written at offset 0 and flushed, the edits land on the card as R0010001.rylo, with the
        // clip's base name.
        edits.write(0, "keyframes".getBytes());
        edits.flush();
        final File onCard = new File(card, "R0010001.rylo");
        waitFor(onCard::exists);
        assertEquals("keyframes", new String(Files.readAllBytes(onCard.toPath())));

        // Fetches the edits file back from the camera and returns a local path to the copy.
        final String copy = EditsHandler.Companion.maybeGetEditsFileSynchronouslyFromRylo(clip);
        assertNotNull(copy);
        assertEquals("keyframes", new String(Files.readAllBytes(new File(copy).toPath())));
    }

    // a camera clip read whole while the link resets gives no half-zero data
    @Test
    public void aCameraReadCutShortFailsInsteadOfReturningPartData() throws Exception {
        camera = StandInCamera.attach(context, card);
        waitFor(RyloDevice::isConnected);
        final Asset clip = cameraLibrary().get(0);
        // The reset cuts the read at 1,000,000 of 2,500,000 bytes; dataContentsOfAsset must throw
        // IOException, and any return fails the test.
        camera.resetLinkAfterBytes(1_000_000);
        try {
            AssetFileData.dataContentsOfAsset(clip);
            fail("a read cut short returned data");
        } catch (IOException expected) {
        }
    }

    // the clip details of a camera clip, then "discard dots": the crop stays on the camera
    @Test
    public void discardingDotsOfACameraClipKeepsItsOtherEdits() throws Exception {
        camera = StandInCamera.attach(context, card);
        waitFor(RyloDevice::isConnected);
        final Asset clip = cameraLibrary().get(0);
        // ThumbnailInfo gives the clip its duration, here 2 seconds (AVTime 2/1), on which the
        // default edits and timeline below are built.
        clip.updateWithThumbnailInfo(new ProjectThumbnailGenerator.ThumbnailInfo(new byte[0], AVTime.init(2, 1)));
        final CameraTimelineController[] saved = {new CameraTimelineController(), new CameraTimelineController()};
        // One waypoint keyframe at half a second on the first controller: the dots that
        // removeStoredKeyframes should discard.
        saved[0].getTimeline().addKeyframe(Quaternion.RotY(0.5), AVTime.init(1, 2), CameraKeyframe.TYPE_WAYPOINT, 1.0);
        final MediaEdits edits = MediaEdits.Companion.defaultEdits(clip.getDuration());
        edits.setCrop(MediaEdits.CropEdit.WIDE);
        // Saving writes R0010001.rylo to the card, so this clip's edits live on the camera.
        assertTrue(EditsHandler.Companion.serializeEdits(clip, PlayerTimeline.defaultTimelineForAssetTime(clip.getDuration()), saved, edits));
        waitFor(new File(card, "R0010001.rylo")::exists);

        // Before the discard, the edit info reports points because of that keyframe.
        assertTrue(Project.getAssetEditInfo(clip).hasPoints);
        // library was set by cameraLibrary above; this call drops the keyframes.
        library.removeStoredKeyframes(clip);

        final CameraTimelineController[] read = {new CameraTimelineController(), new CameraTimelineController()};
        // Read back, the crop is still WIDE while the first controller holds no keyframes.
        assertEquals(MediaEdits.CropEdit.WIDE, EditsHandler.Companion.deserializeEdits(clip, read).getCrop());
        assertEquals(0, read[0].getTimeline().getKeyframeCount());
        for (CameraTimelineController c : saved) {
            c.release();
        }
        for (CameraTimelineController c : read) {
            c.release();
        }
    }
}
