/*
 * Robolectric tests drive the main library screen against two camera clips recorded into the raw
 * saved-library folder before each test, plus one extra file the list must leave out. Each test
 * calls launch, which sets up MainActivity, lets pending work settle and keeps the controller in
 * main so closeMainScreen can tear it down afterwards. The helpers phoneList and cells reach the
 * RecyclerView on the pager's first page and its bound view holders, and latestDialogText flattens
 * the newest dialog's text so assertions can search it. The tests then act through view ids and
 * check the list, dialogs, files and AssetStore records.
 */
package com.obtenor.selene.ui

import android.Manifest
import android.app.Dialog
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.selene.R
import com.obtenor.selene.StartRunner
import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.core.Project
import com.obtenor.selene.core.Quaternion
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.engine.CameraClips
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.model.mediaedits.EditsHandler
import com.obtenor.selene.model.mediaedits.MediaEdits
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder
import com.obtenor.selene.util.RyloDirectoryUtils
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest
{
    // The Robolectric application, used for permission grants, string lookups and AssetStore
    // queries across the tests.
    private val app = RuntimeEnvironment.getApplication()
    // The two recorded clip files, in recording order; tests compare their names with the listed
    // assets and delete one directly.
    private lateinit var clips: List<File>

    @Before
    fun cameraClipsInTheLibrary()
    {
        // Storage read and write are granted before any clip is written and before any launch, so
        // every test starts with both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val library = File(RyloDirectoryUtils.getRawSavedLibraryLocation())
        // Two separate random uuids give two distinct camera clips, which is why the phone list is
        // expected to hold exactly two cells.
        clips = listOf(CameraClips.record(library, UUID.randomUUID()), CameraClips.record(library, UUID.randomUUID()))
        // not from the camera: no uuid, so not listed
        File(library, "other.mp4").writeBytes(clips[0].readBytes().copyOf(1085))
    }

    // Nullable so that closeMainScreen does nothing in a test that never launched the screen.
    private var main: ActivityController<MainActivity>? = null

    private fun launch(): MainActivity
    {
        // Robolectric's setup runs the lifecycle up to a resumed, visible activity; the settle
        // call that follows gives background library loading a chance to finish before tests read
        // the list.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartRunner.settle(2000)
        return main!!.get()
    }

    /** Its presenter would otherwise stay registered as a camera listener. */
    @After
    fun closeMainScreen()
    {
        // Each safe call stops the chain when main is null, so teardown is skipped cleanly if
        // launch was never reached.
        main?.pause()?.stop()?.destroy()
    }

    // The phone library is page 0 of the pager (the tab test shows on_phone selects item 0); this
    // takes the pager's first child view as that page and finds its list.
    private fun phoneList(activity: MainActivity): RecyclerView =
            activity.findViewById<ViewPager>(R.id.library_pager).getChildAt(0).findViewById(R.id.library_list)

    private fun cells(activity: MainActivity): List<BaseLibraryThumbnailViewHolder>
    {
        val list = phoneList(activity)
        // Only rows currently attached as children are mapped, so the result is the laid-out
        // cells; a holder of another type would fail the cast and the test.
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as BaseLibraryThumbnailViewHolder }
    }

    private fun latestDialogText(): String
    {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // Fails at once if the newest dialog has already been dismissed, rather than searching
        // stale text.
        assertTrue(dialog.isShowing)
        val texts = mutableListOf<String>()
        // Depth-first walk of the dialog's views; TextView subclasses such as buttons are
        // included, so button labels are searchable too.
        fun collect(v: View)
        {
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        // Texts are joined with "|", so contains() matches within any single text; for example a
        // title "Details" and a button "Delete" give "Details|Delete".
        return texts.joinToString("|")
    }

    @Test
    fun tabsSwitchBetweenPhoneAndCameraLibraries()
    {
        val activity = launch()
        val pager = activity.findViewById<ViewPager>(R.id.library_pager)

        activity.findViewById<View>(R.id.on_rylo).performClick()
        StartRunner.settle(500)
        // Item 1 of the pager is the camera tab, and its underline view shows while the phone
        // tab's is hidden.
        assertEquals(1, pager.currentItem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.on_rylo_selected).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.saved_selected).visibility)

        activity.findViewById<View>(R.id.on_phone).performClick()
        StartRunner.settle(500)
        assertEquals(0, pager.currentItem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.saved_selected).visibility)
    }

    @Test
    fun phoneLibraryListsCameraClipsWithThumbnailsAndFollowsTheFolder()
    {
        val activity = launch()

        val cells = cells(activity)
        assertEquals(2, cells.size)
        // Compared as sets, so the order the list shows the clips in does not matter, only that
        // both recorded names appear.
        assertEquals(clips.map { it.name }.toSet(), cells.map { it.asset!!.originalFilename }.toSet())
        // Each cell has a decoded thumbnail once launch has settled.
        cells.forEach { assertNotNull(it.thumbnailBitmap) }

        // a clip removed from the folder leaves the list
        assertTrue(clips[0].delete())
        // Polls up to 20 rounds of 200 ms for the list to notice the deletion, stopping early once
        // one item remains; the assertion after the loop reports the final count if it never does.
        for (i in 0 until 20)
        {
            StartRunner.settle(200)
            if (phoneList(activity).adapter!!.itemCount == 1) break
        }
        assertEquals(1, phoneList(activity).adapter!!.itemCount)
    }

    @Test
    fun deletingAClipRemovesItsFileAfterConfirming()
    {
        val activity = launch()
        val cell = cells(activity)[0]
        // The path is rebuilt from the library folder and the asset's original filename, the file
        // the delete must remove.
        val file = File(RyloDirectoryUtils.getRawSavedLibraryLocation(), cell.asset!!.originalFilename)

        cell.itemView.findViewById<View>(R.id.delete_clip_button).performClick()
        StartRunner.settle(300)
        // right_button on the confirmation dialog confirms; without it the file stays.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right_button).performClick()
        StartRunner.settle(500)

        assertFalse(file.exists())
        // One cell remains of the two, so the list follows the deleted file.
        assertEquals(1, phoneList(activity).adapter!!.itemCount)
    }

    @Test
    fun detailsShowTheClipAndTheHeartKeepsItAFavourite()
    {
        val activity = launch()
        val cell = cells(activity)[0]
        val uuid = cell.asset!!.uuid

        cell.itemView.findViewById<View>(R.id.clip_details_button).performClick()
        StartRunner.settle(300)
        assertTrue(latestDialogText().contains(app.getString(R.string.details)))
        // The heart is the first child of the details dialog's title_right_view.
        val heart = ShadowDialog.getLatestDialog().findViewById<android.widget.FrameLayout>(R.id.title_right_view).getChildAt(0)

        // No asset is a favourite before the click, so the check after it proves this click set
        // it; single also fails if the uuid matched twice.
        assertTrue(AssetStore.allLocalAssets(app).none { it.isFavorite })
        heart.performClick()
        assertTrue(AssetStore.allLocalAssets(app).single { it.uuid == uuid }.isFavorite)
    }

    @Test
    fun cameraButtonWithNoCameraAsksToConnectOne()
    {
        val activity = launch()

        // No camera is connected in this setup, so the button raises the connect dialog instead of
        // opening one.
        activity.findViewById<View>(R.id.open_camera_button).performClick()

        assertTrue(latestDialogText().contains(app.getString(R.string.connect_rylo)))
    }

    @Test
    fun settingsMenuOpensTheAboutDialog()
    {
        val activity = launch()

        activity.findViewById<View>(R.id.open_settings_button).performClick()
        assertTrue(latestDialogText().contains(app.getString(R.string.settings)))
        // Once tapped, the about dialog becomes the newest dialog, which latestDialogText reads
        // next.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.about_rylo_tap_target).performClick()

        assertTrue(latestDialogText().contains("1.7.5 (571)"))
    }

    @Test
    fun detailsDiscardTheClipsDotsThenAllItsEdits()
    {
        val activity = launch()
        val cell = cells(activity)[0]
        val asset = cell.asset!!
        // saved in the editor: a tracking dot and a wide crop
        val controllers = arrayOf(CameraTimelineController(), CameraTimelineController())
        // One waypoint keyframe on the first controller's timeline stands for the tracking dot;
        // the wide crop set next is the other kept edit.
        controllers[0].timeline.addKeyframe(Quaternion.RotY(0.5), AVTime.init(1, 2), CameraKeyframe.TYPE_WAYPOINT, 1.0)
        val edits = MediaEdits.defaultEdits(asset.duration).apply { crop = MediaEdits.CropEdit.WIDE }
        // serializeEdits returns whether the edits file was written; the details dialog then reads
        // both kinds of edit from it.
        assertTrue(EditsHandler.serializeEdits(asset, PlayerTimeline.defaultTimelineForAssetTime(asset.duration), controllers, edits))
        controllers.forEach { it.release() }

        cell.itemView.findViewById<View>(R.id.clip_details_button).performClick()
        // The details dialog and its two buttons are captured before the confirmation dialogs open
        // on top, so their alpha is read on the same views afterwards.
        val details = ShadowDialog.getLatestDialog()
        val dots = details.findViewById<View>(R.id.discard_dots_button)
        val allEdits = details.findViewById<View>(R.id.discard_edits_button)

        dots.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right_button).performClick()
        var left = Project.getAssetEditInfo(asset)
        // After discarding dots the points are gone but the crop still counts as an edit; the dots
        // button dims to 0.5 while the all-edits button stays at full alpha.
        assertFalse(left.hasPoints)
        assertTrue(left.hasEdits)
        assertEquals(0.5f, dots.alpha)
        assertEquals(1f, allEdits.alpha)

        allEdits.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right_button).performClick()
        left = Project.getAssetEditInfo(asset)
        // Discarding everything leaves no edits and removes the edits file from disk.
        assertFalse(left.hasEdits)
        assertFalse(File(AssetStore.localEditsPathForUUID(asset.uuid)).exists())
        assertEquals(0.5f, allEdits.alpha)
    }

    @Test
    fun holdingAndDraggingAClipPicksItsCoverFrame()
    {
        StartRunner.display()
        val activity = launch()
        val cell = cells(activity)[0]
        val uuid = cell.asset!!.uuid
        val container = cell.itemView.findViewById<View>(R.id.thumbnail_container)
        val at = IntArray(2)
        container.getLocationInWindow(at)
        // y is the vertical centre of the thumbnail container in window coordinates; every event
        // of the gesture uses it, starting 10 px in from the left.
        val y = at[1] + container.height / 2f
        // One down time is shared by every event of the gesture, as a single touch sequence needs.
        val down = SystemClock.uptimeMillis()

        StartRunner.touch(activity, down, MotionEvent.ACTION_DOWN, 10f, y)
        // The hold lasts 100 ms past the system long-press timeout, after which the cover-frame
        // picker shows.
        StartRunner.settle(ViewConfiguration.getLongPressTimeout() + 100L)
        assertEquals(View.VISIBLE, cell.itemView.findViewById<View>(R.id.thumbnail_picker).visibility)
        StartRunner.composite(activity.window.decorView)
        for (step in 1..6)
        {
            // Six moves of one eighth of the container's width each; with an 800 px container x
            // goes 110, 210, up to 610, where the finger lifts.
            StartRunner.touch(activity, down, MotionEvent.ACTION_MOVE, 10f + step * container.width / 8f, y)
            StartRunner.settle(50)
        }
        StartRunner.touch(activity, down, MotionEvent.ACTION_UP, 10f + 6 * container.width / 8f, y)
        StartRunner.settle(1000)
        StartRunner.composite(activity.window.decorView)

        val picked = AssetStore.allLocalAssets(app).single { it.uuid == uuid }.thumbnailPosition
        // A cover position greater than 0 shows the drag moved the pick away from the start.
        assertTrue(picked > 0.0)
        // Cells are read again because the list rebinds the redrawn row; it must have a thumbnail
        // and a hidden picker.
        val redrawn = cells(activity).single { it.asset!!.uuid == uuid }
        assertNotNull(redrawn.thumbnailBitmap)
        assertEquals(View.GONE, redrawn.itemView.findViewById<View>(R.id.thumbnail_picker).visibility)
    }

    @Test
    fun aClipThePhoneCannotDecodeExplainsWhyInsteadOfOpening()
    {
        // a phone with no hardware H.264 decoder
        ShadowMediaCodecList.reset()
        // After the codec list is reset, DeviceCompatUtils is initialized again so it sees no
        // decoder; this must come before launch for the cells to show the mask.
        DeviceCompatUtils.initialize(app)
        val activity = launch()
        val cell = cells(activity)[0]
        assertEquals(View.VISIBLE, cell.itemView.findViewById<View>(R.id.unsupported_mask).visibility)

        cell.itemView.findViewById<View>(R.id.thumbnail_container).performClick()
        assertTrue(latestDialogText().contains(app.getString(R.string.unsupported_video)))
        // Tapping an unsupported clip opens the explanation dialog and starts no activity.
        assertNull(StartRunner.startedBy(activity))

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.download_rylo_mac).performClick()
        // The download button in that dialog starts an activity whose data is the fixed download
        // address.
        assertEquals("https://www.cameramaker.example/apps", StartRunner.startedBy(activity)!!.dataString)
    }
}
