package com.obtenor.selene.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextSwitcher
import android.widget.TextView
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.selene.R
import com.obtenor.selene.StartRunner
import com.obtenor.selene.camera.Waiting.waitFor
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.engine.CameraClips
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.model.auth.AuthHelper
import com.obtenor.selene.stubs.camera.StandInCamera
import com.obtenor.selene.ui.debug.RingBufferVisualizer
import com.obtenor.selene.ui.editor.video.VideoEditorActivity
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryFragment
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder
import com.obtenor.selene.ui.nux.NuxActivity
import com.obtenor.selene.ui.nux.connect.NuxConnectFragment
import com.obtenor.selene.ui.nux.stabilize.NuxStabilizeFragment
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** The camera plugged into the phone at the main screen or during onboarding, used as a person would. */
@RunWith(RobolectricTestRunner::class)
class CameraOverUsbTest {
    @get:Rule
    val temporary = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var card: File
    private lateinit var clips: List<File>
    private lateinit var screen: ActivityController<out Activity>
    private lateinit var camera: StandInCamera
    private val main get() = screen.get() as MainActivity
    private var webServices: String? = null

    @Before
    fun aPhoneAndACameraWithClips() {
        // what RyloApplication measures at start (GL, codecs): a phone that decodes every clip
        val compatibility = DeviceCompatUtils::class.java.getDeclaredField("deviceCompatibility")
        compatibility.isAccessible = true
        compatibility.set(null, DeviceCompatUtils.Companion.DeviceCompatibility(true, Vector2D(3840.0, 2160.0), true, true, true, true, true))
        // no web services: a stand-in server left by an earlier test class would offer its own firmware
        // and SD-card parameters
        webServices = System.clearProperty("selene.server")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        card = temporary.newFolder("card")
        clips = listOf(CameraClips.record(card, UUID.randomUUID()), CameraClips.record(card, UUID.randomUUID()))
    }

    @After
    fun unplugAndCloseTheScreen() {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        shadowOf(Looper.getMainLooper()).idle()
        screen.pause().stop().destroy()
        camera.detach()
        waitFor { !RyloDevice.isConnected() }
        webServices?.let { System.setProperty("selene.server", it) }
    }

    private fun open(activity: Class<out Activity>) {
        screen = Robolectric.buildActivity(activity).setup()
        StartRunner.settle(500)
    }

    /** Onboarding past its first card, once the phone's check lets the user on. */
    private fun onboardingAtTheConnectCard() {
        open(NuxActivity::class.java)
        StartRunner.settle(3000)
        StartRunner.swipeUp(screen.get())
        StartRunner.settle(1500)
    }

    /** Plugged in while the main screen is open; the pairing offer is turned down. */
    private fun mainScreenWithCamera() {
        open(MainActivity::class.java)
        camera = StandInCamera.attach(app, card)
        waitFor { showing(R.id.left_button, R.string.no_pair) != null }
        showing(R.id.left_button, R.string.no_pair)!!.findViewById<View>(R.id.left_button).performClick()
    }

    private fun showing(id: Int, text: Int): Dialog? = ShadowDialog.getShownDialogs()
            .lastOrNull { it.isShowing && it.findViewById<TextView>(id)?.text?.toString() == app.getString(text) }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.title() = (findViewById<TextSwitcher>(R.id.title).currentView as TextView).text.toString()

    private fun cameraList() = main.supportFragmentManager.fragments.filterIsInstance<OnRyloLibraryFragment>().single().requireView().findViewById<RecyclerView>(R.id.library_list)

