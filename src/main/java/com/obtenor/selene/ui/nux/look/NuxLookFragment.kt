/*
 * Shows a bundled clip as an interactive 360 onboarding card. onCreate opens the clip from the app
 * assets and builds the presenter with this fragment as its view, so both outlive any single view
 * hierarchy. onViewCreated hands the presenter to the texture view, and onResume and onPause
 * forward foreground changes to it. setComplete swaps the titles and reveals the swipe hints at
 * most once, and only after the card has become visible. onDestroy closes the data source.
 */
package com.obtenor.selene.ui.nux.look

import android.content.res.AssetFileDescriptor
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import com.obtenor.selene.R
import com.obtenor.selene.core.AssetFileDataSource
import com.obtenor.selene.ui.nux.BaseNuxFragment
import com.obtenor.selene.ui.view.Simple360MediaTextureView
import com.obtenor.selene.ui.view.ViewWithCutout
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.ViewUtils

class NuxLookFragment : BaseNuxFragment(R.layout.fragment_nux_look, Analytics.NuxCardType.LOOK_AROUND), Simple360VideoView{

    private lateinit var presenter: Simple360VideoPresenter
    private lateinit var dataSource: AssetFileDataSource

    private var isVisibleToUser: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needs an attached activity here, since `!!` throws otherwise. The descriptor stays open
        // until onDestroy closes the data source that wraps it.
        val assetFileDescriptor: AssetFileDescriptor = activity!!.resources.assets.openFd(
                assetName
        )
        dataSource = AssetFileDataSource(assetFileDescriptor)
        // Built in onCreate rather than with the view, so one presenter serves every view the
        // fragment creates.
        presenter = Simple360VideoPresenter(false, false, dataSource, this)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context!!
        val videoView = view.findViewById<Simple360MediaTextureView>(R.id.look_video)
        videoView.setPresenter(presenter)

        // SRC_IN keeps each icon's alpha shape and fills it with the swipe_up colour.
        view.findViewById<ImageView>(R.id.nux_look_swipeup).colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.swipe_up), PorterDuff.Mode.SRC_IN)
        view.findViewById<ImageView>(R.id.nux_look_arrow).colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.swipe_up), PorterDuff.Mode.SRC_IN)
    }


    /**
     * Throws if called while the fragment has no view.
     */
    override fun getViewForSwipeListener(): View? {
        return view!!.findViewById<ViewWithCutout>(R.id.cutout)
    }

    override fun onResume() {
        super.onResume()
        presenter.onViewForegrounded()
    }

    /**
     * Mirrors onResume: the presenter is told before the base pause runs, as onResume tells it
     * after the base resume.
     */
    override fun onPause() {
        presenter.onViewBackgrounded()
        super.onPause()
    }

    override fun onDestroy() {
        // The presenter reads the clip until the fragment goes, as its surface can come back.
        dataSource.close()
        super.onDestroy()
    }

    override fun rotateCompass(rotation: Float) {
        view!!.findViewById<ImageView>(R.id.nux_look_compass).rotation = rotation
    }

    override fun setComplete() {
        // Returns early until the card is visible and while swiping is already unlocked. Because
        // the last step clears isSwipeLocked, every later call is a no-op.
        if (!isSwipeLocked || !isVisibleToUser) {
            return
        }

        view!!.findViewById<TextSwitcher>(R.id.look_title).setText(resources.getString(R.string.record_every_direction))
        view!!.findViewById<TextSwitcher>(R.id.look_subtitle).setText(resources.getString(R.string.capturing_everything))

        ViewUtils.fadeIn(view!!.findViewById<TextView>(R.id.look_footer))
        ViewUtils.fadeIn(view!!.findViewById<ImageView>(R.id.nux_look_swipeup))
        ViewUtils.fadeIn(view!!.findViewById<ImageView>(R.id.nux_look_arrow))

        // Starts after the fade-ins are triggered, so the arrow oscillates while it appears.
        val backAndForth = AnimationUtils.loadAnimation(context, R.anim.back_forth)
        view!!.findViewById<ImageView>(R.id.nux_look_arrow).startAnimation(backAndForth)

        isSwipeLocked = false
    }

    /**
     * Button clicks reach the presenter only from here on, because the listener is attached when
     * the card first becomes visible.
     */
    override fun onBecameVisibleToUser() {
        super.onBecameVisibleToUser()
        isVisibleToUser = true
        view!!.findViewById<ImageView>(R.id.nux_look_button).setOnClickListener {
            presenter.onNuxButtonClicked()
        }
    }

    companion object{
        private const val assetName = "nux_look.mp4"
    }
}
