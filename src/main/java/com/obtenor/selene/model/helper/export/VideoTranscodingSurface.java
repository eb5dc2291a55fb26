/*
 * Draws decoded video frames into an export GL surface, applying motion-track warping, front and
 * back cameras chosen by time, colour settings, optional 360 atlas output and an optional outro.
 * The constructor makes the surface current, builds a CameraRenderer and an ExportView from the
 * export options, and retains the motion track until release. Per frame, render draws straight to
 * the surface framebuffer and stamps its presentation time. Alternatively, several accumulate
 * calls add frames to an accumulation buffer, which flushAccumulator then draws and stamps. Source
 * time picks the texture, warp and cameras, while presentation time drives the view and the output
 * timestamp.
 */
package com.obtenor.selene.model.helper.export;

import android.content.Context;
import android.graphics.Bitmap;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.core.Camera;
import com.obtenor.selene.core.CameraRenderer;
import com.obtenor.selene.core.CameraTimeline;
import com.obtenor.selene.core.ExportView;
import com.obtenor.selene.core.GLSurface;
import com.obtenor.selene.core.GLTexture;
import com.obtenor.selene.core.MotionTrack;
import com.obtenor.selene.core.Vector2D;
import com.obtenor.selene.core.VideoView;
import com.obtenor.selene.ui.editor.video.VideoExportDialog;
import com.obtenor.selene.util.BitmapUtils;

class VideoTranscodingSurface {
    private final Logger logger = new Logger(VideoTranscodingSurface.class);

    private final MotionTrack motionTrack;
    private final CameraTimeline frontTimeline;
    private final CameraTimeline backTimeline;

    private CameraRenderer renderer;
    private GLSurface glSurface;
    private ExportView exportView;
    public VideoTranscodingSurface(Context context, GLSurface targetSurface,
            MotionTrack motionTrack, CameraTimeline frontTimeline, CameraTimeline backTimeline,
            Vector2D outputSize, MediaExporter.Options exportOptions) {
        // Retained here and released in release(), so the track stays usable for the warpForPts
        // calls made throughout the export.
        motionTrack.retain();
        this.motionTrack = motionTrack;
        this.frontTimeline = frontTimeline;
        this.backTimeline = backTimeline;

        glSurface = targetSurface;
        // The surface's context is made current first, so the renderer and views below are created
        // against it.
        glSurface.makeCurrent();

        renderer = new CameraRenderer("rgba", motionTrack.getCamera());
        renderer.setOpticalFlowEnabled(true);
        renderer.setLutEnabled(true);
        renderer.setColorAdjustments(exportOptions.colorAdjustments);

        // In 360 mode the motion track's camera is replaced by an atlas-type camera for rendering.
        if (exportOptions.threeSixty) {
            Camera camera = new Camera(Camera.TYPE_ATLAS);
            renderer.setCamera(camera);
        }

        VideoView videoView = new VideoView(targetSurface.getFrameBuffer());
        videoView.setFrontbackMode(exportOptions.frontbackMode);

        videoView.setOrientation(VideoView.getOrientation(exportOptions.displayRotation));
        videoView.setFOVLens(motionTrack);

        exportView = new ExportView(videoView);
        // Only this local reference is released; the ExportView was built from it on the line
        // before.
        videoView.release();
        exportView.set360ModeEnabled(exportOptions.threeSixty);
        exportView.setOutputSize((int) outputSize.x(), (int) outputSize.y());
        // Any outro option other than OFF adds the outro. Its start and end times are passed in
        // seconds, and the dark variant is chosen only for DARK.
        final boolean isOutroEnabled = exportOptions.outroOptions != VideoExportDialog.OutroOptions.OFF;
        if (isOutroEnabled) {
            final Bitmap logoBitmap = BitmapUtils.INSTANCE
                    .getBitmapFromAsset(context, "outro_logo.png");
            final Bitmap shotOnBitmap = BitmapUtils.INSTANCE
                    .getBitmapFromAsset(context, "outro_shot_on.png");

            exportView.setOutro(exportOptions.outroAnimationInformation.outroStartTime.seconds(),
                    exportOptions.outroAnimationInformation.outroEndTime.seconds(),
                    exportOptions.outroOptions == VideoExportDialog.OutroOptions.DARK,
                    logoBitmap,
                    shotOnBitmap
                    );
        }
    }

    public void release() {
        if (exportView != null) {
            exportView.release();
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (motionTrack != null) {
            motionTrack.release();
        }
    }

    public void render(GLTexture source, AVTime sourceFrameTime,
            AVTime presentationTime) {
        glSurface.makeCurrent();
        renderer.setTexture(source, sourceFrameTime);
        exportView.render(renderer, presentationTime.seconds(), glSurface.getFrameBuffer(),
                motionTrack.warpForPts(sourceFrameTime),
                frontTimeline.cameraForTime(sourceFrameTime),
                backTimeline.cameraForTime(sourceFrameTime));
        glSurface.setPresentationTime(presentationTime.nanos());
    }

    /**
     * Unlike render, this neither writes to the surface framebuffer nor sets a presentation time,
     * so flushAccumulator must follow to output the accumulated frames.
     */
    void accumulate(GLTexture source, AVTime sourceFrameTime, AVTime presentationTime) {
        glSurface.makeCurrent();
        renderer.setTexture(source, sourceFrameTime);
        exportView.renderToAccumulationBuffer(renderer, presentationTime.seconds(),
                motionTrack.warpForPts(sourceFrameTime),
                frontTimeline.cameraForTime(sourceFrameTime),
                backTimeline.cameraForTime(sourceFrameTime));
    }

    /**
     * Ends an accumulate sequence: the combined result becomes one output frame that carries this
     * presentation time.
     */
    void flushAccumulator(AVTime presentationTime) {
        glSurface.makeCurrent();
        exportView.renderAccumulationBuffer(glSurface.getFrameBuffer());
        glSurface.setPresentationTime(presentationTime.nanos());
    }
}
