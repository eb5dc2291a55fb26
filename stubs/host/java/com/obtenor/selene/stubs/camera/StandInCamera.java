// Stand-in for the 360° camera (USB device 0x2E74:0x0001), which can't be had here. Attached the
// way Android reports it (UsbManager device list, permission, USB_DEVICE_ATTACHED to
// UsbReceiverActivity; USB_DEVICE_DETACHED broadcast when unplugged), it answers the app's
// protocol (varint-delimited RyloMessage frames on a bulk pipe pair) from its own state: a folder
// that is its SD card (clips listed by page with an id each, served in byte ranges of 1 MB
// frames, deleted, written into), device info (firmware, serial, battery, storage summed from the folder, SD
// state, quality/bitrate, buzzer, vibe, photo delay, capture modes) that the setting requests
// change, the phones it is paired with, the crash logs it holds, firmware installs checked
// against the uploaded file, and a notification whenever its state changes.
// Card paths: "e:\" and "e:\DCIM\100MEDIA\" both name the folder. A firmware image starts with
// its version in ASCII (ended by a byte that is not a digit or '.'); each SD-delay parameter set
// committed with a matching CRC-32 raises the parameter version by one.
// Its shutter records (or takes a still in photo mode), and its OLED string (recording time, or
// the time or photos left on the card) goes out with the device info and when it changes. Over
// Bluetooth LE (CameraBleFace) it answers the same requests and sends the same notifications.
package com.obtenor.selene.stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtenor.androidcommons.proto.RyloMessage.AllCaptureModesResponse;
import com.obtenor.androidcommons.proto.RyloMessage.BleModuleStatus;
import com.obtenor.androidcommons.proto.RyloMessage.CaptureMode;
import com.obtenor.androidcommons.proto.RyloMessage.CaptureModeState;
import com.obtenor.androidcommons.proto.RyloMessage.CrashDetailResponse;
import com.obtenor.androidcommons.proto.RyloMessage.CrashEntry;
import com.obtenor.androidcommons.proto.RyloMessage.CrashListResponse;
import com.obtenor.androidcommons.proto.RyloMessage.DeviceInfoResponse;
import com.obtenor.androidcommons.proto.RyloMessage.DeviceNotification;
import com.obtenor.androidcommons.proto.RyloMessage.DeviceNotification.NotificationType;
import com.obtenor.androidcommons.proto.RyloMessage.ErrorCode;
import com.obtenor.androidcommons.proto.RyloMessage.ErrorResponse;
import com.obtenor.androidcommons.proto.RyloMessage.FileInfo;
import com.obtenor.androidcommons.proto.RyloMessage.FirmwareUpdateRequest;
import com.obtenor.androidcommons.proto.RyloMessage.FormatCardResponse;
import com.obtenor.androidcommons.proto.RyloMessage.GetBytesRequest;
import com.obtenor.androidcommons.proto.RyloMessage.GetBytesResponse;
import com.obtenor.androidcommons.proto.RyloMessage.IsDevicePairedResponse;
import com.obtenor.androidcommons.proto.RyloMessage.ListResponse;
import com.obtenor.androidcommons.proto.RyloMessage.AdvancedSettingsResponse;
import com.obtenor.androidcommons.proto.RyloMessage.Message;
import com.obtenor.androidcommons.proto.RyloMessage.QualitySetting;
import com.obtenor.androidcommons.proto.RyloMessage.SdState;
import com.obtenor.androidcommons.proto.RyloMessage.SetBuzzerState;
import com.obtenor.androidcommons.proto.RyloMessage.SetVibeState;
import com.obtenor.androidcommons.proto.RyloMessage.SuccessResponse;
import com.obtenor.androidcommons.receiver.UsbReceiverActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.robolectric.Robolectric;

public class StandInCamera {
    public static final int VENDOR_ID = 0x2E74;
    public static final int PRODUCT_ID = 0x1;
    /** Largest data frame the camera sends; a shorter one ends a byte-range answer. */
    private static final int FRAME = 1024 * 1024;
    private static final long CARD_CAPACITY = 64_000_000_000L;
    private static final int ERROR_LAST_MODE = 19;
    /** A byte range that starts at or after the end of the file (EditsHandler reads on past it). */
    private static final int ERROR_PAST_END = 15;
    private static final int LOW_BATTERY = 30;
    private static final long PHOTO_BYTES = 6_000_000L;

