/*
 * Tracks one active device link, keeps other connected links as backups, and matches protobuf
 * requests to their replies by sequence id. Outgoing messages take an id from
 * getNextMessageBuilder. The current device writes them on its processing queue after registering
 * the handler under that id. Incoming bytes from the accessory are appended on the same queue to
 * an accumulator and split into length-delimited messages. Each message goes either to the
 * matching handler or, for device notifications, to the notification center on the main thread.
 * Connection state, listeners, backups and the blacklist are static and shared, while each
 * instance's handler table and accumulator are used after construction only on its processing
 * queue.
 */
package com.obtenor.androidcommons.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtenor.androidcommons.error.RyloError;
import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.NotificationCenter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

public class RyloDevice {

  public static final String EventNotificationName = "RyloDevice.EventNotificationName";
  public static final String BluetoothStrengthNotificationName =
      "RyloDevice.BluetoothStrengthNotification";
  public static final int API_VERSION = 1;

  private static final Logger logger = new Logger(RyloDevice.class);

  /**
   * Last sequence id handed out; it is pre-incremented, so the first message after start or after
   * a disconnect gets id 1.
   */
  private static int sequence = 0;

  private static RyloDevice currentDevice;

  /**
   * Backups with a higher type value come first; within one type, the accessory created earliest
   * comes first, and disconnectCurrentDevice promotes in this order. Two devices of one type with
   * equal creation times compare as equal, so the set keeps only the first of them.
   */
  private static SortedSet<RyloDevice> backupDevices = new TreeSet<>(new Comparator<RyloDevice>() {
    @Override
    public int compare(RyloDevice o1, RyloDevice o2) {
      if (o1.getType() == o2.getType()) {
        return o1.getAccessory().getCreationTime().compareTo(o2.getAccessory().getCreationTime());
      } else {
        return Integer.compare(o1.getType().value, o2.getType().value) * -1;
      }
    }
  });

  private final DispatchQueue processingQueue;
  protected final RyloAccessory accessory;
  /**
   * Pending reply handlers keyed by message sequence id.
   */
  private final SparseArray<MessageHandler> handlers;
  /**
   * Listeners are held weakly, so one that nothing else references can be collected and is then
   * skipped when notifying.
   */
  private final static List<WeakReference<Listener>> listeners = new ArrayList<>();
  private final static List<WeakReference<LinkResetListener>> linkResetListeners = new ArrayList<>();
  /**
   * Holds received bytes until a whole length-delimited message is present; it stays in write
   * mode, so its position is the count of bytes held.
   */
  private final ByteBuffer inputBuffer;

  private static List<BluetoothDevice> blacklistedDevices = new ArrayList<>();

  /**
   * If a device is already current, the new listener hears of it at once, on the caller's thread
   * rather than the main thread.
   */
  public static final void addListener(Listener listener) {
    listeners.add(new WeakReference<>(listener));
    if (currentDevice != null) {
      listener.onDeviceConnected(currentDevice);
    }
  }

  public static final void addLinkResetListener(LinkResetListener listener) {
    synchronized (linkResetListeners) {
      linkResetListeners.add(new WeakReference<>(listener));
    }
  }

  /**
   * Removes only the first entry whose referent equals the listener; entries whose referent was
   * collected stay in the list.
   */
  public static final void removeListener(Listener listener) {
    Iterator<WeakReference<Listener>> iterator = listeners.iterator();
    WeakReference<Listener> reference = null;
    while (iterator.hasNext()) {
      reference = iterator.next();
      Listener currentListener = reference.get();
      if ((currentListener != null) && currentListener.equals(listener)) {
        break;
      }
      reference = null;
    }
    if (reference != null) {
      listeners.remove(reference);
    }
  }

