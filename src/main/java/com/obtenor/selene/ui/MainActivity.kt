/*
 * Runs the main library screen: a two-page pager of saved (on-phone) and on-device media, plus the
 * dialogs used to manage a connected device. It is the view for MainPresenter and
 * LearnMoreListPresenter, and most presenter callbacks are forwarded to the device settings
 * dialog. Three flags track an unsupported SD card, a pending firmware update and a pending BLE
 * firmware update, and any of them turns on one badge on the camera button. The date overlay is
 * driven by page changes and by a "ListScrolled" notification. The presenters are attached at the
 * end of onCreate, once every dialog exists, and both the presenters and the notification observer
 * are released in onDestroy.
 */
package com.obtenor.selene.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.R
import com.obtenor.selene.RyloApplication
import com.obtenor.selene.api.APIUtils
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.auth.UpdateSerialRequest
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.net.RyloApiGenerator
import com.obtenor.selene.net.auth.PublicUserAPI
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.di.MainModule
import com.obtenor.selene.ui.learn_more.LearnMoreListDialog
import com.obtenor.selene.ui.learn_more.LearnMoreListView
import com.obtenor.selene.ui.library.BaseLibraryFragment
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryFragment
import com.obtenor.selene.ui.library.saved.SavedLibraryFragment
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.ui.modal.RyloToast
import com.obtenor.selene.ui.playground.LearnMoreListPresenter
import com.obtenor.selene.ui.profile.ProfileEditActivity
import com.obtenor.selene.util.AppStoreReviewManager
import com.obtenor.selene.util.FirmwareVersion
import com.obtenor.selene.util.InternalSettingsDialog
import com.obtenor.selene.util.RyloConstants
import com.obtenor.selene.util.ViewUtils
import com.obtenor.selene.util.ZendeskUtils

import java.text.SimpleDateFormat

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.launch

class MainActivity : BaseActivity(R.layout.activity_main), MainView, LearnMoreListView {
  private lateinit var libraryTabsAdapter: LibraryTabsAdapter

  /**
   * These dialogs are lateinit and are built in onCreate before the presenters are attached, so
   * presenter callbacks that forward into them always find them assigned.
   */
  private lateinit var pairNewRyloDialog: RyloDialog
  private lateinit var unsupSDInsertedDialog: RyloDialog
  private lateinit var ryloOffStateDialog: RyloDialog
  private lateinit var enableRyloRemote: EnableRyloRemoteDialog
  private lateinit var ryloOnStateDialog: DeviceSettingsDialog

  /**
   * Set on the first camera-button tap that shows the unsupported SD dialog, so that path shows
   * the dialog at most once per activity instance.
   */
  private var hasShownUnsupSDAlert = false
  /**
   * This flag, the BLE flag and isUsingUnsupSDCard are the only inputs to checkCameraIconBadging,
   * and onDeviceDisconnected clears all three.
   */
  private var isFirmwareUpdateAvailable = false
  private var isBLEFirmwareUpdateAvailable = false
  private var isUsingUnsupSDCard = false

  @Inject lateinit var presenter: MainPresenter
  @Inject lateinit var learnMorePresenter: LearnMoreListPresenter


  /**
   * Bound to the main looper and used only to delay the switch to the on-device tab after a USB
   * connection.
   */
  private val handler: Handler = Handler(Looper.getMainLooper())
  @SuppressLint("InflateParams")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (application as RyloApplication).component.plus(MainModule())
        .inject(this)

    // Plays a slide-in animation on entry; the 0 means no exit animation for the previous
    // activity.
    overridePendingTransition(R.anim.activity_slide_in, 0)

    libraryTabsAdapter = LibraryTabsAdapter(supportFragmentManager, this@MainActivity)
    library_pager.adapter = libraryTabsAdapter
    // With only two pages, this limit keeps both library fragments created while the other page is
    // on screen.
    library_pager.offscreenPageLimit = 2
    library_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

