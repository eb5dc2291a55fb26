package com.obtenor.androidcommons.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * A UsbRequest whose queue() returns false instead of throwing when initialize() failed, e.g.
 * because the device was detached, so the reader sees a refused queue and stops.
 */
public class SafeUsbRequest extends UsbRequest {
    private boolean initialized;

    @Override
    public boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        initialized = super.initialize(connection, endpoint);
        return initialized;
    }

    @Override
    public boolean queue(ByteBuffer buffer, int length) {
        return initialized && super.queue(buffer, length);
    }
}
