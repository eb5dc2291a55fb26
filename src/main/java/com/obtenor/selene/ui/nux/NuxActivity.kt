/*
 * Hosts the new-user setup flow as six vertically paged fragments, from the welcome card to the
 * account card. The activity passes itself to the pager as the page-change listener, which logs a
 * view event for each page along with the camera connection state. It is also the source of
 * isActivityAttached, which is true only between onResume and onPause. Finishing the account card
 * marks setup complete and may register the email and camera serial in the background, then opens
 * the permission screen and closes this one.
 */
package com.obtenor.selene.ui.nux

import android.os.Bundle
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.R
import com.obtenor.selene.api.APIUtils
import com.obtenor.selene.model.auth.AuthHelper
import com.obtenor.selene.model.auth.UpdateSerialRequest
import com.obtenor.selene.net.RyloApiGenerator
import com.obtenor.selene.net.auth.PublicUserAPI
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.nux.account.NuxAccountFragment
import com.obtenor.selene.ui.nux.connect.NuxConnectFragment
import com.obtenor.selene.ui.nux.direct.NuxDirectFragment
import com.obtenor.selene.ui.nux.look.NuxLookFragment
import com.obtenor.selene.ui.nux.stabilize.NuxStabilizeFragment
import com.obtenor.selene.ui.permission.PermissionActivity
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.RyloConstants
import com.obtenor.selene.util.ViewUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class NuxActivity : BaseActivity(R.layout.activity_nux), RyloDevice.Listener, BetterVerticalViewPager.PageChangedListener, BetterVerticalViewPager.ActiveActivityInterface {

    private val publicUserApi: PublicUserAPI =
        RyloApiGenerator.createService(PublicUserAPI.apiInfo)

    var isInForeground = false
    /**
     * Answers the pager's attachment query; false before the first onResume and after each
     * onPause.
     */
    override fun isActivityAttached(): Boolean = isInForeground

    /**
     * Updated only while the device listener is registered, so it keeps its last value across
     * pauses.
     */
    private var isRyloConnected = false

    private lateinit var viewPager: BetterVerticalViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation, fragments restored into the pager container are removed synchronously
        // with commitNow before a new pager is built, so the fresh page list is its only content.
        if (savedInstanceState != null) {
            val transaction = supportFragmentManager.beginTransaction()
            supportFragmentManager.fragments
                .filter { it.id == R.id.nux_pager }
                .forEach { transaction.remove(it) }
            transaction.commitNow()
        }
        viewPager = BetterVerticalViewPager(supportFragmentManager,
            listOf(
                NuxInitialFragment(),
                NuxConnectFragment(),
                NuxStabilizeFragment(),
                NuxLookFragment(),
                NuxDirectFragment(),
                NuxAccountFragment()
            ),
            this,
            this,
            R.id.nux_pager
        )
    }

    override fun onResume() {
        super.onResume()
        RyloDevice.addListener(this)
        // Set before reconcileAdvanceState so any attachment check the pager makes during that
        // call sees true.
        isInForeground = true
        viewPager.reconcileAdvanceState()
    }

    override fun onPause() {
        RyloDevice.removeListener(this)
        isInForeground = false
        super.onPause()
    }

    override fun onDeviceConnected(device: RyloDevice) {
        isRyloConnected = true
    }

    override fun onDeviceDisconnectedBackground(device: RyloDevice) {
        isRyloConnected = false
    }

    override fun onPageChanged(position: Int, currentFragment: BaseNuxFragment) {
        Analytics.log(
            async {
                Analytics.NuxViewEvent(
                    currentFragment.nuxCardType,
                    position,
                    isRyloConnected
                )
            }
        )
    }

    fun advanceToNextScreen() {
        viewPager.animateAdvance()
    }

    fun onUserFinishedAccountInfo() {
        updateUserAndFinishNux()
    }

    /**
     * Set before launching, so a repeated finish call while this activity lives starts no second
     * request.
     */
    private var isNetworkRequestInFlight = false
    private fun updateUserAndFinishNux() {
        val email = ProfileUtils.getEmail(this)

        NuxUtils.hasSeen58UnsupportedPrompt(this)

        NuxUtils.setHasCompletedNux(this)

        // An empty email skips registration entirely, but setup is still marked complete and the
        // permission screen still opens.
        if (email.isNotEmpty() && !isNetworkRequestInFlight) {
            isNetworkRequestInFlight = true
            // Steps run in order and stop early: a failed mailing-list sign-in is logged and ends
            // the chain, an empty camera serial ends it silently, and the serial update is logged
            // as a success only when its awaited result is non-null.
            launch {
                val signInResult = AuthHelper(this@NuxActivity).signInForMailingList(email).await()
                if (!signInResult) {
                    logger.e("failed mailing list sign in")
                    return@launch
                }

                val serial = RyloConstants.getCameraSerialNumber(this@NuxActivity)

                if (serial.isEmpty()) {
                    return@launch
                }

                APIUtils.await(publicUserApi.updateSerial(
                    UpdateSerialRequest(email, serial))) ?.let {
                    logger.i("successfully updated SerialNumber")
                }

            }
        }

        // Runs without waiting for the launched request, so the permission screen opens and this
        // activity finishes while the request may still be pending.
        ViewUtils.startActivity(this@NuxActivity, PermissionActivity::class.java)
        finish()
        viewPager.release()
    }

    override fun canOperateWithoutPermissions(): Boolean = true

}
