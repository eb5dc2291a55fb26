/*
 * Reports whether the device can drive a Bluetooth LE remote, checking runtime permissions, BLE
 * hardware support and adapter state. It also keeps a flag recording whether the user was asked
 * for those permissions. All functions are stateless companion members; the flag lives in the
 * private UserPrompt shared preferences.
 */
package com.obtenor.selene.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

class BLEUtils {

    companion object {
        private const val USER_PROMPT_PREFS = "UserPrompt"
        private const val BLE_PERMISSION_PROMPT = "BlePermissionPrompt"

        /**
         * This one list backs both getPermissionsForRemote and the grant check, so a permission
         * request and the later check always agree.
         */
        private val bluetoothRemotePermissions = listOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)

        fun getPermissionsForRemote(): List<String> = bluetoothRemotePermissions

        fun hasAllRequiredPermissionsForRemote(context: Context): Boolean =
            bluetoothRemotePermissions.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }

        fun isBluetoothEnabled(): Boolean {
            // getDefaultAdapter returns null on devices without Bluetooth, which the safe call
            // turns into false.
            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            return bluetoothAdapter?.isEnabled == true
        }

        /**
         * Checks for the Bluetooth LE feature specifically, not classic Bluetooth.
         */
        fun doesDeviceSupportBluetooth(context: Context) =
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

        fun setHasPromptedForBluetoothPermissions(context: Context, value: Boolean) {
            // apply writes asynchronously, so an immediate read in the same process still sees the
            // new value.
            context.getSharedPreferences(USER_PROMPT_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(BLE_PERMISSION_PROMPT, value)
                    .apply()
        }

        fun hasPromptedForBluetoothPermissions(context: Context): Boolean {
            val pref = context.getSharedPreferences(USER_PROMPT_PREFS, Context.MODE_PRIVATE)
            // Defaults to false when the flag has never been written.
            return pref.getBoolean(BLE_PERMISSION_PROMPT, false)
        }
    }
}
