/*
 * Parses a version string into integer major, minor and patch parts and orders versions by major,
 * then minor, then patch. The companion keeps the last known version string in the "CameraPrefs"
 * preferences under "lastFw".
 */
package com.obtenor.selene.util

import android.content.Context
import kotlin.text.Regex

class FirmwareVersion(versionString: String) : Comparable<FirmwareVersion> {
    private val major: Int
    private val minor: Int
    private val patch: Int

    init {
        // Everything from the first hyphen onward is dropped, so "2.1.4-debug" becomes "2.1.4".
        val fwVersionString = DEBUG_VERSION_REGEX.replace(versionString, "")
        val tokens = fwVersionString.split(".")
        // Missing or non-numeric parts become 0, so "3.x" parses as 3.0.0.
        major = if (tokens.isNotEmpty()) tokens[0].toIntOrNull() ?: 0 else 0
        minor = if (tokens.size > 1) tokens[1].toIntOrNull() ?: 0 else 0
        patch = if (tokens.size > 2) tokens[2].toIntOrNull() ?: 0 else 0
    }

    override fun compareTo(other: FirmwareVersion): Int {
        return when {
            this.major < other.major -> -1
            this.major > other.major -> 1
            else -> when {
                this.minor < other.minor -> -1
                this.minor > other.minor -> 1
                else -> when {
                    this.patch < other.patch -> -1
                    this.patch > other.patch -> 1
                    else -> 0
                }
            }
        }
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    companion object {
        val DEBUG_VERSION_REGEX = Regex("(-).*")

        /**
         * apply() writes to disk asynchronously.
         */
        fun storeLastKnownFirmwareVersion(context: Context, fwVersion:String) {
            context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).edit()
                    .putString("lastFw", fwVersion)
                    .apply()
        }

        /**
         * Returns "N/A" if nothing was stored; passed to the constructor, that parses as 0.0.0.
         */
        fun getLastKnownFirmwareVersion(context: Context): String {
            return context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
                    .getString("lastFw", "N/A")!!
        }
    }
}
