/*
 * Adds a User-Agent header to every request passing through the OkHttp chain, in the pattern shown
 * in the class comment. The value is built from the app version name and code, the device model,
 * the Android SDK value and the system locale's language and country. header() replaces any
 * User-Agent already on the request, and each value is logged at debug level.
 */
package com.obtenor.selene.net

import android.content.res.Resources
import android.os.Build
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.RyloApplication
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * User-Agent: Orbit "version" "version-code" (device-model; Android os-version; xx-XX)
 */
class UserAgentInterceptor : Interceptor {

    companion object {
        val logger = Logger(UserAgentInterceptor::class.java)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val userAgent = "Orbit ${RyloApplication.appVersion} ${RyloApplication.appVersionCode} (${Build.MODEL}; Android ${Build.VERSION.SDK}; ${Resources.getSystem().configuration.locale.language}-${Resources.getSystem().configuration.locale.country})"
        logger.d(userAgent)
        val finalRequest = originalRequest.newBuilder()
                .header("User-Agent", userAgent)
                .build()
        return chain.proceed(finalRequest)
    }
}
