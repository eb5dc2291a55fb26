/*
 * Abstract fragment base that inflates one fixed layout resource, logs its lifecycle callbacks,
 * and passes toast and screen-on requests to the hosting activity. The helpers look the activity
 * up again on every call, so they fall back to null, true or a no-op when the fragment is
 * detached.
 */
package com.obtenor.selene.ui.base

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.ui.MainView
import com.obtenor.selene.ui.modal.RyloToast

abstract class BaseFragment(@LayoutRes private val layoutId: Int) : Fragment()
{
    protected val logger: Logger = Logger(javaClass)

    /**
     * Resolved on each access, and null when the fragment is detached or its activity is not a
     * BaseActivity.
     */
    val ryloToast: RyloToast? get() = (activity as? BaseActivity)?.ryloToast
    val bottomRyloToast: RyloToast? get() = (activity as? BaseActivity)?.bottomRyloToast

    /**
     * A missing activity counts as finishing, so callers skip work while the fragment is detached.
     */
    fun isFinishing(): Boolean = activity?.isFinishing ?: true

    /**
     * Throws NullPointerException when called before onCreateView returns a view, or after that
     * view is destroyed.
     */
    fun requireView(): View = view!!

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        logger.v("onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        logger.v("onCreateView")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false)
    }

    override fun onResume()
    {
        super.onResume()
        logger.v("onResume")
    }

    override fun onPause()
    {
        logger.v("onPause")
        super.onPause()
    }

    override fun onDestroy()
    {
        logger.v("onDestroy")
        super.onDestroy()
    }

    /**
     * The nullable cast turns a null activity into a no-op, but a non-null host that is not a
     * MainView throws ClassCastException.
     */
    fun keepScreenOn()
    {
        logger.i("keepScreenOn")
        (activity as MainView?)?.keepScreenOn()
    }

    fun doNotKeepScreenOn()
    {
        logger.i("doNotKeepScreenOn")
        (activity as MainView?)?.doNotKeepScreenOn()
    }
}
