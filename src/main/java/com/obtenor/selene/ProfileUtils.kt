/*
 * Keeps per-device account and feature flags in private shared preferences, through static helpers
 * that open the named preference file on every call. Writes use apply, so they reach disk in the
 * background while reads in the same process see them at once. News flags are keyed per item by a
 * prefix plus an identifier, so each item is tracked on its own and a reset clears the whole file.
 */
package com.obtenor.selene

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.obtenor.selene.util.FirmwareVersion

class ProfileUtils {

  companion object {
    private val ACCOUNT_PREFS = "AccountPrefs"
    private val ACCOUNT_EMAIL = "userEmail"
    private val ACCOUNT_HAS_SYNCED_SERIAL = "hasSyncedSerial"

    private val NEWS_PREFS = "NewsPrefs"
    /**
     * Same file name as NEWS_PREFS, so firmware-news flags share one file with item news and
     * either reset clears both.
     */
    private val FW_NEWS_PREFS = "NewsPrefs"
    private val LIBRARY_PREFS = "LibraryPrefs"
    private val FIRMWARE_BLE = "FirmwareBLE"

    private val LIBRARY_SHOW_UNSUPPORTED_MEDIA = "showUnsupportedMedia"

    fun getEmail(context: Context): String {
      // Falls back to an empty string when no email was stored; RyloApplication treats empty as no
      // user.
      return context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).getString(ACCOUNT_EMAIL, "")!!
    }

    fun setEmail(context: Context, email: String) {
      context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit().putString(ACCOUNT_EMAIL, email).apply()
      // Also attaches the email to Crashlytics reports from this point on.
      Crashlytics.setUserEmail(email)
    }

    fun hasSyncedSerial(context: Context): Boolean {
      return context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).getBoolean(ACCOUNT_HAS_SYNCED_SERIAL, false)
    }

    fun setHasSyncedSerial(context: Context, hasSyncedSerial: Boolean) {
      context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit().putBoolean(ACCOUNT_HAS_SYNCED_SERIAL, hasSyncedSerial).apply()
    }

    fun hasReceivedNews(context: Context, uuid: String): Boolean {
      return context.getSharedPreferences(NEWS_PREFS, Context.MODE_PRIVATE).getBoolean(getReceivedNewsKey(uuid), false)
    }

    fun setHasReceivedNews(context: Context, uuid: String) {
      context.getSharedPreferences(NEWS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(getReceivedNewsKey(uuid), true).apply()
    }

    fun resetNews(context: Context) {
      context.getSharedPreferences(NEWS_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun getReceivedNewsKey(uuid: String): String {
      // For example, uuid "abc" gives the key "receivedNews-abc".
      return "receivedNews-" + uuid
    }

    fun hasReceivedFWNews(context: Context, fwVersion: FirmwareVersion): Boolean {
      return context.getSharedPreferences(FW_NEWS_PREFS, Context.MODE_PRIVATE).getBoolean(getReceivedFWNewsKey(fwVersion), false)
    }

    fun setHasReceivedFWNews(context: Context, fwVersion: FirmwareVersion) {
      context.getSharedPreferences(FW_NEWS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(getReceivedFWNewsKey(fwVersion), true).apply()
    }

    fun resetFirmwareNews(context: Context) {
      context.getSharedPreferences(FW_NEWS_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun clearBLEFirmwareUpdateCache(context: Context) {
      context.getSharedPreferences(FIRMWARE_BLE, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun getReceivedFWNewsKey(version: FirmwareVersion): String {
      // Uses the version's string form, so two versions that print the same share one flag.
      return "receivedFirmwareNews-" + version
    }

    fun showUnsupportedMedia(context: Context): Boolean {
      return context.getSharedPreferences(LIBRARY_PREFS, Context.MODE_PRIVATE).getBoolean(LIBRARY_SHOW_UNSUPPORTED_MEDIA, false)
    }

    fun setShowUnsupportedMedia(context: Context) {
      // Takes no value and always stores true.
      context.getSharedPreferences(LIBRARY_PREFS, Context.MODE_PRIVATE).edit().putBoolean(LIBRARY_SHOW_UNSUPPORTED_MEDIA, true).apply()
    }
  }
}