    private static final Pattern UNIQUE_ID = Pattern.compile("ImageUniqueID\\W{1,3}([0-9a-fA-F]{32})");
    private static final Map<UsbInterface, StandInCamera> attached = new ConcurrentHashMap<>();
    private static final AtomicInteger nextAddress = new AtomicInteger(1);

    private final File folder;
    private final String serial;
    private String fwVersion = "1.1.600";
    private int battery = 80;
    private boolean charging = true;
    private SdState sdState = SdState.SD_CARD_PRESENT;
    private QualitySetting quality = QualitySetting.QUALITY_SETTING_NORMAL;
    private int bitrate = 60_000_000;
    private boolean buzzer = true;
    private boolean vibe = true;
    private int photoDelaySeconds;
    private BleModuleStatus bleStatus = BleModuleStatus.BleModuleIdle;
    private int sdParamsVersion;
    private CaptureMode mode = CaptureMode.Video360;
    private final Map<CaptureMode, Boolean> modesEnabled = new EnumMap<>(CaptureMode.class);
    private final Set<String> pairedPhones = new HashSet<>();
    private final TreeMap<Integer, CrashLog> crashLogs = new TreeMap<>();
    private final List<Message> pending = new ArrayList<>();
    private final Map<String, String> clipIds = new ConcurrentHashMap<>();
    private int nextCrashId = 1;
    /** Its clock runs from 2017-01-01T00:00Z at power-on until a host sets it. */
    private long clockOffsetMillis = 1_483_228_800_000L - System.currentTimeMillis();
    private long bytesMoved;
    /** After this many bytes of file data, the cable comes loose or the link resets. */
    private long faultAtBytes = -1;
    private boolean faultUnplugs;

    private Context context;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private volatile Link link;
    /** Its Bluetooth LE face, when a phone is connected over GATT. */
    volatile java.util.function.Consumer<Message> bleLink;
    private boolean recording;
    private long recordingSince;
    private String displayString = "";
    private volatile int linkResets;

    private static final class CrashLog {
        final int type;
        final byte[] text;

