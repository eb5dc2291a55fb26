/*
 * Declares the Retrofit endpoint that posts a device serial update to device_info under the public
 * API base. Its companion's apiInfo supplies the base and interface class for
 * RyloApiGenerator.createService, and the result is a Deferred Response to await.
 */
package com.obtenor.selene.net.auth

import com.obtenor.selene.model.auth.StatusResponse
import com.obtenor.selene.model.auth.UpdateSerialRequest
import com.obtenor.selene.net.RyloApiGenerator
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PublicUserAPI {

    @POST("device_info")
    fun updateSerial(@Body updateSerialRequest: UpdateSerialRequest):
            Deferred<Response<StatusResponse>>

    companion object {
        val apiInfo: RyloApiGenerator.ApiInfo<PublicUserAPI>
            get() = RyloApiGenerator.ApiInfo(
                    RyloApiGenerator.RYLO_PUBLIC_API_BASE,
                    PublicUserAPI::class.java)
    }
}
