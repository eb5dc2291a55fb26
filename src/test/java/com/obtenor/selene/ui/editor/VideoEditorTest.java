/*
 * Opens the video editor on a library clip under Robolectric and checks that it stays open. The
 * clip comes from MediaExportTest.libraryClip and the intent from ViewUtils, the same helper the
 * app uses to open a clip.
 */
package com.obtenor.selene.ui.editor;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.service.MediaExportTest;
import com.obtenor.selene.ui.editor.video.VideoEditorActivity;
import com.obtenor.selene.util.ViewUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {

    /** A library clip opens in the video editor: presenter, asset loader, timelines, timeline view. */
    @Test
    public void aLibraryClipOpensInTheEditor() throws Exception {
        // The editor draws on every frame; frames are left to the test.
        ShadowChoreographer.setPaused(true);
        // Storage permissions are granted before the activity is built, so the editor starts with
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Asset asset = MediaExportTest.libraryClip();
        Intent intent = ViewUtils.INSTANCE.getEditorIntent(RuntimeEnvironment.getApplication(), asset.getUuidString(), Asset.MediaType.VIDEO, null);

        VideoEditorActivity activity = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
        // Idling the main looper runs the work posted during setup(), so a finish() called there
        // shows up in isFinishing().
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
    }
}
