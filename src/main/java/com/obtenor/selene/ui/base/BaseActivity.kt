package com.obtenor.selene.ui.base

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.LayoutRes
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.obtenor.androidcommons.ui.BaseView
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.ui.RequestCodes
import com.obtenor.selene.ui.feedback.FeedbackActivity
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.ui.modal.RyloToast
import com.obtenor.selene.ui.permission.PermissionActivity
import com.obtenor.selene.util.ViewUtils
import kotlin.coroutines.CoroutineContext
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BaseActivity(@LayoutRes private val layoutId: Int) : AppCompatActivity(), BaseView, CoroutineScope
{
    protected val logger: Logger = Logger(javaClass)

    /**
     * Cancelled in onDestroy, so coroutines launched from the activity end with it.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Overrides the platform's own getter, so mainThreadHandler reads this one handler.
     */
    override fun getMainThreadHandler(): Handler = mainHandler

    /**
     * Without these the activity hands over to PermissionActivity, unless
     * canOperateWithoutPermissions says otherwise. PermissionActivity removes entries as they are
     * granted.
     */
    protected val requiredPermissions: MutableList<String> = mutableListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private var optionalPermissionCallback: ((permission: String, result: Int) -> Unit)? = null

    /**
     * A full-screen layer above the content that holds the toasts. It is not clickable, so touches
     * pass through to the content below.
     */
    private val toastContainer: RelativeLayout by lazy {
        RelativeLayout(this).also {
            addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    val ryloToast: RyloToast by lazy { RyloToast(this, toastContainer, RyloToast.RyloToastPosition.TOP) }
    val bottomRyloToast: RyloToast by lazy { RyloToast(this, toastContainer, RyloToast.RyloToastPosition.BOTTOM) }

    /**
     * A new dialog on every read, for screens shown in immersive mode.
     */
    val immersiveRyloDialog: RyloDialog
        get() = RyloDialog(this, true)

    private val sensorManager: SensorManager by lazy { getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    private val shakeListener = ShakeListener()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        logger.v("onCreate")
        setContentView(layoutId)

        // Finishing here lets presenters see isFinishing() and skip their set-up.
        if (!canOperateWithoutPermissions() && !hasRequiredPermissions())
        {
            logger.i("missing required permissions")
            ViewUtils.startActivity(this, PermissionActivity::class.java)
            finish()
        }
    }

    override fun onResume()
    {
        super.onResume()
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(shakeListener, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause()
    {
        sensorManager.unregisterListener(shakeListener)
        super.onPause()
    }

    override fun onDestroy()
    {
        logger.v("onDestroy")
        job.cancel()
        super.onDestroy()
    }

    /**
     * Screens that may run before the required permissions are granted return true.
     */
    open fun canOperateWithoutPermissions(): Boolean = false

    private fun hasRequiredPermissions(): Boolean = requiredPermissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The callback runs once per requested permission with its grant result. A new request
     * replaces the callback of one still pending.
     */
    fun requestOptionalPermission(permissions: List<String>, callback: (permission: String, result: Int) -> Unit)
    {
        optionalPermissionCallback = callback
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), RequestCodes.RYLO_OPTIONAL_PERMISSIONS_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RequestCodes.RYLO_OPTIONAL_PERMISSIONS_REQUEST)
        {
            val callback = optionalPermissionCallback
            optionalPermissionCallback = null
            permissions.forEachIndexed { i, permission -> callback?.invoke(permission, grantResults[i]) }
        }
    }

    override fun keepScreenOn()
    {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun doNotKeepScreenOn()
    {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Shaking the phone opens the feedback form.
     */
    open fun hearShake()
    {
        logger.i("hearShake")
        ViewUtils.startActivity(this, FeedbackActivity::class.java)
    }

    /**
     * Reports a shake when the acceleration exceeds SHAKE_THRESHOLD_G, at most once per
     * SHAKE_INTERVAL_NANOS.
     */
    private inner class ShakeListener : SensorEventListener
    {
        private var lastShakeNanos = 0L

        override fun onSensorChanged(event: SensorEvent)
        {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            // 1 at rest, where only gravity acts.
            val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
            if (gForce > SHAKE_THRESHOLD_G && event.timestamp - lastShakeNanos > SHAKE_INTERVAL_NANOS)
            {
                lastShakeNanos = event.timestamp
                hearShake()
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int)
        {
        }
    }

    companion object
    {
        private const val SHAKE_THRESHOLD_G = 2.7f
        private const val SHAKE_INTERVAL_NANOS = 1_000_000_000L
    }
}