      // Position 0 is the saved tab and ON_RYLO_ITEM_INDEX is the on-device tab; any other index
      // leaves the indicators as they are. The method then tells the new fragment it is current,
      // resets the tab scroll flags to match its state, and redraws the date overlay for its first
      // visible asset.
      override fun onPageSelected(position: Int) {
        when (position) {
          0   -> {
            saved_selected.visibility = View.VISIBLE
            on_rylo_selected.visibility = View.INVISIBLE
          }
          ON_RYLO_ITEM_INDEX -> {
            saved_selected.visibility = View.INVISIBLE
            on_rylo_selected.visibility = View.VISIBLE
          }
        }
        // The cast holds because the adapter's init adds only the two library fragments.
        val libFragment = libraryTabsAdapter.getItem(position) as BaseLibraryFragment
        libFragment.onFragmentNowCurrent()
        if (libFragment.isShowingEmptyState) {
          onShowingEmptyStateForTab(libFragment)
        } else {
          onShowingLibraryForTab(libFragment)
        }
        updateAssetDateOverlay(position, libFragment.getFirstVisibleAsset())
      }

      override fun onPageScrollStateChanged(state: Int) {}
    })

    // The close lambda reads ryloOffStateDialog only when clicked, and the assignment has finished
    // by then.
    ryloOffStateDialog = RyloDialog(this)
        .setTitle(R.string.connect_rylo)
        .setBlackButton(R.string.close) { ryloOffStateDialog.dismiss() }
    // The view is inflated with a null parent, which is what the InflateParams suppression on
    // onCreate covers.
    val view = layoutInflater.inflate(R.layout.rylo_no_connection, null)
    ryloOffStateDialog.setContent(view)
    ryloOnStateDialog = DeviceSettingsDialog(this, presenter)
    pairNewRyloDialog = RyloDialog(this).apply {
      setTitle(R.string.pair_dialog_title)
          .setSubtitle(R.string.pair_dialog_message)
          .setRedButton(R.string.yes_pair) { presenter.pairConnectedRylo() }
          .setBlackButton(R.string.no_pair) { pairNewRyloDialog.dismiss() }
    }
    enableRyloRemote = EnableRyloRemoteDialog(this@MainActivity)

    learnMoreListDialog = LearnMoreListDialog(this, learnMorePresenter)

    unsupSDInsertedDialog = RyloDialog(this)
        .setContent(ViewUtils.getUnsupSDDialogTemplate(this, R.string.sd_card_issue, R.string.sd_not_supported))
        .setBlackButton(R.string.close) { unsupSDInsertedDialog.dismiss() }
    app_toolbar.setOnClickListener { onAppToolbarClick() }

    // Each touch listener's index matches the pager position of its tab, so it can tell whether
    // its own tab is current.
    on_phone.setOnTouchListener(OnTabTouchListener(0))
    on_phone.setOnClickListener { selectSaved() }

    on_rylo.setOnTouchListener(OnTabTouchListener(1))
    on_rylo.setOnClickListener { selectOnRylo() }

    open_settings_button.setOnClickListener { onOpenSettingsButtonClick() }
    // Returning true consumes the long press, so the normal click handler does not also open
    // settings.
    open_settings_button.setOnLongClickListener { InternalSettingsDialog(this).showIfDebug(); true }
    open_camera_button.setOnClickListener { onOpenCameraButtonClick()}
    // Attached last, after every dialog they forward into has been created.
    learnMorePresenter.onTryToAddView(this)
    presenter.onTryToAddView(this)
    selectSaved()

    // extraData is cast without a check to Pair<Int, Asset?>, read as a page index and that page's
    // first visible asset. The returned handle is kept so onDestroy can release the observer.
    onListScrolledListener = NotificationCenter.defaultCenter.addObserver("ListScrolled", mainLooper, NotificationCenter.Observer { notification -> val (index, asset) = notification.extraData as Pair<Int, Asset?>
      updateAssetDateOverlay(index, asset) })
  }

  override fun queryForLearnMore() {
    learnMorePresenter.queryLearnMoreList(this)
  }

  override fun showOnPhoneLowStorage() {
    bottomRyloToast.show(R.drawable.icon_phone, R.string.phone_storage_low, R.string.swipe_left_to_delete)
  }

  override fun showRatingPrompt() {
    // The same listener is passed to both prompt actions and as the toast's own dismiss callback,
    // so whichever path is taken gets it. The prompt is recorded as shown before the toast
    // appears.
    val existingDismissListener = { AppStoreReviewManager.setUserDismissedReviewPrompt(this) }
    AppStoreReviewManager.userHasBeenShownPrompt(this)
    bottomRyloToast.show(R.drawable.editor_frontback_no_dropshadow, R.string.how_has_your_experience_been,
        R.string.im_not_happy, R.string.im_happy, RyloToast.TOAST_LENGTH_LONG,
        SupportRequestPromptAction(this, existingDismissListener),
        PlayStoreRatingPromptAction(this, existingDismissListener), existingDismissListener)
  }

  /**
   * Updates from a page that is not current are ignored. Each accepted call cancels any pending
   * hide, so during continuous scrolling the date stays up and hides 1000 ms after the last
   * update. For example, an asset created on March 4 shows "Mar 4". A null asset hides the overlay
   * at once.
   */
  private fun updateAssetDateOverlay(index: Int, asset: Asset?) {
    if (index != library_pager.getCurrentItem()) {
      return
    }
    dateOverlayHandler.removeCallbacksAndMessages(null)
    if (asset != null) {
      ViewUtils.rotateCounterClockwiseAndShow(asset_date)
      asset_date.setText(SimpleDateFormat("MMM d").format(asset.getDateCreated()))
      dateOverlayHandler.postDelayed({ ViewUtils.rotateClockwiseAndHide(asset_date) }, 1000)
    } else {
      ViewUtils.rotateClockwiseAndHide(asset_date)
    }
  }

  /**
   * Public so callers outside this class can report a tab's state; reports from a fragment that is
   * not the current page are dropped. Flags of 0 pin the tabs so the app bar cannot scroll them
   * away over an empty state.
   */
  fun onShowingEmptyStateForTab(fragment: BaseLibraryFragment) {
    if (fragment != libraryTabsAdapter.getItem(library_pager.getCurrentItem())) {
      return
    }
    val lp = library_tabs.layoutParams as AppBarLayout.LayoutParams
    lp.scrollFlags = 0
    library_tabs.layoutParams = lp
  }

  fun onShowingLibraryForTab(fragment: BaseLibraryFragment) {
    if (fragment != libraryTabsAdapter.getItem(library_pager.getCurrentItem())) {
      return
    }
    val lp = library_tabs.layoutParams as AppBarLayout.LayoutParams
    // The tabs scroll off with the list, snap fully open or closed when scrolling stops, and come
    // back on any downward scroll.
    lp.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
    library_tabs.layoutParams = lp
  }

  override fun onPause() {
    ProjectThumbnailGenerator.clearInMemoryCache()
    super.onPause()
  }

  override fun onResume() {
    // The presenter is told about foregrounding before super.onResume. The remote rows are
    // refreshed afterwards, which covers settings that may have changed while the screen was away.
    presenter.onViewForegrounded()
    super.onResume()
    ryloOnStateDialog.refreshRyloRemoteRows()
  }

  override fun onStop() {
    // Paired with onResume rather than onPause, so the presenter treats the screen as backgrounded
    // only once it is fully hidden.
    presenter.onViewBackgrounded()
    super.onStop()
  }

  override fun onDestroy() {
    presenter.onTryToRemoveView()
    learnMorePresenter.onTryToRemoveView()
    // Releasing the handle stops scroll notifications from reaching the destroyed activity.
    // Nulling it makes a repeated release impossible.
    onListScrolledListener?.let {
      it.release()
      onListScrolledListener = null
    }
    super.onDestroy()
  }

  /**
   * Alpha 1 marks the selected tab and 0.5 the other one; OnTabTouchListener uses the same two
   * values.
   */
  fun selectSaved() {
    library_pager.setCurrentItem(0)
    on_phone.alpha = 1f
    on_rylo.alpha = 0.5f
  }

  private fun selectOnRylo() {
    library_pager.setCurrentItem(ON_RYLO_ITEM_INDEX)
    on_phone.alpha = 0.5f
    on_rylo.alpha = 1f
  }

  /**
   * Both fragments are created once, in init, at fixed positions. instantiateItem replaces each
   * list entry with the fragment the FragmentManager actually attaches, which may be a restored
   * instance after recreation, so getItem then returns the live fragment.
   */
  private class LibraryTabsAdapter(fm: FragmentManager, context: Context) :
      FragmentPagerAdapter(fm) {
    private val resources: Resources
    private val fragments = ArrayList<Fragment>()
    override fun getItem(i: Int): Fragment {
      return fragments[i]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      // The superclass either finds the fragment already attached under its tag or falls back to
      // getItem.
      val fragment = super.instantiateItem(container, position) as Fragment
      fragments[position] = fragment
      return fragment
    }

    override fun getCount(): Int {
      return fragments.size
    }

    /**
     * Only positions 0 and 1 have titles; any other position throws.
     */
    override fun getPageTitle(position: Int): CharSequence? {
      return when (position) {
        SAVED_ITEM_INDEX       -> resources.getString(R.string.phone)
        ON_RYLO_ITEM_INDEX -> resources.getString(R.string.rylo)
        else                   -> throw IllegalArgumentException(
            "$position isn't a valid tab")
      }
    }

    init {
      resources = context.resources
      fragments.add(SavedLibraryFragment())
      fragments.add(OnRyloLibraryFragment())
    }
  }

  /**
   * Dims or brightens a tab label to give press feedback. It returns false so the view's click
   * listener still receives the event.
   */
  inner class OnTabTouchListener(private val tabIndex: Int) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
      if (event.actionMasked == MotionEvent.ACTION_DOWN) {
        view.alpha = 1f
      } else if (library_pager.getCurrentItem() != tabIndex && (event.actionMasked == MotionEvent.ACTION_UP ||
              event.actionMasked == MotionEvent.ACTION_CANCEL)) {
        view.alpha = 0.5f
      }
      return false
    }

  }

  /**
   * Only a page implementing LibraryView is scrolled to the top; the app bar is expanded with
   * animation either way.
   */
  private fun onAppToolbarClick() {
    val currentItem = library_pager.getCurrentItem()
    val item = libraryTabsAdapter.getItem(currentItem)
    if (item is LibraryView) {
      item.scrollToTop()
    }
    main_appbar.setExpanded(true, true)
  }

  /**
   * The settings dialog is built from a freshly inflated layout on every click. Listeners are
   * wired after show, which works because the views belong to that layout. Some targets dismiss
   * the dialog before acting, while help center, compatibility, profile and about leave it open
   * underneath.
   */
  private fun onOpenSettingsButtonClick() {
    val view = layoutInflater.inflate(R.layout.dialog_rylo_settings, null)
    val helpCenterTextView = view.findViewById<View>(R.id.help_center_tap_target)
    val profileTextView = view.findViewById<View>(R.id.profile_tap_target)
    val requestHelpTextView = view.findViewById<View>(R.id.request_help_tap_target)
    val compatibilityTextView = view.findViewById<View>(R.id.compat_tap_target)
    val aboutRyloTextView = view.findViewById<View>(R.id.about_rylo_tap_target)
    val settingsDialog = RyloDialog(this)
    settingsDialog
        .removeHeaderView()
        .setTitle(R.string.settings)
        .setContent(view)
        .setBlackButton(R.string.close) { settingsDialog.dismiss() }
        .show()
    view.findViewById<View>(R.id.playground_tap_target).setOnClickListener {
      settingsDialog.dismiss()
      learnMoreListDialog?.show(LearnMoreListDialog.Source.SETTINGS)
    }
    helpCenterTextView.setOnClickListener {
      ViewUtils.launchWebsiteURL("https://support.maker.example/hc/en-us", this@MainActivity)
    }
    requestHelpTextView.setOnClickListener {
      settingsDialog.dismiss()
      ZendeskUtils.requestSupport(this@MainActivity)
    }
    compatibilityTextView.setOnClickListener{
      DeviceCompatUtils.showCompatibilityDialog(this@MainActivity)
    }
    profileTextView.setOnClickListener{
      showProfile()
    }
    aboutRyloTextView.setOnClickListener{
      showAboutRylo()
    }
  }

  /**
   * When connected with an unsupported SD card, only the first tap shows the SD warning; later
   * taps open device settings. When not connected, the tap shows the no-connection dialog.
   */
  private fun onOpenCameraButtonClick() {
    if (RyloDevice.isConnected()) {
      if (isUsingUnsupSDCard && !hasShownUnsupSDAlert) {
        hasShownUnsupSDAlert = true
        unsupSDInsertedDialog.show()
      } else {
        // The presenter is notified before the settings dialog appears. The off-state dialog is
        // closed so only one device dialog stays up.
        presenter.onDeviceSettingsShown()
        ryloOnStateDialog.show()
        ryloOffStateDialog.dismiss()
      }
    } else {
      showRyloOffDialog()
    }
  }

  fun showRyloRemote() {
    ryloOnStateDialog.showRyloRemote()
  }

  /**
   * The app version label is set from a fixed string. The firmware label shows the last version
   * stored by storeLastKnownDeviceInfo, so it can be shown while no device is connected.
   */
  private fun showAboutRylo() {
    val view = layoutInflater.inflate(R.layout.dialog_about_rylo, null)
    val appVersionLabel = view.findViewById<TextView>(R.id.app_version_label)
    appVersionLabel.text = "1.7.5 (571)"
    val fwVersionLabel = view.findViewById<TextView>(R.id.fw_version_label)
    fwVersionLabel.text = FirmwareVersion.getLastKnownFirmwareVersion(this)
    val dialog = RyloDialog(this)
    dialog
        .removeHeaderView()
        .setTitle(R.string.about_rylo)
        .setContent(view)
        .setRedButton(R.string.close) { dialog.dismiss() }
        .show()
  }

  /**
   * The email is read once, when the dialog opens. Edit closes the dialog before starting
   * ProfileEditActivity.
   */
  private fun showProfile() {
    val view = layoutInflater.inflate(R.layout.dialog_profile, null)
    val emailLabel = view.findViewById<TextView>(R.id.email_label)
    val editEmailButton = view.findViewById<View>(R.id.email_button)
    emailLabel.text = ProfileUtils.getEmail(this)
    val dialog = RyloDialog(this)
    dialog
        .setTitle(R.string.profile)
        .setContent(view)
        .setBlackButton(R.string.close) { dialog.dismiss() }
        .show()
    editEmailButton.setOnClickListener {
      dialog.dismiss()
      ViewUtils.startActivity(this, ProfileEditActivity::class.java)
    }
  }

  fun showRyloOffDialog() {
    // Closes the on-state dialog first, so the two device dialogs are never both shown from here.
    ryloOnStateDialog.dismiss()
    ryloOffStateDialog.show()
  }

  /**
   * Shows the warning directly, without checking hasShownUnsupSDAlert, which only limits the
   * camera-button path.
   */
  override fun onUnsupSDInserted() {
    setIsUnsupSD(true)
    unsupSDInsertedDialog.show()
  }

  override fun onSupportedSDInserted() {
    setIsUnsupSD(false)
    unsupSDInsertedDialog.dismiss()
  }

  override fun turnDeviceOn(accessoryType: RyloAccessory.AccessoryType) {
    // BLE gets the wireless icon and USB the sync icon; any other accessory type leaves the icon
    // unchanged.
    if (accessoryType == RyloAccessory.AccessoryType.BLE) {
      open_camera_button.setImageResource(R.drawable.rylo_connected_wireless)
    } else if (accessoryType == RyloAccessory.AccessoryType.USB) {
      open_camera_button.setImageResource(R.drawable.sync)
    }
    ryloOnStateDialog.dismissFWUpdateIfShowing()
  }

  override fun turnDeviceOff() {
    // Disconnecting restores the same sync icon used for USB.
    open_camera_button.setImageResource(R.drawable.sync)
  }

  override fun showOnRyloFileNumber(nFiles: Int) {
    // The count is formatted into the on_rylo_number string, for example with nFiles 12.
    on_rylo_label.text = resources.getString(R.string.on_rylo_number, nFiles)
  }

  override fun hideOnRyloFileNumber() {
    on_rylo_label.setText(R.string.on_rylo)
  }

  override fun onFirmwareAlreadyLatestVersion() {
    ryloOnStateDialog.onFirmwareAlreadyLatestVersion()
  }

  override fun onFirmwareDownloadError() {
    ryloOnStateDialog.onFirmwareDownloadError()
  }

  override fun onFirmwareDownloadProgress(current: Long, total: Long) {
    ryloOnStateDialog.onFirmwareDownloadProgress(current, total)
  }

  override fun onCheckingForFirmwareUpdate() {
    ryloOnStateDialog.onCheckingForFirmwareUpdate()
  }

  override fun showFirmwareUpdateInsufficientStorageDialog() {
    ryloOnStateDialog.showFirmwareUpdateInsufficientStorageDialog()
  }

  override fun showFirmwareUpdateUnsupSD() {
    ryloOnStateDialog.showFirmwareUpdateUnsupSDDialog()
  }

  /**
   * The dismiss listener runs however the dialog closes, so presenter.updateCameraFirmware is
   * called after every dismissal, not only after Close.
   */
  override fun showDeviceDoesntSupport5_8KVideoDialog() {
    val dialog = RyloDialog(this)
    dialog
        .setHeaderIconLandscape(R.drawable._36058k, true)
        .setTitle(R.string.five_eight_video_compatibility)
        .setContent(LayoutInflater.from(this)
            .inflate(R.layout.five_eight_not_supported_compat_nux, null).apply {
              this.findViewById<View>(R.id.download_rylo_mac).setOnClickListener {
                ViewUtils.launchWebsiteURL("https://www.maker.example/apps", this@MainActivity)

              }
            })
        .setRedButton(R.string.close) { dialog.dismiss() }
        .setOnDismissListener { presenter.updateCameraFirmware() }
        .show()
  }

  override fun showFirmwareUpdateNagDialog() {
    ryloOnStateDialog.showFirmwareUpdateNag()
  }

  override fun showFirmwareUpdateAvailable() {
    // Each of the following flag-changing callbacks updates the badge before forwarding to the
    // settings dialog.
    isFirmwareUpdateAvailable = true
    checkCameraIconBadging()
    ryloOnStateDialog.showFirmwareUpdateAvailable()
  }

  override fun showBLEFirmwareUpdateAvailable() {
    isBLEFirmwareUpdateAvailable = true
    checkCameraIconBadging()
    ryloOnStateDialog.showBLEFirmwareUpdateAvailable()
  }

  override fun showUpdatingBLEFirmware() {
    isBLEFirmwareUpdateAvailable = false
    checkCameraIconBadging()
    ryloOnStateDialog.showUpdatingBLEFirmware()
  }

  override fun hideBLEFirmwareUpdate() {
    isBLEFirmwareUpdateAvailable = false
    checkCameraIconBadging()
    ryloOnStateDialog.hideBLEFirmwareUpdate()
  }

  override fun hideFirmwareUpdate() {
    isFirmwareUpdateAvailable = false
    checkCameraIconBadging()
    ryloOnStateDialog.hideFirmwareUpdate()
  }

  override fun setIsUnsupSD(isUnsup: Boolean) {
    isUsingUnsupSDCard = isUnsup
    checkCameraIconBadging()
  }

  /**
   * The badge is hidden only when all three flags are false. For example, with only a BLE update
   * pending it stays visible.
   */
  private fun checkCameraIconBadging() {
    if (!isUsingUnsupSDCard && !isFirmwareUpdateAvailable && !isBLEFirmwareUpdateAvailable) {
      camera_icon_badge.visibility = View.GONE
    } else {
      camera_icon_badge.visibility = View.VISIBLE
    }
  }

  override fun onFirmwareUploadProgress(percentageComplete: Int) {
    ryloOnStateDialog.onFirmwareUploadProgress(percentageComplete)
  }

  override fun showOnRyloLowStorage() {
    bottomRyloToast.show(R.drawable.rylo_cam, R.string.rylo_low_on_space, R.string.swipe_left_to_delete, null)
  }

  override fun onUSBDeviceConnected() {
    // The tab switch is delayed 250 ms on the main handler, while both device dialogs close at
    // once.
    handler.postDelayed({ selectOnRylo() }, 250)
    ryloOnStateDialog.dismiss()
    ryloOffStateDialog.dismiss()
  }

  /**
   * Resets every piece of device-derived state: it closes all four device-related dialogs, clears
   * the three badge flags, hides the badge and returns to the saved tab.
   */
  override fun onDeviceDisconnected() {
    ryloOnStateDialog.dismiss()
    ryloOffStateDialog.dismiss()
    pairNewRyloDialog.dismiss()
    unsupSDInsertedDialog.dismiss()
    isFirmwareUpdateAvailable = false
    isBLEFirmwareUpdateAvailable = false
    isUsingUnsupSDCard = false
    checkCameraIconBadging()
    selectSaved()
  }

  override fun setRyloInfo(isRecording: Boolean, isSdFormattable: Boolean, sdState: RyloMessage.SdState, batteryLevel: Int,
      usedStorage: Float, totalStorage: Float, firmwareVersion: String?, serialNumber: String?) {
    // Pure forwarding; the values are rendered by the settings dialog.
    ryloOnStateDialog.setRyloInfo(isRecording, isSdFormattable, sdState, batteryLevel, usedStorage,
        totalStorage, firmwareVersion, serialNumber)
  }

  override fun setRyloQuality(quality: RyloMessage.QualitySetting) {
    ryloOnStateDialog.setRyloQuality(quality)
  }

  override fun setRyloSounds(soundOn: Boolean) {
    ryloOnStateDialog.setRyloSounds(soundOn)
  }

  override fun setRyloVibration(vibrationOn: Boolean) {
    ryloOnStateDialog.setRyloVibration(vibrationOn)
  }

  override fun setPhotoTimer(photoTimer: Time) {
    ryloOnStateDialog.setPhotoTimer(photoTimer)
  }

  override fun onFormatSuccess(totalStorage: Float) {
    ryloOnStateDialog.onFormatSuccess(totalStorage)
  }

  override fun onFormatFailure() {
    ryloOnStateDialog.onFormatFailure()
  }

  override fun setFirmwareUploadingState() {
    // Uploading leaves isFirmwareUpdateAvailable as it is; the flag and badge clear only once
    // installing begins.
    ryloOnStateDialog.setFirmwareUploadingState()
  }

  override fun setFirmwareInstallingState() {
    isFirmwareUpdateAvailable = false
    checkCameraIconBadging()
    ryloOnStateDialog.setFirmwareInstallingState()
  }

  override fun setBLEFirmwareInstallingState(){
    // Unlike the main firmware path, this does not clear the BLE flag; showUpdatingBLEFirmware and
    // hideBLEFirmwareUpdate do that.
    ryloOnStateDialog.setBLEFirmwareInstallingState()
  }

  override fun dismissFWUpdate() {
    ryloOnStateDialog.dismissFWUpdateIfShowing()
  }

  override fun showFirmwareErrorDialog(stillNeedsUpdate: Boolean) {
    ryloOnStateDialog.showFirmwareErrorDialog(stillNeedsUpdate)
  }

  override fun showFirmwareUpdateLowBatteryDialog() {
    ryloOnStateDialog.showFirmwareBatteryErrorDialog()
  }

  override fun showPairNewRyloDialog() {
    pairNewRyloDialog.show()
  }

  override fun showRequestBluetoothRemovePermissionDialog() {
    enableRyloRemote.show()
  }

  override fun hidePairNewRyloDialog() {
    pairNewRyloDialog.dismiss()
  }

  /**
   * The firmware version is always stored. A serial that differs from the stored one replaces it
   * and marks it unsynced, and any unsynced serial is then uploaded. For example, with "A" stored
   * and "B" reported, "B" is saved and syncSerial("B") runs. If that upload fails, the next call
   * retries it.
   */
  override fun storeLastKnownDeviceInfo(fwVersion: String, serialNumber: String) {
    FirmwareVersion.storeLastKnownFirmwareVersion(this, fwVersion)
    if (!TextUtils.equals(RyloConstants.getCameraSerialNumber(this), serialNumber)) {
      RyloConstants.setCameraSerialNumber(this, serialNumber)
      ProfileUtils.setHasSyncedSerial(this, false)
    }
    if (!ProfileUtils.hasSyncedSerial(this)) {
      syncSerial(serialNumber);
    }
  }

  /**
   * Sends the profile email with the serial. A null response from APIUtils.await counts as failure
   * and leaves the synced flag false, so a later storeLastKnownDeviceInfo tries again.
   */
  private fun syncSerial(serial: String) {

    launch {
      val email = ProfileUtils.getEmail(this@MainActivity)
      val service = RyloApiGenerator.createService(apiInfo = PublicUserAPI.apiInfo)
      val deferred = service.updateSerial(UpdateSerialRequest(email, serial))
      val response = APIUtils.await(deferred)

      if (response == null) {
        logger.e("could not update serial number")

      } else {
        logger.i("successfully updated serial number")
        ProfileUtils.setHasSyncedSerial(this@MainActivity, true)

      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun popUpNews(url: String) {
    // The web view starts at 750 dp tall until the page reports its real height.
    val webView = WebView(this)
    newsWebview = webView
    webView.settings.loadWithOverviewMode = true
    webView.settings.useWideViewPort = true
    webView.settings.javaScriptEnabled = true
    // Exposes this activity to the page's script as "Rylo", which is how the resize call below
    // reaches resize().
    webView.addJavascriptInterface(this, "Rylo")

    webView.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        Metrics.dpToPxRounded(750f))
    // Captured by the client so that only the first finished page load creates the dialog; later
    // loads, such as navigation inside the page, only trigger another resize.
    var newsDialog: RyloDialog? = null
    webView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        // Asks the loaded page to report its body height back through the "Rylo" interface.
        webView.loadUrl(
            "javascript:Rylo.resize(document.body.getBoundingClientRect().height)")
        if (newsDialog != null) return
        val dialog = RyloDialog(this@MainActivity)
        newsDialog = dialog
        dialog.setContent(webView)
            .setBlackButton(R.string.close) { dialog.dismiss() }
        dialog.show()
      }
    }
    webView.loadUrl(url)
  }

  // Called from the news page's script with its content height; caps the web view at 70% of the display.
  @JavascriptInterface
  fun resize(height: Float) {
    // Interface methods are called on the WebView's bridge thread, so the layout change is posted
    // to the UI thread.
    runOnUiThread {
      // This acts on the most recent news web view, since each popUpNews call overwrites
      // newsWebview.
      newsWebview?.let {
        val maxHeight = Metrics.getDisplayHeight() * 0.7f
        // For example, on a 2000 px display the cap is 1400, so a reported 1800 becomes 1400 while
        // 900 stays 900.
        val finalHeight = Math.min(maxHeight, height).toInt()
        val lp = it.layoutParams
        lp.height = finalHeight
        it.layoutParams = lp

      }
    }
  }

  override fun onLearnMoreListRetrieved(learnMoreList: List<LearnMoreItem>) {
    // The list always goes to the dialog. The footer toast appears only when NuxUtils allows it
    // and no bottom toast is already showing, and each showing increments the count NuxUtils
    // checks.
    learnMoreListDialog?.onLearnMoreListRetrieved(learnMoreList)
    if (NuxUtils.shouldShowLibraryFooterPrompt(this) && !(bottomRyloToast.isShowing())) {
      NuxUtils.incrementLearnMoreShowCount(this@MainActivity)
      bottomRyloToast.show(R.drawable.icon_learnmore_white,
          R.string.get_the_most_from_rylo,
          R.string.tap_to_learn_more) { learnMoreListDialog?.show(LearnMoreListDialog.Source.LIBRARY_FOOTER) }
    }
  }

  /**
   * Loading and error states need no handling here.
   */
  override fun onLoadingLearnMoreList() {
  }
  override fun onErrorRetrievingList() {
  }

  /**
   * For the editor request, a returned MEDIA_UUID triggers a notification named by
   * getReturnedFromMediaNotificationID, posted after the default animation time. resultCode is not
   * checked, and null data or a missing extra posts nothing.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == LAUNCH_EDITOR_REQUEST_CODE) {
      data?.getStringExtra("MEDIA_UUID")?.let{
        DispatchQueue.onMainAfter(ViewUtils.DefaultAnimationTime,
            Runnable { NotificationCenter.defaultCenter.postNotification(getReturnedFromMediaNotificationID(it), null) });
      }
    }
  }

  companion object {
    /**
     * These indices match the order in which LibraryTabsAdapter's init adds its fragments.
     */
    const val SAVED_ITEM_INDEX = 0
    const val ON_RYLO_ITEM_INDEX = 1

    /**
     * For example, uuid "abc" gives "Returned-From-abc-Notification".
     */
    fun getReturnedFromMediaNotificationID(uuid: String): String = "Returned-From-$uuid-Notification"

    const val LAUNCH_EDITOR_REQUEST_CODE = 43
  }

  /**
   * Although declared last, these initializers run when the activity is constructed, before
   * onCreate. This handler uses the looper of the constructing thread and only drives the date
   * overlay's delayed hide.
   */
  private val dateOverlayHandler: Handler = Handler()
  private var onListScrolledListener: NotificationCenter.ObserverHandle? = null
  private var newsWebview: WebView? = null
  /**
   * Assigned in onCreate; callers use safe calls on it.
   */
  private var learnMoreListDialog: LearnMoreListDialog? = null
}
