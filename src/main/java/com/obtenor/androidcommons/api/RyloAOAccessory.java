/*
 * Wraps a USB accessory's file descriptor as a RyloAccessory. Outgoing bytes are written on a
 * dispatch queue, and incoming bytes are read by a dedicated thread that passes each read to the
 * inherited data handler. The constructor opens both streams on the same descriptor but starts
 * nothing; the base class's setDataHandler stores the handler and then calls start, which launches
 * the reader. close marks the accessory disconnected, closes the streams and the descriptor, and
 * then tells the reader to stop.
 */
package com.obtenor.androidcommons.api;

import android.hardware.usb.UsbAccessory;
import android.os.ParcelFileDescriptor;

import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.IOUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RyloAOAccessory extends RyloAccessory {
    protected final UsbAccessory accessory;
    private final ParcelFileDescriptor fileDescriptor;
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;
    private final UsbReceivingThread currentReceivingThread;
    private final DispatchQueue sendQueue;
    private volatile boolean closed;


    public RyloAOAccessory(final UsbAccessory accessory, final ParcelFileDescriptor fileDescriptor) {
        this.accessory = accessory;
        this.fileDescriptor = fileDescriptor;

        inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());

        currentReceivingThread = new UsbReceivingThread();
        currentReceivingThread.setName("com.obtenor.usb.in");

        // Writes run on this queue, not on the caller's thread, so writeData returns without
        // waiting for the USB write.
        sendQueue = new DispatchQueue("com.obtenor.usb.out");
    }

    @Override
    public void writeData(final byte[] data) {
        sendQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed write is only printed: the caller gets no signal and those bytes
                    // are not retried.
                    outputStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Once close has run, this reports false even though the descriptor reference is still
        // held.
        return fileDescriptor != null && !closed;
    }

    @Override
    public void close() {
        closed = true;
        IOUtils.close(outputStream);
        IOUtils.close(inputStream);
        IOUtils.close(fileDescriptor);

        // The reader checks its flag only between reads, so it stops after its current read
        // returns or throws.
        currentReceivingThread.stopReceiving();
    }

    @Override
    protected void start(final DataHandler dataHandler) {
        // running becomes true only inside run(), so this guards a call made after the thread has
        // begun looping.
        if (!currentReceivingThread.running) {
            currentReceivingThread.start();
        }
    }

    @Override
    protected String serialNumber() {
        return accessory.getSerial();
    }

    @Override
    protected AccessoryType getDeviceType() {
        return AccessoryType.USB;
    }

    private class UsbReceivingThread extends Thread {

        private static final int BUFFER_SIZE = 1024 * 32;
        private volatile boolean running;
        private final byte[] input = new byte[BUFFER_SIZE];

        UsbReceivingThread() {
        }

        @Override
        public void run() {
            running = true;

            while (running) {

                if (!running) {
                    return;
                }

                try {
                    // Blocks until the accessory sends data; each call returns at most BUFFER_SIZE
                    // (32768) bytes.
                    final int length = inputStream.read(input);

                    // -1 means stream ended
                    if (length >= 0) {
                        // copy the bytes read into a fresh buffer
                        final ByteBuffer buffer = ByteBuffer.allocate(length);
                        // For example, a 100-byte read yields a 100-byte buffer, so the shared
                        // input array can be reused on the next read.
                        buffer.put(input, 0, length);

                        // dataHandler is the inherited field, which setDataHandler assigns before
                        // it calls start; no completion listener is attached.
                        dataHandler.onDataReceived(new DataHandlerBufferWrapper(buffer, null));
                    } else {
                        stopReceiving();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any read failure ends the loop; the thread is not restarted here.
                    stopReceiving();
                }
            }
        }

        void stopReceiving() {
            running = false;
        }
    }
}
