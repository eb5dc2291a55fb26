/*
 * Gets SD delay parameters from a web service, downloads the zip they point to, pulls
 * SdDelayParams.bin out of it and writes that file to the camera. The calls must run in order:
 * getSDDelayParams, then getSDDelayBinFromZipUrl with those params, then pushSDDelayToCamera with
 * the bytes and the same params. The push checks the bytes against the params' CRC string and
 * writes the file to the camera. Only if that write succeeds does it ask the camera to apply the
 * update, passing the same CRC. Failures are logged rather than thrown.
 */
package com.obtenor.selene.net.ota_schmoo

import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.IOUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.net.RyloApiGenerator
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import retrofit2.http.GET

interface SDDelayApi {

    @GET("sd_delay_params")
    fun getSDDelayParams(): Deferred<Response<SDDelayParams>>

    companion object {
        private val logger = Logger(SDDelayApi::class.java)
        private const val FILE_NAME = "SdDelayParams.bin"

        // The url locates the zip download, and crc is a 0x-prefixed hex string that is checked
        // against the extracted bytes.
        data class SDDelayParams(
                val version: Int,
                val url: String,
                val crc: String
        )

        private const val RYLO_LEARN_MORE_API_BASE = "https://services.vendor.example/api/v1/p/"

        // Builds a new service on each call and returns the Deferred without awaiting it.
        fun getSDDelayParams(): Deferred<Response<SDDelayParams>> =
                (RyloApiGenerator.createService(RyloApiGenerator.ApiInfo(RYLO_LEARN_MORE_API_BASE, SDDelayApi::class.java))).run {
                    getSDDelayParams()
                }

        // Returns early and only logs when the bytes are missing, the CRC string lacks its prefix
        // or the checksums differ, so nothing reaches the camera in those cases.
        fun pushSDDelayToCamera(sdDelayBin: ByteArray?, sdDelayParams: SDDelayParams) {
            if (sdDelayBin == null) {
                logger.e("no sdDelayBin")
                return
            }

            // The CRC32 is computed over the whole byte array and reused later for the camera's
            // update request.
            val crc = CRC32()
            crc.update(sdDelayBin)

            // The server sends the CRC as a 0x-prefixed hex string
            if (!sdDelayParams.crc.startsWith("0x")) {
                logger.e("Invalid server CRC format ${sdDelayParams.crc}")
                return
            }

            // For example, "0xFFFFFFFF" becomes "FFFFFFFF", which parses to 4294967295.
            // CRC32.value holds the unsigned checksum in a Long, so the two compare directly.
            val sServerCRC = sdDelayParams.crc.substring(2)
            if (sServerCRC.toLong(16) != crc.value) {
                logger.e("Invalid CRC")
                return
            }

            // Writes the whole array at offset 0 to the path e:\SdDelayParams.bin; the escaped
            // backslash comes before the file name template.
            RyloAPI.sendPutDataRequest("e:\\$FILE_NAME",
                    0,
                    sdDelayBin,
                    sdDelayBin.size,
                    object : RyloDevice.MessageHandler {
                        override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
                            // With no error, the write succeeded, so the second request is chained
                            // inside this callback.
                            e ?: run {
                                logger.d("sendPutDataRequest success")
                                // toInt keeps the low 32 bits, so a CRC of 0xFFFFFFFF is sent as
                                // -1 with the same bit pattern.
                                RyloAPI.sendSDDelayParamsUpdateRequest(crc.value.toInt(), object : RyloDevice.MessageHandler {
                                    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
                                        e?.run { logger.e("Failed to updateSDDelayParams $e") }
                                                ?: run { logger.d("sendSDDelayParamsUpdateRequest success") }
                                    }
                                })
                                // Returning here keeps the success path from falling through to
                                // the failure log.
                                return@onMessageResponse
                            }

                            // Reached only when the file write reported an error; the apply
                            // request is then never sent.
                            logger.e("Failed to send SDDelayParams file: $e")
                        }
                    })
        }

        // Runs on the IO dispatcher in GlobalScope, so the download is not tied to any caller's
        // lifecycle. The Deferred yields the file's bytes, or null.
        fun getSDDelayBinFromZipUrl(sdDelayParams: SDDelayParams): Deferred<ByteArray?> = GlobalScope.async(Dispatchers.IO) {
            return@async try {
                val client = OkHttpClient()
                val request = Request.Builder().url(sdDelayParams.url).build()
                // execute blocks the thread, which is why this runs on Dispatchers.IO.
                val response = client.newCall(request).execute()
                // use closes the response even when reading the zip throws.
                response?.use {
                    response.body()?.byteStream()?.let {
                        var output = ByteArrayOutputStream()
                        val zipInputStream = ZipInputStream(it)
                        val buffer = ByteArray(1024)
                        var entry: ZipEntry? = zipInputStream.nextEntry
                        // Scans the zip entries one at a time until one is named exactly
                        // SdDelayParams.bin. An entry name includes any folder path, so the file
                        // must sit at the zip root.
                        while (entry != null) {
                            val fileName = entry.name
                            logger.d("Found $fileName")

                            if (fileName == FILE_NAME) {
                                var len = zipInputStream.read(buffer)
                                while (len != -1) {
                                    output.write(buffer, 0, len)
                                    len = zipInputStream.read(buffer)
                                }
                                zipInputStream.closeEntry()
                                // Stops after the first matching entry, so a later duplicate is
                                // ignored.
                                break
                            }

                            entry = zipInputStream.nextEntry
                        }

                        zipInputStream.close()
                        IOUtils.close(it)

                        response.body()?.close()

                        // A missing entry or an empty file both give null. A null body also makes
                        // the let, and so the result, null.
                        return@let if (output.size() == 0) null else output.toByteArray()
                    }
                }
            } catch (e: IOException) {
                logger.e(e)
                null
            }
        }
    }
}
