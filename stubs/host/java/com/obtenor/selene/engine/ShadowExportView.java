// Stand-in for the native engine (libselene): ExportView, output sizes from the video view's
// aspect ratio (2:1 in 360 mode) and a bitrate from the pixel count; rendering draws nothing.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.Camera;
import com.obtenor.selene.core.CameraRenderer;
import com.obtenor.selene.core.GLFrameBuffer;
import com.obtenor.selene.core.Vector2D;
import com.obtenor.selene.core.VideoView;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.ExportView", isInAndroidSdk = false)
public class ShadowExportView extends ShadowRefCounted {
    private double aspectRatio;
    private boolean mode360;
    private int width;
    private int height;

    @Implementation
    protected void initWithVideoView(VideoView videoView) {
        ShadowVideoView view = ShadowVideoView.of(videoView);
        aspectRatio = view.aspectRatio > 0 ? view.aspectRatio : view.getWidthDp() / view.getHeightDp();
    }



    @Implementation
    protected void set360ModeEnabled(boolean show360Mode) {
        mode360 = show360Mode;
    }

    @Implementation
    protected boolean render(CameraRenderer renderer, double outputTimeNanos, GLFrameBuffer frameBuffer, ByteBuffer cameraBuffer, Camera frontDualIsland, Camera backDualIsland) {
        return true;
    }

    @Implementation
    protected boolean renderToAccumulationBuffer(CameraRenderer renderer, double outputTimeNanos, ByteBuffer cameraBuffer, Camera frontDualIsland, Camera backDualIsland) {
        return true;
    }

    @Implementation
    protected boolean renderAccumulationBuffer(GLFrameBuffer frameBuffer) {
        return true;
    }

    @Implementation
    protected void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected Vector2D getOutputSize() {
        return new Vector2D(width, height);
    }

    /** The short side is the format (e.g. 1080), both sides even. */
    @Implementation
    protected Vector2D getOutputSizeForFormat(int format) {
        double aspect = mode360 ? 2 : aspectRatio;
        double w = aspect >= 1 ? format * aspect : format;
        double h = aspect >= 1 ? format : format / aspect;
        return new Vector2D(2 * Math.round(w / 2), 2 * Math.round(h / 2));
    }

}
