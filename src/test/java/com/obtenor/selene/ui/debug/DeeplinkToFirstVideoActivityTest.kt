/*
 * The debug entry activity is checked both as a manifest entry and by running it with one camera
 * clip in the library, where it must start VideoEditorActivity on that clip's uuid.
 * cameraClipInLibrary writes the bundled test clip with a uuid box of XMP appended that names it
 * by uuid. The activity finishes itself after its own startup work, so the test polls isFinishing
 * on the wall clock for up to 10 s before reading the started intent.
 */
package com.obtenor.selene.ui.debug

import android.Manifest
import android.content.Intent
import com.obtenor.selene.ui.editor.video.VideoEditorActivity
import com.obtenor.selene.util.RyloDirectoryUtils
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeeplinkToFirstVideoActivityTest
{
    // A getter, so the current Robolectric application is fetched each time it is read.
    private val app get() = RuntimeEnvironment.getApplication()

    /** A camera clip on the phone: the test clip plus the XMP uuid box naming it. */
    private fun cameraClipInLibrary(uuid: UUID)
    {
        // The uuid goes in without dashes as the EXIF image unique id inside the XMP.
        val xmp = ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
                "<rdf:Description xmlns:exif=\"http://ns.adobe.com/exif/1.0/\" exif:ImageUniqueID=\"" +
                uuid.toString().replace("-", "") + "\"/></rdf:RDF></x:xmpmeta>").toByteArray()
        val clip = javaClass.getResourceAsStream("/com/obtenor/selene/model/clip.mp4")!!.use { it.readBytes() }
        // The appended box is a 4-byte big-endian size, the 4-byte type "uuid", 16 bytes of
        // extended type and the XMP; size counts all of it, so 300 bytes of XMP give 324.
        File(RyloDirectoryUtils.getRawSavedLibraryLocation(), "clip.mp4").writeBytes(clip + ByteBuffer.allocate(24 + xmp.size)
                .putInt(24 + xmp.size).put("uuid".toByteArray()).put(ByteArray(16)).put(xmp).array())
    }

    @Test
    fun manifestEntryOpensTheEditorOnTheFirstVideo()
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val uuid = UUID.randomUUID()
        cameraClipInLibrary(uuid)
        val launch = Intent().setClassName(app, "com.obtenor.selene.ui.debug.DeeplinkToFirstVideoActivity")
        // resolveActivity finds the class by name only if the manifest declares it.
        assertEquals(DeeplinkToFirstVideoActivity::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)

        val deeplink = Robolectric.buildActivity(DeeplinkToFirstVideoActivity::class.java, launch).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // The activity works off the main thread, so real time passes in 20 ms sleeps; the
        // assertion fails once 10 s are up.
        while (!deeplink.isFinishing)
        {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
        val editorIntent = shadowOf(deeplink).nextStartedActivity
        assertEquals(VideoEditorActivity::class.java.name, editorIntent.component!!.className)
        // Compared in upper case, so the extra may use either case of the hyphenated uuid.
        assertEquals(uuid.toString().uppercase(), editorIntent.getStringExtra("MEDIA_UUID")!!.uppercase())
    }
}
