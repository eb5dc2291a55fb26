/*
 * Checks a remote update server for newer device firmware, downloads it through the system
 * DownloadManager, and decides whether to offer the downloaded zip or the firmware bundled as a
 * raw resource. All state lives in two SharedPreferences files. The FIRMWARE_OTA file holds the
 * in-flight download (id, version, force version, checksum) and, once a download is verified, the
 * same values under the downloaded keys. The FIRMWARE_BLE file keeps attempt counts for each
 * serial number. The required order is downloadNewFirmware, then onDownloadComplete, which keeps
 * or discards the file; readers check the SHA-256 again before streaming it.
 */
package com.obtenor.selene.device.fwupdate

import android.Manifest
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.obtenor.androidcommons.util.IOUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.R
import com.obtenor.selene.api.APIUtils
import com.obtenor.selene.net.RyloApiGenerator
import com.obtenor.selene.net.fwupdate.FirmwareUpdateApi
import com.obtenor.selene.ui.RequestCodes
import com.obtenor.selene.util.FirmwareVersion
import com.obtenor.selene.util.InternalBooleanSetting
import com.obtenor.selene.util.InternalSettings
import com.obtenor.selene.util.RyloConstants
import com.obtenor.selene.util.RyloDirectoryUtils
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Check against the OTA update server to see if there's a new firmware update to download.
 */
object FirmwareOTAManager {

    private val logger = Logger(FirmwareOTAManager::class.java)

    /**
     * Built once when the object is first used; both check methods call getLatestFirmware on it.
     */
    private val firmwareUpdateApi = RyloApiGenerator.createService(FirmwareUpdateApi.getApiInfo())


    /**
     * Preferences file that holds both the current-download keys and the downloaded keys declared
     * below.
     */
    private const val FIRMWARE_OTA = "FirmwareOTA"
    /**
     * Separate preferences file keyed by device serial number; each value is a JSON object mapping
     * a firmware version string to an attempt count.
     */
    private const val FIRMWARE_BLE = "FirmwareBLE"
    /**
     * With a limit of 1, isBLEAttemptsExceeded turns true after the first recorded attempt for a
     * given serial and version.
     */
    private const val MAX_BLE_ATTEMPTS = 1;

    /**
     * Downloaded keys are written only by onDownloadComplete after the checksum matched, and
     * removeDownloadedFile clears them together.
     */
    private const val FIRMWARE_OTA_DOWNLOADED_VERSION = "FirmwareOTA_DownloadedVersion"
    private const val FIRMWARE_OTA_DOWNLOADED_FORCE_UPDATE_VERSION = "FirmwareOTA_DownloadedForceUpdateVersion"
    private const val FIRMWARE_OTA_DOWNLOADED_SHA_256 = "FirmwareOTA_DownloadedSHA256"

    /**
     * Current-download keys describe the DownloadManager job in flight; isDownloading tests only
     * whether the id key exists, and cleanUpCurrentDownload removes all four.
     */
    private const val FIRMWARE_OTA_CURRENT_DOWNLOAD_ID = "FirmwareOTA_CurrentDownloadId"
    private const val FIRMWARE_OTA_CURRENT_DOWNLOAD_VERSION = "FirmwareOTA_CurrentDownloadVersion"
    private const val FIRMWARE_OTA_CURRENT_DOWNLOAD_FORCE_UPDATE_VERSION = "FirmwareOTA_CurrentDownloadForceUpdateVersion"
    private const val FIRMWARE_OTA_CURRENT_DOWNLOAD_SHA_256 = "FirmwareOTA_CurrentDownloadSHA256"

    /**
     * Public so the receiver can match the action; getFWUpdateIntent pairs it with an explicit
     * class name.
     */
    const val ONCE_A_DAY_FW_BROADCAST_ACTION = "com.obtenor.selene.CHECK_FIRMWARE_OTA"

