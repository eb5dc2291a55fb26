/*
 * Robolectric tests open VideoEditorActivity, and in one case PhotoEditorActivity, on a 4 s
 * library clip and drive them only through views and touches, then check what is saved, exported
 * or started. Choreographer frames are paused and advanced by hand in 17 ms looper steps, with
 * framesUntil and MediaExportTest.waitFor polling for work done on other threads. saved reads the
 * clip's edits file again and again until a condition holds, so tests wait on asynchronous saves
 * by their content. Setup order matters: permissions, codecs, the external storage move and
 * FileProvider cache clear, then the free-space stats, all before the clip is created.
 */
package com.obtenor.selene.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.selene.R;
import com.obtenor.selene.StartRunner;
import com.obtenor.selene.core.CameraTimelineController;
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.media.HostCodecs;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetStore;
import com.obtenor.selene.model.helper.RyloMediaExtractor;
import com.obtenor.selene.model.helper.export.MediaExporter;
import com.obtenor.selene.model.mediaedits.EditsHandler;
import com.obtenor.selene.model.mediaedits.MediaEdits;
import com.obtenor.selene.service.MediaExportService;
import com.obtenor.selene.service.MediaExportTest;
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator;
import com.obtenor.selene.ui.editor.photo.PhotoEditorActivity;
import com.obtenor.selene.ui.editor.timeline.TimelineKeyframeIcon;
import com.obtenor.selene.ui.editor.timeline.TimelineView;
import com.obtenor.selene.ui.editor.video.VideoEditorActivity;
import com.obtenor.selene.ui.view.SimpleHDMediaTextureView;
import com.obtenor.selene.util.RyloDirectoryUtils;
import com.obtenor.selene.util.ViewUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The editor on a library clip, driven through its views: tools and saved edits, stills, export. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    private Asset asset;
    /**
     * Kept for tearDown; tests that destroy the editor themselves set it to null so it is not
     * destroyed twice.
     */
    private ActivityController<VideoEditorActivity> controller;
    private VideoEditorActivity activity;

    @Before
    public void setUp() throws Exception {
        // The editor draws on every frame; frames are left to the test.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HostCodecs.install();
        // As on a phone, the camera roll (DCIM) lies on external storage, where the file provider
        // shares from; its cached roots (static) are read again for this storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A phone with 4 GB free on it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Put into the library before any test opens the editor on it.
        asset = MediaExportTest.libraryClip("clip-4s.mp4");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        // The editor intent names the clip by uuid string and media type, with no extra data.
        Intent intent = ViewUtils.INSTANCE.getEditorIntent(RuntimeEnvironment.getApplication(), asset.getUuidString(), Asset.MediaType.VIDEO, null);
        controller = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup();
        activity = controller.get();
        // Ten frames let the first layout and draws run.
        frames(10);
    }

    /** Opens the clip and passes the editor's walkthrough, shown to a new user, which goes on a touch once it is all shown. */
    private View openPastTheWalkthrough() {
        open();
        View video = activity.findViewById(R.id.video_surface_view);
        frames(200);
        // Down and up at the centre, the tap that moves past the walkthrough.
        touch(video.getWidth() / 2f, video.getHeight() / 2f, video.getWidth() / 2f, video.getHeight() / 2f);
        return video;
    }

    /** Runs frames (and the work they wait on) until the condition holds. */
    private void framesUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to two minutes of rounds of six frames and a 20 ms real sleep, so both the looper and
        // other threads progress; the final assertion fails if the condition never held.
        for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2); System.nanoTime() < end && !condition.getAsBoolean(); ) {
            frames(6);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the display run the given number of frames. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // 17 ms is about one 60 Hz frame; idleFor moves the main looper's clock on and runs
            // what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    /** A finger on the video: down at the first point, moved through the others, lifted at the last. */
    private void touch(float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Points come in x, y pairs: the first pair is DOWN, the last UP, the rest MOVE. Two
            // pairs make a tap, three make DOWN, MOVE, UP; a single pair gives only DOWN, since
            // the first test wins.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event carries the same down and event time, and all go through the decor view
            // as real touches would.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, action, xy[i], xy[i + 1], 0));
        }
        frames(30);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        frames(2);
    }

    /** Drags the timeline until the playhead stands at the given second of the clip. */
    private void scrollTimelineTo(double seconds) {
        TimelineView timeline = activity.findViewById(R.id.timeline);
        ((ViewGroup) timeline).getChildAt(0).setScrollX(TimelineView.Companion.getPxOffsetFromTimestamp(AVTime.Companion.initWithSeconds(seconds, 1000)));
        frames(5);
    }

    /** The speed of each segment of a player timeline (source over target duration). */
    private static List<Double> speeds(PlayerTimeline timeline) {
        List<Double> speeds = new ArrayList<>();
        long targetStart = 0;
        for (PlayerTimeline.Segment segment : timeline.segments) {
            // Segments store cumulative target ends, so each target length is its end minus the
            // previous end; source 1000 over target 0 to 500 gives 2.0.
            speeds.add((double) segment.sourceDuration / (segment.targetEnd - targetStart));
            targetStart = segment.targetEnd;
        }
        return speeds;
    }

    /**
     * Depth-first collection of every view of the given type, the root included; found is returned
     * so a call can start with a new list.
     */
    private static <T extends View> List<T> viewsOf(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                viewsOf(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The edits as the clip's edits file holds them, once they satisfy the condition. */
    private MediaEdits saved(Predicate<MediaEdits> condition) throws InterruptedException {
        // A one-element array lets the lambda hand the last read back, since Java lambdas cannot
        // assign a local.
        MediaEdits[] edits = new MediaEdits[1];
        MediaExportTest.waitFor(() -> {
            // Fresh controllers on each poll, read into from the edits file.
            CameraTimelineController[] controllers = {new CameraTimelineController(), new CameraTimelineController()};
            edits[0] = EditsHandler.Companion.deserializeEdits(asset, controllers);
            return condition.test(edits[0]);
        });
        return edits[0];
    }

    @Test
    public void aTuneIsSavedWithTheClip() throws Exception {
        open();
        tap(R.id.show_edit_tools);
        tap(R.id.tune_button_horizontal);
        // Five nudges up from the centre of the bar: light +0.1.
        for (int i = 0; i < 5; i++) {
            tap(R.id.nudge_up_horizontal);
        }
        // From the bar's centre five nudges give 55, which is saved as brightness 0.1.
        assertEquals(55, ((SeekBar) activity.findViewById(R.id.tune_bar_horizontal)).getProgress());
        tap(R.id.submit_edits);

        // Waits until a saved brightness is no longer 0, then checks its value.
        MediaEdits edits = saved(e -> e.getTune().getBrightness() != 0f);
        assertEquals(0.1f, edits.getTune().getBrightness(), 1e-6);
    }

    @Test
    public void aCropIsSavedWithTheClip() throws Exception {
        open();
        tap(R.id.show_edit_tools);
        tap(R.id.crop_button_horizontal);
        tap(R.id.crop_square_button);
        tap(R.id.submit_edits);

        // Waits until the saved crop differs from NATIVE, then requires SQUARE.
        assertEquals(MediaEdits.CropEdit.SQUARE, saved(e -> e.getCrop() != MediaEdits.CropEdit.NATIVE).getCrop());
    }

    /** Opens the clip's trim tool, moves the trim start to 1 s and goes on to the end handle. */
    private void moveTheTrimStartToOneSecondAndSelectTheEnd() {
        open();
        tap(R.id.show_edit_tools);
        tap(R.id.trim_button_horizontal);
        scrollTimelineTo(1.0);
        // The start stays at the 1 s it was scrolled to; later scrolling moves the end handle.
        tap(R.id.trim_end_button);
    }

    @Test
    public void aTrimIsSavedWithTheClip() throws Exception {
        moveTheTrimStartToOneSecondAndSelectTheEnd();
        scrollTimelineTo(3.0);
        tap(R.id.submit_edits);

        MediaEdits.TrimEdit trim = saved(e -> e.getTrim().getTrimStart().millis() > 0).getTrim();
        // almostEquals allows small timing differences; trim.toString() is the failure message.
        assertTrue(trim.toString(), trim.almostEquals(new MediaEdits.TrimEdit(AVTime.Companion.initWithSeconds(1.0, 1000), AVTime.Companion.initWithSeconds(3.0, 1000))));
    }

    @Test
    public void aDiscardedTrimLeavesNoTrimMarkedAsChanged() throws Exception {
        moveTheTrimStartToOneSecondAndSelectTheEnd();
        tap(R.id.cancel_edits);
        // Cancel asks for confirmation, and right_button confirms discarding the trim.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        frames(2);

        // A hidden trim indicator shows the discarded trim is not counted as a change.
        assertEquals(View.GONE, activity.findViewById(R.id.trim_modified_indicator_horizontal).getVisibility());
    }

    @Test
    public void lookHereAddsAKeyframeAtThePlayheadAndRemovesTheSelectedOne() throws Exception {
        open();
        scrollTimelineTo(2.0);
        tap(R.id.look_here);
        frames(30);
        CameraTimelineController[] controllers = {new CameraTimelineController(), new CameraTimelineController()};
        MediaExportTest.waitFor(() -> {
            EditsHandler.Companion.deserializeEdits(asset, controllers);
            // The first controller's timeline is read back after each save until it holds the one
            // new keyframe.
            return controllers[0].getTimeline().getKeyframeCount() == 1;
        });

        // The playhead stands on the new keyframe, which is selected: the same button removes it.
        tap(R.id.look_here);
        MediaExportTest.waitFor(() -> {
            EditsHandler.Companion.deserializeEdits(asset, controllers);
            return controllers[0].getTimeline().getKeyframeCount() == 0;
        });
    }

    @Test
    public void aLongPressOnTheVideoStartsTrackingAndSavesItsKeyframe() throws Exception {
        View video = openPastTheWalkthrough();
        // x is the video's centre and y a third of its height.
        float x = video.getWidth() / 2f, y = video.getHeight() / 3f;
        // The finger is down from 100 ms to 800 ms, 700 ms in all, while 40 frames (680 ms) run
        // between the two events.
        activity.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(40);
        activity.dispatchTouchEvent(MotionEvent.obtain(100, 800, MotionEvent.ACTION_UP, x, y, 0));
        // Still followed one second of the clip on.
        int oneSecond = TimelineView.Companion.getPxOffsetFromTimestamp(AVTime.Companion.initWithSeconds(1.0, 1000));
        // Playback continues; this waits until the timeline strip has scrolled past the 1 s
        // offset.
        framesUntil(() -> ((ViewGroup) activity.findViewById(R.id.timeline)).getChildAt(0).getScrollX() >= oneSecond);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tracking_circle).getVisibility());
        tap(R.id.close_button);
        // The editor is destroyed here so its closing save runs; clearing controller keeps
        // tearDown from destroying it again.
        controller.pause().stop().destroy();
        controller = null;

        CameraTimelineController[] controllers = {new CameraTimelineController(), new CameraTimelineController()};
        MediaExportTest.waitFor(() -> {
            EditsHandler.Companion.deserializeEdits(asset, controllers);
            // Exactly one tracking keyframe is saved for the long press.
            return controllers[0].getTimeline().getTrackingKeyframeCount() == 1;
        });
    }

    @Test
    public void aStillIsSavedAsA360Jpeg() throws Exception {
        open();
        scrollTimelineTo(1.0);
        tap(R.id.screenshot);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capture_still_overlay).getVisibility());
        tap(R.id.save_360_still);

        // Stills are counted in the folder MediaExporter names for photos; only .jpg files count,
        // and there must be one.
        File[] stills = new File(MediaExporter.getFilename(Asset.MediaType.PHOTO)).getParentFile().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, stills.length);
        byte[] jpeg = Files.readAllBytes(stills[0].toPath());
        // A JPEG starts with the bytes FF D8.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        // ISO-8859-1 maps each byte to one char, so the panorama projection tag text can be
        // searched in the binary file.
        assertTrue(new String(jpeg, StandardCharsets.ISO_8859_1).contains("GPano:ProjectionType"));
    }

    /** Opens the clip, shares it as a video and runs the export service until the completion screen shows. */
    private void exportToTheCompletionScreen() throws InterruptedException {
        open();
        tap(R.id.share_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        // Robolectric records a started service without running it, so the test waits for the
        // request and builds the service itself.
        framesUntil(() -> shadowOf(activity).peekNextStartedService() != null);
        // create, then startCommand with flags 0 and start id 1, runs the export.
        Robolectric.buildService(MediaExportService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        framesUntil(() -> activity.findViewById(R.id.export_complete_overlay).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anExportEndsOnTheCompletionScreenWithShareAndOpen() throws Exception {
        exportToTheCompletionScreen();

        File[] exported = new File(MediaExporter.getFilename(Asset.MediaType.VIDEO)).getParentFile().listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, exported.length);
        // An mp4 of the whole clip, audio off: one video track of its 40 frames, 4 s long.
        Movie movie = MovieCreator.build(exported[0].getPath());
        assertEquals(1, movie.getTracks().size());
        assertEquals("vide", movie.getTracks().get(0).getHandler());
        // 40 samples over the 4 s below is 10 frames per second; the handler "vide" marks a video
        // track.
        assertEquals(40, movie.getTracks().get(0).getSamples().size());
        MediaExtractor extractor = new RyloMediaExtractor(exported[0].getPath()).getMediaExtractor();
        assertEquals(1, extractor.getTrackCount());
        // KEY_DURATION is in microseconds, so 4,000,000 is 4 s.
        assertEquals(4_000_000L, extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION));
        tap(R.id.share_media);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content uri through FileProvider, which is why setup moved
        // external storage and cleared the provider's cache.
        assertEquals("content", shared.getScheme());
        assertTrue(shared.getPath().endsWith(exported[0].getName()));
        tap(R.id.camera_roll);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The camera-roll button views the same uri that was shared.
        assertEquals(shared, view.getData());
    }

    @Test
    public void aPlayingClipPausesOnATapAndLooksAroundOnADrag() throws Exception {
        View video = openPastTheWalkthrough();
        float x = video.getWidth() / 2f, y = video.getHeight() / 2f;
        touch(x, y, x, y);
        // The first tap on the playing video leaves the timeline gone; the next tap shows it
        // again.
        assertEquals(View.GONE, activity.findViewById(R.id.timeline).getVisibility());

        double yaw = activity.getPresenter().getFrontController().getTimeline().getOrientationOffset().getY();
        // A 120 px drag to the right changes the front controller's yaw offset.
        touch(x, y, x + 60, y, x + 120, y);
        assertTrue(yaw != activity.getPresenter().getFrontController().getTimeline().getOrientationOffset().getY());
        touch(x, y, x, y);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timeline).getVisibility());

        // Paused, the timeline (shrunk on this low-memory phone) scrubs on a drag near its bottom
        // edge, and the video just above it looks around.
        View timeline = activity.findViewById(R.id.timeline);
        View strip = ((ViewGroup) timeline).getChildAt(0);
        int[] at = new int[2];
        timeline.getLocationInWindow(at);
        // bottom is 92% of the way down the timeline and above is 8 px over its top edge.
        float bottom = at[1] + timeline.getHeight() * 0.92f, above = at[1] - 8;
        int scrollX = strip.getScrollX();
        // Five points: down, three moves of 20 px to the left, then up where the last move ended,
        // 60 px left in all.
        touch(x, bottom, x - 20, bottom, x - 40, bottom, x - 60, bottom, x - 60, bottom);
        assertTrue(scrollX != strip.getScrollX());
        scrollX = strip.getScrollX();
        yaw = activity.getPresenter().getFrontController().getTimeline().getOrientationOffset().getY();
        touch(x, above, x + 60, above, x + 120, above);
        // The strip has not scrolled, so the drag above the timeline went to the video, whose yaw
        // changed.
        assertEquals(scrollX, strip.getScrollX());
        assertTrue(yaw != activity.getPresenter().getFrontController().getTimeline().getOrientationOffset().getY());
    }

    @Test
    public void aTimelapseSectionIsSavedWithTheClip() throws Exception {
        open();
        tap(R.id.show_edit_tools);
        tap(R.id.speed_button_horizontal);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timelapse_section).getVisibility());
        tap(R.id.timelapse_section);
        tap(R.id.submit_edits);

        // The section takes up to 5 s either side of the playhead: the whole 4 s clip at 2x.
        PlayerTimeline timeline = saved(e -> e.getTimeline().segments.length == 1 && speeds(e.getTimeline()).get(0) > 1).getTimeline();
        assertEquals(List.of(2.0), speeds(timeline));
        // sourceDuration * 1000 / timeScale gives milliseconds; 4000 is the whole clip.
        assertEquals(4000, timeline.segments[0].sourceDuration * 1000 / timeline.timeScale);
    }

    @Test
    public void editsAreReadBackOnReopening() throws Exception {
        open();
        tap(R.id.show_edit_tools);
        tap(R.id.tune_button_horizontal);
        for (int i = 0; i < 5; i++) {
            tap(R.id.nudge_up_horizontal);
        }
        tap(R.id.submit_edits);
        tap(R.id.crop_button_horizontal);
        tap(R.id.crop_square_button);
        tap(R.id.submit_edits);
        tap(R.id.trim_button_horizontal);
        scrollTimelineTo(1.0);
        tap(R.id.submit_edits);
        tap(R.id.speed_button_horizontal);
        tap(R.id.timelapse_section);
        tap(R.id.submit_edits);
        // The last submit leaves the speed tool; look_here then adds the keyframe checked after
        // reopening.
        tap(R.id.submit_edits);
        scrollTimelineTo(2.0);
        tap(R.id.look_here);
        frames(30);
        // Waits until the trim, one of the later edits, has reached the file.
        saved(e -> e.getTrim().getTrimStart().millis() > 0);
        // The close save is queued on stop behind a save still running; a phone destroys the
        // finishing activity right after stopping it.
        DispatchQueue edits = ReflectionHelpers.getField(activity.getPresenter(), "editsDispatchQueue");
        CountDownLatch busy = new CountDownLatch(1);
        // This task waits on busy, so anything queued after it, such as the close save, cannot run
        // until the countdown.
        edits.dispatchAsync(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        tap(R.id.close_button);
        // The activity is destroyed while the queue is still held, as the comment above describes.
        controller.pause().stop().destroy();
        busy.countDown();
        // An empty synchronous task returns only after everything queued before it, including the
        // close save, has run.
        edits.dispatchSync(() -> { });

        // Reopening builds a new editor that reads the saved edits.
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tune_modified_indicator_horizontal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crop_modified_indicator_horizontal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trim_modified_indicator_horizontal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_modified_indicator_horizontal).getVisibility());
        assertTrue(speeds(activity.getPresenter().getPlayerTimeline()).contains(2.0));
        // The square crop shows as an aspect ratio of 1.0.
        assertEquals(1.0, activity.getPresenter().getVideoView$selene().getAspectRatio(), 1e-9);
        // The one saved look-here keyframe is drawn as one icon on the timeline.
        assertEquals(1, viewsOf(activity.findViewById(R.id.timeline), TimelineKeyframeIcon.class, new ArrayList<>()).size());
        tap(R.id.show_edit_tools);
        tap(R.id.tune_button_horizontal);
        assertEquals(55, ((SeekBar) activity.findViewById(R.id.tune_bar_horizontal)).getProgress());
    }

    @Test
    public void aTrimStartStopsOneSecondBeforeTheEnd() throws Exception {
        open();
        tap(R.id.show_edit_tools);
        tap(R.id.trim_button_horizontal);
        scrollTimelineTo(3.5);
        tap(R.id.submit_edits);

        MediaEdits.TrimEdit trim = saved(e -> e.getTrim().getTrimStart().millis() > 0).getTrim();
        // Scrolled to 3.5 s, the start is saved at 3.0 s: on the 4 s clip it cannot come within 1
        // s of the end.
        assertTrue(trim.toString(), trim.almostEquals(new MediaEdits.TrimEdit(AVTime.Companion.initWithSeconds(3.0, 1000), AVTime.Companion.initWithSeconds(4.0, 1000))));
    }

    @Test
    public void aNewTimelapseSectionStartsWhereTheSectionBeforeItEnds() throws Exception {
        // Stored edits: the first second at 2x.
        AVTime duration = asset.getDuration();
        // One second is timeScale units of the clip's time.
        long second = duration.timeScale();
        MediaEdits edits = MediaEdits.Companion.defaultEdits(duration);
        // Segments here are source start, source duration and target end. With a timescale of 1000
        // and 4000 units: (0, 1000, 500) plays the first second at 2x and (1000, 3000, 3500) plays
        // the rest at 1x.
        PlayerTimeline stored = new PlayerTimeline(duration.timeScale(), new PlayerTimeline.Segment[] {
                new PlayerTimeline.Segment(0, second, second / 2),
                new PlayerTimeline.Segment(second, duration.value() - second, duration.value() - second / 2)},
                new boolean[] {false, false});
        CameraTimelineController[] controllers = {new CameraTimelineController(), new CameraTimelineController()};
        // serializeEdits returns whether the file was written; the editor opens on these stored
        // edits.
        assertTrue(EditsHandler.Companion.serializeEdits(asset, stored, controllers, edits));

        open();
        tap(R.id.show_edit_tools);
        tap(R.id.speed_button_horizontal);
        scrollTimelineTo(3.0);
        tap(R.id.timelapse_section);
        tap(R.id.submit_edits);

        PlayerTimeline timeline = saved(e -> speeds(e.getTimeline()).get(1) > 1).getTimeline();
        assertEquals(List.of(2.0, 2.0), speeds(timeline));
        // Both segments end up at 2x, and the second still starts at source second 1, where the
        // stored section ended.
        assertEquals(second, timeline.segments[1].sourceStart);
    }

    @Test
    public void anExportNeedingMoreThanTheFreeSpaceIsNotStarted() throws Exception {
        // Zero free and available blocks, so any export needs more than there is.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
        open();
        tap(R.id.share_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        frames(30);

        // The dialog title is a TextSwitcher, and its current view is the TextView on screen.
        TextView title = (TextView) ((TextSwitcher) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getCurrentView();
        assertEquals(activity.getString(R.string.phone_storage_low), title.getText().toString());
        // No export service was requested.
        assertEquals(null, shadowOf(activity).peekNextStartedService());
    }

    @Test
    public void anExportInProgressIsResumedFromItsNotification() throws Exception {
        // The encoder holds the fifth frame until the editor is back.
        CountDownLatch editorBack = new CountDownLatch(1);
        AtomicInteger encoded = new AtomicInteger();
        // The codec config takes the maximum input and output sizes and a per-frame callback; from
        // the fifth frame on the callback waits for the latch, then copies input to output
        // unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(HostCodecs.MAX_FRAME_BYTES, HostCodecs.MAX_FRAME_BYTES, (in, out) -> {
            try {
                if (encoded.incrementAndGet() >= 5) {
                    editorBack.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
            out.put(in);
        }));
        // Holds the stopped first editor so it can be destroyed once the export ends.
        ActivityController<VideoEditorActivity> left = null;
        try {
            open();
            tap(R.id.share_button);
            ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
            framesUntil(() -> shadowOf(activity).peekNextStartedService() != null);
            Robolectric.buildService(MediaExportService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
            // The user leaves the editor while it exports, then taps the export notification.
            left = controller.pause().stop();

            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent[] resume = new Intent[1];
            // Waits for one notification whose content intent carries an export status that is
            // still in progress; the assignment inside the condition keeps that intent for the new
            // editor.
            framesUntil(() -> shadowOf(notifications).size() == 1
                    && (resume[0] = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent()).hasExtra(BaseEditorActivity.EXPORT_STATUS_EXTRA)
                    && ((ViewUtils.ResumeExportData) resume[0].getSerializableExtra(BaseEditorActivity.EXPORT_STATUS_EXTRA)).getExportStatus() instanceof MediaExportService.ExportProgress);
            controller = Robolectric.buildActivity(VideoEditorActivity.class, resume[0]).setup();
            activity = controller.get();
            frames(10);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.exporting_overlay).getVisibility());
            // The reopened editor shows the running export with its cancel button.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.export_cancel).getVisibility());
        } finally {
            // In a finally block so the encoder is released even if an assertion above fails.
            editorBack.countDown();
        }
        framesUntil(() -> activity.findViewById(R.id.export_complete_overlay).getVisibility() == View.VISIBLE);
        // The first editor is destroyed only after the export completed in the new one.
        left.destroy();
    }

    @Test
    public void aPhotoIsExportedFromThePhotoEditor() throws Exception {
        // A photo as the camera leaves it in the library: a JPEG naming itself in its EXIF.
        File library = new File(RyloDirectoryUtils.Companion.getRawSavedLibraryLocation());
        library.mkdirs();
        File jpeg = new File(library, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            int[] pixels = new int[256 * 128];
            for (int i = 0; i < pixels.length; i++) {
                // Opaque pixels whose colour bits vary with the index; for i = 0 the product is 0,
                // so the ternary falls back to i.
                pixels[i] = 0xFF000000 | (i * 2654435761L > 0 ? (int) (i * 2654435761L) : i) & 0xFFFFFF;
            }
            Bitmap.createBitmap(pixels, 256, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UUID uuid = UUID.randomUUID();
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // As for video clips, the uuid goes in without dashes as the image unique id.
        exif.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, uuid.toString().replace("-", ""));
        exif.saveAttributes();
        // The store recognises the JPEG by its EXIF id, which the assertion checks as a photo.
        Asset photo = AssetStore.maybeGetAssetWithNonStandardFilename(jpeg, null, null);
        assertEquals(Asset.MediaType.PHOTO, photo.getMediaType());
        boolean[] listed = {false};
        // The asset is saved with its thumbnail info in the callback, after which listed turns
        // true and waitFor stops.
        ProjectThumbnailGenerator.generateThumbnailForAsset(photo, new Size(64, 32), info -> {
            AssetStore.saveAssetWithThumbnailInfo(photo, info);
            listed[0] = true;
        });
        MediaExportTest.waitFor(() -> listed[0]);

        Intent intent = ViewUtils.INSTANCE.getEditorIntent(RuntimeEnvironment.getApplication(), photo.getUuidString(), Asset.MediaType.PHOTO, null);
        ActivityController<PhotoEditorActivity> editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        try {
            PhotoEditorActivity photoEditor = editor.get();
            // The photo is on screen once its texture is loaded.
            framesUntil(() -> ReflectionHelpers.getField(photoEditor.getPresenter(), "glTexture") != null);
            photoEditor.findViewById(R.id.share_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
            framesUntil(() -> shadowOf(photoEditor).peekNextStartedService() != null);
            Robolectric.buildService(MediaExportService.class, shadowOf(photoEditor).getNextStartedService()).create().startCommand(0, 1);
            framesUntil(() -> photoEditor.findViewById(R.id.export_complete_overlay).getVisibility() == View.VISIBLE);
        } finally {
            // In a finally block so the photo editor is torn down even if the export fails.
            editor.pause().stop().destroy();
        }

        File[] exported = new File(MediaExporter.getFilename(Asset.MediaType.PHOTO)).getParentFile().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, exported.length);
        byte[] bytes = Files.readAllBytes(exported[0].toPath());
        // Like the still, the export must start with the JPEG marker FF D8.
        assertEquals(0xFFD8, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    @Test
    public void theFinishedExportsPreviewPlaysAfterLeavingTheAppAndComingBack() throws Exception {
        exportToTheCompletionScreen();
        File exported = new File(MediaExporter.getFilename(Asset.MediaType.VIDEO)).getParentFile().listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        // ShadowMediaPlayer needs media info for a source before it can prepare it: 4000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(exported.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        SimpleHDMediaTextureView preview = (SimpleHDMediaTextureView) ((ViewGroup) activity.findViewById(R.id.export_preview_container)).getChildAt(0);
        // As on a phone, a call the player's state does not allow puts it in its error state.
        shadowOf(preview.getPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        // Stopping and then restarting and resuming stands for leaving the app and coming back;
        // the preview must play again afterwards.
        controller.pause().stop().restart().resume();
        frames(10);
        StartRunner.composite(activity.getWindow().getDecorView());
        assertTrue(preview.getPlayer().isPlaying());
    }
}
