/*
 * Base for NUX pages that hands the page's swipe view to a SwipeViewCallback, either at once or,
 * if the view does not exist yet, from onViewCreated; a callback stored this way fires once and is
 * then cleared. Swipes stay locked until unlockScroll is called.
 */
package com.obtenor.selene.ui.nux

import android.os.Bundle
import android.support.annotation.CallSuper
import android.view.View
import com.obtenor.selene.ui.base.BaseFragment
import com.obtenor.selene.util.Analytics

abstract class BaseNuxFragment(layoutId: Int, val nuxCardType: Analytics.NuxCardType) : BaseFragment(layoutId), NuxView {

    /**
     * Starts true; the pager ignores touches on this page while it is set.
     */
    var isSwipeLocked = true
        protected set
        get() {
            return field
        }

    private var swipeViewCallback: SwipeViewCallback? = null

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (swipeViewCallback != null) {
            val view = getViewForSwipeListener()
            swipeViewCallback?.onSwipeViewReady(view)
            swipeViewCallback = null
        }
    }

    override fun unlockScroll() {
        isSwipeLocked = false
    }

    /**
     * May return null before the view exists, which defers the callback.
     */
    protected abstract fun getViewForSwipeListener(): View?

    fun getViewForSwipeListenerOrSetCallback(swipeViewCallback: SwipeViewCallback) {
        val view = getViewForSwipeListener()
        if (view == null) {
            this.swipeViewCallback = swipeViewCallback
        } else {
            swipeViewCallback.onSwipeViewReady(view)
        }
    }

    open fun onBecameVisibleToUser() {
    }

    interface SwipeViewCallback {
        fun onSwipeViewReady(swipeView: View?)
    }
}
