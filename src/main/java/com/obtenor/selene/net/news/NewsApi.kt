/*
 * Declares the Retrofit endpoint that fetches news as a Deferred response, together with its base
 * URL for RyloApiGenerator.
 */
package com.obtenor.selene.net.news

import com.obtenor.selene.model.news.NewsResponse
import com.obtenor.selene.net.RyloApiGenerator
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET

interface NewsApi {

    @GET("news")
    fun getNews(): Deferred<Response<NewsResponse>>

    companion object {
        // Callers pass this ApiInfo to RyloApiGenerator to get a NewsApi instance.
        fun getApiInfo(): RyloApiGenerator.ApiInfo<NewsApi> =
                RyloApiGenerator.ApiInfo("https://services.vendor.example/api/v1/p/", NewsApi::class.java)
    }
}
