/*
 * Records a camera clip into the library, saves a full set of edits for it and reads them back,
 * checking that each field survives and that neither the clip nor its edits file stays open. A
 * second test archives an Asset marked favourite as <uuid>.project beside the clip and checks that
 * a library scan still yields it as a favourite. Both read the clip's UUID from the file through
 * Asset.assetWithMediaFile.
 */
package com.obtenor.selene.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import com.obtenor.androidcommons.util.KeyedArchiver;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.CameraKeyframe;
import com.obtenor.selene.core.CameraTimelineController;
import com.obtenor.selene.core.ColorAdjustments;
import com.obtenor.selene.core.FileDataSource;
import com.obtenor.selene.core.Media;
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.core.Project;
import com.obtenor.selene.core.Quaternion;
import com.obtenor.selene.model.mediaedits.EditsHandler;
import com.obtenor.selene.model.mediaedits.MediaEdits;
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator;
import com.obtenor.selene.util.RyloDirectoryUtils;
import com.obtenor.selene.engine.CameraClips;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditsRoundTripTest {

    /** A camera clip in the library: the test clip plus an XMP uuid box naming the clip. */
    private static File cameraClip(UUID uuid) throws Exception {
        return CameraClips.record(new File(RyloDirectoryUtils.Companion.getRawSavedLibraryLocation()), uuid);
    }

    @Test
    public void editsSurviveSerializeAndDeserialize() throws Exception {
        UUID uuid = UUID.randomUUID();
        File clip = cameraClip(uuid);
        // The UUID is read from the clip itself, so it must equal the one recorded into it.
        Asset asset = Asset.assetWithMediaFile(clip, null, null);
        assertEquals(uuid, asset.getUuid());
        // The clip is opened only to read its duration, then released and closed, so this read
        // cannot trip the open-files check below.
        FileDataSource source = new FileDataSource(clip.getPath(), "r");
        Media media = new Media(source);
        AVTime duration = media.duration();
        media.release();
        source.close();
        // The measured duration becomes the asset's duration, which the default edits are built
        // on.
        asset.updateWithThumbnailInfo(new ProjectThumbnailGenerator.ThumbnailInfo(new byte[0], duration));
        assertTrue(AssetStore.isAssetLocal(asset));

        // The first controller gets level roll on at an angle of 0.25; the second gets one
        // keyframe and has stabilization off.
        CameraTimelineController[] controllers = {new CameraTimelineController(), new CameraTimelineController()};
        controllers[1].getTimeline().addKeyframe(Quaternion.RotY(0.5), AVTime.init(1, 2), CameraKeyframe.TYPE_WAYPOINT, 1.0);
        controllers[0].getTimeline().setLevelRoll(true);
        controllers[0].getTimeline().setRollAngle(0.25);
        controllers[1].getTimeline().setStabilizationDisabled(true);
        // Two segments built from the duration's value: for a value of 1000 they are (0, 500, 250)
        // and (500, 500, 750), flagged true and false.
        PlayerTimeline timeline = new PlayerTimeline(duration.timeScale(), new PlayerTimeline.Segment[] {
                new PlayerTimeline.Segment(0, duration.value() / 2, duration.value() / 4),
                new PlayerTimeline.Segment(duration.value() / 2, duration.value() / 2, duration.value() * 3 / 4)},
                new boolean[] {true, false});
        MediaEdits edits = MediaEdits.Companion.defaultEdits(duration);
        edits.setCrop(MediaEdits.CropEdit.WIDE);
        edits.setFrontbackMode(2);
        // Trim from 1/10 to 9/10 of a second.
        edits.setTrim(new MediaEdits.TrimEdit(AVTime.init(1, 10), AVTime.init(9, 10)));
        edits.setTune(new ColorAdjustments(0.25f, 0f, -0.5f, 0f, 0f, 0f, 0f));
        assertTrue(EditsHandler.Companion.serializeEdits(asset, timeline, controllers, edits));

        CameraTimelineController[] read = {new CameraTimelineController(), new CameraTimelineController()};
        // Fresh controllers receive the read edits, so the checks below see only what was read
        // back.
        MediaEdits back = EditsHandler.Companion.deserializeEdits(asset, read);
        assertEquals(MediaEdits.CropEdit.WIDE, back.getCrop());
        assertEquals(2, back.getFrontbackMode());
        assertEquals(edits.getTrim(), back.getTrim());
        assertEquals(edits.getTune(), back.getTune());
        assertEquals(timeline, back.getTimeline());
        // The level comes back as the LevelEdit made from the first controller's roll flag and
        // angle.
        assertEquals(MediaEdits.LevelEdit.Companion.fromRawAngle(true, 0.25), back.getLevel());
        assertEquals(1, read[1].getTimeline().getKeyframeCount());
        // The keyframe's orientation at half a second must match RotY(0.5) to within 1e-12 in each
        // component.
        assertArrayEquals(Quaternion.RotY(0.5).value(), read[1].getTimeline().orientationForTime(AVTime.init(1, 2)).value(), 1e-12);
        assertTrue(read[1].getTimeline().getStabilizationDisabled());
        assertTrue(Project.getAssetEditInfo(asset).hasPoints);
        // Reading the clip and writing and reading its edits leave neither file open.
        List<String> open = openFiles();
        // Canonical paths are used, since the descriptor links name resolved files.
        assertFalse(open.contains(clip.getCanonicalPath()));
        assertFalse(open.contains(new File(AssetStore.localEditsPathForUUID(uuid)).getCanonicalPath()));
        for (CameraTimelineController c : controllers) {
            c.release();
        }
        for (CameraTimelineController c : read) {
            c.release();
        }
    }

    /** The files this process holds open, as the system lists its descriptors. */
    private static List<String> openFiles() throws IOException {
        // Each entry under /proc/self/fd is a link to what that descriptor has open; the listing
        // works only where that directory exists, as on Linux.
        List<String> open = new ArrayList<>();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    open.add(Files.readSymbolicLink(descriptor).toString());
                } catch (IOException closedMeanwhile) {
                    // The descriptor was closed while the list was read.
                }
            }
        }
        return open;
    }

    // A clip whose details an older version kept in <uuid>.project.
    @Test
    public void aClipArchivedByAnOlderVersionStaysAFavouriteOnTheNextLibraryScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so the library scan may read external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UUID uuid = UUID.randomUUID();
        Asset asset = Asset.assetWithMediaFile(cameraClip(uuid), null, null);
        asset.setFavorite(true);
        // The asset, favourite flag included, is archived as <uuid>.project in the raw saved
        // library folder beside the clip.
        assertTrue(KeyedArchiver.archiveToFile(RyloDirectoryUtils.Companion.getRawSavedLibraryLocation() + File.separator + asset.getUuidString() + ".project", asset));

        // The first scan's result is dropped; the test checks a second scan, run after one has
        // already gone through the folder.
        AssetStore.allLocalAssets(app);
        Asset again = null;
        // Picks the scanned asset whose UUID matches the recorded clip.
        for (Asset scanned : AssetStore.allLocalAssets(app)) {
            if (scanned.getUuid().equals(uuid)) {
                again = scanned;
            }
        }
        assertTrue(again.isFavorite());
    }
}
