package com.obtenor.selene.ui.handler

import android.content.Context
import android.os.Build
import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.api.APIUtils
import com.obtenor.selene.model.support.FirmwareErrorReportRequest
import com.obtenor.selene.model.support.FirmwareErrorReportRequestSerializer
import com.obtenor.selene.model.support.SupportMetadata
import com.obtenor.selene.model.support.SupportRequest
import com.obtenor.selene.model.support.SupportRequestSerializer
import com.obtenor.selene.model.support.SupportResponse
import com.obtenor.selene.model.support.SupportResponseDeserializer
import com.obtenor.selene.net.RyloApiGenerator
import com.obtenor.selene.net.support.SupportApi
import com.obtenor.selene.util.FirmwareVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/*
This class is responsible for handling crash logs from the camera.
It is executed whenever the selene connects to the camera via USB.
It checks if there is a panic/crash, and if there is one, it downloads it and uploads it to the cloud.
 */
class CameraLogsHandler(
    val coroutineScope: CoroutineScope,
    val context: Context
) : RyloDevice.Listener {

    private val ryloSupportApi = RyloApiGenerator.createService(
        SupportApi.apiInfo,
        RyloApiGenerator.RyloTypeAdapterMapping(SupportRequest::class.java, SupportRequestSerializer()),
        RyloApiGenerator.RyloTypeAdapterMapping(SupportResponse::class.java, SupportResponseDeserializer()),
        RyloApiGenerator.RyloTypeAdapterMapping(FirmwareErrorReportRequest::class.java, FirmwareErrorReportRequestSerializer())
    )

    private val dispatchQueue = DispatchQueue("CameraLogsHandler")


    private val grabLogsFromCameraAction = Runnable {
        grabCrashLogsFromCamera(onCrashLogAcquired = { panicEntryString: String, logEntryString: String ->
            uploadCrashLogsToCloud(panicEntryString, logEntryString)
        })
    }

    fun initialize() {
        RyloDevice.addListener(this)
    }

    override fun onDeviceConnected(device: RyloDevice) {
        // Only USB connections schedule a log grab. Other accessory types are ignored.
        if (device.type == RyloAccessory.AccessoryType.USB) {
            // grab the logs 10 seconds after the USB connection
            dispatchQueue.dispatchAfter(Time(10, TimeUnit.SECONDS), grabLogsFromCameraAction)
        }
    }

    override fun onDeviceDisconnectedBackground(device: RyloDevice) {
        // Unplugging within the 10 second delay cancels the pending grab, so no requests are sent
        // for that connection.
        dispatchQueue.cancelAllScheduledOperations()
    }

    /**
     * This undoes initialize() and also drops any grab still waiting on its delay.
     */
    fun release() {
        dispatchQueue.cancelAllScheduledOperations()
        RyloDevice.removeListener(this)
    }

    companion object {
        private val logger = Logger(CameraLogsHandler::class.java)
    }

    /*
        Grab the logs from the camera.
        As soon as we get the logs, we will hand them to onCrashLogAcquired
     */
    internal fun grabCrashLogsFromCamera(onCrashLogAcquired: (panicDetails: String, consoleLogs: String) -> Unit) {
        // Each step of the listing, panic and console requests re-dispatches its reply onto
        // dispatchQueue. This keeps all crash handling on that one queue, whatever thread delivers
        // the reply.
        RyloAPI.sendCrashListRequest(RyloDevice.MessageHandler { message, error ->
            dispatchQueue.dispatchAsync(Runnable {
                if (error == null) {
                    val crashListResponse = message.crashListResponse
                    // The filters below bound index + 1 by crashesCount, not by the list size. A
                    // panic that is the last entry is dropped, which makes the index + 1 read in
                    // the second filter in range. The first filter must run before the second.
                    val crashesCount = crashListResponse.crashesCount
                    val crashesList = crashListResponse.crashesList
                    // we will first filter out some of the crash entries.
                    val indicesOfInterest = crashesList.indices.filter { it ->
                        // filter the panics (type 0)
                        crashesList[it].type == 0 &&
                                // console is expected to be the next entry
                                crashesCount > it + 1
                    }.filter {
                        // the next entry must be a console log (type 1)
                        (crashesList[it + 1].type == 1)
                    }
                    // Each panic index is paired with its entry because the index is needed later
                    // to find its console log at index + 1. Each pair starts its own request
                    // chain, so a failure in one chain does not stop the others.
                    indicesOfInterest.zip(indicesOfInterest.map { crashesList[it] })
                        .forEach { indicesToPanicsPair ->
                            val panicEntry = indicesToPanicsPair.second
                            // this method will do the second step of downloading the contents of the panic entry from the camera.
                            grabCrashDetailForPanics(
                                panicEntry,
                                indicesToPanicsPair.first,
                                crashesList,
                                onCrashLogAcquired
                            )
                        }
                } else {
                    // If the listing fails, nothing is uploaded until the next USB connection
                    // schedules another attempt.
                    logger.e("error getting crash logs from camera, $error")
                }
            })
        })
    }

    /*
        We have the crash entry, we will download the content of the panic from the camera.
     */
    internal fun grabCrashDetailForPanics(
        panicEntry: RyloMessage.CrashEntry,
        panicEntryIndex: Int,
        crashesList: List<RyloMessage.CrashEntry>,
        onCrashLogAcquired: (panicDetails: String, consoleLogs: String) -> Unit
    ) {
        RyloAPI.sendCrashDetailRequest(
            panicEntry, true,
            RyloDevice.MessageHandler { message, error ->
                dispatchQueue.dispatchAsync(Runnable {
                    if (error == null) {
                        // The index + 1 read below relies on grabCrashLogsFromCamera passing only
                        // panic indices that have a console entry after them.
                        val panicDetailResponse = message.crashDetailResponse
                        // the next one must be the console log entry
                        val logEntry = crashesList[panicEntryIndex + 1]
                        // this method will do the third step of downloading the contents of the console entry from the camera.
                        grabCrashDetailForConsoleLogs(
                            logEntry,
                            panicDetailResponse,
                            onCrashLogAcquired
                        )
                    } else {
                        logger.e("could not get the panic entry")
                    }
                })
            })
    }

    /*
        We have the panic content, we will download the console log content and hand both to onCrashLogAcquired
     */
    internal fun grabCrashDetailForConsoleLogs(
        logEntry: RyloMessage.CrashEntry,
        panicDetailResponse: RyloMessage.CrashDetailResponse,
        onCrashLogAcquired: (String, String) -> Unit
    ) {
        RyloAPI.sendCrashDetailRequest(
            logEntry, true,
            RyloDevice.MessageHandler { message, error ->
                dispatchQueue.dispatchAsync(Runnable {
                    if (error == null) {
                        val logDetailResponse = message.crashDetailResponse
                        // Both logs are decoded as UTF-8 from the protobuf bytes before being
                        // handed on.
                        val panicString = panicDetailResponse.log.toStringUtf8()
                        val logString = logDetailResponse.log.toStringUtf8()
                        onCrashLogAcquired(panicString, logString)
                    } else {
                        // If only the console request fails, the panic text already fetched is
                        // discarded and nothing is uploaded for that pair.
                        logger.e("could not get the log entry")
                    }
                })
            })
    }

    /*
        Upload the logs to the cloud.
     */
    internal fun uploadCrashLogsToCloud(panicEntryString: String, logEntryString: String) {
        // The upload runs in coroutineScope, not on dispatchQueue. Cancelling that scope drops any
        // upload still in progress.
        coroutineScope.launch {
            val email = ProfileUtils.getEmail(context)
            val fwVersion = FirmwareVersion.getLastKnownFirmwareVersion(context)
            val SELENE_VERSION = "1.7.5"
            val supportMetadata = SupportMetadata(email, SELENE_VERSION, fwVersion, Build.MODEL)
            // The constructor takes the console log before the panic text, the reverse of this
            // method's parameter order.
            val request =
                FirmwareErrorReportRequest(
                    FirmwareVersion(fwVersion),
                    logEntryString, panicEntryString, supportMetadata
                )
            val deferred = ryloSupportApi.submitFirmwareErrorReport(request)
            // A null response is treated as failure and is only logged. The report is not retried.
            val response = APIUtils.await(deferred)
            if (response != null) {
                logger.v("successfully submitted a crash report")
            } else {
                logger.e("could not submit a crash report, error code")
            }
        }
    }
}
