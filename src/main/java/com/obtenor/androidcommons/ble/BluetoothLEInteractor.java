/*
 * Drives one Bluetooth LE link to a Rylo device through a state machine (DISABLED, BLUETOOTH_OFF,
 * READY, SCANNING, CONNECTING, CONNECTED), and every state setter reports its transition to
 * listeners as an Action. Public calls move the state forward: scanRylos finds devices that
 * advertise the Rylo service, and connectToDevice opens GATT. The GATT callback then moves to
 * CONNECTED, discovers services and sets up the write and notify characteristics. Outgoing
 * protobuf messages are serialized and handed to BluetoothPacketHelper, whose onDataEncoded
 * callback writes the frame to the write characteristic. Notifications on the read characteristic
 * go back through the helper and come out as onDataDecoded. Scan and GATT connection callbacks are
 * posted to the injected Handler, so the state changes they cause run on that handler's thread.
 */
package com.obtenor.androidcommons.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.google.protobuf.ByteString;
import com.obtenor.androidcommons.MessageCallback;
import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.IOUtils;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.RyloManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BluetoothLEInteractor extends RyloManager<BluetoothLEInteractor.Listener>
        implements BluetoothPacketHelper.Listener {

    /**
     * There is one callback per state plus discovery, disconnection and data events; onScanning
     * receives the devicesFound field itself, which keeps changing while the scan runs.
     */
    public interface Listener {
        void onDisabled();
        void onBluetoothOff();
        void onReady();
        void onScanning(Set<BluetoothDevice> devicesFound);
        void onRyloDiscovered(BluetoothDevice ryloDevice);
        void onRyloConnecting(BluetoothDevice ryloDevice);
        void onRyloConnected(BluetoothDevice ryloDevice);
        void onRyloDisconnected();
        void onBytesTransferredToRylo(double speed);
        void onBytesReceivedFromRylo(byte[] data);
    }

    private static final Logger logger = new Logger(BluetoothLEInteractor.class);

    private static final UUID RYLO_GATT_SERVICE_UUID =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");

    private static final UUID RYLO_GATT_READ_CHARACTERISTIC_UUID =
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private static final UUID RYLO_GATT_WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * initializeCharacteristics writes ENABLE_NOTIFICATION_VALUE to this descriptor so the device
     * starts notifying on the read characteristic.
     */
    private static final UUID CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * After 10 seconds the scheduled cancelScanRunnable ends the scan.
     */
    private static final long SCAN_PERIOD = TimeUnit.SECONDS.toMillis(10);

    private enum State { DISABLED, BLUETOOTH_OFF, READY, SCANNING, CONNECTING, CONNECTED }

    private final Context context;
    private final Handler handler;
    private final BluetoothPacketHelper bluetoothPacketHelper;
    /**
     * Holds the devices seen in the current scan; add() returning false suppresses repeat
     * discovery callbacks, and the set is cleared whenever a scan ends or a connect interrupts it.
     */
    private final Set<BluetoothDevice> devicesFound;

    /**
     * Holds the sequence id for the next outgoing message; it starts at 1 and
     * getNextMessageBuilder increments it after each use.
     */
    private int currentSequenceNumber = 1;
    private final SparseArray<MessageCallback.OnEchoResponse> echoResponseCallbacks =
            new SparseArray<>();

    /**
     * Every constructor branch sets this, so it is non-null once construction finishes.
     */
    private State currentState;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice ryloBluetoothDevice;

    /**
     * Set by connectGatt in setConnectingState; cleared when disconnectFromDevice or a later
     * connectToDevice closes it.
     */
    private BluetoothGatt ryloGattServer;
    /**
     * Both characteristics stay null until service discovery completes; onDataEncoded will not
     * write while writeCharacteristic is null, so sending only works after
     * initializeCharacteristics, which runs later than the switch to CONNECTED.
     */
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;

    public BluetoothLEInteractor(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        bluetoothPacketHelper = new BluetoothPacketHelper(this);
        devicesFound = new HashSet<>();

        // Without the BLE system feature the interactor stays DISABLED and bluetoothManager stays
        // null.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            setDisabledState();
        } else {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // A missing or disabled adapter gives BLUETOOTH_OFF; a later enableBtInterface moves
            // on to READY.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                setBluetoothOffState();
            } else {
                setReadyState();
            }
        }
    }

    /**
     * Maps the current state to the action that tells a listener about it; every State value has a
     * case, so the trailing null is reached only if a state is added without a case here.
     */
    @Override
    protected Action<Listener> onAddListenerAction() {
        switch (currentState) {
            case DISABLED:
                return onDisabledAction;
            case BLUETOOTH_OFF:
                return onBluetoothOffAction;
            case READY:
                return onReadyAction;
            case SCANNING:
                return onScanningAction;
            case CONNECTING:
                return onConnectingAction;
            case CONNECTED:
                return onConnectedAction;
        }

        return null;
    }

    /**
     * Re-reads the adapter, since the one read at construction may have been null or off, and goes
     * to READY without checking whether Bluetooth is now enabled.
     */
    public void enableBtInterface() {
        bluetoothAdapter = bluetoothManager.getAdapter();
        setReadyState();
    }

    /**
     * Valid only from READY. It starts a legacy LE scan and schedules cancelScanRunnable, so after
     * SCAN_PERIOD the scan stops and the state returns to READY unless cancelScan or
     * connectToDevice ran first.
     */
    public void scanRylos() {
        if (currentState != State.READY) {
            logger.w("scanRylos: state is not READY, no-op");
            return;
        }

        setScanningState();
        bluetoothAdapter.startLeScan(scanCallback);
        handler.postDelayed(cancelScanRunnable, SCAN_PERIOD);
    }

    /**
     * Reached both from the user and from the SCAN_PERIOD timeout; removing the pending runnable
     * keeps an old timeout from cutting short a scan started later.
     */
    public void cancelScan() {
        if (currentState != State.SCANNING) {
            logger.w("cancelScan, state is not SCANNING");
            return;
        }

        handler.removeCallbacks(cancelScanRunnable);
        devicesFound.clear();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }

        setReadyState();
    }

    /**
     * Allowed from READY, SCANNING, CONNECTING and CONNECTED. A running scan is stopped and its
     * timeout removed, and any earlier GATT handle is closed and its characteristics cleared, so
     * only one handle is open when setConnectingState opens the next.
     */
    public void connectToDevice(BluetoothDevice ryloDevice) {
        if (currentState == State.DISABLED || currentState == State.BLUETOOTH_OFF) {
            logger.w("connectToDevice: state is disabled or off, no-op");
            return;
        }

        if (currentState == State.SCANNING) {
            handler.removeCallbacks(cancelScanRunnable);
            bluetoothAdapter.stopLeScan(scanCallback);
            devicesFound.clear();
        }

        if (ryloGattServer != null) {
            ryloGattServer.close();
            ryloGattServer = null;
            readCharacteristic = null;
            writeCharacteristic = null;
        }

        setConnectingState(ryloDevice);
    }

    /**
     * Sends an echo request whose payload is the UTF-8 bytes of "Rylo", under the next sequence
     * id.
     */
    public void sendEchoMessage(MessageCallback.OnEchoResponse onEchoResponse) {
        RyloMessage.EchoRequest.Builder echoRequestBuilder = RyloMessage.EchoRequest.newBuilder();
        echoRequestBuilder.setData(ByteString.copyFromUtf8("Rylo"));

        RyloMessage.Message.Builder messageBuilder = getNextMessageBuilder();
        messageBuilder.setEchoRequest(echoRequestBuilder.build());

        logger.v("send message via BLE");
        sendMessage(messageBuilder.build());
    }

    /**
     * Each builder takes a fresh sequence id: the first message gets 1, the next 2, and so on;
     * apiVersion is fixed at 1.
     */
    private RyloMessage.Message.Builder getNextMessageBuilder() {
        RyloMessage.Message.Builder messageBuilder = RyloMessage.Message.newBuilder();
        messageBuilder.setApiVersion(1);
        messageBuilder.setSequenceId(currentSequenceNumber++);
        return messageBuilder;
    }

    /**
     * Serializes the protobuf and passes the bytes to the packet helper; the actual write happens
     * in onDataEncoded, which checks the connection state again.
     */
    public void sendMessage(RyloMessage.Message message) {
        if (ryloGattServer == null || writeCharacteristic == null) {
            logger.w("sendMessage: ryloGattServer or writeCharacteristic is null, no-op");
        }

        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            message.writeTo(outputStream);
            byte[] messageBytes = outputStream.toByteArray();
            bluetoothPacketHelper.encodeData(messageBytes);
        } catch (IOException e) {
            logger.e("sendMessage: ", e);
        } finally {
            // Closed in finally, so the stream is released whether or not writeTo throws.
            IOUtils.close(outputStream);
        }
    }

    /**
     * Only acts in CONNECTING or CONNECTED; both close the GATT handle.
     */
    public void disconnectFromDevice() {
        if (currentState != State.CONNECTED && currentState != State.CONNECTING) {
            logger.w("disconnectFromDevice: state is not CONNECTED, no-op");
            return;
        }

        // Listeners get only onReady from this method; callers reporting a lost link,
        // handleLinkLost and a failed write in onDataEncoded, send onRyloDisconnected themselves
        // afterwards.
        bluetoothPacketHelper.reset(null);
        if (ryloGattServer != null) {
            ryloGattServer.close();
            ryloGattServer = null;
        }

        if (ryloBluetoothDevice != null) {
            ryloBluetoothDevice = null;
        }

        readCharacteristic = null;
        writeCharacteristic = null;

        // Once the state is READY, handleLinkLost ignores any later disconnect callback for this
        // link, so the loss is reported once.
        setReadyState();
    }

    @Override
    public String getKey() {
        throw new IllegalStateException("");
    }

    /**
     * The packet helper calls this with the encoded frame from sendMessage; the whole frame is set
     * as the write characteristic's value and written in one call.
     */
    @Override
    public void onDataEncoded(byte[] encodedData) {
        if (currentState != State.CONNECTED || writeCharacteristic == null) {
            logger.w("onHdlcEncode: state is not CONNECTED, no-op");
            return;
        }

        writeCharacteristic.setValue(encodedData);
        // The timing covers only the writeCharacteristic call, which starts the write;
        // onCharacteristicWrite reports completion later.
        long start = SystemClock.elapsedRealtimeNanos();
        boolean charWriteSuccess = ryloGattServer.writeCharacteristic(writeCharacteristic);
        long elapsedNs = SystemClock.elapsedRealtimeNanos() - start;
        // Bytes per nanosecond times 10^6 gives bytes per millisecond: 20 bytes in 2,000,000 ns is
        // 1e-5 bytes/ns, reported as 10.
        double bytesPerNsec = (double) encodedData.length / elapsedNs;
        double transferSpeed = bytesPerNsec * 1000000;
        callListeners(getTransferredAction(transferSpeed));
        logger.d("onHdlcEncode: write characteristic - status=" + charWriteSuccess +
                "with speed=" + transferSpeed);

        // When the write cannot be started, the link is torn down to READY and listeners are told
        // it was lost.
        if (!charWriteSuccess) {
            disconnectFromDevice();
            callListeners(new Action<Listener>() {
                @Override
                public void run(Listener listener) {
                    listener.onRyloDisconnected();
                }
            });
        }
    }

    private Action<Listener> getTransferredAction(final double transferSpeed) {
        return new Action<Listener>() {
            @Override
            public void run(Listener listener) {
                listener.onBytesTransferredToRylo(transferSpeed);
            }
        };
    }

    private Action<Listener> getReceivedAction(final byte[] data) {
        return new Action<Listener>() {
            @Override
            public void run(Listener listener) {
                listener.onBytesReceivedFromRylo(data);
            }
        };
    }

    @Override
    public void onCRCInvalid() {

    }

    /**
     * Forwards each frame the packet helper decodes to listeners as raw bytes.
     */
    @Override
    public void onDataDecoded(byte[] decodedData) {
        if (currentState != State.CONNECTED) {
            logger.w("onHdlcDecode: state is not CONNECTED, no-op");
        }

        callListeners(getReceivedAction(decodedData));
    }

    /**
     * Runs after a successful service discovery. It looks up the service, then its write and read
     * characteristics; notifications on the read characteristic are enabled locally with
     * setCharacteristicNotification and on the device by writing the CCCD, and
     * onCharacteristicChanged needs both.
     */
    private void initializeCharacteristics() {
        BluetoothGattService ryloService = ryloGattServer.getService(RYLO_GATT_SERVICE_UUID);
        if (ryloService == null) {
            logger.w("Rylo service not found!");
            return;
        }

        writeCharacteristic =
                ryloService.getCharacteristic(RYLO_GATT_WRITE_CHARACTERISTIC_UUID);
        if (writeCharacteristic == null) {
            logger.w("Rx characteristic not found!");
        }

        readCharacteristic = ryloService.getCharacteristic(RYLO_GATT_READ_CHARACTERISTIC_UUID);
        if (readCharacteristic == null) {
            logger.w("Tx charateristic not found!");
            return;
        }

        ryloGattServer.setCharacteristicNotification(readCharacteristic, true);
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        ryloGattServer.writeDescriptor(descriptor);
    }

    /**
     * There is one prebuilt action per state, reused by the state setters and by
     * onAddListenerAction.
     */
    private final Action<Listener> onDisabledAction = new Action<Listener>() {
        @Override
        public void run(Listener listener) {
            listener.onDisabled();
        }
    };

    private final Action<Listener> onBluetoothOffAction = new Action<Listener>() {
        @Override
        public void run(Listener listener) {
            listener.onBluetoothOff();
        }
    };

    private final Action<Listener> onReadyAction = new Action<Listener>() {
        @Override
        public void run(Listener listener) {
            listener.onReady();
        }
    };

    private final Action<Listener> onScanningAction = new Action<Listener>() {
        @Override
        public void run(Listener listener) {
            listener.onScanning(devicesFound);
        }
    };

    @NonNull
    private RyloManager.Action<Listener> getDiscoveredAction(final BluetoothDevice ryloDevice) {
        return new Action<Listener>() {
            @Override
            public void run(Listener listener) {
                listener.onRyloDiscovered(ryloDevice);
            }
        };
    }

    /**
     * Reads ryloBluetoothDevice when run, so it reports whichever device is current at that
     * moment.
     */
    private final Action<Listener> onConnectingAction = new Action<Listener>() {
        @Override
        public void run(Listener listener) {
            listener.onRyloConnecting(ryloBluetoothDevice);
        }
    };

    private final Action<Listener> onConnectedAction = new Action<Listener>() {
        @Override
        public void run(Listener listener) {
            listener.onRyloConnected(ryloBluetoothDevice);
        }
    };

    /**
     * Scan results are posted to the handler before devicesFound is touched. A device is reported
     * only when its advertised service UUID list contains the Rylo service, and only the first
     * time this scan sees it; a record that fails to parse yields null and is skipped.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    logger.d("found Rylo BLE interface: " + device +
                            " with RSSI=" + rssi);

                    List<UUID> parsedName = getServiceUuidFromScanRecord(scanRecord);

                    if (parsedName != null && parsedName.contains(RYLO_GATT_SERVICE_UUID)
                            && devicesFound.add(device)) {
                        callListeners(getDiscoveredAction(device));
                    }
                }
            });
        }
    };

    /**
     * These are the advertising data types for partial and complete lists of 16-, 32- and 128-bit
     * service UUIDs; the parser skips any other type.
     */
    private final static int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private final static int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private final static int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private final static int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private final static int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private final static int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;

    private final static int UUID_BYTES_16_BIT = 2;
    private final static int UUID_BYTES_32_BIT = 4;
    private final static int UUID_BYTES_128_BIT = 16;

    /**
     * Walks the advertising record field by field and collects the UUIDs from service UUID fields.
     * Example: bytes 03 03 0D 18 00 give length 3 and type 3, so one 2-byte UUID is read at offset
     * 2; i then moves to 4, and the zero length there ends the walk. Any exception, such as an
     * index past the end of a truncated record, makes the whole result null.
     */
    private List<UUID> getServiceUuidFromScanRecord(byte[] scanRecord) {
        // Parsing pattern
        // [Length][Data Type][Data]...
        // Length is 1 byte for number of bytes in [Data Type] and [Data]
        // Data Type is 1 byte - One of the above DATA_TYPE_ values
        // Data is 0 to many bytes.
        // Pattern repeats after [Data] until all bytes are consumed.
        if (scanRecord == null) {
            return null;
        }

        List<UUID> uuids = new ArrayList<>();
        int i = 0;
        try {
            while (i < scanRecord.length) {
                // Next field is a one-byte length. If it is 0 assume we are done
                int length = scanRecord[i++] & 0xFF;
                if (length == 0) {
                    return uuids;
                }
                // Next is one byte of data type
                int dataType = scanRecord[i++] & 0xFF;

                switch (dataType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                        parseServiceUuid(scanRecord, i, length - 1, UUID_BYTES_16_BIT, uuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                        parseServiceUuid(scanRecord, i, length - 1, UUID_BYTES_32_BIT, uuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                        parseServiceUuid(scanRecord, i, length - 1, UUID_BYTES_128_BIT, uuids);
                        break;
                    default:
                        break;
                }
                // Skip length - 1 because the data type field is already consumed
                i += length - 1;
            }
        } catch (Exception e) {
            return null;
        }
        return uuids;
    }

    /**
     * Copies length bytes from start and throws if the range runs past the array;
     * getServiceUuidFromScanRecord catches that.
     */
    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    /**
     * Splits a field's data into consecutive UUIDs of uuidLength bytes, so 4 data bytes at 2 bytes
     * each give two UUIDs. The returned value is the offset just after the last UUID read.
     */
    private int parseServiceUuid(byte[] scanRecord, int currentPosition, int dataLength,
                                 int uuidLength, List<UUID> serviceUuids) {
        while (dataLength > 0) {
            byte[] uuidBytes = extractBytes(scanRecord, currentPosition, uuidLength);
            serviceUuids.add(parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPosition += uuidLength;
        }
        return currentPosition;
    }

    private final static UUID BASE_UUID =
            UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private UUID parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != UUID_BYTES_16_BIT && length != UUID_BYTES_32_BIT &&
                length != UUID_BYTES_128_BIT) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }
        // Construct a 128 bit UUID.
        if (length == UUID_BYTES_128_BIT) {
            // 128-bit UUIDs are stored least significant byte first, so reading little-endian
            // longs puts bytes 8-15 in the high half and bytes 0-7 in the low half.
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long msb = buf.getLong(8);
            long lsb = buf.getLong(0);
            return new UUID(msb, lsb);
        }
        // For 16 bit and 32 bit UUID we need to convert them to 128 bit value.
        // 128_bit_value = uuid * 2^96 + BASE_UUID
        long shortUuid;
        // 16- and 32-bit values are little-endian too: bytes 0D 18 give 0x180D.
        if (length == UUID_BYTES_16_BIT) {
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
        } else {
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
            shortUuid += (uuidBytes[2] & 0xFF) << 16;
            shortUuid += (uuidBytes[3] & 0xFF) << 24;
        }
        // Shifting by 32 puts the short value in the top 32 bits of the high half; for 0x180D the
        // result is 0000180d-0000-1000-8000-00805f9b34fb.
        long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
        long lsb = BASE_UUID.getLeastSignificantBits();
        return new UUID(msb, lsb);
    }

    private void setDisabledState() {
        logger.w("device does not support Bluetooth LE, disabling interactor");
        bluetoothAdapter = null;
        currentState = State.DISABLED;
        callListeners(onDisabledAction);
    }

    private void setBluetoothOffState() {
        currentState = State.BLUETOOTH_OFF;
        callListeners(onBluetoothOffAction);
    }

    private void setReadyState() {
        currentState = State.READY;
        callListeners(onReadyAction);
    }

    private void setScanningState() {
        currentState = State.SCANNING;
        callListeners(onScanningAction);
    }

    /**
     * The device is stored before listeners run because onConnectingAction reads it; with
     * autoConnect false, connectGatt attempts a direct connection at once.
     */
    private void setConnectingState(BluetoothDevice ryloBluetoothDevice) {
        this.ryloBluetoothDevice = ryloBluetoothDevice;
        ryloGattServer = ryloBluetoothDevice.connectGatt(context, false, gattCallback);
        currentState = State.CONNECTING;
        callListeners(onConnectingAction);
    }

    /**
     * Only a CONNECTING or CONNECTED link counts as lost; after disconnectFromDevice the state is
     * READY, so repeated loss callbacks produce a single onRyloDisconnected.
     */
    private void handleLinkLost() {
        if (currentState != State.CONNECTING && currentState != State.CONNECTED) {
            return;
        }
        disconnectFromDevice();
        callListeners(new Action<Listener>() {
            @Override
            public void run(Listener listener) {
                listener.onRyloDisconnected();
            }
        });
    }

    /**
     * Takes the handle from the callback; onServicesDiscovered fills in the characteristics only
     * later.
     */
    private void setConnectedState(BluetoothGatt ryloGattServer) {
        logger.i("successfully connected to Rylo");
        this.ryloGattServer = ryloGattServer;
        currentState = State.CONNECTED;
        callListeners(onConnectedAction);
    }

    private final Runnable cancelScanRunnable = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    /**
     * Connection, discovery and notification callbacks are posted to the handler before they touch
     * state; read and write results only log, on the callback thread.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        switch (newState) {
                            case BluetoothProfile.STATE_DISCONNECTED:
                                logger.i("disconnected from Rylo");
                                handleLinkLost();
                                break;
                            case BluetoothProfile.STATE_CONNECTING:
                                logger.i("still connecting...");
                                break;
                            case BluetoothProfile.STATE_CONNECTED:
                                setConnectedState(gatt);
                                // Discovery starts right after the switch to CONNECTED, and its
                                // result arrives in onServicesDiscovered.
                                boolean beginDiscovery = ryloGattServer.discoverServices();
                                logger.v("isDiscoveringServices? " + beginDiscovery);
                                break;
                            case BluetoothProfile.STATE_DISCONNECTING:
                                logger.i("disconnecting from Rylo GATT server...");
                                break;
                            default:
                                break;
                        }
                    } else {
                        // A non-success status means the link is lost; the handle is closed.
                        logger.w("onConnectionStateChange: failed to change state, status code=" +
                                status);
                        handleLinkLost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The callback's handle replaces the stored one before
                        // initializeCharacteristics uses it.
                        ryloGattServer = gatt;
                        initializeCharacteristics();
                    } else {
                        logger.w("could not discover services, status=" + status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.v("successfully read from characteristic " + characteristic.getUuid());
            } else {
                logger.w("could not read from characteristic" + characteristic.getUuid() +
                        "; error status=" + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.v("successfully wrote to characteristic " + characteristic.getUuid());
            } else {
                logger.w("could not write to characteristic" + characteristic.getUuid() +
                "; error status=" + status);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // The value is read on the callback thread before posting, and only changes on the
            // read characteristic are decoded.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (RYLO_GATT_READ_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        bluetoothPacketHelper.decodeData(value);
                    }
                }
            });
        }

    };
}