  /**
   * The list is copied before posting, so listeners added or removed meanwhile don't change this
   * round. When the list was empty and a context is given, the app's launch activity is started
   * instead.
   */
  private static void notifyDeviceConnect(@Nullable final Context context,
                                          final RyloDevice device) {
    final List<WeakReference<Listener>> listenerCopy = new ArrayList<>(listeners);
    DispatchQueue.onMain(new Runnable() {
      @Override
      public void run() {
        for (WeakReference<Listener> listenerRef : listenerCopy) {
          Listener listener = listenerRef.get();
          if (listener != null) {
            listener.onDeviceConnected(device);
          }
        }
        if (listenerCopy.size() == 0 && context != null) {
          Log.i("RyloDevice", "Starting the launch intent");
          context.startActivity(
              context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        }
      }
    });
  }

  /**
   * Listeners are called directly on the caller's thread, not posted to the main thread.
   */
  private static void notifyDisconnect(RyloDevice device) {
    List<WeakReference<Listener>> listenerCopy = new ArrayList<>(listeners);
    for (WeakReference<Listener> listenerReference : listenerCopy) {
      Listener listener = listenerReference.get();
      if (listener != null) {
        listener.onDeviceDisconnectedBackground(device);
      }
    }
  }

  /**
   * Synchronized so concurrent callers never share a sequence id, which is what replies are
   * matched against in handleRyloMessage.
   */
  public static synchronized RyloMessage.Message.Builder getNextMessageBuilder() {
    RyloMessage.Message.Builder builder = RyloMessage.Message.newBuilder();
    builder.setApiVersion(API_VERSION);
    builder.setSequenceId(++sequence);
    return builder;
  }

  /**
   * With no current device or a dropped link, nothing is sent and the handler is called at once on
   * the caller's thread with a null response and an offline error.
   */
  public static void sendMessageWithHandler(RyloMessage.Message message, MessageHandler handler) {
    if (currentDevice != null && currentDevice._isConnected()) {
      currentDevice._sendMessageWithHandler(message, handler);
    } else {
      if (handler != null) {
        handler.onMessageResponse(null, RyloError.deviceOfflineError());
      }
    }
  }

  public static void messageCompleted(RyloMessage.Message message) {
    if (currentDevice != null) {
      currentDevice._messageCompleted(message);
    }
  }

  public static boolean isConnected() {
    if (currentDevice != null) {
      return currentDevice._isConnected();
    }
    return false;
  }

  /**
   * Example: a serial of "AB12" becomes twelve '0' characters followed by AB12; a serial of 16 or
   * more characters keeps its length, with any spaces turned into '0'.
   */
  public static String serialNumber() {
    if (currentDevice != null) {
      // Left-pad the serial number with '0' to 16 characters
      return String.format("%16s", currentDevice._serialNumber()).replace(' ', '0');
    }
    return null;
  }

  public static boolean isRyloDeviceConnected() {
    return currentDevice != null;
  }

  public synchronized static RyloAccessory.AccessoryType getCurrentDeviceType() {
    if (currentDevice == null) return null;
    return currentDevice.getType();
  }

  protected synchronized static RyloDevice getCurrentDevice() {
    return currentDevice;
  }

  /**
   * The current device must be set, since close is called on it without a check; closing also
   * fails all of its pending handlers with an offline error.
   */
  private synchronized static void disconnectCurrentDevice() {
    currentDevice.close();
    notifyDisconnect(currentDevice);

    currentDevice = null;
    sequence = 0;

    // Sets the current device to the backup if there is one
    Iterator<RyloDevice> iterator = backupDevices.iterator();
    // Backups are tried in comparator order. The first still connected is promoted, and every one
    // checked before it is closed and dropped. currentDevice is null here, so setCurrentDevice leaves
    // backupDevices alone and the iterator stays valid; the null context means no launch intent.
    while (iterator.hasNext()) {
      RyloDevice ryloDevice = iterator.next();
      if (ryloDevice._isConnected()) {
        RyloDevice.setCurrentDevice(null, ryloDevice);
        iterator.remove();
        return;
      }
      ryloDevice.close();
      iterator.remove();
    }
  }

  /**
   * A match with the current device may promote a backup; otherwise every matching backup, not
   * just the first, is closed and removed.
   */
  protected synchronized static void disconnect(UsbDevice usbDevice) {
    if (RyloUsbManager.isUSBDeviceSameAsRyloDevice(currentDevice, usbDevice)) {
      disconnectCurrentDevice();
    } else {
      Iterator<RyloDevice> iterator = backupDevices.iterator();
      while (iterator.hasNext()) {
        RyloDevice ryloDevice = iterator.next();
        if (RyloUsbManager.isUSBDeviceSameAsRyloDevice(ryloDevice, usbDevice)) {
          ryloDevice.close();
          iterator.remove();
        }
      }
    }
  }

  /**
   * Same rule as the UsbDevice overload, matched by USB accessory.
   */
  protected synchronized static void disconnect(UsbAccessory usbAccessory) {
    if (RyloUsbManager.isUSBAccessorySameAsRyloDevice(currentDevice, usbAccessory)) {
      disconnectCurrentDevice();
    } else {
      Iterator<RyloDevice> iterator = backupDevices.iterator();
      while (iterator.hasNext()) {
        RyloDevice ryloDevice = iterator.next();
        if (RyloUsbManager.isUSBAccessorySameAsRyloDevice(ryloDevice, usbAccessory)) {
          ryloDevice.close();
          iterator.remove();
        }
      }
    }
  }

  /**
   * Same rule as the UsbDevice overload, matched by Bluetooth accessory.
   */
  protected synchronized static void disconnect(RyloBluetoothAccessory bluetoothAccessory) {
    if (RyloUsbManager.isBluetoothAccessorySameAsRyloDevice(currentDevice, bluetoothAccessory)) {
      disconnectCurrentDevice();
    } else {
      Iterator<RyloDevice> iterator = backupDevices.iterator();
      while (iterator.hasNext()) {
        RyloDevice ryloDevice = iterator.next();
        if (RyloUsbManager.isBluetoothAccessorySameAsRyloDevice(ryloDevice, bluetoothAccessory)) {
          ryloDevice.close();
          iterator.remove();
        }
      }
    }
  }

  /**
   * A plain list, so adding one device twice keeps two entries.
   */
  static synchronized void addBluetoothDeviceToBlacklist(BluetoothDevice device) {
    blacklistedDevices.add(device);
  }

  static synchronized void clearBluetoothDeviceBlacklist() {
    blacklistedDevices.clear();
  }

  /**
   * Linear scan using equals on the given device, which therefore must not be null.
   */
  public synchronized static boolean isBluetoothDeviceInBlacklist(BluetoothDevice device) {
    for (BluetoothDevice blacklistedDevice : blacklistedDevices) {
      if (device.equals(blacklistedDevice)) {
        logger.d(device + " is in blacklist");
        return true;
      }
    }
    return false;
  }

  /**
   * The parameter shadows the static field, so the field is always written as
   * RyloDevice.currentDevice here.
   */
  protected synchronized static void setCurrentDevice(@Nullable Context context,
                                                      @NonNull RyloDevice currentDevice) {
    // Setting the device that is already current does nothing, so listeners aren't told twice and
    // no time message is resent.
    if (RyloDevice.currentDevice != null && RyloDevice.currentDevice.equals(currentDevice)) return;

    // Store the backup device if there is already one connected
    if (RyloDevice.currentDevice != null
        && RyloDevice.currentDevice.accessory.getDeviceType().value >
        currentDevice.accessory.getDeviceType().value) {
      // A newcomer with a lower type value only becomes a backup, and no listener hears of it.
      backupDevices.add(currentDevice);
      return;
    } else if (RyloDevice.currentDevice != null) {
      // With an equal or higher type value the newcomer wins and the old device is parked; of two
      // devices of one type, the later one becomes current.
      backupDevices.add(RyloDevice.currentDevice);
    }

    RyloDevice.currentDevice = currentDevice;
    // Must follow the assignment, because updateDeviceTime sends through the static path, which
    // targets whatever device is current at that moment.
    updateDeviceTime();

    notifyDeviceConnect(context, RyloDevice.currentDevice);
  }

  /**
   * Calendar.MONTH counts from 0, so January is sent as 1; DAY_OF_WEEK runs 1 to 7 from Sunday and
   * is shifted to 0 to 6. Epoch seconds are truncated to int.
   */
  private static void updateDeviceTime() {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    final RyloMessage.HostCurrentTime.Builder timeBuilder = RyloMessage.HostCurrentTime.newBuilder();
    timeBuilder.setSecondsUtc((int) (calendar.getTimeInMillis() / 1000));
    timeBuilder.setYear(calendar.get(Calendar.YEAR));
    timeBuilder.setMonth(calendar.get(Calendar.MONTH) + 1);
    timeBuilder.setDay(calendar.get(Calendar.DATE));
    timeBuilder.setDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK) - 1);
    timeBuilder.setHour(calendar.get(Calendar.HOUR_OF_DAY));
    timeBuilder.setMinute(calendar.get(Calendar.MINUTE));
    timeBuilder.setSecond(calendar.get(Calendar.SECOND));
    final RyloMessage.Message.Builder builder = getNextMessageBuilder();
    builder.setHostCurrentTime(timeBuilder);
    final RyloMessage.Message message = builder.build();

