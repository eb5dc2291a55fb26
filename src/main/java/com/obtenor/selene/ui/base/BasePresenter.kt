/*
 * Presenter base that holds a view and acts as a main-thread coroutine scope, backed by a new Job
 * on each attach. onTryToAddView must run before onTryToRemoveView because job is lateinit.
 * Removing the view cancels every coroutine launched in the scope.
 */
package com.obtenor.selene.ui.base

import com.obtenor.androidcommons.ui.BaseView
import com.obtenor.androidcommons.util.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BasePresenter<V : BaseView> : CoroutineScope
{
    var view: V? = null
        protected set

    private var wasInitialized = false

    val logger: Logger = Logger(javaClass)

    // Read on each access, so coroutines launched after a re-attach use the newest Job.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private lateinit var job: Job

    fun onTryToAddView(view: V)
    {
        this.view = view
        job = Job()

        // The view stays assigned while finishing, but onViewAdded is skipped and wasInitialized
        // stays false, so removal skips onViewRemoved.
        if (view.isFinishing())
            return

        onViewAdded(view)
        wasInitialized = true
    }

    protected open fun onViewAdded(view: V)
    {
    }

    fun onTryToRemoveView()
    {
        job.cancel()

        if (!wasInitialized)
            return

        onViewRemoved()
    }

    protected open fun onViewRemoved()
    {
        view = null
    }
}
