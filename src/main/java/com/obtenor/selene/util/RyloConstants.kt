/*
 * Holds firmware version thresholds and SharedPreferences file and key names, plus a setter and
 * getter for the camera serial number kept in the CameraPrefs file. The private constructor blocks
 * instances, so everything is used through the companion object.
 */
package com.obtenor.selene.util

import android.content.Context

class RyloConstants private constructor()
{
    companion object {
        /**
         * Both versions are built from their strings once, when the companion object initialises.
         */
        val LATEST_PACKAGED_FW_VERSION = FirmwareVersion("1.1.655")
        val PACKAGED_FW_VERSION_FORCE_AT_LEAST = FirmwareVersion("1.1.642")

        const val AUTH_PREFS = "AuthPrefs"
        const val AUTH_RYLO_TOKEN = "ryloToken"
        const val AUTH_RYLO_UUID = "ryloUuid"
        const val AUTH_DEVICE_UUID = "deviceUuid"

        const val CAMERA_PREFS = "CameraPrefs"
        const val CAMERA_LAST_KNOWN_FW = "lastFw"
        /**
         * Private, so the serial number is written and read only through the two functions below.
         */
        private const val CAMERA_SERIAL_NUMBER = "serialNumber"

        const val BLUETOOTH_UUID_KEY = "bluetooth_uuid_key"

        fun setCameraSerialNumber(context: Context, cameraSerial: String) {
            val prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString(CAMERA_SERIAL_NUMBER, cameraSerial).apply()
        }

        fun getCameraSerialNumber(context: Context): String {
            val prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE)
            // Returns the supplied default when no serial has been stored; the !! turns a null
            // result into an exception.
            return prefs.getString(CAMERA_SERIAL_NUMBER, "")!!
        }
    }

}
