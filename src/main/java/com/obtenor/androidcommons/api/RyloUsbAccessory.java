/*
 * Carries a device's byte stream over a USB bulk endpoint pair. Writes are split into chunks of at
 * most 16 KiB and sent from sendQueue. A dedicated thread keeps read requests queued from a fixed
 * pool of buffers and passes each filled buffer to the data handler. The buffer returns to the
 * pool only through onDataHandlerComplete, so a slow consumer holds buffers and delays new reads.
 * start launches that thread and waits until it runs, and close stops the loop and closes the
 * connection.
 */
package com.obtenor.androidcommons.api;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import com.obtenor.androidcommons.usb.SafeUsbRequest;
import com.obtenor.androidcommons.util.ByteSize;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.Logger;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class RyloUsbAccessory extends RyloAccessory {

  private final static Logger logger = new Logger(RyloUsbAccessory.class);

  private static final ByteSize USB_BUFFER_SIZE = new ByteSize(64, ByteSize.Unit.KILOBYTES);
  private static final int MAX_USB_FS_BUFFER_SIZE = 16 * 1024;
  private static final int READ_REQUEST_POOL_SIZE = 10;

  protected final UsbDevice device;
  private final UsbReceivingThread usbReceivingThread;
  private final UsbDeviceConnection connection;
  private final UsbEndpoint writeEndpoint;
  private final DispatchQueue sendQueue;

  RyloUsbAccessory(UsbDevice device,
                   UsbDeviceConnection connection,
                   UsbEndpoint readEndpoint,
                   UsbEndpoint writeEndpoint) {
    this.device = device;
    this.connection = connection;
    this.writeEndpoint = writeEndpoint;

    this.sendQueue = new DispatchQueue("com.obtenor.usb.out");

    this.usbReceivingThread = new UsbReceivingThread(connection, readEndpoint);
    this.usbReceivingThread.setName("com.obtenor.usb.in.requests");
  }

  @Override
  public void writeData(final byte[] data) {
    sendQueue.dispatchAsync(new Runnable() {
      @Override
      public void run() {
        int messageLength = data.length;
        int transferredOffset = 0;
        int remainingBytes = messageLength;

        // Data should be transferred in smaller chunks
        int amount = connection.bulkTransfer(
            writeEndpoint, data, Math.min(remainingBytes, MAX_USB_FS_BUFFER_SIZE), 0);
        // The first transfer is made before the loop; if it covered the whole message or failed,
        // nothing more is sent.
        if (amount == messageLength || amount < 0) {
          return;
        }

        while (remainingBytes > 0) {
          transferredOffset += amount;
          remainingBytes -= amount;
          if (remainingBytes <= 0) return;

          int chunkSize = Math.min(remainingBytes, MAX_USB_FS_BUFFER_SIZE);
          amount = connection.bulkTransfer(writeEndpoint, data, transferredOffset, chunkSize, 0);

          if (amount < 0) return;
        }
      }
    });
  }

  @Override
  public boolean isConnected() {
    // Connected means the receive loop is running; close clears that flag.
    return this.usbReceivingThread.isRunning();
  }

  @Override
  public void close() {
    this.usbReceivingThread.stopReceiving();
    // Closing the connection also gives up the claimed interface.
    this.connection.close();
  }

  @Override
  protected void start(DataHandler dataHandler) {
    // Holding lock while starting means run's notifyAll can't happen until wait releases the lock,
    // so the wake-up isn't missed and the call normally returns with the loop running. On a
    // running thread it does nothing.
    synchronized (this.usbReceivingThread.lock) {
      if (!usbReceivingThread.isRunning()) {
        usbReceivingThread.dataHandler = dataHandler;
        usbReceivingThread.start();
        try {
          usbReceivingThread.lock.wait();
        } catch (InterruptedException e) {
          logger.e("I get grumpy when I can't sleep");
        }
      }
    }
  }

  @Override
  protected AccessoryType getDeviceType() {
    return AccessoryType.USB;
  }

  @Override
  protected String serialNumber() {
    return device.getSerialNumber();
  }

  /**
   * Reads from the USB device on its own thread, keeping a fixed pool of read
   * requests queued and recycling their buffers once the data has been handled.
   */
  private static class UsbReceivingThread extends Thread
      implements DataHandlerBufferWrapper.Listener {
    private final static Logger logger = new Logger(UsbReceivingThread.class);

    /**
     * Guards the buffer pool and the start handshake.
     */
    private final Object lock = new Object();
    /**
     * Free buffers; a buffer is out while its request is queued or while the data handler holds
     * it.
     */
    private final Queue<DataHandlerBufferWrapper> buffers = new LinkedList<>();
    private final UsbDeviceConnection connection;
    private final UsbEndpoint readEndpoint;
    private DataHandler dataHandler;
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    UsbReceivingThread(UsbDeviceConnection connection, UsbEndpoint readEndpoint) {
      this.connection = connection;
      this.readEndpoint = readEndpoint;

      // Every buffer is allocated once here and reused for the thread's lifetime.
      for (int i = 0; i < READ_REQUEST_POOL_SIZE; i++) {
        buffers.add(new DataHandlerBufferWrapper(
            ByteBuffer.allocate((int) USB_BUFFER_SIZE.bytes()), UsbReceivingThread.this));
      }
    }

    @Override
    public void run() {
      logger.v("start UsbReceivingThread");

      isRunning.set(true);
      synchronized (this.lock) {
        this.lock.notifyAll();
      }

      // One request per buffer empties the pool, keeping that many reads pending.
      for (int i = 0; i < READ_REQUEST_POOL_SIZE; i++) {
        sendNewReceiveRequest();
      }

      while (isRunning()) {
        // Blocks until some queued request completes; its buffer wrapper travels as the request's
        // client data.
        UsbRequest completedRequest = connection.requestWait();
        if (completedRequest != null) {
          DataHandlerBufferWrapper bufferWrapper =
              (DataHandlerBufferWrapper) completedRequest.getClientData();

          // The buffer now belongs to the handler until it comes back through
          // onDataHandlerComplete.
          dataHandler.onDataReceived(bufferWrapper);
          completedRequest.close();
        } else {
          // A null result ends the loop after this pass.
          stopReceiving();
        }
        // Replaces the completed request, blocking until a buffer is returned if none is free.
        sendNewReceiveRequest();
      }
    }

    public boolean isRunning() {
      return isRunning.get();
    }

    private void sendNewReceiveRequest() {
      final UsbRequest request = new SafeUsbRequest();
      request.initialize(connection, readEndpoint);
      DataHandlerBufferWrapper wrapper = null;
      synchronized (lock) {
        while (buffers.isEmpty()) {
          try {
            lock.wait();
          } catch (InterruptedException e) {
            logger.e(e);
          }
        }
        wrapper = buffers.poll();
      }
      request.setClientData(wrapper);
      // Reads into the buffer's full capacity; if queuing fails, the loop stops.
      if (!request.queue(wrapper.buffer, wrapper.buffer.capacity())) {
        stopReceiving();
      }
    }

    private void stopReceiving() {
      isRunning.set(false);
    }

    @Override
    public void onDataHandlerComplete(DataHandlerBufferWrapper bufferWrapper) {
      // clear resets position and limit so the next read starts at offset 0; notifyAll wakes a
      // sendNewReceiveRequest waiting for a buffer.
      bufferWrapper.buffer.clear();
      synchronized (lock) {
        buffers.add(bufferWrapper);
        lock.notifyAll();
      }
    }
  }
}
