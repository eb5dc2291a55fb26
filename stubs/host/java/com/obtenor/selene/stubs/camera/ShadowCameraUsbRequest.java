// Stand-in for the kernel side of UsbRequest (no USB bus on the host): queue() hands the read
// buffer to the connection, which fills it from the stand-in camera when requestWait() completes
// it, instead of blocking until the whole buffer is full.
package com.obtenor.selene.stubs.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class ShadowCameraUsbRequest {
    @RealObject
    private UsbRequest realRequest;
    private ShadowCameraUsbDeviceConnection connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        return connection != null && connection.queue(realRequest, buffer, length);
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.remaining());
    }

    @Implementation
    protected void close() {
        connection = null;
    }
}
