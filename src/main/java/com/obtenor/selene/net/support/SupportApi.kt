/*
 * Declares the Retrofit endpoints for sending support feedback and firmware error reports, plus
 * the base URL and interface class that RyloApiGenerator uses to build them. Feedback can go to
 * the same "feedback" path either as multipart form parts or as one serialized body.
 */
package com.obtenor.selene.net.support

import com.obtenor.selene.model.support.FirmwareErrorReportRequest
import com.obtenor.selene.model.support.SupportRequest
import com.obtenor.selene.model.support.SupportResponse
import com.obtenor.selene.net.RyloApiGenerator
import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface SupportApi {

    /**
     * Each RequestBody is sent as its own form part. The screenshot part name carries a quoted
     * filename, so the part header names the file screenshot.png.
     */
    @Multipart
    @POST("feedback")
    fun submitSupportRequest(
            @Part("text") text: RequestBody,
            @Part("type") type: RequestBody,
            @Part("respond_via") respondVia: RequestBody,
            @Part("app") app: RequestBody,
            @Part("metadata") metadata: RequestBody,
            @Part("screenshot\"; filename=\"screenshot.png") screenshot: RequestBody
    ): Call<SupportResponse>

    /**
     * This overload reaches the same path as the multipart version but sends the whole request as
     * one serialized body instead of form parts.
     */
    @POST("feedback")
    fun submitSupportRequest(@Body supportRequest: SupportRequest): Call<SupportResponse>

    /**
     * This returns a Deferred rather than a Call, so callers await the Response and check its
     * status themselves.
     */
    @POST("error/firmware")
    fun submitFirmwareErrorReport(
            @Body firmwareErrorReportRequest: FirmwareErrorReportRequest
    ): Deferred<Response<SupportResponse>>

    companion object {
        private var RYLO_SUPPORT_API_BASE = "https://services.vendor.example/api/v1/p/report/"

        // The getter builds a new ApiInfo on each access. It pairs the base URL with this
        // interface's class.
        val apiInfo: RyloApiGenerator.ApiInfo<SupportApi>
            get() = RyloApiGenerator.ApiInfo(RYLO_SUPPORT_API_BASE, SupportApi::class.java)
    }
}
