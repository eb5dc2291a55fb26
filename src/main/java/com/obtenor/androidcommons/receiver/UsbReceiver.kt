/*
 * Receives broadcasts for USB device and accessory detach, for the USB permission result and for
 * Bluetooth adapter state changes. On each call, dependencies are first injected through the
 * application's component. USB intents then go to RyloUsbManager, and the Bluetooth on and off
 * states are posted as notifications on the main thread.
 */
package com.obtenor.androidcommons.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.obtenor.androidcommons.MagentaApplication
import com.obtenor.androidcommons.api.RyloUsbManager
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.NotificationCenter

class UsbReceiver : BroadcastReceiver() {

  companion object {

    private val logger: Logger = Logger(UsbReceiver::class.java)
    /**
     * Matched in onReceive to send the permission result to RyloUsbManager.onUsbPermissions.
     */
    const val USB_PERMISSION = "com.obtenor.USB_PERMISSION"
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    // When either argument is null, the method returns before injection and does nothing.
    if (context == null || intent == null) return

    (context.applicationContext as MagentaApplication)
      .component
      .plus(UsbReceiverModule())
      .inject(this)

    val action = intent.action
    when (action) {
      UsbManager.ACTION_USB_DEVICE_DETACHED -> {
        RyloUsbManager.onUsbDeviceDetached(intent)
      }
      UsbManager.ACTION_USB_ACCESSORY_DETACHED -> {
        RyloUsbManager.onAccessoryDetached(intent)
      }
      USB_PERMISSION -> {
        RyloUsbManager.onUsbPermissions(context, intent)
      }
      // A missing state extra reads as ERROR. Only STATE_ON and STATE_OFF post a notification;
      // transitional states fall through silently.
      BluetoothAdapter.ACTION_STATE_CHANGED -> when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
        BluetoothAdapter.STATE_ON -> DispatchQueue.onMain { NotificationCenter.defaultCenter.postNotification("BluetoothStateOnNotification") }
        BluetoothAdapter.STATE_OFF -> DispatchQueue.onMain { NotificationCenter.defaultCenter.postNotification("BluetoothStateOffNotification") }
      }
      else -> logger.e("Unknown action: $action")
    }
  }

}
