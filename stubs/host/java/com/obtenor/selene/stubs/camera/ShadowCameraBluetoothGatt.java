// Stand-in for the phone's GATT client stack (no Bluetooth radio on the host), for a connection
// to the stand-in camera's BLE face (CameraBleFace): service discovery, notification enabling,
// characteristic writes and RSSI reads go to the camera, and their callbacks arrive from the radio
// thread, as Android delivers them from its Bluetooth thread, after the call has returned.
package com.obtenor.selene.stubs.camera;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowCameraBluetoothGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt realGatt;
    volatile CameraBleFace face;

    @Override
    @Implementation
    protected boolean discoverServices() {
        final CameraBleFace camera = face;
        if (camera == null) {
            return false;
        }
        camera.callBack(Thread.currentThread(),
                () -> getGattCallback().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /**
     * Unlike Android, which returns no services until discovery has completed, this stub lists the
     * camera's service as soon as connectGatt has attached the camera, before discoverServices is
     * called.
     */
    @Override
    @Implementation
    protected List<BluetoothGattService> getServices() {
        final CameraBleFace camera = face;
        return camera == null ? Collections.emptyList() : Collections.singletonList(camera.service());
    }

    @Override
    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        final CameraBleFace camera = face;
        return camera != null && camera.service().getUuid().equals(uuid) ? camera.service() : null;
    }

    /**
     * Both arguments are ignored here, and only the presence of a camera matters; notifications
     * follow the client-configuration descriptor written through writeDescriptor.
     */
    @Override
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return face != null;
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        final CameraBleFace camera = face;
        if (camera == null) {
            return false;
        }
        camera.onDescriptorWritten(descriptor);
        camera.callBack(Thread.currentThread(),
                () -> getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /**
     * Unlike Android, a characteristic that has only PROPERTY_WRITE_NO_RESPONSE is refused, and a
     * write is not refused while another operation still awaits its callback.
     */
    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        final CameraBleFace camera = face;
        if (camera == null || characteristic.getValue() == null
                || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            return false;
        }
        camera.fromPhone(characteristic.getValue());
        camera.callBack(Thread.currentThread(),
                () -> getGattCallback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected boolean readRemoteRssi() {
        final CameraBleFace camera = face;
        if (camera == null) {
            return false;
        }
        final int rssi = camera.rssi();
        camera.callBack(Thread.currentThread(),
                () -> getGattCallback().onReadRemoteRssi(realGatt, rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected void close() {
        final CameraBleFace camera = face;
        face = null;
        if (camera != null) {
            camera.disconnected(realGatt);
        }
        super.close();
    }
}
