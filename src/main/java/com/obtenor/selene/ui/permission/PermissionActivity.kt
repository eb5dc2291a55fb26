/*
 * Gates entry to the main screen on the requiredPermissions list. It drops permissions already
 * granted, requests the first one still missing, and repeats after each result until the list is
 * empty. Then it schedules the daily firmware check and replaces itself with MainActivity.
 * Permissions are requested one at a time. After more than MAX_TIMES_ASKED requests the activity
 * finishes without reaching the main screen.
 */
package com.obtenor.selene.ui.permission

import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Toast

import com.obtenor.selene.R
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.RequestCodes
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.util.ViewUtils

class PermissionActivity : BaseActivity(R.layout.activity_black) {

    /**
     * Counts requests made by askForPermission and is never reset while the activity lives.
     */
    private var timesAsked = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If nothing is missing, no request is sent and the check below moves on to the main
        // screen at once.
        checkPendingRequiredPermissions()
        if (hasAllRequiredPermissions()) {
            onHasAllRequiredPermissions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (i in permissions.indices) {
            val permission = permissions[i]
            val result = grantResults[i]
            if (result == PERMISSION_GRANTED) {
                requiredPermissions.remove(permission)
            } else if (result == PERMISSION_DENIED && !shouldShowRequestPermissionRationale(permission)) {
                Toast.makeText(this, getString(R.string.rylo_requires_permission), Toast.LENGTH_LONG).show()
                ViewUtils.launchApplicationSettings(this)
            }
        }
        // Re-checks every pending permission against the system rather than trusting the result
        // alone, then asks for the next one still missing.
        checkPendingRequiredPermissions()
        if (hasAllRequiredPermissions()) {
            onHasAllRequiredPermissions()
        }
    }

    private fun hasAllRequiredPermissions(): Boolean {
        return requiredPermissions.size == 0
    }

    private fun checkPendingRequiredPermissions() {
        val it = requiredPermissions.listIterator()
        while (it.hasNext()) {
            val permission = it.next()
            if (ContextCompat.checkSelfPermission(this, permission) == PERMISSION_GRANTED) {
                it.remove()
            }
        }
        if (!hasAllRequiredPermissions()) {
            askForPermission(requiredPermissions[0])
        }
    }

    private fun askForPermission(permission: String) {
        // With MAX_TIMES_ASKED at 5, calls one through five send a request and the sixth finishes
        // the activity.
        timesAsked++
        if (timesAsked > MAX_TIMES_ASKED) {
            finish()
            return
        }
        ActivityCompat.requestPermissions(this, arrayOf(permission), RequestCodes.RYLO_REQUIRED_PERMISSIONS_REQUEST)
    }

    private fun onHasAllRequiredPermissions() {
        FirmwareOTAManager.tryScheduleDailyCheck(this)
        transitionToMain()
    }

    private fun transitionToMain() {
        ViewUtils.startActivity(this, MainActivity::class.java)
        finish()
    }

    override fun canOperateWithoutPermissions(): Boolean {
        return true
    }

    companion object {
        private const val MAX_TIMES_ASKED = 5
    }
}
