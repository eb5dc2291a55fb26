/*
 * Keeps a Bluetooth LE link to a peripheral over GATT and carries delimited protobuf Messages
 * across it. After services are discovered, it enables notifications on every characteristic of
 * the service and sends a DeviceInfoRequest. The first DeviceInfoResponse marks the link
 * authenticated, stores the serial number, registers the accessory with RyloUsbManager and starts
 * RSSI polling. Outgoing bytes go through packetHelper.encodeData, which hands framed data back to
 * onDataEncoded for writing. Incoming notifications go to packetHelper.decodeData, which hands
 * payloads back to onDataDecoded. Each GATT operation runs as a dispatchQueue task that blocks in
 * waitForCallback until the matching callback sets a shared flag under gattLock; if none arrives
 * in time, the device is disconnected.
 */
package com.obtenor.androidcommons.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.obtenor.androidcommons.ble.BluetoothPacketHelper;
import com.obtenor.androidcommons.ble.BluetoothScanner;
import com.obtenor.androidcommons.proto.RyloMessage.DeviceInfoRequest;
import com.obtenor.androidcommons.proto.RyloMessage.Message;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RyloBluetoothAccessory extends RyloAccessory implements BluetoothPacketHelper.Listener, RyloDevice.LinkResetListener {

    /**
     * Buckets produced by getBluetoothStrengthFromRSSI; that method never returns UNKNOWN.
     */
    public enum BluetoothStrength {
        UNKNOWN,
        STRONG,
        GOOD,
        WEAK,
    }

    private static final Logger logger = new Logger(RyloBluetoothAccessory.class);

    /**
     * Longest time waitForCallback blocks for a GATT callback before it disconnects the device.
     */
    private static final int WRITE_TIMEOUT_MS = 500;
    private static final int WRITE_TRIES = 5;

    /**
     * Characteristic that onDataEncoded writes to, looked up inside the service whose UUID comes
     * from BluetoothScanner.
     */
    private static final UUID RYLO_GATT_WRITE_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Monitor for the handshake on wasGattServerNotified between the GATT callback thread and
     * tasks on dispatchQueue.
     */
    private final Object gattLock = new Object();

    /**
     * Null when connectGatt returned null; the methods that use it directly return early in that
     * case.
     */
    private BluetoothGatt maybeGattServer;
    private BluetoothPacketHelper packetHelper;
    private final Context context;
    private DispatchQueue dispatchQueue;
    private Handler handler;
    /**
     * Holds only the response timeout armed after each characteristic write; it is cleared by
     * every decoded packet and before each new timeout is armed.
     */
    private Handler timeoutHandler;
    private final String uuidKey;


    /**
     * Set from GATT connection callbacks; requestRssiPeriodically stops rescheduling itself once
     * this is false.
     */
    private boolean isConnected = false;
    /**
     * Becomes true on DeviceInfoResponse; it decides whether messages reach dataHandler and
     * whether a CRC error blacklists the device or just disconnects it.
     */
    private boolean isAuthenticated = false;
    private String serialNumber = null;
    private final BluetoothDevice device;
    /**
     * Set by notifyCallbackReceived and consumed, then reset to false, by waitForCallback.
     */
    private volatile boolean wasGattServerNotified = false;

    public RyloBluetoothAccessory(Context context, String uuid, BluetoothDevice device) {
        logger.d("RyloBluetoothAccessory (" + device.hashCode() + ")");
        this.context = context;
        this.packetHelper = new BluetoothPacketHelper(this);
        this.device = device;
        // With autoConnect true, the connection is made whenever the device becomes available;
        // RyloGattCallback drives everything that follows.
        maybeGattServer = this.device.connectGatt(context, true, new RyloGattCallback());
        if (maybeGattServer != null) {
            maybeGattServer.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        dispatchQueue = new DispatchQueue("" + device.hashCode());
        handler = new Handler();
        timeoutHandler = new Handler();
        uuidKey = uuid;
        // Registration lets onLinkReset clear packetHelper state when RyloDevice resets this link.
        RyloDevice.addLinkResetListener(this);
    }

    /**
     * The rssi is a negative dBm value and is negated before bucketing: -40 gives 40, which is
     * STRONG; -50 gives 50, which is GOOD; -70 gives 70, which is WEAK.
     */
    private static BluetoothStrength getBluetoothStrengthFromRSSI(final int rssi) {
        int absRssi = rssi * -1;
        if (absRssi < 45) {
            return BluetoothStrength.STRONG;
        } else if (absRssi < 65) {
            return BluetoothStrength.GOOD;
        } else {
            return BluetoothStrength.WEAK;
        }
    }

    /**
     * Reads RSSI on dispatchQueue, waits for onReadRemoteRssi, then reposts itself on handler
     * every 3 seconds while isConnected; close removes handler callbacks, which also stops the
     * loop.
     */
    private void requestRssiPeriodically() {
        if (maybeGattServer == null) {
            return;
        }
        dispatchQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                boolean success = maybeGattServer.readRemoteRssi();
                if (success) {
                    // A false result means no callback will come, so there is nothing to wait for;
                    // a true result with no callback within the timeout disconnects the device.
                    waitForCallback();
                }
                logger.d("Request RSSI: " + success);
                if (!isConnected) {
                    return;
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestRssiPeriodically();
                    }
                }, TimeUnit.SECONDS.toMillis(3));
            }
        });
    }

    /**
     * Queues one task per characteristic that enables local notifications and writes
     * ENABLE_NOTIFICATION_VALUE to each descriptor, waiting for onDescriptorWrite after each
     * successful write. A missing service or an exception from setCharacteristicNotification
     * disconnects the device.
     */
    private void setBLECharacteristicsNotification(BluetoothGatt gatt) {
        if (maybeGattServer == null) {
            return;
        }

        BluetoothGattService service = gatt.getService(BluetoothScanner.Companion.getRYLO_GATT_SERVICE_UUID().getUuid());
        if (service == null) {
            logger.e("Couldn't find service: " + BluetoothScanner.Companion.getRYLO_GATT_SERVICE_UUID());
            RyloDevice.disconnect(RyloBluetoothAccessory.this);
            return;
        }
        for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            dispatchQueue.dispatchAsync(new Runnable() {
                @Override
                public void run() {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    try {
                        maybeGattServer.setCharacteristicNotification(characteristic, true);
                    } catch (Exception e) {
                        logger.e(e);
                        RyloDevice.disconnect(RyloBluetoothAccessory.this);
                        return;
                    }
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean success = maybeGattServer.writeDescriptor(descriptor);
                        logger.d("Wrote descriptor: " + success);
                        if (success) {
                            waitForCallback();
                        }
                        logger.d("WroteDescriptor callback happened");
                    }
                }
            });
        }
    }

    @Override
    public void onDataDecoded(byte[] decoded) {
        logger.d("onDataDecoded");
        // Any decoded packet counts as a reply, so the pending one-second write timeout is
        // cancelled.
        timeoutHandler.removeCallbacksAndMessages(null);
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decoded, 0, decoded.length);
            // parseDelimitedFrom returns null when the stream is already at its end, so an empty
            // payload lands in the null branch below.
            Message message = Message.parseDelimitedFrom(byteArrayInputStream);
            if (message == null) {
                if (isAuthenticated) {
                    logger.e("Null message receiver after connection");
                }
                return;
            }
            logger.d("Parsed a message of type: " + message.getBodyCase());

            // Once authenticated, every message is forwarded to dataHandler when one is set;
            // before that, only the handshake is handled.
            if (isAuthenticated) {
                if (dataHandler != null) {
                    logger.d("dataHandler.onDataReceived()");
                    dataHandler.onMessageReceived(message);
                }
            } else {
                // This response completes the handshake: it sets the serial number returned by
                // serialNumber(), registers the accessory and starts RSSI polling.
                if (message.getBodyCase().equals(Message.BodyCase.DEVICE_INFO_RESPONSE)) {
                    isAuthenticated = true;
                    serialNumber = message.getDeviceInfoResponse().getSerialNumber();
                    RyloUsbManager.setNewBluetoothDevice(RyloBluetoothAccessory.this);
                    logger.d("BLE device connected");
                    requestRssiPeriodically();
                } else {
                    logger.w("Ignoring " + message.getBodyCase() + " as it's not DeviceInfo");
                    logger.w("Message: " + message);
                    // Shouldn't normally get notifications until after we authenticate.
                    if (message.getBodyCase().equals(Message.BodyCase.DEVICE_NOTIFICATION)) {
                        logger.w("Received a notification, but we're not authenticated. Trying to re-auth");
                        // A notification before authentication suggests the handshake reply was
                        // missed, so the request is sent again.
                        sendDeviceInfo();
                    }
                }
            }
        } catch (IOException e) {
            logger.e(e);
        }
    }

    @Override
    public void onDataEncoded(final byte[] encodedData) {
        if (maybeGattServer == null) {
            return;
        }
        // The write characteristic is looked up on every call; nothing is written if the service
        // is not present.
        BluetoothGattService service = maybeGattServer.getService(BluetoothScanner.Companion.getRYLO_GATT_SERVICE_UUID().getUuid());
        if (service == null) {
            return;
        }
        final BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(RYLO_GATT_WRITE_CHARACTERISTIC_UUID);
        dispatchQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                boolean valueWrite = writeCharacteristic.setValue(encodedData);
                boolean gattWrite = maybeGattServer.writeCharacteristic(writeCharacteristic);
                int tries = 0;
                // The first attempt is followed by up to 5 retries 100 ms apart, so at most 6
                // attempts and about 500 ms of sleeping; an interrupted sleep is ignored.
                while (!gattWrite && tries < 5) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                    gattWrite = maybeGattServer.writeCharacteristic(writeCharacteristic);
                    tries++;
                    logger.d(writeCharacteristic.hashCode() + " valueWrite:" + valueWrite + " gattWrite: " + gattWrite + " tries: " + tries);
                }
                logger.d(writeCharacteristic.hashCode() + " valueWrite:" + valueWrite + " gattWrite: " + gattWrite);
                // After a successful write, a one-second timer is armed. If no packet is decoded
                // before it fires, packetHelper is reset and its completion callback disconnects
                // the device. The task then waits for onCharacteristicWrite.
                if (gattWrite) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            packetHelper.reset(new Runnable() {
                                @Override
                                public void run() {
                                    RyloDevice.disconnect(RyloBluetoothAccessory.this);
                                }
                            });
                        }
                    }, 1000);
                    waitForCallback();
                    logger.d("Characteristic write callback happened");
                } else {
                    // Reached only when all write attempts were refused.
                    RyloDevice.disconnect(RyloBluetoothAccessory.this);
                }
            }
        });
    }

    @Override
    public String getKey() {
        return uuidKey;
    }

    /**
     * A bad CRC before authentication blacklists the device and closes only this GATT connection;
     * after authentication, the whole RyloDevice is disconnected.
     */
    @Override
    public void onCRCInvalid() {
        if (!isAuthenticated) {
            RyloUsbManager.addBluetoothDeviceToBlacklist(device);
            close();
        } else {
            RyloDevice.disconnect(this);
        }
    }

    @Override
    protected void start(DataHandler dataHandler) {

    }

    /**
     * Builds an empty DeviceInfoRequest on the next message builder from RyloDevice and sends it
     * delimited; the reply is handled in onDataDecoded.
     */
    private void sendDeviceInfo() {
        logger.d("Sending DeviceInfo");
        DeviceInfoRequest deviceInfoRequest = DeviceInfoRequest.newBuilder()
                .build();
        Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setDeviceInfoRequest(deviceInfoRequest);
        byte[] data = ProtobufUtils.Companion.getDelimitedByteArray(message.build());
        if (data != null) {
            writeData(data);
        }
    }

    @Override
    public void writeData(byte[] data) {
        // Encoding happens in packetHelper, which passes the framed bytes to onDataEncoded for the
        // GATT write.
        packetHelper.encodeData(data);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void close() {
        if (maybeGattServer != null) {
            maybeGattServer.close();
        }
        isConnected = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected AccessoryType getDeviceType() {
        return AccessoryType.BLE;
    }

    @Override
    protected String serialNumber() {
        // Throws until a DeviceInfoResponse has supplied a non-empty serial number.
        if (TextUtils.isEmpty(serialNumber)) {
            throw new IllegalStateException("Device info has not been received yet");
        }
        return serialNumber;
    }

    @Override
    public void onLinkReset(final RyloDevice device) {
        // Reset requests meant for other accessories are ignored.
        if (device.accessory.equals(this)) {
            packetHelper.reset(null);
        }
    }

    private class RyloGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.d("Connected to GATT server.");
                // discoverServices runs as a dispatchQueue task, and isConnected turns true only
                // after discovery has been requested.
                dispatchQueue.dispatchAsync(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = gatt.discoverServices();
                        logger.d("isDiscovering? " + success);
                        isConnected = true;
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                isConnected = false;
                logger.d("BLE device disconnected");
                // Only authenticated links are reported to RyloDevice. Clearing the flag makes a
                // later reconnect repeat the DeviceInfo handshake.
                if (isAuthenticated) {
                    RyloDevice.disconnect(RyloBluetoothAccessory.this);
                }
                isAuthenticated = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            logger.d("onServicesDiscovered change: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The notification tasks are queued first, then the DeviceInfo request is sent
                // through the encoder.
                setBLECharacteristicsNotification(gatt);
                sendDeviceInfo();
            } else {
                logger.d("onServicesDiscovered wasn't successful");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            logger.d("onDescriptorWrite: " + status);
            // Releases the task blocked in waitForCallback after a descriptor write.
            notifyCallbackReceived();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            logger.d("onCharacteristicWrite: " + status);
            notifyCallbackReceived();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            logger.d("onCharacteristicChanged for " + characteristic.getUuid());
            byte[] data = characteristic.getValue();
            // Raw notification bytes go to packetHelper; complete payloads come back through
            // onDataDecoded.
            packetHelper.decodeData(data);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            logger.d("onReadRemoteRssi: " + status + " RSSI:" + rssi);
            // The waiting RSSI task is released first, then the strength bucket is reported.
            notifyCallbackReceived();
            RyloUsbManager.notifyNewBluetoothStrength(RyloBluetoothAccessory.this, getBluetoothStrengthFromRSSI(rssi));
        }
    }

    private void notifyCallbackReceived() {
        // The flag is set before notifyAll, so a callback that arrives before waitForCallback
        // starts waiting is still seen.
        synchronized (gattLock) {
            wasGattServerNotified = true;
            gattLock.notifyAll();
        }
    }

    /**
     * Waits up to WRITE_TIMEOUT_MS unless the flag is already set, then consumes the flag. If
     * neither a callback nor an earlier notification set the flag, including after an interrupt,
     * the device is disconnected.
     */
    private void waitForCallback() {
        boolean notified;
        synchronized (gattLock) {
            try {
                if (!wasGattServerNotified) {
                    gattLock.wait(WRITE_TIMEOUT_MS);
                }
            } catch (InterruptedException e) {
                logger.e("Error waiting on GattServer", e);
            }
            notified = wasGattServerNotified;
            wasGattServerNotified = false;
        }

        if (notified) {
            return;
        }

        RyloDevice.disconnect(this);
    }

    public boolean deviceEquals(BluetoothDevice other) {
        // Compares against the BluetoothDevice this accessory was created for.
        return other.equals(device);
    }
}
