/*
 * Shows a dialog with a Bluetooth status row and a permission status row, and keeps both rows
 * current while it is open. show() registers observers for Bluetooth on and off notifications,
 * fills both rows from the current state and then opens the dialog. The permission row also sets
 * the buttons: Skip and Allow while permissions are missing, and one Close button once they are
 * granted. Dismissing by any route releases both observers.
 */
package com.obtenor.selene.ui

import android.content.pm.PackageManager
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.R
import com.obtenor.selene.device.BLEUtils
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.modal.RyloDialog

import kotlinx.android.extensions.LayoutContainer

class EnableRyloRemoteDialog(val activity: BaseActivity) : LayoutContainer {
    companion object {
        val logger = Logger(EnableRyloRemoteDialog::class.java)
    }

    val ryloDialog = RyloDialog(activity)
    override val containerView: View = LayoutInflater.from(activity).inflate(R.layout.enable_rylo_remote, null)
    /**
     * Set only in show() and cleared by the dismiss listener, so they are non-null only while the
     * dialog is open.
     */
    private var bluetoothOnListener: NotificationCenter.ObserverHandle? = null
    private var bluetoothOffListener: NotificationCenter.ObserverHandle? = null

    init {
        ryloDialog.setHeaderIcon(R.drawable.wireless_connection, true)
            .setTitle(R.string.connect_wirelessly)
            .setContent(containerView)
            .setOnDismissListener {
                // Releasing here keeps notifications from updating this view after it closes.
                // Clearing the fields lets a later show() register fresh observers.
                bluetoothOnListener?.release()
                bluetoothOnListener = null
                bluetoothOffListener?.release()
                bluetoothOffListener = null
            }
    }

    /**
     * Driven by the initial Bluetooth check in show() and by the on and off notification
     * observers, so the row follows Bluetooth changes while the dialog is open.
     */
    private fun handleIsBLEEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            containerView.findViewById<TextView>(R.id.bluetooth_status).text = activity.getString(R.string.enabled)
            containerView.findViewById<TextView>(R.id.bluetooth_status).setTextColor(Color.BLACK)
        } else {
            containerView.findViewById<TextView>(R.id.bluetooth_status).text = activity.getString(R.string.needed)
            containerView.findViewById<TextView>(R.id.bluetooth_status).setTextColor(activity.getColor(R.color.textview_disabled))
        }
    }

    private fun handlePermissionStatus() {
        if (BLEUtils.hasAllRequiredPermissionsForRemote(activity)) {
            containerView.findViewById<TextView>(R.id.permission_status).text = activity.getString(R.string.enabled)
            containerView.findViewById<TextView>(R.id.permission_status).setTextColor(Color.BLACK)
            // Removes the Skip button, since the Close button is all that is left to do once
            // permissions are granted.
            ryloDialog.clearBlackButton()
                .setRedButton(R.string.close_and_continue) {
                    ryloDialog.dismiss()
                }
        } else {
            containerView.findViewById<TextView>(R.id.permission_status).text = activity.getString(R.string.needed)
            containerView.findViewById<TextView>(R.id.permission_status).setTextColor(activity.getColor(R.color.textview_disabled))
            ryloDialog.setBlackButton(R.string.skip) {
                    // Records that the permission prompt was offered before closing, even though
                    // nothing was granted.
                    BLEUtils.setHasPromptedForBluetoothPermissions(activity, true)
                    ryloDialog.dismiss()
                }
                .setRedButton(R.string.allow_permission) {
                    activity.requestOptionalPermission(BLEUtils.getPermissionsForRemote()) { _, result ->
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            // Runs again so the row and buttons switch to the granted layout. A
                            // denial leaves the dialog as it was, so the user can retry or skip.
                            handlePermissionStatus()
                        }
                    }
                }
        }
    }

    fun show() {
        // Observers are added before the status is read, so a Bluetooth change right after the
        // read still reaches the row.
        bluetoothOnListener = NotificationCenter.defaultCenter.addObserver("BluetoothStateOnNotification") { _ -> handleIsBLEEnabled(true) }
        bluetoothOffListener = NotificationCenter.defaultCenter.addObserver("BluetoothStateOffNotification") { _ -> handleIsBLEEnabled(false) }
        handleIsBLEEnabled(BLEUtils.isBluetoothEnabled())
        handlePermissionStatus()
        ryloDialog.show()
    }

    fun dismiss() {
        ryloDialog.dismiss()
    }
}
