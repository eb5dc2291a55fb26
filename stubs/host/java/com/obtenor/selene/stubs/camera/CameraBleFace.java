// Stand-in for the stand-in camera's Bluetooth LE module (no radio on the host). In range, it
// advertises service 6E400001-B5A3-F393-E0A9-E50E24DCCA9E the way Android reports a scan result
// (Robolectric's LE scanner: stored for later scans, handed to the scans running now whose filters
// match); a phone's connectGatt connects to it. Its GATT service has the write characteristic
// 6e400002-… and the notify characteristic 6e400003-… (notifications once the phone enables them).
// What the phone writes is HDLC-unframed with the app's own codec (BluetoothPacketHelper, libhdlc
// stand-in), one RyloMessage a frame; the camera answers it and sends its notifications HDLC-framed
// in 20-byte notifications (the payload at the default MTU). RSSI follows the distance (-45 dBm at
// 1 m, free-space fall-off). Faults: one frame garbled in the air; firmware that stops answering.
// switchPhoneBluetooth flips the phone's adapter as the system does (state + ACTION_STATE_CHANGED).
package com.obtenor.selene.stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obtenor.androidcommons.ble.BluetoothPacketHelper;
import com.obtenor.androidcommons.proto.RyloMessage.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class CameraBleFace implements BluetoothPacketHelper.Listener {
    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY_BYTES = 20;

    private final StandInCamera camera;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final BluetoothPacketHelper hdlc = new BluetoothPacketHelper(this);
    private final ExecutorService radio = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "stand-in-camera-radio");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt phone;
    private volatile boolean notifying;
    private volatile double distanceMeters = 1;
    private volatile boolean garbleNextFrame;
    private volatile boolean answering = true;

    private CameraBleFace(StandInCamera camera, BluetoothDevice device) {
        this.camera = camera;
        this.device = device;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
    }

    /** The camera comes into the phone's BLE range and advertises. Main thread. */
    public static CameraBleFace comeIntoRange(Context context, StandInCamera camera) {
        final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        final int id = camera.deviceInfo().getSerialNumber().hashCode();
        final String address = String.format(Locale.ROOT, "C0:%02X:%02X:%02X:%02X:01",
                (id >> 24) & 0xFF, (id >> 16) & 0xFF, (id >> 8) & 0xFF, id & 0xFF);
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        final CameraBleFace face = new CameraBleFace(camera, device);
        final ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName("Camera " + camera.deviceInfo().getSerialNumber());
        shadowDevice.setGattConnectionInterceptor(face::onConnectGatt);
        final ScanResult result = new ScanResult(device, face.advertisement(), face.rssi(),
                SystemClock.elapsedRealtimeNanos());
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            final ScanCallback callback = scan.scanCallback();
            if (callback != null && scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                face.main.post(() -> callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
        return face;
    }

    /** The phone's Bluetooth switch, as the system flips it: the adapter state, then the broadcast. */
    public static void switchPhoneBluetooth(Context context, boolean on) {
        final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        final int previous = adapter.getState();
        for (BluetoothAdapter each : new BluetoothAdapter[] {adapter, BluetoothAdapter.getDefaultAdapter()}) {
            shadowOf(each).setEnabled(on);
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    public BluetoothDevice device() {
        return device;
    }

    public void moveTo(double meters) {
        distanceMeters = meters;
    }

    /** The next frame to the phone is hit by noise: one payload bit flips. */
    public void garbleNextFrame() {
        garbleNextFrame = true;
    }

    /** The camera's firmware stops answering; the radio still acknowledges writes. */
    public void stopAnswering() {
        answering = false;
    }

    /** Flags, then the complete list of 128-bit service UUIDs (little-endian), as advertised. */
    private ScanRecord advertisement() {
        final ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        final ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06, 17, 0x07}, 0, 5);
        record.write(uuid.array(), 0, 16);
        return ScanRecord.parseFromBytes(record.toByteArray());
    }

    int rssi() {
        return (int) Math.round(-45 - 20 * Math.log10(Math.max(0.1, distanceMeters)));
    }

    BluetoothGattService service() {
        return service;
    }

    /** connectGatt: the link comes up a moment later, reported on the main thread. */
    private void onConnectGatt(BluetoothGatt gatt) {
        final ShadowCameraBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.face = this;
        phone = gatt;
        notifying = false;
        camera.bleLink = this::send;
        main.post(() -> shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    void disconnected(BluetoothGatt gatt) {
        if (phone == gatt) {
            phone = null;
            camera.bleLink = null;
        }
    }

    void onDescriptorWritten(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic() == notify) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    void fromPhone(byte[] written) {
        hdlc.decodeData(Arrays.copyOf(written, written.length));
    }

    /** A GATT callback, delivered once the phone's caller is blocked waiting for it (or gone). */
    void callBack(Thread caller, Runnable callback) {
        radio.execute(() -> {
            final long end = System.currentTimeMillis() + 2000;
            while (caller.isAlive() && caller.getState() != Thread.State.TIMED_WAITING
                    && caller.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            callback.run();
        });
    }

    private void send(Message message) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            message.writeDelimitedTo(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        hdlc.encodeData(bytes.toByteArray());
    }

    @Override
    public String getKey() {
        return camera.deviceInfo().getSerialNumber();
    }

    @Override
    public void onDataEncoded(byte[] frame) {
        final BluetoothGatt gatt = phone;
        if (gatt == null || !notifying) {
            return;
        }
        if (garbleNextFrame) {
            garbleNextFrame = false;
            frame[1] ^= 0x01;
        }
        final BluetoothGattCallback callback = ((ShadowCameraBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
        for (int start = 0; start < frame.length; start += NOTIFY_BYTES) {
            final byte[] value = Arrays.copyOfRange(frame, start, Math.min(frame.length, start + NOTIFY_BYTES));
            radio.execute(() -> {
                if (phone == gatt) {
                    notify.setValue(value);
                    callback.onCharacteristicChanged(gatt, notify);
                }
            });
        }
    }

    @Override
    public void onDataDecoded(byte[] frame) {
        final Message request;
        try {
            request = Message.parseDelimitedFrom(new ByteArrayInputStream(frame));
        } catch (IOException e) {
            return;
        }
        if (request == null || !answering) {
            return;
        }
        synchronized (camera) {
            send(camera.answer(request));
            camera.sendNotifications();
        }
    }

    @Override
    public void onCRCInvalid() {
        // a garbled write is dropped; the phone hears nothing back
    }
}
