/*
 * Unwraps Retrofit calls started as coroutine Deferreds into either a usable result or null, so
 * callers branch on one value. Only IOException is caught and logged; any other exception thrown
 * by await reaches the caller.
 */
package com.obtenor.selene.api

import com.obtenor.androidcommons.util.Logger

import java.io.IOException

import kotlinx.coroutines.Deferred

import retrofit2.Response

class APIUtils {
    companion object {
        val logger = Logger(APIUtils::class.java)

        suspend fun <T> await(deferredAPI: Deferred<Response<T>>): T? {
            try {
                val response = deferredAPI.await()

                // A non-2xx status, a null body and an IOException all end in null, so callers
                // can't tell them apart.
                if (response.isSuccessful && response.body() != null) {
                    return response.body()
                }
            }
            catch (e: IOException) {
                logger.e(e)
            }

            return null
        }

        suspend fun <T> awaitResponse(deferredAPI: Deferred<Response<T>>): Response<T>? {
            try {
                val response = deferredAPI.await()

                // Unlike await, a successful response with a null body is still returned, so
                // callers can read its headers.
                if (response.isSuccessful) {
                    return response
                }
            }
            catch (e: IOException) {
                logger.e(e)
            }

            return null
        }
    }
}
