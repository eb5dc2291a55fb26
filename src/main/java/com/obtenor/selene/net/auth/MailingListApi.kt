/*
 * Declares the Retrofit endpoint that posts mailing-list credentials under the public API base.
 * Its companion's apiInfo is what RyloApiGenerator.createService takes to build it, and the call
 * returns a Deferred Response that callers await and check themselves.
 */
package com.obtenor.selene.net.auth

import com.obtenor.selene.model.auth.MailingListCredentialsRequest
import com.obtenor.selene.model.auth.StatusResponse
import com.obtenor.selene.net.RyloApiGenerator
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface MailingListApi {

    @POST("mailing_list")
    fun addToMailingList(@Body credentialsRequest: MailingListCredentialsRequest):
            Deferred<Response<StatusResponse>>

    companion object {
        val apiInfo: RyloApiGenerator.ApiInfo<MailingListApi>
            get() = RyloApiGenerator.ApiInfo(
                    RyloApiGenerator.RYLO_PUBLIC_API_BASE,
                    MailingListApi::class.java)
    }
}
