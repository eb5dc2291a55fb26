/*
 * Callbacks a presenter calls on a learn-more list view when loading starts, fails or returns
 * items.
 */
package com.obtenor.selene.ui.learn_more

import com.obtenor.androidcommons.ui.BaseView
import com.obtenor.selene.model.learn_more.LearnMoreItem

interface LearnMoreListView : BaseView {
    fun onLoadingLearnMoreList()
    fun onErrorRetrievingList()
    fun onLearnMoreListRetrieved(learnMoreList: List<LearnMoreItem>)
}
