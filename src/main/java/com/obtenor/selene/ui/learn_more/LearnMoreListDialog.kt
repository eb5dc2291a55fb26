/*
 * Shows learn-more items in a three-column grid inside a dialog and serves as the view whose
 * loading, error and result callbacks switch what that dialog displays. The constructor inflates
 * the layout, wires the grid into the one reusable dialog and adds a close button. show() logs an
 * analytics event, starts the presenter query with this object as the view, sets the left button
 * for the given source and opens the dialog. A failure closes the dialog and opens a separate
 * error dialog instead.
 */
package com.obtenor.selene.ui.learn_more

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View

import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.R
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.ui.playground.LearnMoreListPresenter
import com.obtenor.selene.util.Analytics

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class LearnMoreListDialog(
    val activity: BaseActivity,
    private val listPresenter: LearnMoreListPresenter
) : LearnMoreListView {

    private val logger = Logger(LearnMoreListDialog::class.java)
    private val loadingProgress: View
    private val ryloDialog: RyloDialog = RyloDialog(activity)
    private val recyclerView: RecyclerView

    /**
     * Three columns per row, scrolling vertically.
     */
    private val viewManager: GridLayoutManager = GridLayoutManager(activity, 3).apply {
        orientation = GridLayoutManager.VERTICAL
    }

    private val viewAdapter: LearnMoreViewAdapter = LearnMoreViewAdapter(activity, activity, activity)

    init {
        // Inflated without a parent because the view is handed to the dialog through setContent
        // below.
        val view = LayoutInflater.from(activity).inflate(R.layout.playground_dialog, null)

        // setup recycler view
        loadingProgress = view.findViewById(R.id.loading)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = viewManager
            adapter = viewAdapter
            overScrollMode = View.OVER_SCROLL_NEVER
            // A zero change duration makes item updates redraw at once instead of cross-fading.
            itemAnimator?.changeDuration = 0
        }

        ryloDialog.apply {
            setTitle(R.string.learn_rylo)
            setContent(view, true)
            setBlackButton(R.string.close) {
                ryloDialog.dismiss()
            }
        }
    }

    enum class Source {
        SETTINGS,
        LIBRARY_FOOTER
    }

    /**
     * Hides the list until a result arrives, so the spinner shows alone.
     */
    override fun onLoadingLearnMoreList() {
        logger.i("onLoadingLearnMoreList")
        loadingProgress.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    override fun onErrorRetrievingList() {
        logger.i("onErrorRetrievingList")
        loadingProgress.visibility = View.GONE
        // The list dialog is closed and a new error dialog replaces it.
        ryloDialog.dismiss()
        RyloDialog(activity).run {
            setHeaderIcon(R.drawable.editor_close, true)
            setTitle(R.string.playground_error_title)
            setSubtitle(R.string.playground_error_description)
            setBlackButton(R.string.close) {
                dismiss()
            }
            show()
        }
    }

    override fun onLearnMoreListRetrieved(learnMoreList: List<LearnMoreItem>) {
        logger.i("onLearnMoreListRetrieved")
        // The adapter gets the data before the list is made visible.
        viewAdapter.handleNewDemoItemList(learnMoreList)
        loadingProgress.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    fun show(source: Source) {
        Analytics.log(GlobalScope.async { Analytics.LearnMoreOpenedEvent(source) })
        // Starts the query before the dialog is shown, with the presenter's wait time in
        // milliseconds.
        listPresenter.queryLearnMoreList(this, LearnMoreListPresenter.TIME_TO_WAIT_UNTIL_FETCHING.millis())
        // The same dialog is reused on every call, so SETTINGS must clear a "never show again"
        // button left by an earlier LIBRARY_FOOTER call.
        when (source) {
            LearnMoreListDialog.Source.SETTINGS -> ryloDialog.clearLeftRedButton()
            LearnMoreListDialog.Source.LIBRARY_FOOTER -> ryloDialog.setLeftRedButton(
                R.string.never_show_again) {
                // Records the permanent dismissal and logs it before the dialog closes.
                NuxUtils.setHasDismissedLearnMoreLibraryFooterPrompt(activity)
                Analytics.log(GlobalScope.async { Analytics.LearnMoreLibraryOverlayPermanentlyDismissedEvent() })
                ryloDialog.dismiss()
            }
        }
        ryloDialog.show()
    }

    /**
     * The screen-on hooks do nothing, and isFinishing always reports false.
     */
    override fun doNotKeepScreenOn() {}

    override fun isFinishing(): Boolean {
        return false
    }

    override fun keepScreenOn() {}
}
