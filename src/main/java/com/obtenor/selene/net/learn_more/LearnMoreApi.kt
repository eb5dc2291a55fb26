/*
 * Fetches the learn-more demo list from a CDN as a Deferred Retrofit response. An internal boolean
 * setting, read through the given Context, chooses between the staging and the live JSON file.
 * Each call builds a new service through RyloApiGenerator and returns without awaiting, so the
 * caller must await the result and check the Response.
 */
package com.obtenor.selene.net.learn_more

import android.content.Context
import com.obtenor.selene.model.learn_more.LearnMoreList
import com.obtenor.selene.net.RyloApiGenerator
import com.obtenor.selene.util.InternalBooleanSetting
import com.obtenor.selene.util.InternalSettings
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET

interface LearnMoreApi {

    @GET("data-live.json")
    fun getProductionDemoList(): Deferred<Response<LearnMoreList>>

    @GET("data-stage.json")
    fun getStagingDemoList(): Deferred<Response<LearnMoreList>>

    companion object {

        private const val RYLO_LEARN_MORE_API_BASE = "https://www.vendor.example/cdn/learn-more/"

        // The setting is read on every call, so a change to it takes effect on the next fetch.
        fun getLearnMoreList(context: Context): Deferred<Response<LearnMoreList>> =
                (RyloApiGenerator.createService(RyloApiGenerator.ApiInfo(RYLO_LEARN_MORE_API_BASE, LearnMoreApi::class.java))).run {
                    // True selects data-stage.json and false selects data-live.json, both under
                    // the same base path.
                    if (InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.LearnMoreStagingServer))
                        getStagingDemoList()
                    else
                        getProductionDemoList()
                }
    }
}