    /**
     * Returns null when read permission is missing, so callers treat missing permission the same
     * as a missing file. The path is fixed, so every download targets the same zip.
     */
    private fun getDownloadedFile(context: Context): File? {
        return if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File(RyloDirectoryUtils.getRawSavedLibraryLocation() + "/OTA/ota_fw_update.zip")
        } else null
    }

    /**
     * Schedules at most one repeating alarm by first looking for an existing PendingIntent. The
     * first alarm is due at once, because the trigger time is the current elapsed realtime.
     */
    fun tryScheduleDailyCheck(context: Context) {
        if (!hasAlreadyScheduledDailyOTACheck(context)) {
            logger.v("Scheduling daily FW OTA")
            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with this request code; the
            // check in hasAlreadyScheduledDailyOTACheck must build the same code and intent.
            val pending = PendingIntent.getBroadcast(context, RequestCodes.FW_ALARM_PENDING_INTENT, getFWUpdateIntent(context), PendingIntent.FLAG_CANCEL_CURRENT)
            // ELAPSED_REALTIME alarms do not wake the device, so a check that falls due during
            // sleep is delivered on the next wake.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            //This doesn't need to be exact
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                    AlarmManager.INTERVAL_DAY, pending)
        } else {
            logger.v("Daily FW OTA already scheduled")
        }
    }

    private fun hasAlreadyScheduledDailyOTACheck(context: Context): Boolean {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. It only matches one
        // built with the same request code and an equal intent, so this must stay in step
        // with tryScheduleDailyCheck.
        return PendingIntent.getBroadcast(context, RequestCodes.FW_ALARM_PENDING_INTENT, getFWUpdateIntent(context), PendingIntent.FLAG_NO_CREATE) != null
    }

    /**
     * The explicit component means the broadcast reaches only that receiver class in this package.
     */
    private fun getFWUpdateIntent(context: Context): Intent {
        return Intent(ONCE_A_DAY_FW_BROADCAST_ACTION).apply { setClassName(context.packageName, "com.obtenor.selene.receiver.DailyFirmwareOTACheckReceiver") }
    }

    /**
     * Returns null rather than the 0 default when no download is in flight, so callers can tell a
     * missing id from an id of 0.
     */
    fun getCurrentDownloadId(context: Context): Long? {
        with(context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE)) {
            return if (contains(FIRMWARE_OTA_CURRENT_DOWNLOAD_ID)) getLong(FIRMWARE_OTA_CURRENT_DOWNLOAD_ID, 0) else null
        }
    }

    /**
     * Takes the DownloadManager status of the current download. On success, the file is kept only
     * if its SHA-256 equals the checksum saved at enqueue time; otherwise it is deleted. Statuses
     * other than success or failure change nothing. Both handled branches end by clearing the
     * current-download keys, so isDownloading becomes false.
     */
    fun onDownloadComplete(context: Context, status: Int) {
        val fwOtaPref = context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE)
        val downloadedFile = getDownloadedFile(context)
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                logger.i("FW OTA download complete")

                //Check for corrupted download!
                if (downloadedFile != null && downloadedFile.exists() && TextUtils.equals(getSha256Sum(downloadedFile),
                                fwOtaPref.getString(FIRMWARE_OTA_CURRENT_DOWNLOAD_SHA_256, ""))) {
                    // The contains checks turn a missing key into null, so the 0.0.0 default is
                    // never parsed here.
                    val currentDownloadVersion = if (!fwOtaPref.contains(FIRMWARE_OTA_CURRENT_DOWNLOAD_VERSION)) null else FirmwareVersion(fwOtaPref.getString(FIRMWARE_OTA_CURRENT_DOWNLOAD_VERSION, "0.0.0")!!)
                    val currentDownloadForceUpdateVersion = if (!fwOtaPref.contains(FIRMWARE_OTA_CURRENT_DOWNLOAD_FORCE_UPDATE_VERSION)) null else FirmwareVersion(fwOtaPref.getString(FIRMWARE_OTA_CURRENT_DOWNLOAD_FORCE_UPDATE_VERSION, "0.0.0")!!)

                    // Copies the current-download values into the downloaded keys; this must
                    // happen before cleanUpCurrentDownload removes the source keys.
                    fwOtaPref.edit().putString(FIRMWARE_OTA_DOWNLOADED_VERSION, currentDownloadVersion.toString()).apply()
                    fwOtaPref.edit().putString(FIRMWARE_OTA_DOWNLOADED_FORCE_UPDATE_VERSION, currentDownloadForceUpdateVersion.toString()).apply()
                    fwOtaPref.edit().putString(FIRMWARE_OTA_DOWNLOADED_SHA_256, fwOtaPref.getString(FIRMWARE_OTA_CURRENT_DOWNLOAD_SHA_256, "")).apply()
                } else {
                    //Missing file or checksum mismatch
                    removeDownloadedFile(context)
                }
                // Runs after the keep-or-delete branch because that branch reads its checksum from
                // the current-download keys.
                cleanUpCurrentDownload(context)

            }
            DownloadManager.STATUS_FAILED -> {
                logger.w("FW OTA download failed")
                removeDownloadedFile(context)
                cleanUpCurrentDownload(context)
            }
        }
    }


    /**
     * Get the firmware version that is either packaged with Selene or downloaded via OTA, whichever
     * is newer
     * @param context - Any context
     * @return the firmware version that should be installed to a device
     */
    fun getAvailableFirmwareVersion(context: Context): FirmwareVersion {
        // Compares versions only and does not check that the file still exists. Example: packaged
        // 1.3.0 with downloaded 1.2.0 returns 1.3.0, while downloaded 1.4.0 returns 1.4.0.
        val fwOtaPref = context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE)
        return if (!fwOtaPref.contains(FIRMWARE_OTA_DOWNLOADED_VERSION)) {
            RyloConstants.LATEST_PACKAGED_FW_VERSION
        } else {
            val latestDownloadedFWVersion = getDownloadedFirmwareVersion(context)
            if (latestDownloadedFWVersion <= RyloConstants.LATEST_PACKAGED_FW_VERSION) {
                //In case someone updates the packaged FW but has an older OTA downloaded
                RyloConstants.LATEST_PACKAGED_FW_VERSION
            } else {
                latestDownloadedFWVersion
            }
        }
    }

    /**
     * Reads the stored JSON for this serial; a missing serial or version counts as no attempts and
     * returns false. JSONObject throws JSONException if the stored string is not a JSON object.
     */
    fun isBLEAttemptsExceeded(context: Context, deviceFwVersion: String, deviceSerialNumber: String): Boolean {

        val fwBlePref = context.getSharedPreferences(FIRMWARE_BLE, Context.MODE_PRIVATE)
        fwBlePref.getString(deviceSerialNumber, null)?.let {
            jsonString ->
            val jsonObject = JSONObject(jsonString)
            if (jsonObject.has(deviceFwVersion)) {
                logger.d("BLE ATTEMPTS: ${jsonObject.getInt(deviceFwVersion)}")
                return jsonObject.getInt(deviceFwVersion) >= MAX_BLE_ATTEMPTS
            }
        }
        return false
    }

    /**
     * Keeps one counter per firmware version under each serial. Example: with {"1.0.0":1} stored,
     * a call for 1.0.0 stores 2, and a call for 1.1.0 adds it at 1 while keeping 1.0.0.
     */
    fun incrementBLEAttemptCount(context: Context, deviceFwVersion: String, deviceSerialNumber: String) {
        val fwBlePref = context.getSharedPreferences(FIRMWARE_BLE, Context.MODE_PRIVATE)
        val blePrefString = fwBlePref.getString(deviceSerialNumber, null)
        if (blePrefString != null) {
            val blePrefJSONObject = JSONObject(blePrefString)
            if (blePrefJSONObject.has(deviceFwVersion)) {
                val count = blePrefJSONObject.getInt(deviceFwVersion) + 1
                logger.d("BLE ATTEMPTS INCREASE: $count")
                blePrefJSONObject.put(deviceFwVersion, count)
            } else {
                blePrefJSONObject.put(deviceFwVersion, 1)
            }
            fwBlePref.edit().putString(deviceSerialNumber, blePrefJSONObject.toString()).apply()
        } else {
            // First attempt for this serial, so a new object is built holding only this version at
            // 1.
            val map = HashMap<String, Int>()
            map.put(deviceFwVersion, 1)
            val blePrefJSONObject = JSONObject(map)
            fwBlePref.edit().putString(deviceSerialNumber, blePrefJSONObject.toString()).apply()
        }
    }

    /**
     * Returns a stream of the downloaded OTA firmware or of the packaged firmware, or null if neither is newer
     */
    fun getAvailableFirmwareInputStream(context: Context, onRyloFirmwareVersion: FirmwareVersion): InputStream? {
        // When this debug setting is on, a stream is returned even if the device is already up to
        // date.
        val debugAlwaysPromptFirmwareUpdate = InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.AlwaysPromptFWUpdate)
        val downloadedFile = getDownloadedFile(context)
        val otaFWVersion = getDownloadedFirmwareVersion(context)
        // The downloaded file is used only if it exists, is newer than the packaged firmware,
        // beats the device version (or the debug flag is on) and passes the checksum. The checksum
        // runs last because it reads the whole file and deletes it on a mismatch. Example:
        // packaged 1.2.0, downloaded 1.3.0 and device 1.2.0 return the file; with device 1.3.0 the
        // packaged image is not newer either, so the result is null.
        return if (downloadedFile != null && downloadedFile.exists() &&
                otaFWVersion > RyloConstants.LATEST_PACKAGED_FW_VERSION &&
                (otaFWVersion > onRyloFirmwareVersion || debugAlwaysPromptFirmwareUpdate) &&
                isDownloadedFileIntact(context, downloadedFile)) {

            //Return the downloaded file
            FileInputStream(downloadedFile)
        } else if (RyloConstants.LATEST_PACKAGED_FW_VERSION > onRyloFirmwareVersion || debugAlwaysPromptFirmwareUpdate) {

            //Return the packaged firmware
            context.resources.openRawResource(R.raw.fw_update)
        } else {
            null
        }
    }

    /**
     * Compares against the checksum stored when the file was kept; a missing or empty stored value
     * fails the check. Any failure removes the file and the downloaded keys, so later calls fall
     * back to the packaged firmware.
     */
    private fun isDownloadedFileIntact(context: Context, file: File): Boolean {
        val expected = context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE).getString(FIRMWARE_OTA_DOWNLOADED_SHA_256, null)
        if (!TextUtils.isEmpty(expected) && TextUtils.equals(getSha256Sum(file), expected)) {
            return true
        }
        logger.w("FW OTA file does not match its checksum")
        removeDownloadedFile(context)
        return false
    }

    fun shouldNagAboutUpdate(context: Context, deviceFwVersion: FirmwareVersion): Boolean {
        val prefs = context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE)
        // If no downloaded force version is stored, the packaged force-at-least version is used.
        // The result is true when the device is below that version. For example, force 1.2.0
        // with device 1.2.0 gives false.
        val forceUpdateVersion: FirmwareVersion = prefs.getString(FIRMWARE_OTA_DOWNLOADED_FORCE_UPDATE_VERSION, RyloConstants.PACKAGED_FW_VERSION_FORCE_AT_LEAST.toString())!!.let { FirmwareVersion(it) }

        return forceUpdateVersion > deviceFwVersion

    }

    /**
     * @param file A valid {@link File} that is not NULL!
     * @return Hex string of the sha256 sum of that file
     */
    private fun getSha256Sum(file: File): String {
        // Feeds the file into the digest in 8 KiB chunks so the whole image is never held in
        // memory; read returns -1 at end of file, which ends the loop.
        val md = MessageDigest.getInstance("SHA-256")

        val fis = FileInputStream(file)
        val dataBytes = ByteArray(1024 * 8)

        var nread = 0
        nread = fis.read(dataBytes)
        while (nread > -1) {
            md.update(dataBytes, 0, nread)
            nread = fis.read(dataBytes)
        };
        val mdbytes = md.digest()

        val hex = bin2hex(mdbytes)
        logger.v("SHA-256 sum=$hex")
        IOUtils.close(fis)
        return hex
    }

    private fun bin2hex(data: ByteArray): String {
        // The width is two hex digits per byte with zero padding, so leading zero bytes survive,
        // and BigInteger(1, ...) reads the bytes as positive. Example: bytes 0x00 0x0f give width
        // 4 and "000f".
        return String.format("%0" + data.size * 2 + "x", BigInteger(1, data))
    }

    /**
     * A missing key gives 0.0.0, which compares below the packaged version, so callers fall back
     * to the packaged firmware.
     */
    private fun getDownloadedFirmwareVersion(context: Context): FirmwareVersion {
        with(context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE)) {
            return getString(FIRMWARE_OTA_DOWNLOADED_VERSION, "0.0.0")!!.let { FirmwareVersion(it) }
        }
    }

    /**
     * Compares the newer of the packaged and downloaded versions against the device, so true can
     * mean that only the packaged image is newer.
     */
    fun isAvailableFirmwareNewerThanCurrent(context: Context, currentDeviceFirmware: FirmwareVersion): Boolean {
        val debugAlwaysPromptFirmwareUpdate = InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.AlwaysPromptFWUpdate)
        return getAvailableFirmwareVersion(context) > currentDeviceFirmware || debugAlwaysPromptFirmwareUpdate
    }

    /**
     * Results of checkOTAForPluggedInDevice, delivered on the main dispatcher; every path through
     * that method ends in one of these calls.
     */
    interface CheckFirmwareCallback {
        fun onFirmwareDownloading(downloadingVersion: FirmwareVersion, currentDeviceFirmwareVersion: FirmwareVersion)

        fun checkForNewBLEFirmwareUpdate()

        fun onFirmwareUpToDate()

        fun onFirmwareUpdateAvailable()
    }

    /**
     * Runs the server check on the IO dispatcher and only decides whether to start or replace a
     * download; nothing is reported back, and a null response ends the check silently.
     */
    fun checkOTAForBackground(context: Context) {

        logger.v("Checking for Firmware OTA")

        GlobalScope.launch(Dispatchers.IO) {
            val checkFirmwareCall = firmwareUpdateApi.getLatestFirmware()

            APIUtils.await(checkFirmwareCall)?.let {
                val availableVersion: FirmwareVersion = getAvailableFirmwareVersion(context)

                val debugAlwaysDownloadFirmware = InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.AlwaysDownloadOTA)
                val availableVersionInCloud = FirmwareVersion(it.version)
                val forceUpdateVersion: FirmwareVersion = FirmwareVersion(it.force_if_less_than)
                logger.v("downloadedVersion: $availableVersion")
                logger.v("availableVersionInCloud: $availableVersionInCloud")
                logger.v("forceUpdateVersion: $forceUpdateVersion")
                // While a download is in flight, it is replaced only if the cloud version beats
                // both the available version and the version being downloaded, so repeated checks
                // do not restart the same download. Example: available 1.2.0 and downloading 1.3.0
                // with cloud 1.3.0 changes nothing, but cloud 1.4.0 cancels it and starts again.
                if (isDownloading(context)) {
                    //If there is a new version, cancel the current download and DL that one
                    if ((availableVersion < availableVersionInCloud && isCurrentDownloadOlderThan(context, availableVersionInCloud)) || debugAlwaysDownloadFirmware) {
                        cancelCurrentDownload(context)
                        downloadNewFirmware(context, it.url, availableVersionInCloud, forceUpdateVersion, it.sha256sum)
                        logger.v("Downloading new firmware $availableVersionInCloud")
                    }
                } else {
                    //If there is a new OTA version and it's not the version we have, download it and prompt user to plug in
                    if (availableVersion < availableVersionInCloud || debugAlwaysDownloadFirmware) {
                        // Unlike the plugged-in check, this path does not compare against any
                        // device version.
                        logger.v("Downloading new firmware $availableVersionInCloud")
                        downloadNewFirmware(context, it.url, availableVersionInCloud, forceUpdateVersion, it.sha256sum)
                    }
                }
            }
        }
    }

    /**
     * Runs on the main dispatcher and reports through the callback. Unlike the background check, a
     * new download here also requires the cloud version to beat the device firmware. If the call
     * fails, only local versions are compared.
     */
    fun checkOTAForPluggedInDevice(context: Context, currentDeviceFirmware: FirmwareVersion, checkFirmwareResult: CheckFirmwareCallback) {
        GlobalScope.launch(Dispatchers.Main) {
            val debugAlwaysDownloadFirmware = InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.AlwaysDownloadOTA)
            val checkFirmwareCall = firmwareUpdateApi.getLatestFirmware()

            APIUtils.await(checkFirmwareCall)?.let {
                val availableVersionInCloud: FirmwareVersion = FirmwareVersion(it.version)
                val forceUpdateVersion: FirmwareVersion = FirmwareVersion(it.force_if_less_than)
                if (isDownloading(context)) {
                    //If there is a new version, cancel the current download and DL that one
                    if ((getAvailableFirmwareVersion(context) < availableVersionInCloud && isCurrentDownloadOlderThan(context, availableVersionInCloud)) || debugAlwaysDownloadFirmware) {
                        cancelCurrentDownload(context)
                        downloadNewFirmware(context, it.url, availableVersionInCloud, forceUpdateVersion, it.sha256sum)
                    }
                    // Called whether or not the download was replaced, and it always reports the
                    // cloud version, which may differ from the one in flight.
                    checkFirmwareResult.onFirmwareDownloading(availableVersionInCloud, currentDeviceFirmware)
                } else {
                    val availableVersion: FirmwareVersion = getAvailableFirmwareVersion(context)
                    //If there is a new OTA version and it's not the version we have, download it and prompt user to plug in
                    if ((availableVersionInCloud > currentDeviceFirmware && availableVersionInCloud > availableVersion) || debugAlwaysDownloadFirmware) {
                        downloadNewFirmware(context, it.url, availableVersionInCloud, forceUpdateVersion, it.sha256sum)
                        //Prompt the user to plug in
                        checkFirmwareResult.onFirmwareDownloading(availableVersionInCloud, currentDeviceFirmware)
                    } else {
                        // No new download was started, so the packaged or downloaded image is
                        // offered if it is newer than the device; otherwise control passes to the
                        // BLE firmware check.
                        if (isAvailableFirmwareNewerThanCurrent(context, currentDeviceFirmware)) {
                            checkFirmwareResult.onFirmwareUpdateAvailable()
                        } else {
                            checkFirmwareResult.checkForNewBLEFirmwareUpdate()
                        }
                    }
                }

            } ?: run {
                //This run block occurs if there was a problem getting a response
                //If the internet call errors, we can still check to see if there is a newer FW version locally
                if (isAvailableFirmwareNewerThanCurrent(context, currentDeviceFirmware)) {
                    checkFirmwareResult.onFirmwareUpdateAvailable()
                } else {
                    checkFirmwareResult.checkForNewBLEFirmwareUpdate()
                }
            }
        }
    }

    //region helpers

    private fun isCurrentDownloadOlderThan(context: Context, version: FirmwareVersion): Boolean {
        // A missing recorded version counts as older, so any cloud version replaces a download
        // that has no stored version.
        val current = context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE).getString(FIRMWARE_OTA_CURRENT_DOWNLOAD_VERSION, null)
        return current == null || FirmwareVersion(current) < version
    }

    /**
     * Checks only whether the key exists; the job's real state in DownloadManager is never
     * queried.
     */
    internal fun isDownloading(context: Context): Boolean {
        return context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE).contains(FIRMWARE_OTA_CURRENT_DOWNLOAD_ID)
    }

    /**
     * Removes the job from DownloadManager before clearing the keys; does nothing when no id is
     * stored.
     */
    internal fun cancelCurrentDownload(context: Context) {

        with(getCurrentDownloadId(context)) {
            if (this != null) {
                (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(this)

                cleanUpCurrentDownload(context)
            }
        }
    }

    /**
     * Clears the downloaded keys so getDownloadedFirmwareVersion falls back to 0.0.0, then deletes
     * the file; without read permission only the keys are cleared.
     */
    fun removeDownloadedFile(context: Context) {
        with(context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE)) {
            edit().remove(FIRMWARE_OTA_DOWNLOADED_VERSION).apply()
            edit().remove(FIRMWARE_OTA_DOWNLOADED_FORCE_UPDATE_VERSION).apply()
            edit().remove(FIRMWARE_OTA_DOWNLOADED_SHA_256).apply()

            getDownloadedFile(context)?.delete()
        }
    }


    /**
     * Clears only the in-flight keys; a file kept earlier, along with its downloaded keys, stays
     * in use.
     */
    private fun cleanUpCurrentDownload(context: Context) {
        with(context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE)) {
            edit().remove(FIRMWARE_OTA_CURRENT_DOWNLOAD_ID).apply()
            edit().remove(FIRMWARE_OTA_CURRENT_DOWNLOAD_VERSION).apply()
            edit().remove(FIRMWARE_OTA_CURRENT_DOWNLOAD_FORCE_UPDATE_VERSION).apply()
            edit().remove(FIRMWARE_OTA_CURRENT_DOWNLOAD_SHA_256).apply()

        }
    }

    /**
     * Requires read permission, since the non-null assertion throws when getDownloadedFile returns
     * null. The request is hidden from the Downloads UI and from notifications.
     */
    internal fun downloadNewFirmware(context: Context, fileUrl: String, firmwareVersion: FirmwareVersion, forceUpdateVersion: FirmwareVersion, sha256Sum: String) {
        val downloadedFile = getDownloadedFile(context)!!

        val request = DownloadManager.Request(Uri.parse(fileUrl))
        request.setVisibleInDownloadsUi(false)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)

        request.setDestinationUri(Uri.fromFile(downloadedFile))
        logger.i("Downloading FW OTA ${firmwareVersion} to $downloadedFile")
        with(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager) {
            // The id returned by enqueue is stored, which makes isDownloading true until
            // onDownloadComplete or cancelCurrentDownload clears it.
            val downloadID = enqueue(request)

            with(context.getSharedPreferences(FIRMWARE_OTA, Context.MODE_PRIVATE)) {
                edit().putLong(FIRMWARE_OTA_CURRENT_DOWNLOAD_ID, downloadID).apply()
                edit().putString(FIRMWARE_OTA_CURRENT_DOWNLOAD_VERSION, firmwareVersion.toString()).apply()
                edit().putString(FIRMWARE_OTA_CURRENT_DOWNLOAD_FORCE_UPDATE_VERSION, forceUpdateVersion.toString()).apply()
                edit().putString(FIRMWARE_OTA_CURRENT_DOWNLOAD_SHA_256, sha256Sum).apply()
            }
        }
    }

    //endregion
}