    // Any reply, including an error, ends the exchange; for non-GET replies handleRyloMessage
    // completes it too, and the second removal finds nothing.
    RyloDevice.sendMessageWithHandler(message, new RyloDevice.MessageHandler() {
      @Override
      public void onMessageResponse(RyloMessage.Message response, RyloError error) {
        RyloDevice.messageCompleted(message);
      }
    });
  }

  public RyloDevice(RyloAccessory accessory) {
    this.accessory = accessory;
    this.processingQueue = new DispatchQueue("io.rylo.device");
    this.handlers = new SparseArray<>();
    // 3 * 512 * 1024 = 1,572,864 bytes, the most that can be held while waiting for a message to
    // complete.
    this.inputBuffer = ByteBuffer.allocate(3 * 512 * 1024);
    this.inputBuffer.clear();

    accessory.setDataHandler(new RyloAccessory.DataHandler() {
      @Override
      public void onDataReceived(final RyloAccessory.DataHandlerBufferWrapper data) {
        // The wrapper's listener is told only after parsing finishes, because didReceiveData reads
        // from the buffer and its owner may reuse it once notified.
        processingQueue.dispatchAsync(new Runnable() {
          @Override
          public void run() {
            RyloDevice.this.didReceiveData(data.buffer);
            if (data.listener != null) {
              data.listener.onDataHandlerComplete(data);
            }
          }
        });
      }

      @Override
      public void onMessageReceived(final RyloMessage.Message message) {
        // Already-decoded messages skip the accumulator but still pass through processingQueue,
        // keeping them in order with byte input and handler registration.
        processingQueue.dispatchAsync(new Runnable() {
          @Override
          public void run() {
            handleRyloMessage(message);
          }
        });
      }
    });
  }

  public RyloAccessory.AccessoryType getType() {
    return this.accessory.getDeviceType();
  }

  /**
   * The accessory is closed first; pending handlers then get an offline error on the processing
   * queue.
   */
  private void close() {
    this.accessory.close();
    this.notifyWithError(RyloError.deviceOfflineError());
  }

  private boolean _isConnected() {
    return this.accessory.isConnected();
  }

  public RyloAccessory getAccessory() {
    return accessory;
  }

  private String _serialNumber() {
    return this.accessory.serialNumber();
  }

  /**
   * Registering on processingQueue before writing puts the handler in the table before any reply
   * can be parsed on that same queue. If encoding yields null, nothing is written and a registered
   * handler waits until completed or failed.
   */
  private void _sendMessageWithHandler(final RyloMessage.Message message, final MessageHandler handler) {
    processingQueue.dispatchAsync(new Runnable() {
      @Override
      public void run() {
        if (handler != null) {
          RyloDevice.this.handlers.put(message.getSequenceId(), handler);
        }

        byte sendData[] = ProtobufUtils.Companion.getDelimitedByteArray(message);
        if (sendData != null) {
          accessory.writeData(sendData);
        }
      }
    });
  }

  private void _messageCompleted(final RyloMessage.Message message) {
    this.processingQueue.dispatchAsync(new Runnable() {
      @Override
      public void run() {
        RyloDevice.this.handlers.remove(message.getSequenceId());
      }
    });
  }

  /**
   * Returns false only after a link reset, which makes parseAccumulator stop extracting messages.
   */
  private boolean handleRyloMessage(final RyloMessage.Message message) {
    if (message != null) {
      logger.d("Received a message of type: " + message.getBodyCase());

      final int sequenceId = message.getSequenceId();
      // Notifications are not replies: they go to the notification center on the main thread with
      // this device as sender, without a handler lookup.
      if (message.getBodyCase() == RyloMessage.Message.BodyCase.DEVICE_NOTIFICATION) {
        DispatchQueue.onMain(new Runnable() {
          @Override
          public void run() {
            NotificationCenter.defaultCenter.postNotification(
                EventNotificationName, RyloDevice.this, message.getDeviceNotification());
          }
        });
      } else {
        MessageHandler handler = handlers.get(sequenceId);

        RyloMessage.ErrorResponse error = null;
        if (message.getBodyCase() == RyloMessage.Message.BodyCase.ERROR_RESPONSE) {
          error = message.getErrorResponse();
          if (error.getErrorCode() == RyloMessage.ErrorCode.LINK_RESET) {
            // Notify the listeners and attempt to reset the link
            inputBuffer.clear();
            List<WeakReference<LinkResetListener>> linkResetListenerCopy;
            synchronized (linkResetListeners) {
              linkResetListenerCopy = new ArrayList<>(linkResetListeners);
            }
            for (WeakReference<LinkResetListener> linkResetListenerWeakReference : linkResetListenerCopy) {
              LinkResetListener listener = linkResetListenerWeakReference.get();
              if (listener != null) {
                // Listeners get the static current device, which may not be this instance.
                listener.onLinkReset(RyloDevice.currentDevice);
              }
            }

            // Every pending handler, including the one for this id, fails with the reset error.
            this.notifyWithError(RyloError.errorWithResponse(error));
            return false;
          }
        }

        // A reply whose id has no registered handler is dropped.
        if (handler != null) {
          if (error != null) {
            handler.onMessageResponse(null, RyloError.errorWithResponse(error));
          } else {
            handler.onMessageResponse(message, null);
          }

          // GET_RESPONSE keeps its handler so later replies with the same id still reach it, and
          // the caller ends it with messageCompleted. Other replies are completed through the
          // static messageCompleted, which removes the entry on the current device's queue.
          if (message.getBodyCase() != RyloMessage.Message.BodyCase.GET_RESPONSE) {
            messageCompleted(message);
          }
        }
      }
    }
    return true;
  }

  private void didReceiveData(ByteBuffer input) {
    // The buffer arrives as written, so flip exposes its filled part. Only as many bytes as the
    // accumulator has free are copied first, and parsing may free space for the rest. Example:
    // with 1,000 bytes free and 1,500 received, 1,000 are copied and parsed; if at least 500 are
    // then free the other 500 follow, otherwise the accumulator is emptied, they are discarded and
    // pending handlers fail with a link reset error.
    input.flip();

    int sizeToCopy = Math.min(inputBuffer.remaining(), input.remaining());
    int bytesDropped = input.remaining() - sizeToCopy;

    parseBytes(input, sizeToCopy);

    if (bytesDropped > 0) {
      if (inputBuffer.remaining() < bytesDropped) {
        inputBuffer.clear();
        this.notifyWithError(RyloError.linkResetError());
      } else {
        parseBytes(input, bytesDropped);
      }
    }
  }

  private void parseBytes(ByteBuffer input, int length) {
    // Narrowing the limit makes put copy exactly length bytes and move the input past them; after
    // the second call the limit is back at its original end.
    input.limit(input.position() + length);

    inputBuffer.put(input);

    boolean shouldContinue;
    // Extracts messages until none is complete or a link reset stops the loop.
    do {
      shouldContinue = parseAccumulator();
    } while(shouldContinue);
  }

  private boolean parseAccumulator() {
    int availableBytes = inputBuffer.position();
    // At least 4 bytes must be held, so a complete message shorter than that waits for more data.
    if (availableBytes < 4) return false;

    try {
      ByteArrayInputStream inputStream = new ByteArrayInputStream(
          inputBuffer.array(), 0, availableBytes);

      int messageLength = CodedInputStream.newInstance(inputStream).readRawVarint32();

      // Only the payload length is compared; if prefix plus payload is still incomplete,
      // parseDelimitedFrom throws below and the bytes stay for the next read.
      if (messageLength > availableBytes) {
        // Truncation will mess things up, bail out.
        return false;
      }

      // The CodedInputStream may have read ahead from the stream, so it is rewound to offset 0 and
      // the length prefix is parsed again.
      inputStream.reset();

      RyloMessage.Message message = RyloMessage.Message.parseDelimitedFrom(inputStream);
      if (message != null) {
        // Example: with 300 bytes held, a message with a 2-byte prefix and a 200-byte payload
        // leaves 98 unread, so consumed is 202.
        int consumed = availableBytes - inputStream.available();

        inputBuffer.position(consumed);
        // The accumulator's limit is its capacity, so compact moves everything from 202 to the end
        // and leaves position at capacity minus 202; setting it to 98 marks exactly the leftover
        // bytes as held.
        inputBuffer.compact();
        inputBuffer.position(availableBytes - consumed);
        return handleRyloMessage(message);
      }
    } catch (InvalidProtocolBufferException e) {
      // Malformed data stops the loop without consuming anything.
      e.printStackTrace();
    } catch (IOException e) {
      // No message.
    }

    return false;
  }

  private void notifyWithError(final RyloError error) {

    // Queued on processingQueue, so it runs after handler registrations already queued; each
    // pending handler gets the error once with a null response, then the table is emptied.
    processingQueue.dispatchAsync(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < handlers.size(); i++) {
          int key = handlers.keyAt(i);
          MessageHandler handler = handlers.get(key);
          if (handler != null) {
            handler.onMessageResponse(null, error);
          }
        }
        handlers.clear();
      }
    });
  }

  /**
   * Receives either a response with a null error or a null response with an error.
   */
  public interface MessageHandler {
    void onMessageResponse(RyloMessage.Message response, RyloError error);
  }

  public interface Listener {
    void onDeviceConnected(@NonNull RyloDevice device);

    void onDeviceDisconnectedBackground(@NonNull RyloDevice device);
  }

  public interface LinkResetListener {
    void onLinkReset(RyloDevice device);
  }
}