    private fun cameraCells(): List<BaseLibraryThumbnailViewHolder> {
        val list = cameraList()
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as BaseLibraryThumbnailViewHolder }
    }

    private fun openSettings(): Dialog {
        main.findViewById<View>(R.id.open_camera_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    // from the main screen: the camera tab lists the camera's clips, one downloads to the phone, a setting changes the camera and the packaged firmware updates it
    @Test
    fun cameraTabListsItsClipsOneDownloadsASettingChangesTheCameraAndFirmwareUpdatesIt() {
        mainScreenWithCamera()
        main.findViewById<View>(R.id.on_rylo).performClick()
        waitFor { cameraCells().size == 2 && cameraCells().all { it.thumbnailBitmap != null } }
        assertEquals(clips.map { it.name }.toSet(), cameraCells().map { it.asset!!.originalFilename }.toSet())

        val clip = cameraCells()[0].asset!!
        cameraCells()[0].itemView.findViewById<View>(R.id.thumbnail_download).performClick()
        waitFor { AssetStore.localMediaFileForAsset(clip)?.let { it.length() == File(card, clip.originalFilename).length() } == true }
        assertArrayEquals(File(card, clip.originalFilename).readBytes(), AssetStore.localMediaFileForAsset(clip)!!.readBytes())

        val settings = openSettings()
        settings.findViewById<View>(R.id.sounds_selector).performClick()
        waitFor { !camera.deviceInfo().buzzerEnabled && settings.text(R.id.sounds_label) == app.getString(R.string.off) }

        // the packaged firmware is newer than the camera's: the settings offer it
        assertEquals("1.1.600", settings.text(R.id.firmware_label))
        waitFor { settings.findViewById<View>(R.id.firmware_update_available_row).visibility == View.VISIBLE }
        settings.findViewById<View>(R.id.firmware_update_available_row).performClick()
        waitFor { camera.deviceInfo().fwVersion == "1.1.655" }

        settings.findViewById<View>(R.id.left_button).performClick()
        val reopened = openSettings()
        waitFor { reopened.text(R.id.firmware_label) == "1.1.655" }
    }

    // a camera clip opens in the editor, streamed over USB; unplugging the camera closes it
    @Test
    fun aCameraClipOpensInTheEditorWhichClosesWhenTheCameraIsUnplugged() {
        mainScreenWithCamera()
        main.findViewById<View>(R.id.on_rylo).performClick()
        waitFor { cameraCells().size == 2 && cameraCells().all { it.thumbnailBitmap != null } }
        val clip = cameraCells()[0].asset!!
        cameraCells()[0].itemView.findViewById<View>(R.id.thumbnail_container).performClick()

        // the editor draws on every frame; frames are left to the test
        ShadowChoreographer.setPaused(true)
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AssetStore.isAssetLocal(clip))
        assertFalse(editor.get().isFinishing)

        camera.detach()
        waitFor { editor.get().isFinishing }
        editor.pause().stop().destroy()
    }

    // a tune made in the editor on a camera clip is written to the camera's card and read back from it
    @Test
    fun editsOfACameraClipAreSavedOnTheCameraAndReadBackOnReopening() {
        mainScreenWithCamera()
        main.findViewById<View>(R.id.on_rylo).performClick()
        waitFor { cameraCells().size == 2 && cameraCells().all { it.thumbnailBitmap != null } }
        val clip = cameraCells()[0].asset!!
        // the editor draws on every frame; frames are left to the test
        ShadowChoreographer.setPaused(true)
        fun openEditor(): ActivityController<VideoEditorActivity> {
            cameraCells()[0].itemView.findViewById<View>(R.id.thumbnail_container).performClick()
            screen.pause()
            val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
            // one frame lays the editor out, so its surface (and with it the crop) is set up
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
            return editor
        }
        fun ActivityController<VideoEditorActivity>.tap(id: Int) {
            get().findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        val editor = openEditor()
        editor.tap(R.id.show_edit_tools)
        editor.tap(R.id.tune_button_horizontal)
        repeat(5) { editor.tap(R.id.nudge_up_horizontal) }
        editor.tap(R.id.submit_edits)
        val edits = File(card, clip.originalFilename.substringBefore('.') + ".rylo")
        waitFor { edits.length() > 0 }
        editor.tap(R.id.close_button)
        editor.pause().stop().destroy()
        screen.resume()

        val reopened = openEditor()
        reopened.tap(R.id.show_edit_tools)
        assertEquals(View.VISIBLE, reopened.get().findViewById<View>(R.id.tune_modified_indicator_horizontal).visibility)
        reopened.tap(R.id.tune_button_horizontal)
        assertEquals(55, reopened.get().findViewById<SeekBar>(R.id.tune_bar_horizontal).progress)
        reopened.pause().stop().destroy()
        screen.resume()
    }

    // a clip of several MB plays in the editor from the engine's ring buffer, which the camera fills;
    // paused and played again it goes on where it stopped; with the internal setting on, the visualizer draws the buffer
    @Test
    fun aLongCameraClipPlaysFromTheRingBufferPausesResumesAndTheVisualizerDrawsIt() {
        // on the card alone: the 4 s clip with 6 MB more media data after its samples (their offsets stay)
        clips.forEach { it.delete() }
        val long = CameraClips.record(card, UUID.randomUUID(), "clip-4s.mp4")
        val bytes = long.readBytes()
        val mdat = String(bytes, Charsets.ISO_8859_1).indexOf("mdat") - 4
        val end = mdat + ByteBuffer.wrap(bytes, mdat, 4).int
        ByteBuffer.wrap(bytes, mdat, 4).putInt(end - mdat + (6 shl 20))
        long.writeBytes(bytes.copyOf(end) + ByteArray(6 shl 20) + bytes.copyOfRange(end, bytes.size))
        mainScreenWithCamera()
        main.applicationInfo.flags = main.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        main.findViewById<View>(R.id.open_settings_button).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ring_buffer_visualizer_switch).performClick()
        ShadowDialog.getLatestDialog().dismiss()
        main.findViewById<View>(R.id.on_rylo).performClick()
        waitFor { cameraCells().size == 1 && cameraCells()[0].thumbnailBitmap != null }
        cameraCells()[0].itemView.findViewById<View>(R.id.thumbnail_container).performClick()
        ShadowChoreographer.setPaused(true)
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val visualizer = editor.get().findViewById<RingBufferVisualizer>(R.id.visualizer)
        fun framesUntil(condition: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)); condition() }
        fun head() = visualizer.offsets!!.lastReadOffset
        // a while after the last one, so that no two taps make a double tap
        fun tapThePicture() = StartRunner.settle(400).also { listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            StartRunner.touch(editor.get(), 1, it, visualizer.rootView.width / 2f, visualizer.rootView.height / 2f)
        } }

        // once the first frame is drawn, the camera fills the buffer to the clip's end; a tap ends the editor's tour
        framesUntil { visualizer.offsets?.writeOffset == long.length() }
        StartRunner.settle(3000)
        tapThePicture()
        StartRunner.settle(1000)
        tapThePicture()
        // played, the player reads the frames after the first from the buffer
        framesUntil { head() > 0 }
        // left for another app and come back to, the editor stands still where it stopped
        editor.pause().resume()
        StartRunner.settle(100)
        val stopped = head()
        Thread.sleep(500)
        StartRunner.settle(100)
        assertEquals(stopped, head())
        // played again, it goes on from there
        tapThePicture()
        framesUntil { head() != stopped }
        assertTrue(head() > stopped)
        assertEquals(View.VISIBLE, visualizer.visibility)
        visualizer.draw(Canvas(Bitmap.createBitmap(visualizer.width, visualizer.height, Bitmap.Config.ARGB_8888)))
        editor.pause().stop().destroy()
    }

    // each mode switched off on the camera from the capture modes dialog; the last one stays on
    @Test
    fun captureModesDialogSwitchesModesOffButKeepsTheLastOne() {
        mainScreenWithCamera()
        val settings = openSettings()
        waitFor { settings.findViewById<View>(R.id.capture_modes).hasOnClickListeners() }
        settings.findViewById<View>(R.id.capture_modes).performClick()
        val modes = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.capture_modes), modes.title())

        for ((row, label) in listOf(R.id.three_sixty_4k to R.id.four_k_label, R.id.three_sixty_58k to R.id.five_eight_k_label,
                R.id.one_eighty_front to R.id.one_eighty_front_label, R.id.one_eighty_back to R.id.one_eighty_back_label)) {
            modes.findViewById<View>(row).performClick()
            waitFor { modes.text(label) == app.getString(R.string.off) }
        }
        assertEquals(RyloMessage.CaptureMode.Still, camera.deviceInfo().captureMode)

        modes.findViewById<View>(R.id.panorama_photo).performClick()
        waitFor { ShadowDialog.getLatestDialog().let { it.isShowing && it.title() == app.getString(R.string.mode_needed) } }
        assertEquals(app.getString(R.string.on), modes.text(R.id.panorama_photo_label))
        assertEquals(RyloMessage.CaptureMode.Still, camera.deviceInfo().captureMode)
    }

    // plugged in at the onboarding's connect card, the camera gets the packaged firmware
    @Test
    fun firstConnectDuringOnboardingInstallsThePackagedFirmware() {
        onboardingAtTheConnectCard()
        val connect = StartRunner.topCard(screen.get() as NuxActivity) as NuxConnectFragment

        camera = StandInCamera.attach(app, card)
        waitFor { camera.deviceInfo().fwVersion == "1.1.655" }
        // done: the card shows so and lets the user swipe on
        StartRunner.settle(2000)
        assertEquals(View.VISIBLE, connect.requireView().findViewById<View>(R.id.update_complete).visibility)
        StartRunner.swipeUp(screen.get())
        waitFor { StartRunner.settle(100); StartRunner.topCard(screen.get() as NuxActivity) is NuxStabilizeFragment }
        assertTrue(camera.isPaired(AuthHelper(app).bluetoothUUID))
    }

    // failed preflight: a camera low on battery is left as it is and onboarding moves on
    @Test
    fun onboardingSkipsTheUpdateOfACameraLowOnBattery() {
        onboardingAtTheConnectCard()
        camera = StandInCamera(card, "SC0002")
        camera.setBatteryLevel(20)
        camera.plugIn(app)
        waitFor { StartRunner.settle(100); StartRunner.topCard(screen.get() as NuxActivity) is NuxStabilizeFragment }
        assertEquals("1.1.600", camera.deviceInfo().fwVersion)
    }
}
