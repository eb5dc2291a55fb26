/*
 * Declares the Retrofit endpoint that fetches the latest firmware description as a Deferred
 * response, and pairs it with the base URL that RyloApiGenerator needs.
 */
package com.obtenor.selene.net.fwupdate

import com.obtenor.selene.model.fwupdate.FirmwareResponse
import com.obtenor.selene.net.RyloApiGenerator
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET

interface FirmwareUpdateApi {

    @GET("firmware")
    fun getLatestFirmware(): Deferred<Response<FirmwareResponse>>

    companion object {
        // The base URL ends in a slash, so Retrofit resolves the relative path "firmware" beneath
        // it.
        fun getApiInfo(): RyloApiGenerator.ApiInfo<FirmwareUpdateApi> =
                RyloApiGenerator.ApiInfo("https://services.vendor.example/api/v1/p/", FirmwareUpdateApi::class.java)
    }
}
