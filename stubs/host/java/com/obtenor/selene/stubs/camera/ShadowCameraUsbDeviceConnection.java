// Stand-in for the USB host stack under UsbDeviceConnection (no USB bus on the host): claiming
// the stand-in camera's interface opens a bulk link to it; bulkTransfer sends on the OUT pipe and
// requestWait completes the next queued IN request with what the camera sent, as the kernel does
// (a transfer fills a request up to its length, the rest goes to the next one). Returns null/-1
// once the camera is unplugged.
package com.obtenor.selene.stubs.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowCameraUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private volatile StandInCamera.Link link;
    private final Deque<Queued> queued = new ArrayDeque<>();

    private static final class Queued {
        final UsbRequest request;
        final ByteBuffer buffer;
        final int length;

        Queued(UsbRequest request, ByteBuffer buffer, int length) {
            this.request = request;
            this.buffer = buffer;
            this.length = length;
        }
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        link = StandInCamera.open(intf);
        return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        final StandInCamera.Link current = link;
        return current != null && current.fromHost(buffer, offset, length) ? length : -1;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected UsbRequest requestWait() {
        final StandInCamera.Link current = link;
        final Queued next;
        synchronized (queued) {
            next = queued.poll();
        }
        if (current == null || next == null || current.toHost(next.buffer, next.length) < 0) {
            return null;
        }
        return next.request;
    }

    @Implementation
    @Override
    protected UsbRequest requestWait(long timeout) {
        return requestWait();
    }

    /** An IN request queued by ShadowCameraUsbRequest; false once the camera is gone. */
    boolean queue(UsbRequest request, ByteBuffer buffer, int length) {
        final StandInCamera.Link current = link;
        if (current == null || current.isClosed()) {
            return false;
        }
        synchronized (queued) {
            queued.add(new Queued(request, buffer, length));
        }
        return true;
    }
}