        CrashLog(int type, String text) {
            this.type = type;
            this.text = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public StandInCamera(File folder, String serial) {
        this.folder = folder;
        this.serial = serial;
        for (CaptureMode each : CaptureMode.values()) {
            if (each != CaptureMode.UNRECOGNIZED) {
                modesEnabled.put(each, true);
            }
        }
    }

    /** Plugs a camera whose SD card is clipsFolder into the phone, as Android reports it. */
    public static StandInCamera attach(Context context, File clipsFolder) {
        final StandInCamera camera = new StandInCamera(clipsFolder, "SC" + Integer.toHexString(
                clipsFolder.getAbsolutePath().hashCode()).toUpperCase(Locale.ROOT));
        camera.plugIn(context);
        return camera;
    }

    /** Attach: the device appears with its interface, the system grants it to the app whose
     * filter matches and starts that activity with USB_DEVICE_ATTACHED. Main thread only. */
    public void plugIn(Context context) {
        this.context = context.getApplicationContext();
        usbInterface = new UsbInterface(0, 0, "camera", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        final UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = new UsbDevice.Builder(
                String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", nextAddress.getAndIncrement()),
                VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Obtenor", "Camera",
                "1.0", new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        attached.put(usbInterface, this);
        // The device is listed with permission already granted, so the app can open it without the
        // user being asked, unlike Android.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Unlike Android, which starts only activities whose USB device filter matches the device,
        // and does so asynchronously, this always builds UsbReceiverActivity and drives it through
        // create, start and resume before plugIn returns.
        Robolectric.buildActivity(UsbReceiverActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
                .setup();
    }

    /** Cable pulled: the link drops, the device leaves the list, USB_DEVICE_DETACHED goes out. */
    public void detach() {
        final Link current = link;
        link = null;
        if (current != null) {
            current.close();
        }
        if (device == null || attached.remove(usbInterface) == null) {
            return;
        }
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The cable comes loose once this many more bytes of file data have crossed it; a download
     * that would reach the mark loses it with its request in flight. */
    public synchronized void unplugAfterBytes(long bytes) {
        faultAtBytes = bytesMoved + bytes;
        faultUnplugs = true;
    }

    /** The link resets once this many more bytes of file data have crossed it; a download that
     * would reach the mark loses it with its request in flight. */
    public synchronized void resetLinkAfterBytes(long bytes) {
        faultAtBytes = bytesMoved + bytes;
        faultUnplugs = false;
    }

    /** The camera's USB stack restarts: pending requests are dropped and the host is told so. */
    public void resetLink() {
        final Link current = link;
        linkResets++;
        if (current != null) {
            current.drain();
            current.send(Message.newBuilder().setApiVersion(1).setErrorResponse(ErrorResponse.newBuilder()
                    .setErrorCode(ErrorCode.LINK_RESET).setErrorMsg("link reset")).build());
        }
    }

    public synchronized void setBatteryLevel(int percent) {
        battery = percent;
        notifyHost(NotificationType.NOTIFICATION_BATTERY_PERCENT_DID_CHANGE, percent, false);
        sendNotifications();
    }

    /** A card is inserted, removed or fails. */
    public synchronized void setSdState(SdState state) {
        sdState = state;
        notifyHost(NotificationType.NOTIFICATION_SD_CARD_STATE_CHANGED, state.getNumber(), false);
        sendNotifications();
    }

    /** The firmware crashes: a panic report and the console log before it are kept. */
    public synchronized void crash(String panic, String consoleLog) {
        crashLogs.put(nextCrashId++, new CrashLog(0, panic));
        crashLogs.put(nextCrashId++, new CrashLog(1, consoleLog));
    }

    public synchronized boolean isPaired(String phoneUuid) {
        return pairedPhones.contains(phoneUuid);
    }

    /** The camera's clock, set by the host's time sync. */
    public synchronized long clockMillis() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    public synchronized DeviceInfoResponse deviceInfo() {
        final boolean card = hasCard();
        return DeviceInfoResponse.newBuilder()
                .setFwVersion(fwVersion)
                .setSerialNumber(serial)
                .setSdState(sdState)
                .setBatteryLevel(battery)
                .setTotalStorage(card ? CARD_CAPACITY : 0)
                .setUsedStorage(card ? usedBytes(folder) : 0)
                .setVideoBitrate(bitrate)
                .setQualitySetting(quality)
                .setIsSdFormattable(sdState != SdState.SD_CARD_NOT_PRESENT)
                .setBuzzerEnabled(buzzer)
                .setVibeEnabled(vibe)
                .setIsCharging(charging)
                .setCurrentPhotoDelaySeconds(photoDelaySeconds)
                .setBleStatus(bleStatus)
                .setSdParamsVersion(sdParamsVersion)
                .setCaptureMode(mode)
                .setIsRecording(recording)
                .setCurrentDisplayString(displayString())
                .build();
    }

    /** The host claimed the camera's interface: a fresh link, served on its own thread. */
    static Link open(UsbInterface usbInterface) {
        final StandInCamera camera = attached.get(usbInterface);
        if (camera == null) {
            return null;
        }
        final Link previous = camera.link;
        if (previous != null) {
            previous.close();
        }
        final Link link = new Link();
        camera.link = link;
        final Thread thread = new Thread(() -> camera.serve(link), "stand-in-camera");
        thread.setDaemon(true);
        thread.start();
        return link;
    }

    private void serve(Link link) {
        while (!link.isClosed()) {
            final Message request;
            try {
                request = Message.parseDelimitedFrom(link.in);
            } catch (InvalidProtocolBufferException e) {
                resetLink();
                continue;
            } catch (IOException e) {
                return;
            }
            if (request == null) {
                return;
            }
            if (request.getBodyCase() == Message.BodyCase.GET_REQUEST) {
                serveBytes(link, request);
            } else {
                final Message reply;
                synchronized (this) {
                    reply = answer(request);
                }
                link.send(reply);
            }
            synchronized (this) {
                sendNotifications();
                if (faultAtBytes >= 0 && bytesMoved >= faultAtBytes) {
                    faultAtBytes = -1;
                    if (faultUnplugs) {
                        detach();
                    } else {
                        resetLink();
                    }
                }
            }
        }
    }

    /** Notifications raised by a state change; an answer goes out before those it raised. */
    private void notifyHost(NotificationType type, int value, boolean bleValidated) {
        pending.add(Message.newBuilder().setApiVersion(1)
                .setDeviceNotification(DeviceNotification.newBuilder().setNotificationType(type)
                        .setNotificationValue(value).setBleUpdateValidated(bleValidated))
                .build());
    }

    synchronized void sendNotifications() {
        final Link current = link;
        final java.util.function.Consumer<Message> ble = bleLink;
        for (Message notification : pending) {
            if (current != null) {
                current.send(notification);
            }
            if (ble != null) {
                ble.accept(notification);
            }
        }
        pending.clear();
    }

    /** What its OLED shows: recording time, else video time (or photos) left on the card. */
    private String displayString() {
        if (!hasCard()) {
            return "NO SD";
        }
        if (recording) {
            final long seconds = (System.currentTimeMillis() - recordingSince) / 1000;
            return String.format(Locale.ROOT, "REC %d:%02d", seconds / 60, seconds % 60);
        }
        final long free = CARD_CAPACITY - usedBytes(folder);
        if (mode == CaptureMode.Still) {
            return (free / PHOTO_BYTES) + " PHOTOS";
        }
        final long minutes = free * 8 / bitrate / 60;
        return String.format(Locale.ROOT, "%d:%02d LEFT", minutes / 60, minutes % 60);
    }

    /** The shutter: a still in photo mode, else recording starts or stops. */
    private Message shutter(Message.Builder reply) {
        if (!hasCard()) {
            return error(reply, "no SD card");
        }
        if (mode == CaptureMode.Still) {
            notifyHost(NotificationType.NOTIFICATION_STILL_CAPTURE_DONE, 0, false);
        } else {
            recording = !recording;
            recordingSince = System.currentTimeMillis();
            if (recording) {
                notifyHost(NotificationType.NOTIFICATION_RECORD_WILL_START, 0, false);
            }
            notifyHost(recording ? NotificationType.NOTIFICATION_RECORD_DID_START
                    : NotificationType.NOTIFICATION_RECORD_DID_STOP, 0, false);
        }
        final String shown = displayString();
        if (!shown.equals(displayString)) {
            displayString = shown;
            pending.add(Message.newBuilder().setApiVersion(1).setDeviceNotification(DeviceNotification.newBuilder()
                    .setNotificationType(NotificationType.NOTIFICATION_DISPLAY_STRING_CHANGED)
                    .setNotificationString(shown)).build());
        }
        return reply.setSuccessResponse(SuccessResponse.getDefaultInstance()).build();
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    Message answer(Message request) {
        final Message.Builder reply = Message.newBuilder()
                .setApiVersion(request.getApiVersion()).setSequenceId(request.getSequenceId());
        final SuccessResponse success = SuccessResponse.getDefaultInstance();
        switch (request.getBodyCase()) {
            case HOST_CURRENT_TIME:
                clockOffsetMillis = request.getHostCurrentTime().getSecondsUtc() * 1000L
                        - System.currentTimeMillis();
                return reply.setSuccessResponse(success).build();
            case SET_CHARGE_REQUEST: {
                final boolean charge = request.getSetChargeRequest().getMode() != 0;
                if (charge != charging) {
                    charging = charge;
                    notifyHost(charge ? NotificationType.NOTIFICATION_CHARGING_DID_START
                            : NotificationType.NOTIFICATION_CHARGING_DID_STOP, battery, false);
                }
                return reply.setSuccessResponse(success).build();
            }
            case DEVICE_INFO_REQUEST:
                return reply.setDeviceInfoResponse(deviceInfo()).build();
            case ECHO_REQUEST:
                return reply.setEchoResponse(com.obtenor.androidcommons.proto.RyloMessage.EchoResponse
                        .getDefaultInstance()).build();
            case LIST_REQUEST: {
                if (!hasCard()) {
                    return error(reply, "no SD card");
                }
                final List<File> clips = clips();
                final int start = Math.max(0, request.getListRequest().getStartIndex());
                final int end = Math.min(clips.size(), start + Math.max(0, request.getListRequest().getPageSize()));
                final ListResponse.Builder list = ListResponse.newBuilder();
                for (int i = start; i < end; i++) {
                    final File clip = clips.get(i);
                    list.addFiles(FileInfo.newBuilder().setKey(clip.getName()).setSize(clip.length())
                            .setCreationDate(clip.lastModified() / 1000).setUuid(uuidOf(clip)));
                }
                return reply.setListResponse(list).build();
            }
            case DELETE_REQUEST: {
                final File file = onCard(request.getDeleteRequest().getKey());
                if (file == null || !file.isFile() || !file.delete()) {
                    return error(reply, "no such file");
                }
                return reply.setSuccessResponse(success).build();
            }
            case PUT_DATA_REQUEST:
                return putData(request, reply);
            case FW_UPDATE_REQUEST:
                return firmwareUpdate(request.getFwUpdateRequest(), reply);
            case COMMIT_SD_PARAMS: {
                final File params = onCard(request.getCommitSdParams().getFilename());
                if (params == null || !params.isFile()) {
                    return error(reply, "no SD-delay parameters");
                }
                final byte[] bytes = readAll(params);
                final CRC32 crc = new CRC32();
                crc.update(bytes);
                if ((int) crc.getValue() != request.getCommitSdParams().getCrc()) {
                    return error(reply, "CRC mismatch");
                }
                sdParamsVersion++;
                return reply.setSuccessResponse(success).build();
            }
            case FORMAT_CARD_REQUEST: {
                if (!hasCard()) {
                    return error(reply, "no SD card");
                }
                empty(folder);
                notifyHost(NotificationType.NOTIFICATION_SD_FORMATTED, 0, false);
                return reply.setFormatCardResponse(FormatCardResponse.newBuilder()
                        .setStatus(FormatCardResponse.FormatStatus.FORMAT_OK)).build();
            }
            case ADVANCED_SETTINGS_REQUEST:
                quality = request.getAdvancedSettingsRequest().getQualitySetting();
                if (request.getAdvancedSettingsRequest().getBitrate() > 0) {
                    bitrate = request.getAdvancedSettingsRequest().getBitrate();
                }
                return reply.setAdvancedSettingsResponse(AdvancedSettingsResponse.newBuilder()
                        .setQualitySetting(quality)).build();
            case SET_VIBE_STATE:
                vibe = request.getSetVibeState().getState() == SetVibeState.VibeState.VIBE_ENABLE;
                return reply.setSuccessResponse(success).build();
            case SET_BUZZER_STATE:
                buzzer = request.getSetBuzzerState().getState() == SetBuzzerState.BuzzerState.BUZZER_ENABLE;
                return reply.setSuccessResponse(success).build();
            case SET_PHOTO_DELAY_REQUEST:
                if (request.getSetPhotoDelayRequest().getRequestedDelaySeconds() < 0) {
                    return error(reply, "negative delay");
                }
                photoDelaySeconds = request.getSetPhotoDelayRequest().getRequestedDelaySeconds();
                return reply.setSuccessResponse(success).build();
            case CRASH_LIST_REQUEST: {
                final CrashListResponse.Builder list = CrashListResponse.newBuilder();
                for (Map.Entry<Integer, CrashLog> entry : crashLogs.entrySet()) {
                    list.addCrashes(CrashEntry.newBuilder().setId(entry.getKey()).setType(entry.getValue().type));
                }
                return reply.setCrashListResponse(list).build();
            }
            case CRASH_DETAIL_REQUEST: {
                final int id = request.getCrashDetailRequest().getCrashId();
                final CrashLog log = request.getCrashDetailRequest().getDeleteReport() != 0
                        ? crashLogs.remove(id) : crashLogs.get(id);
                if (log == null) {
                    return error(reply, "no such crash report");
                }
                return reply.setCrashDetailResponse(CrashDetailResponse.newBuilder()
                        .setLog(ByteString.copyFrom(log.text))).build();
            }
            case ALL_CAPTURE_MODES_REQUEST:
                return reply.setAllCaptureModesResponse(captureModes()).build();
            case SET_CAPTURE_MODE_ENABLED: {
                final CaptureModeState state = request.getSetCaptureModeEnabled().getMode();
                if (!modesEnabled.containsKey(state.getMode())) {
                    return error(reply, "no such mode");
                }
                if (!state.getIsEnabled() && modesEnabled.get(state.getMode())
                        && modesEnabled.values().stream().filter(on -> on).count() == 1) {
                    return reply.setErrorResponse(ErrorResponse.newBuilder().setErrorCodeValue(ERROR_LAST_MODE)
                            .setErrorMsg("at least one mode must stay on")).build();
                }
                modesEnabled.put(state.getMode(), state.getIsEnabled());
                if (!modesEnabled.get(mode)) {
                    setMode(modesEnabled.entrySet().stream().filter(Map.Entry::getValue).findFirst().get().getKey());
                }
                return reply.setAllCaptureModesResponse(captureModes()).build();
            }
            case SET_MODE_REQUEST: {
                final CaptureMode wanted = request.getSetModeRequest().getMode();
                if (!Boolean.TRUE.equals(modesEnabled.get(wanted))) {
                    return error(reply, "mode is off");
                }
                setMode(wanted);
                return reply.setSuccessResponse(success).build();
            }
            case SHUTTER_ACTION_REQUEST:
                return shutter(reply);
            case IS_DEVICE_PAIRED_REQUEST:
                return reply.setIsDevicePairedResponse(IsDevicePairedResponse.newBuilder()
                        .setIsPaired(pairedPhones.contains(request.getIsDevicePairedRequest().getUuid()))).build();
            case STORE_CREDENTIAL_REQUEST:
                if (request.getStoreCredentialRequest().getUuid().isEmpty()) {
                    return error(reply, "no phone id");
                }
                pairedPhones.add(request.getStoreCredentialRequest().getUuid());
                return reply.setSuccessResponse(success).build();
            default:
                return error(reply, "unsupported request " + request.getBodyCase());
        }
    }

    private void setMode(CaptureMode newMode) {
        if (newMode != mode) {
            mode = newMode;
            notifyHost(NotificationType.NOTIFICATION_MODE_DID_CHANGE, newMode.getNumber(), false);
        }
    }

    private AllCaptureModesResponse captureModes() {
        final AllCaptureModesResponse.Builder modes = AllCaptureModesResponse.newBuilder();
        for (Map.Entry<CaptureMode, Boolean> entry : modesEnabled.entrySet()) {
            modes.addModes(CaptureModeState.newBuilder().setMode(entry.getKey()).setIsEnabled(entry.getValue()));
        }
        return modes.build();
    }

    private Message putData(Message request, Message.Builder reply) {
        final File file = onCard(request.getPutDataRequest().getPath());
        final ByteString data = request.getPutDataRequest().getData();
        final long offset = request.getPutDataRequest().getOffset();
        if (!hasCard()) {
            return error(reply, "no SD card");
        }
        if (file == null || offset < 0 || offset > (file.exists() ? file.length() : 0)) {
            return error(reply, "bad path or offset");
        }
        if (usedBytes(folder) + data.size() > CARD_CAPACITY) {
            return error(reply, "card full");
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (offset == 0) {
                out.setLength(0);
            }
            out.seek(offset);
            out.write(data.toByteArray());
        } catch (IOException e) {
            return error(reply, "write failed: " + e.getMessage());
        }
        bytesMoved += data.size();
        return reply.setSuccessResponse(SuccessResponse.getDefaultInstance()).build();
    }

    private Message firmwareUpdate(FirmwareUpdateRequest update, Message.Builder reply) {
        if (update.getFirmwareType() == FirmwareUpdateRequest.FirmwareType.BLE) {
            if (bleStatus != BleModuleStatus.BleModuleFwUpdateRequired
                    && bleStatus != BleModuleStatus.BleModuleFwUpdateFailed) {
                return error(reply, "no BLE module update pending");
            }
            // the module flashes the image the SoC firmware carries, then verifies it
            if (battery < LOW_BATTERY) {
                bleStatus = BleModuleStatus.BleModuleFwUpdateFailed;
                notifyHost(NotificationType.NOTIFICATION_BLE_FW_UPDATE_FAILED, 0, false);
            } else {
                bleStatus = BleModuleStatus.BleModuleIdle;
                notifyHost(NotificationType.NOTIFICATION_BLE_FW_UPDATE_COMPLETE, 0, true);
            }
            return reply.setSuccessResponse(SuccessResponse.getDefaultInstance()).build();
        }
        final File image = onCard(update.getPath());
        if (image == null || !image.isFile()) {
            return error(reply, "no firmware image at " + update.getPath());
        }
        final String version = versionOf(readAll(image));
        if (version == null) {
            return error(reply, "not a firmware image");
        }
        fwVersion = version;
        bleStatus = BleModuleStatus.BleModuleFwUpdateRequired;
        image.delete();
        return reply.setSuccessResponse(SuccessResponse.getDefaultInstance()).build();
    }

    private static String versionOf(byte[] image) {
        int end = 0;
        while (end < image.length && (Character.isDigit(image[end]) || image[end] == '.')) {
            end++;
        }
        final String version = new String(image, 0, end, java.nio.charset.StandardCharsets.US_ASCII);
        return version.matches("\\d+(\\.\\d+)+") ? version : null;
    }

    /** Answers a byte range in frames of FRAME bytes; a shorter (possibly empty) one ends it. */
    private void serveBytes(Link link, Message request) {
        final GetBytesRequest get = request.getGetRequest();
        final int resets = linkResets;
        final Message.Builder reply = Message.newBuilder()
                .setApiVersion(request.getApiVersion()).setSequenceId(request.getSequenceId());
        final File file;
        synchronized (this) {
            file = hasCard() ? onCard(get.getKey()) : null;
        }
        if (file == null || !file.isFile() || get.getStartIndex() < 0 || get.getSize() <= 0) {
            link.send(error(reply, "no such file or range"));
            return;
        }
        if (get.getStartIndex() >= file.length()) {
            link.send(reply.setErrorResponse(ErrorResponse.newBuilder().setErrorCodeValue(ERROR_PAST_END)
                    .setErrorMsg("past the end of the file")).build());
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long position = get.getStartIndex();
            final long end = Math.min(file.length(), position + get.getSize());
            int sent;
            do {
                if (resets != linkResets) {
                    return;
                }
                final byte[] frame = new byte[(int) Math.min(FRAME, end - position)];
                synchronized (this) {
                    if (faultAtBytes >= 0 && bytesMoved + frame.length >= faultAtBytes) {
                        // the fault strikes while this request is answered: the frame never goes out
                        faultAtBytes = bytesMoved;
                        return;
                    }
                }
                in.seek(position);
                in.readFully(frame);
                link.send(reply.setGetResponse(GetBytesResponse.newBuilder().setData(ByteString.copyFrom(frame))).build());
                position += frame.length;
                sent = frame.length;
                synchronized (this) {
                    bytesMoved += sent;
                }
            } while (sent == FRAME && position < end);
            if (sent == FRAME && end < get.getStartIndex() + get.getSize()) {
                link.send(reply.setGetResponse(GetBytesResponse.getDefaultInstance()).build());
            }
        } catch (IOException e) {
            link.send(error(reply, "read failed: " + e.getMessage()));
        }
    }

    /** A clip's id: the ImageUniqueID it carries (EXIF of a photo, XMP of a video), else one
     * fixed by the camera's serial and the clip's name. */
    private String uuidOf(File clip) {
        final String key = clip.getPath() + ":" + clip.length() + ":" + clip.lastModified();
        return clipIds.computeIfAbsent(key, unused -> {
            String hex = null;
            try {
                hex = new ExifInterface(clip.getPath()).getAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID);
            } catch (IOException | RuntimeException e) {
                // not a photo with EXIF
            }
            final Matcher xmp = UNIQUE_ID.matcher(new String(readAll(clip), java.nio.charset.StandardCharsets.ISO_8859_1));
            if ((hex == null || !hex.matches("[0-9a-fA-F]{32}")) && xmp.find()) {
                hex = xmp.group(1);
            }
            if (hex != null && hex.matches("[0-9a-fA-F]{32}")) {
                return (hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                        + hex.substring(16, 20) + "-" + hex.substring(20)).toUpperCase(Locale.ROOT);
            }
            return UUID.nameUUIDFromBytes((serial + "/" + clip.getName())
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
        });
    }

    private boolean hasCard() {
        return sdState == SdState.SD_CARD_PRESENT;
    }

    private File onCard(String path) {
        String name = path.startsWith("e:\\") ? path.substring(3) : path;
        if (name.startsWith("DCIM\\100MEDIA\\")) {
            name = name.substring("DCIM\\100MEDIA\\".length());
        }
        if (name.isEmpty() || name.contains("\\") || name.contains("/") || name.equals("..")) {
            return null;
        }
        return new File(folder, name);
    }

    private List<File> clips() {
        final File[] files = folder.listFiles(file -> file.isFile()
                && file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(mp4|jpg)"));
        final List<File> clips = new ArrayList<>(files == null ? Arrays.asList() : Arrays.asList(files));
        clips.sort((a, b) -> a.getName().compareTo(b.getName()));
        return clips;
    }

    private static long usedBytes(File dir) {
        long used = 0;
        final File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            used += file.isDirectory() ? usedBytes(file) : file.length();
        }
        return used;
    }

    private static void empty(File dir) {
        final File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                empty(file);
            }
            file.delete();
        }
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static Message error(Message.Builder reply, String why) {
        return reply.setErrorResponse(ErrorResponse.newBuilder().setErrorCode(ErrorCode.ERROR_UNKNOWN)
                .setErrorMsg(why)).build();
    }

    /** The bulk pipe pair between the phone and the camera; each send is one transfer. */
    static final class Link {
        private final BlockingDeque<ByteBuffer> toHost = new LinkedBlockingDeque<>();
        private final BlockingDeque<byte[]> fromHost = new LinkedBlockingDeque<>();
        private volatile boolean closed;

        /** What the host wrote, as the camera reads it. */
        final InputStream in = new InputStream() {
            private ByteBuffer current = ByteBuffer.allocate(0);

            @Override
            public int read() throws IOException {
                final byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                while (!current.hasRemaining()) {
                    if (closed) {
                        return -1;
                    }
                    try {
                        final byte[] next = fromHost.poll(50, TimeUnit.MILLISECONDS);
                        if (next != null) {
                            current = ByteBuffer.wrap(next);
                        }
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                final int count = Math.min(length, current.remaining());
                current.get(buffer, offset, count);
                return count;
            }
        };

        boolean fromHost(byte[] buffer, int offset, int length) {
            if (closed) {
                return false;
            }
            fromHost.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return true;
        }

        /** Completes one IN request of at most length bytes; -1 once unplugged. */
        int toHost(ByteBuffer destination, int length) {
            try {
                while (!closed) {
                    final ByteBuffer head = toHost.poll(50, TimeUnit.MILLISECONDS);
                    if (head == null) {
                        continue;
                    }
                    final int count = Math.min(length, head.remaining());
                    destination.put(head.array(), head.position(), count);
                    head.position(head.position() + count);
                    if (head.hasRemaining()) {
                        toHost.addFirst(head);
                    }
                    return count;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }

        synchronized void send(Message message) {
            if (closed) {
                return;
            }
            final ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try {
                message.writeDelimitedTo(frame);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            toHost.add(ByteBuffer.wrap(frame.toByteArray()));
        }

        /** Drops the answers not yet started; one half delivered is finished. */
        synchronized void drain() {
            final ByteBuffer head = toHost.peekFirst();
            toHost.clear();
            if (head != null && head.position() > 0) {
                toHost.addFirst(head);
            }
        }

        boolean isClosed() {
            return closed;
        }

        void close() {
            closed = true;
        }
    }
}
