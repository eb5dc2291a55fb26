/*
 * Robolectric tests of where RyloDirectoryUtils places temporary downloads, demo downloads and the
 * library on Robolectric's external storage, of its clean-up calls, and of the names MediaExporter
 * gives exports. @Config swaps in a plain Application, so the app's own Application class is not
 * created for these tests.
 */
package com.obtenor.selene.util

import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.helper.export.MediaExporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RyloDirectoryUtilsTest
{
    @Test
    fun downloadsLandOnTheLibraryVolumeAndMoveIn()
    {
        val download = RyloDirectoryUtils.getTemporaryDownloadFile("ABC.mp4")
        // The temporary file must not exist yet, but its folder must.
        assertTrue(download.createNewFile())
        download.writeText("media")

        val inLibrary = File(RyloDirectoryUtils.getRawSavedLibraryLocation(), download.name)
        // renameTo fails across file systems, so a success shows that the temporary folder and the
        // library share a volume.
        assertTrue(download.renameTo(inLibrary))
        assertEquals("media", inLibrary.readText())
    }

    @Test
    fun clearsLeftoverCameraDownloads()
    {
        val leftover = RyloDirectoryUtils.getTemporaryDownloadFile("DEF.mp4")
        leftover.writeText("partial")

        RyloDirectoryUtils.clearBrokenCameraDownloads()

        // The file was just written, so camera leftovers are removed whatever their age.
        assertFalse(leftover.exists())
    }

    @Test
    fun clearsOnlyStaleDemoDownloads()
    {
        val folder = RyloDirectoryUtils.temporaryLearnMoreDownloadsFolder()
        assertTrue(folder.contains("DemoDownloads"))
        val inProgress = File(folder, "fresh.mp4").apply { writeText("x") }
        val broken = File(folder, "stale.mp4").apply {
            writeText("x")
            // Two days back: 2 × 24 × 3600 × 1000 = 172,800,000 ms. Only the last factor is a
            // long, and the int product 172,800 before it fits. The staleness cut-off must
            // therefore lie between now and two days ago.
            setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
        }

        RyloDirectoryUtils.clearBrokenDemoDownloads()

        assertTrue(inProgress.exists())
        assertFalse(broken.exists())
    }

    @Test
    fun marksTheLibraryForTheMediaScanner()
    {
        val library = RyloDirectoryUtils.getRawSavedLibraryLocation()

        RyloDirectoryUtils.addNoMediaFileToFolder(library)
        // The second call must neither fail nor change the result.
        RyloDirectoryUtils.addNoMediaFileToFolder(library)

        assertTrue(File(library, ".nomedia").isFile)
    }

    @Test
    fun exportNamesCarryTheExtensionTheLibraryReads()
    {
        val photo = File(MediaExporter.getFilename(Asset.MediaType.PHOTO))
        val video = File(MediaExporter.getFilename(Asset.MediaType.VIDEO))

        // The name is passed as the failure message, so a mismatch shows what was produced.
        assertTrue(photo.name, photo.name.matches(Regex("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg")))
        assertTrue(video.name, video.name.matches(Regex("VID_\\d{8}_\\d{6}_\\d{3}\\.mp4")))
        // The folder exists, so the caller can create the file.
        assertTrue(photo.createNewFile())
    }
}
