/*
 * Builds Retrofit service implementations for the API interfaces, each described by an ApiInfo
 * that pairs a base URL with the interface class. Each createService call makes a fresh Gson with
 * the caller's type adapters and a fresh Retrofit. All services built this way share one lazily
 * created OkHttpClient that adds the User-Agent header. A second lazily created client, with
 * 30-second timeouts, is kept for chunk uploads. Both are created under the object's class lock,
 * so concurrent first calls still yield one instance each.
 */
package com.obtenor.selene.net

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RyloApiGenerator {

    const val STAGING_RYLO_API_BASE = "https://dev.orbit.example/api/v1/"

    private const val RYLO_API_BASE = "https://services.orbit.example/api/v1/"
    /**
     * The authed and public bases share one root and differ only in the trailing u/ or p/ segment.
     */
    const val RYLO_AUTHED_API_BASE = RYLO_API_BASE + "u/"
    const val RYLO_PUBLIC_API_BASE = RYLO_API_BASE + "p/"

    private var httpClient: OkHttpClient? = null
    private var uploadHttpClient: OkHttpClient? = null

    fun getHttpClient(): OkHttpClient {
        synchronized(RyloApiGenerator::class) {
            if (httpClient == null) {
                val builder = OkHttpClient().newBuilder()
                builder.addInterceptor(UserAgentInterceptor())
                httpClient = builder.build()
            }
            return httpClient!!
        }
    }

    fun getHttpClientForChunkUploads(): OkHttpClient {
        synchronized(RyloApiGenerator::class) {
            // This client sets the 30-second timeouts but has no User-Agent interceptor.
            if (uploadHttpClient == null) {
                uploadHttpClient = OkHttpClient().newBuilder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build()
            }
            return uploadHttpClient!!
        }
    }

    fun <S> createService(
            apiInfo: ApiInfo<S>,
            vararg typeAdapters: RyloTypeAdapterMapping): S {
        val builder = GsonBuilder()
        for (typeAdapter in typeAdapters) {
            builder.registerTypeAdapter(
                    typeAdapter.typeAdapterClass,
                    typeAdapter.typeAdapter)
        }
        val gson = builder.create()

        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("selene.server")?.let { apiInfo.baseURL.replaceFirst(Regex("^https?://[^/]+"), it) } ?: apiInfo.baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .client(getHttpClient())
                .build()
        return retrofit.create(apiInfo.serviceClass)
    }

    data class RyloTypeAdapterMapping(val typeAdapterClass: Class<out Any>,
                                      val typeAdapter: Any)

    data class ApiInfo<S>(val baseURL: String, val serviceClass: Class<S>)
}
