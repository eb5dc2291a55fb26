/*
 * Routes Android USB and Bluetooth events to the single current RyloDevice, which lives in
 * RyloDevice's static state. USB devices are filtered by vendor and product id when they attach. A
 * device is then connected at once if permission is already held; otherwise requestPermission is
 * called, and the reply broadcast comes back through onUsbPermissions. USB device connections are
 * built in tasks handed to the class's dispatch queue, while accessories and Bluetooth devices are
 * set up on the caller's thread. Each successful path wraps the connection in an accessory object,
 * builds a RyloDevice around it and installs it with setCurrentDevice, while detach events and the
 * Bluetooth helpers forward to RyloDevice's disconnect and blacklist methods.
 */
package com.obtenor.androidcommons.api;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.NotificationCenter;

import java.util.Objects;

public class RyloUsbManager {
    private static final int RYLO_VENDOR_ID = 0x2E74;
    private static final int RYLO_M1_PRODUCT_ID = 0x1;
    private final static Logger logger = new Logger(RyloUsbManager.class);
    /**
     * Queue that setUpUsbConnection hands its work to through dispatchAsync; one instance is
     * shared by every call of this class.
     */
    private static final DispatchQueue dispatchQueue = new DispatchQueue("RyloUsbManager");

    /**
     * The instanceof test also skips an intent with no device extra, since null is never an
     * instance; the vendor and product filter happens later in initializeDevice.
     */
    public static void onUsbDeviceAttached(Context context, Intent intent) {
        Parcelable device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device instanceof UsbDevice) {
            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            initializeDevice(context, (UsbDevice)device, usbManager);
        }
    }

    /**
     * Vendor and product filtering is left to disconnect, so unrelated USB devices detaching are
     * ignored there.
     */
    public static void onUsbDeviceDetached(Intent intent) {
        Parcelable device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device instanceof UsbDevice) {
            disconnect((UsbDevice)device);
        }
    }

    /**
     * Handles the reply to a permission request. The device extra is tried first, and the same
     * intent is read as an accessory reply only when that extra is absent or not a UsbDevice. A
     * missing grant flag defaults to false, so nothing is set up and the current device stays as
     * it was.
     */
    public static void onUsbPermissions(Context context, Intent intent) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        Parcelable device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device instanceof UsbDevice) {
            boolean permitted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (permitted) {
                setUpUsbConnection(context, (UsbDevice)device, usbManager);
            }
        } else {
            // handle accessory here
            Parcelable accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            // The accessory branch reads EXTRA_PERMISSION_GRANTED and sets up the accessory only
            // when permission was granted.
            if (accessory instanceof UsbAccessory) {
                boolean permitted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permitted) {
                    setupAccessory(context, (UsbAccessory)accessory, usbManager);
                }
            }
        }
    }

    /**
     * Only a device matching both constants goes further; for example, a device with the right
     * vendor id but product id 2 returns at the second check with no permission request. When
     * permission is already held, the connection is set up directly and the PendingIntent built
     * here goes unused.
     */
    public static void initializeDevice(final Context context, final UsbDevice device, UsbManager usbManager) {
        if (device.getVendorId() != RYLO_VENDOR_ID) {
            return;
        }
        if (device.getProductId() != RYLO_M1_PRODUCT_ID) {
            return;
        }

        Intent intent = new Intent("com.obtenor.USB_PERMISSION");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        if (usbManager.hasPermission(device)) {
            setUpUsbConnection(context, device, usbManager);
        } else {
            usbManager.requestPermission(device, pendingIntent);
        }
    }

    /**
     * Each comparison helper returns false for a null current device or one backed by a different
     * accessory kind, so callers go on to build a new connection in those cases.
     */
    protected static boolean isUSBDeviceSameAsRyloDevice(RyloDevice ryloDevice, UsbDevice usbDevice) {
        if (ryloDevice != null && ryloDevice.accessory instanceof RyloUsbAccessory) {
            return Objects.equals(usbDevice, ((RyloUsbAccessory)ryloDevice.accessory).device);
        }
        return false;
    }

    protected static boolean isUSBAccessorySameAsRyloDevice(RyloDevice ryloDevice, UsbAccessory usbAccessory) {
        if (ryloDevice != null && ryloDevice.accessory instanceof RyloAOAccessory) {
            return Objects.equals(usbAccessory, ((RyloAOAccessory)ryloDevice.accessory).accessory);
        }
        return false;
    }

    protected static boolean isBluetoothAccessorySameAsRyloDevice(RyloDevice ryloDevice, RyloBluetoothAccessory bluetoothAccessory) {
        // Bluetooth matching is decided by the BLE type reported by getType, and the stored
        // accessory is then cast to RyloBluetoothAccessory for the comparison.
        if (ryloDevice != null && ryloDevice.getType() == RyloAccessory.AccessoryType.BLE) {
            return Objects.equals(bluetoothAccessory, (RyloBluetoothAccessory)ryloDevice.accessory);
        }
        return false;
    }

    private static void setUpUsbConnection(final Context context, final UsbDevice device, final UsbManager usbManager) {
        dispatchQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                // The check runs inside the queued task, so a device that became current while the
                // task waited is not opened a second time.
                RyloDevice currentDevice = RyloDevice.getCurrentDevice();
                if (isUSBDeviceSameAsRyloDevice(currentDevice, device)) {
                    return;
                }

                // find the first interface with a bulk endpoint, plus the first bulk IN and OUT endpoints
                int interfaceCount = device.getInterfaceCount();
                UsbInterface usbInterface = null;
                UsbEndpoint usbInEndpoint = null;
                UsbEndpoint usbOutEndpoint = null;
                for (int i = 0; i < interfaceCount; i++) {
                    // The completeness check sits at the top of the outer loop, so the interface
                    // that completes the set is still scanned to its end, but later interfaces are
                    // skipped. The kept interface is the first one with any bulk endpoint, and the
                    // IN and OUT endpoints may come from later interfaces.
                    if (usbInterface != null && usbInEndpoint != null && usbOutEndpoint != null) {
                        break;
                    }
                    UsbInterface anInterface = device.getInterface(i);
                    int endpointCount = anInterface.getEndpointCount();
                    for (int j = 0; j < endpointCount; j++) {
                        UsbEndpoint usbEndpoint = anInterface.getEndpoint(j);
                        // Interrupt, isochronous and control endpoints are passed over; direction
                        // is compared only for bulk ones.
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (usbInterface == null) {
                                usbInterface = anInterface;
                            }
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                if (usbInEndpoint == null) {
                                    usbInEndpoint = usbEndpoint;
                                }
                            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                if (usbOutEndpoint == null) {
                                    usbOutEndpoint = usbEndpoint;
                                }
                            }
                        }
                    }
                }

                // A device lacking any of the three is left unopened, with no log line.
                if (usbInterface == null || usbInEndpoint == null || usbOutEndpoint == null) {
                    return;
                }

                UsbDeviceConnection usbDeviceConnection = null;
                // A thrown IllegalArgumentException and a null return are both treated as the
                // camera having gone away, and the task ends without touching the current device.
                try {
                    usbDeviceConnection = usbManager.openDevice(device);
                } catch (IllegalArgumentException e) {
                    logger.i("Camera disconnected", e);
                    return;
                }

                if (usbDeviceConnection == null) {
                    logger.i("Camera disconnected");
                    return;
                }
                // Passing true forces the claim by detaching any kernel driver bound to the
                // interface. On failure, the interface is released and the connection closed
                // before returning, so no open connection is left behind.
                if (usbDeviceConnection.claimInterface(usbInterface, true) == false) {
                    usbDeviceConnection.releaseInterface(usbInterface);
                    usbDeviceConnection.close();
                    return;
                }

                // The open connection and both endpoints pass to the new RyloUsbAccessory. It is
                // installed as current before RyloAPI.sendDoNotChargeRyloMessage is called.
                RyloUsbAccessory usbAccessory = new RyloUsbAccessory(device, usbDeviceConnection, usbInEndpoint, usbOutEndpoint);
                RyloDevice ryloDevice = new RyloDevice(usbAccessory);
                RyloDevice.setCurrentDevice(context, ryloDevice);
                RyloAPI.sendDoNotChargeRyloMessage();
            }
        });
    }

    /**
     * Follows the same permission flow as initializeDevice, but with no vendor or product filter,
     * so every attached accessory is passed on.
     */
    public static void initializeAccessory(Context context, UsbAccessory accessory, UsbManager usbManager) {
        Intent intent = new Intent("com.obtenor.USB_PERMISSION");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        if (usbManager.hasPermission(accessory)) {
            setupAccessory(context, accessory, usbManager);
        } else {
            usbManager.requestPermission(accessory, pendingIntent);
        }
    }

    /**
     * Runs on the calling thread rather than the dispatch queue. A null descriptor from
     * openAccessory returns early with the current device unchanged; otherwise the descriptor is
     * handed to the new RyloAOAccessory.
     */
    public static void setupAccessory(Context context, UsbAccessory accessory, UsbManager usbManager) {
        RyloDevice currentDevice = RyloDevice.getCurrentDevice();
        if (isUSBAccessorySameAsRyloDevice(currentDevice, accessory)) {
            return;
        }

        ParcelFileDescriptor descriptor = usbManager.openAccessory(accessory);
        if (descriptor == null) {
            return;
        }

        RyloAOAccessory aoAccessory = new RyloAOAccessory(accessory, descriptor);
        RyloDevice ryloDevice = new RyloDevice(aoAccessory);
        RyloDevice.setCurrentDevice(context, ryloDevice);
    }

    /**
     * Unlike the USB paths, there is no same-device check here, and setCurrentDevice receives a
     * null Context.
     */
    public static void setNewBluetoothDevice(@NonNull RyloBluetoothAccessory bluetoothAccessory) {
        RyloDevice ryloDevice = new RyloDevice(bluetoothAccessory);
        RyloDevice.setCurrentDevice(null, ryloDevice);
    }

    /**
     * Updates from any accessory other than the current BLE one are dropped. Matching ones are
     * posted with null as the second argument and the strength as the third.
     */
    public static void notifyNewBluetoothStrength(@NonNull RyloBluetoothAccessory bluetoothAccessory,
                                                  @NonNull RyloBluetoothAccessory.BluetoothStrength bluetoothStrength) {
        RyloDevice currentDevice = RyloDevice.getCurrentDevice();
        if (isBluetoothAccessorySameAsRyloDevice(currentDevice, bluetoothAccessory)) {
            NotificationCenter.defaultCenter.postNotification(
                    "RyloDevice.BluetoothStrengthNotification", null, bluetoothStrength);
        }
    }

    /**
     * Does nothing when there is no current device or when it is not backed by a
     * RyloBluetoothAccessory.
     */
    public static void disconnectCurrentBLEDevice() {
        RyloDevice current = RyloDevice.getCurrentDevice();
        if (current != null && current.accessory instanceof RyloBluetoothAccessory) {
            RyloDevice.disconnect(((RyloBluetoothAccessory)current.accessory));
        }
    }

    public static void addBluetoothDeviceToBlacklist(BluetoothDevice bluetoothDevice) {
        RyloDevice.addBluetoothDeviceToBlacklist(bluetoothDevice);
    }

    public static void clearBluetoothDeviceBlacklist() {
        RyloDevice.clearBluetoothDeviceBlacklist();
    }

    /**
     * Applies the same vendor and product filter as initializeDevice before calling
     * RyloDevice.disconnect, so detaching unrelated USB hardware leaves the current device alone.
     */
    public static void disconnect(UsbDevice device) {
        if (device.getVendorId() != RYLO_VENDOR_ID) {
            return;
        }
        if (device.getProductId() != RYLO_M1_PRODUCT_ID) {
            return;
        }

        RyloDevice.disconnect(device);
    }

    /**
     * Entry point for accessory attach; unlike onUsbDeviceAttached, no id filter is applied
     * anywhere on this path.
     */
    public static void onAccessoryAttached(Context context, Intent intent) {
        Parcelable accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        if (accessory instanceof UsbAccessory) {
            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            initializeAccessory(context, (UsbAccessory)accessory, usbManager);
        }
    }

    /**
     * Every detached UsbAccessory reaches RyloDevice.disconnect, without the id check used for
     * UsbDevice.
     */
    public static void onAccessoryDetached(Intent intent) {
        Parcelable accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        if (accessory instanceof UsbAccessory) {
            RyloDevice.disconnect((UsbAccessory)accessory);
        }
    }
}
