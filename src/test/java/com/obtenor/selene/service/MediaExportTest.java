/*
 * Tests MediaExportService by running it as the app starts it. setUp records a library clip with
 * its thumbnail info and subscribes to NotificationCenter under the asset's UUID. Every
 * ExportStatus posted for that asset is collected, in order, in statuses. export hands the
 * timelines and options over through the service's companion, catches the service intent that this
 * starts, and runs it on a ServiceController. Tests then poll last() until the export completes or
 * fails. Two further tests check the rating prompt after the third completed export and the 360
 * photo metadata injector on a file that is not a JPEG.
 */
package com.obtenor.selene.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Size;
import android.widget.TextView;
import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.NotificationCenter;
import com.obtenor.selene.camera.Waiting;
import com.obtenor.selene.R;
import com.obtenor.selene.core.CameraTimelineController;
import com.obtenor.selene.core.ColorAdjustments;
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.core.Vector2D;
import com.obtenor.selene.media.HostCodecs;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetLoader;
import com.obtenor.selene.model.AssetStore;
import com.obtenor.selene.model.helper.export.MediaExporter;
import com.obtenor.selene.model.helper.export.threesixty.BaseThreeSixtyMetadataInjector;
import com.obtenor.selene.model.helper.export.threesixty.ThreeSixtyPhotoMetadataInjector;
import com.obtenor.selene.model.mediaedits.MediaEdits;
import com.obtenor.selene.nux.NuxUtils;
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator;
import com.obtenor.selene.ui.MainActivity;
import com.obtenor.selene.ui.editor.video.VideoExportDialog;
import com.obtenor.selene.ui.modal.RyloToast;
import com.obtenor.selene.util.FeedbackAppender;
import com.obtenor.selene.util.RyloDirectoryUtils;
import com.obtenor.selene.engine.CameraClips;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaExportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Grows by one entry for each notification posted under the asset's UUID, in the order the
     * notifications arrive.
     */
    private final List<MediaExportService.ExportStatus> statuses = new ArrayList<>();
    private Asset asset;
    private NotificationCenter.ObserverHandle observer;

    /** A camera clip (1 s, 10 frames of 64 x 32) saved to the library, its thumbnail info made. */
    public static Asset libraryClip() throws Exception {
        // Uses the engine's default test clip, clip.mp4.
        return libraryClip("clip.mp4");
    }

    /** The same made from the given test clip of the engine stand-in. */
    public static Asset libraryClip(String clip) throws Exception {
        UUID uuid = UUID.randomUUID();
        // Records the clip straight into the raw saved library folder under a fresh UUID, so each
        // call makes a new asset.
        File file = CameraClips.record(new File(RyloDirectoryUtils.Companion.getRawSavedLibraryLocation()), uuid, clip);
        Asset asset = AssetStore.maybeGetAssetWithNonStandardFilename(file, null, null);
        // A one-element array lets the callback lambda set the flag, because Java lambdas can only
        // capture effectively final locals.
        boolean[] done = {false};
        ProjectThumbnailGenerator.generateThumbnailForAsset(asset, new Size(64, 32), info -> {
            // The thumbnail info is saved with the asset before the flag is set, so the asset is
            // fully stored when waitFor returns.
            AssetStore.saveAssetWithThumbnailInfo(asset, info);
            done[0] = true;
        });
        waitFor(() -> done[0]);
        return asset;
    }

    /** Runs the main looper until the condition holds, as background work posts back to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Delegates to Waiting.waitFor with 12_000 as its limit.
        Waiting.waitFor(condition, 12_000);
    }

    @Before
    public void setUp() throws Exception {
        // As on a phone, the camera roll (DCIM) lies on external storage; the file provider's cached
        // roots (static, kept across tests) are dropped so they are read for this storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Host codecs are installed before libraryClip runs and before any export.
        HostCodecs.install();
        asset = libraryClip();
        // Each notification's extraData is cast to ExportStatus and appended to statuses.
        observer = NotificationCenter.defaultCenter.addObserver(asset.getUuidString(),
                n -> statuses.add((MediaExportService.ExportStatus) n.extraData));
    }

    @After
    public void tearDown() {
        // Releasing the observer stops it from adding statuses after the test is over. The file
        // provider's cache is cleared again so that the next test starts without roots cached for
        // this storage.
        observer.release();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Hands the export to the service as the editor does, and runs the service on the intent. */
    private ServiceController<MediaExportService> export(AVTime trimStart, AVTime trimEnd) {
        AssetLoader loader = new AssetLoader(asset);
        // Saves two fresh CameraTimelineController timelines and a 128 x 64 size for the export to
        // read.
        MediaExportService.Companion.saveTimelinesForExport(loader,
                new CameraTimelineController().getTimeline(), new CameraTimelineController().getTimeline(), new Vector2D(128, 64));
        // Options with only a trim and a colour adjustment whose first value is 0.25, and the
        // outro turned off.
        MediaExporter.Options options = new MediaExporter.Options(false, false, 0,
                new MediaEdits.TrimEdit(trimStart, trimEnd), new ColorAdjustments(0.25f, 0f, 0f, 0f, 0f, 0f, 0f),
                VideoExportDialog.OutroOptions.OFF, 0, null);
        MediaExportService.Companion.startMediaExport(app, asset,
                PlayerTimeline.defaultTimelineForAssetTime(asset.getDuration()), options);
        // startMediaExport only records the service intent on the shadow application. The test
        // takes that intent and runs create and then startCommand with start id 1 on it.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(MediaExportService.class, intent).create().startCommand(0, 1);
    }

    private MediaExportService.ExportStatus last() {
        // Returns null before any status has arrived. instanceof is false for null.
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
    }

    @Test
    public void exportWritesTheTrimmedClipToTheCameraRoll() throws Exception {
        // Trims from 2/10 to 7/10 of a second, so the output is 500 ms long.
        export(AVTime.init(2, 10), AVTime.init(7, 10));
        // Polls until the latest status is no longer progress. The next line then requires it to
        // be ExportCompleted.
        waitFor(() -> !(last() instanceof MediaExportService.ExportProgress));

        MediaExportService.ExportCompleted completed = (MediaExportService.ExportCompleted) last();
        File exported = new File(completed.getExportedFilePath());
        assertTrue(exported.length() > 0);
        assertTrue(exported.getParent().endsWith("DCIM/Selene"));
        // Frames 0.2 s to 0.6 s of the clip, at 0 to 400 ms of the 500 ms output.
        List<Long> progress = new ArrayList<>();
        for (MediaExportService.ExportStatus status : statuses) {
            // Keeps only progress whose max is 500, the output length in ms, and drops progress
            // reported on any other scale.
            if (status instanceof MediaExportService.ExportProgress && ((MediaExportService.ExportProgress) status).getMax() == 500) {
                progress.add(((MediaExportService.ExportProgress) status).getCurrent());
            }
        }
        assertEquals(List.of(0L, 100L, 200L, 300L, 400L), progress);
        // Exactly one notification must remain, and the service must no longer count as running.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size());
        assertTrue(!MediaExportService.Companion.isRunning());
    }

    @Test
    public void cancelStopsTheExportAndLeavesNoFile() throws Exception {
        CountDownLatch cancelSent = new CountDownLatch(1);
        // Replaces the AVC encoder with one that holds every frame until cancelSent is counted
        // down and then copies input to output unchanged, so the export cannot finish before the
        // cancel arrives.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(HostCodecs.MAX_FRAME_BYTES, HostCodecs.MAX_FRAME_BYTES, (in, out) -> {
            try {
                cancelSent.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, and the frame is still copied.
                Thread.currentThread().interrupt();
            }
            out.put(in);
        }));
        ServiceController<MediaExportService> service = export(AVTime.Companion.zero(), asset.getDuration());
        // Cancelling starts the service again. That second intent goes to the same controller as
        // start id 2 while the first export is still held.
        MediaExportService.Companion.cancelMediaExport(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releases the held encoder so the cancelled export can end.
        cancelSent.countDown();
        waitFor(() -> last() instanceof MediaExportService.ExportError);

        assertEquals(MediaExporter.ExportError.CANCELED_ERROR, ((MediaExportService.ExportError) last()).getError());
        // The export folder, found from the video file name's parent, must hold no file after the
        // cancel.
        File[] left = new File(MediaExporter.getFilename(Asset.MediaType.VIDEO)).getParentFile().listFiles();
        assertEquals(0, left.length);
    }

    @Test
    public void aClipThatCannotBeReadEndsInAnEncodeError() throws Exception {
        // Opening and closing a FileOutputStream on the asset's media file cuts it to zero bytes,
        // so the export has nothing it can decode.
        new FileOutputStream(AssetStore.localMediaFileForAsset(asset)).close();
        export(AVTime.Companion.zero(), asset.getDuration());
        waitFor(() -> last() instanceof MediaExportService.ExportError);

        assertEquals(MediaExporter.ExportError.ENCODE_ERROR, ((MediaExportService.ExportError) last()).getError());
    }

    @Test
    public void theThirdCompletedExportBringsTheRatingPromptToTheLibrary() throws Exception {
        // The phone has room, the learn-more footer was closed and the app has not crashed today
        // (the crash log outlives earlier tests): the rating prompt is next in line.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        NuxUtils.Companion.setHasDismissedLearnMoreLibraryFooterPrompt(app);
        FeedbackAppender.Companion.getInstance(app).getAllCrashesFromToday().forEach(File::delete);
        // Grants storage permissions before MainActivity is built in the loop.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs three full exports, clearing statuses each time so that last() sees only the
        // current export.
        for (int exports = 1; exports <= 3; exports++) {
            statuses.clear();
            export(AVTime.Companion.zero(), asset.getDuration());
            waitFor(() -> last() instanceof MediaExportService.ExportCompleted);

            // A new MainActivity after each export shows whether the bottom toast appears. It must
            // show after the third export only, and each activity is destroyed before the next
            // export.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            RyloToast toast = main.get().getBottomRyloToast();
            assertEquals(exports == 3, toast.isShowing());
            if (toast.isShowing()) {
                assertEquals(app.getString(R.string.how_has_your_experience_been),
                        ((TextView) toast.getContainerView().findViewById(R.id.message_title)).getText().toString());
            }
            main.pause().stop().destroy();
        }
    }

    // The 360 metadata cannot be put into a photo that is not a JPEG.
    @Test
    public void aPhotoThe360MetadataCannotGoIntoIsLeftAsItWas() throws Exception {
        // Writes ASCII text where an exported photo would go, so the injector is given a file that
        // is not a JPEG.
        File still = new File(MediaExporter.getFilename(Asset.MediaType.PHOTO));
        byte[] original = "not a jpeg".getBytes(StandardCharsets.US_ASCII);
        Files.write(still.toPath(), original);

        // The injector, built for a 4000 x 2000 image, must return IO_ERROR, and the file's bytes
        // must be left as they were.
        assertEquals(BaseThreeSixtyMetadataInjector.Error.IO_ERROR, new ThreeSixtyPhotoMetadataInjector(still.getPath(), 4000, 2000).injectMetadata());
        assertArrayEquals(original, Files.readAllBytes(still.toPath()));
    }
}
