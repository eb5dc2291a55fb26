/*
 * Shows the library of videos held on a connected device, using the paging and dialogs of
 * RemoteLibraryFragment. onCreate injects the presenter through the application component and only
 * then builds the thumbnail adapter around it. Each resume asks the presenter to resume downloads.
 * Device callbacks from the presenter reconfigure one empty-state action. A BLE device turns it
 * into a link to the remote screen, any other device type dims it and disables its tap, and no
 * device turns it into a connect prompt. Other callbacks show dialogs or toasts for low storage,
 * failed transfers and unsupported videos.
 */
package com.obtenor.selene.ui.library.onrylo

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.selene.R
import com.obtenor.selene.RyloApplication
import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.cloud.RemoteLibraryFragment
import com.obtenor.selene.ui.library.onrylo.di.OnRyloLibraryModule
import com.obtenor.selene.ui.library.thumbnail.adapter.BaseLibraryThumbnailAdapter
import com.obtenor.selene.ui.library.thumbnail.adapter.OnRyloThumbnailAdapter
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder
import com.obtenor.selene.ui.modal.RyloDialog
import javax.inject.Inject

class OnRyloLibraryFragment : RemoteLibraryFragment(R.layout.fragment_library_onrylo, 1), OnRyloLibraryView {

    /**
     * Set by inject in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: OnRyloLibraryPresenter

    /**
     * Stays null until onCreate, so getThumbnailAdapter returns null before that.
     */
    private var thumbnailAdapter: OnRyloThumbnailAdapter? = null

    // Lifecycle --------------------------------------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity!!.application as RyloApplication).component
                .plus(OnRyloLibraryModule())
                .inject(this)

        // Must follow inject, because the adapter is constructed with the injected presenter.
        thumbnailAdapter = OnRyloThumbnailAdapter(presenter, this as BaseLibraryThumbnailViewHolder.Listener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only enables the action; its text, opacity and click handler come from the device
        // callbacks below.
        requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
            isEnabled = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from another screen, not only the first
        // display.
        presenter.resumeDownloads()
    }

    // UI ---------------------------------------------------------------------------------------------------------------------------------

    override fun getPresenter(): BaseLibraryPresenter<LibraryView> = presenter as BaseLibraryPresenter<LibraryView>

    /**
     * Only shown while attached; the dialog offers a single close button.
     */
    override fun showOutOfStorageForDownload() {
        context?.let {
            RyloDialog(it).apply {
                setHeaderIcon(R.drawable.icon_phone, true)
                        .setTitle(R.string.phone_storage_low)
                        .setSubtitle(R.string.make_room_to_download_videos)
                        .setBlackButton(R.string.close) { this.dismiss() }
                        .show()
            }
        }
    }

    override fun showUSBTransferFailedError() {
        // If ryloToast is null, the error is dropped without being shown.
        ryloToast?.show(R.drawable.rylo_cam, R.string.transfer_failed, R.string.delete_and_retry)
    }

    override fun showRemoteHasUnsupportedVideos() {
        // Tapping the toast opens the dialog built in RemoteLibraryFragment.
        bottomRyloToast?.show(R.drawable.unsupported, R.string.unsupported_videos_found, R.string.tap_for_details) {
                showUnsupportedCompatDialog()
            }
    }

    override fun onCurrentDeviceChanged(type: RyloAccessory.AccessoryType) {
        context?.let {
            // BLE gives full opacity and opens the remote screen through MainActivity; every other
            // type gives half opacity and a prompt to capture a first video.
            if(type == RyloAccessory.AccessoryType.BLE) {
                requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                    alpha = 1.0f
                }

                requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                    text = it.getString(R.string.go_to_remote)
                }

                requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                    setOnClickListener {
                        (activity as MainActivity).showRyloRemote()
                    }
                }
            } else {
                requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                    text = it.getString(R.string.capture_your_first_video)
                }

                requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                    alpha = .5f
                }

                requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                    // The empty listener replaces any earlier BLE handler, so tapping does
                    // nothing.
                    setOnClickListener {}
                }
            }
        }
    }

    /**
     * Same action again, at full opacity, with a tap that asks MainActivity to show its device-off
     * dialog.
     */
    override fun onNoDeviceConnected() {
        context?.let {
            requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                alpha = 1.0f
            }

            requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                text = it.getString(R.string.connect_rylo)
            }

            requireView().findViewById<TextView>(R.id.on_rylo_empty_action).apply {
                setOnClickListener {
                    (activity as MainActivity).showRyloOffDialog()
                }
            }
        }
    }

    /**
     * Looked up again on each read and throws if the view has not been created.
     */
    override val libraryList: RecyclerView
        get() = requireView().findViewById(R.id.library_list)

    /**
     * Widens the nullable adapter to the base generic type that the base fragment expects.
     */
    override fun getThumbnailAdapter(): BaseLibraryThumbnailAdapter<BaseLibraryThumbnailViewHolder>? =
            thumbnailAdapter as BaseLibraryThumbnailAdapter<BaseLibraryThumbnailViewHolder>?
}
