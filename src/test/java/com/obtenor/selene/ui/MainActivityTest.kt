package com.obtenor.selene.ui

import android.Manifest
import android.app.Dialog
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.obtenor.selene.R
import com.obtenor.selene.StartRunner
import com.obtenor.selene.engine.CameraClips
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder
import com.obtenor.selene.util.RyloDirectoryUtils
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest
{
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var clips: List<File>

    @Before
    fun cameraClipsInTheLibrary()
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val library = File(RyloDirectoryUtils.getRawSavedLibraryLocation())
        clips = listOf(CameraClips.record(library, UUID.randomUUID()), CameraClips.record(library, UUID.randomUUID()))
        // not from the camera: no uuid, so not listed
        File(library, "other.mp4").writeBytes(clips[0].readBytes().copyOf(1085))
    }

    private fun launch(): MainActivity
    {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartRunner.settle(2000)
        return activity
    }

    private fun phoneList(activity: MainActivity): RecyclerView =
            activity.findViewById<ViewPager>(R.id.library_pager).getChildAt(0).findViewById(R.id.library_list)

    private fun cells(activity: MainActivity): List<BaseLibraryThumbnailViewHolder>
    {
        val list = phoneList(activity)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as BaseLibraryThumbnailViewHolder }
    }

    private fun latestDialogText(): String
    {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val texts = mutableListOf<String>()
        fun collect(v: View)
        {
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        return texts.joinToString("|")
    }

    @Test
    fun tabsSwitchBetweenPhoneAndCameraLibraries()
    {
        val activity = launch()
        val pager = activity.findViewById<ViewPager>(R.id.library_pager)

        activity.findViewById<View>(R.id.on_rylo).performClick()
        StartRunner.settle(500)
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
        assertEquals(clips.map { it.name }.toSet(), cells.map { it.asset!!.originalFilename }.toSet())
        cells.forEach { assertNotNull(it.thumbnailBitmap) }

        // a clip removed from the folder leaves the list
        assertTrue(clips[0].delete())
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
        val file = File(RyloDirectoryUtils.getRawSavedLibraryLocation(), cell.asset!!.originalFilename)

        cell.itemView.findViewById<View>(R.id.delete_clip_button).performClick()
        StartRunner.settle(300)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right_button).performClick()
        StartRunner.settle(500)

        assertFalse(file.exists())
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
        val heart = ShadowDialog.getLatestDialog().findViewById<android.widget.FrameLayout>(R.id.title_right_view).getChildAt(0)

        assertTrue(AssetStore.allLocalAssets(app).none { it.isFavorite })
        heart.performClick()
        assertTrue(AssetStore.allLocalAssets(app).single { it.uuid == uuid }.isFavorite)
    }

    @Test
    fun cameraButtonWithNoCameraAsksToConnectOne()
    {
        val activity = launch()

        activity.findViewById<View>(R.id.open_camera_button).performClick()

        assertTrue(latestDialogText().contains(app.getString(R.string.connect_rylo)))
    }

    @Test
    fun settingsMenuOpensTheAboutDialog()
    {
        val activity = launch()

        activity.findViewById<View>(R.id.open_settings_button).performClick()
        assertTrue(latestDialogText().contains(app.getString(R.string.settings)))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.about_rylo_tap_target).performClick()

        assertTrue(latestDialogText().contains("1.7.5 (571)"))
    }
}
