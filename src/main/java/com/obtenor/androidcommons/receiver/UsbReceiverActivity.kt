/*
 * A short-lived activity that receives USB attach intents, passes them to RyloUsbManager and
 * closes itself. onCreate injects dependencies through the application's component. onResume
 * routes the launching intent by its action and then always finishes.
 */
package com.obtenor.androidcommons.receiver

import android.app.Activity
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.text.TextUtils
import com.obtenor.androidcommons.MagentaApplication
import com.obtenor.androidcommons.api.RyloUsbManager
import com.obtenor.androidcommons.util.Logger

class UsbReceiverActivity : Activity() {

  companion object {

    private val logger: Logger = Logger(UsbReceiverActivity::class.java)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (application as MagentaApplication)
      .component
      .plus(UsbReceiverModule())
      .inject(this)
  }

  override fun onResume() {
    super.onResume()
    // Launching the app with the intent should callback into the proper RyloUsbManager method
    // to handle the intent, then finish this activity immediately
    if (intent != null) {
      val action = intent.action
      logger.d("received broadcast with action " + action!!)
      // TextUtils.equals compares the action strings. Actions other than the two attach actions
      // are ignored.
      if (TextUtils.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED, action)) {
        RyloUsbManager.onUsbDeviceAttached(this, intent)
      } else if (TextUtils.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED, action)) {
        RyloUsbManager.onAccessoryAttached(this, intent)
      }
    }
    // Runs whether or not the intent was handled, so the activity is never left open.
    finish()
  }

}
