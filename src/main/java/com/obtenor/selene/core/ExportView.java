/*
 * Native export renderer built from a VideoView. It takes an output size, a 360 mode setting and
 * an outro. It renders frames at an output time either straight into a frame buffer or into an
 * accumulation buffer, which renderAccumulationBuffer later draws into a frame buffer.
 */
package com.obtenor.selene.core;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ExportView extends RefCounted {

    public ExportView(VideoView videoView){
        initWithVideoView(videoView);
    }
    private native void initWithVideoView(VideoView videoView);

    public native boolean getFrontBackEnabled();

    public native boolean get360ModeEnabled();
    public native void set360ModeEnabled(boolean show360Mode);

    public native boolean render(CameraRenderer renderer, double outputTimeNanos, GLFrameBuffer frameBuffer, ByteBuffer cameraBuffer, Camera frontDualIsland, Camera backDualIsland);

    /**
     * Pairs with renderAccumulationBuffer: frames are added here without a target frame buffer and
     * then drawn out in one call.
     */
    public native boolean renderToAccumulationBuffer(CameraRenderer renderer, double outputTimeNanos, ByteBuffer cameraBuffer, Camera frontDualIsland, Camera backDualIsland);
    public native boolean renderAccumulationBuffer(GLFrameBuffer frameBuffer);

    public native void setOutputSize(int width, int height);
    public native Vector2D getOutputSize();
    public native Vector2D getOutputSizeForFormat(int format);

    /**
     * Static, so a bitrate can be chosen for a size before any view exists.
     */
    public native static int getRecommendedBitrate(int width, int height, boolean hires);

    public native void setOutro(double startTime, double duration, boolean reelEnabled, Bitmap topBrandingBitmap, Bitmap bottomBrandingBitmap);
}
