/*
 * Fetches the learn-more list after an optional delay, keeps only entries supported on the device,
 * caches each of them and passes them to the view callback. The stored list marks a successful
 * fetch; a failed fetch leaves it unset.
 */
package com.obtenor.selene.ui.playground

import android.content.Context

import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.api.APIUtils
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.model.learn_more.LearnMoreList
import com.obtenor.selene.net.learn_more.LearnMoreApi
import com.obtenor.selene.ui.base.BasePresenter
import com.obtenor.selene.ui.learn_more.LearnMoreListView

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LearnMoreListPresenter(private val context: Context) : BasePresenter<LearnMoreListView>() {

    private var learnMoreList: LearnMoreList? = null

    fun queryLearnMoreList(viewCallback: LearnMoreListView, delayMillis: Long = 0) {
        // Once a list has been stored, later calls return without notifying the view or fetching
        // again.
        if (learnMoreList != null) return

        viewCallback.onLoadingLearnMoreList()

        launch {
            delay(delayMillis)

            val result = APIUtils.await(LearnMoreApi.getLearnMoreList(context))
            // Leaving learnMoreList null here lets a later call retry the fetch.
            if (result == null) {
                logger.w("error while getting demos")
                viewCallback.onErrorRetrievingList()
                return@launch
            }

            // The unfiltered result is stored; only the view and cache receive the filtered
            // entries.
            learnMoreList = result
            val filteredList = result.media
                .filter {
                    it.isSupportedOnDevice
                }
            filteredList.forEach {
                LearnMoreItem.addLearnMoreItemToCache(context, it)
            }

            viewCallback.onLearnMoreListRetrieved(filteredList)
        }
    }

    companion object {

        /**
         * Time to wait before fetching the learn more data.
         */
        val TIME_TO_WAIT_UNTIL_FETCHING = Time.initWithMillis(500)
    }
}
