// Stand-in for the native engine (libselene): VideoView's layout in dp. The crop region is the
// largest rectangle of the aspect ratio inside the view less its insets; the front camera fills it
// (or one half in split mode), the back camera takes the other half or a corner box in
// bubble/pill mode. Rendering draws nothing and reports success.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.CameraRenderer;
import com.obtenor.selene.core.GLFrameBuffer;
import com.obtenor.selene.core.Vector4D;
import com.obtenor.selene.core.VideoView;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "com.obtenor.selene.core.VideoView", isInAndroidSdk = false)
public class ShadowVideoView extends ShadowRefCounted {
    private double width;
    private double height;
    private float[] insets = new float[4];
    double aspectRatio;
    int frontbackMode;
    private int orientation;

    static ShadowVideoView of(VideoView videoView) {
        return Shadow.extract(videoView);
    }

    @Implementation
    protected void initWithFrameBuffer(GLFrameBuffer frameBuffer, double width, double height) {
        setSizeDp(width, height);
    }

    @Implementation
    protected void setSizeDp(double width, double height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected double getWidthDp() {
        return width;
    }

    @Implementation
    protected double getHeightDp() {
        return height;
    }

    /** {x, y, width, height} */
    private double[] crop() {
        double x = insets[0], y = insets[2];
        double w = Math.max(0, width - insets[0] - insets[1]);
        double h = Math.max(0, height - insets[2] - insets[3]);
        if (aspectRatio > 0 && w > 0 && h > 0) {
            double cw = Math.min(w, h * aspectRatio);
            double ch = cw / aspectRatio;
            x += (w - cw) / 2;
            y += (h - ch) / 2;
            w = cw;
            h = ch;
        }
        return new double[] {x, y, w, h};
    }

    private double[] front(boolean isLandscape) {
        double[] c = crop();
        if (frontbackMode == VideoView.FRONTBACK_SPLIT) {
            return isLandscape ? new double[] {c[0], c[1], c[2] / 2, c[3]} : new double[] {c[0], c[1], c[2], c[3] / 2};
        }
        return c;
    }

    private double[] back(boolean isLandscape) {
        double[] c = crop();
        switch (frontbackMode) {
            case VideoView.FRONTBACK_SPLIT:
                return isLandscape ? new double[] {c[0] + c[2] / 2, c[1], c[2] / 2, c[3]} : new double[] {c[0], c[1] + c[3] / 2, c[2], c[3] / 2};
            case VideoView.FRONTBACK_BUBBLE:
            case VideoView.FRONTBACK_PILL:
                double side = Math.min(c[2], c[3]) / 3;
                return new double[] {c[0] + c[2] - side, c[1] + c[3] - side, side, side};
            default:
                return new double[] {c[0], c[1], 0, 0};
        }
    }

    private static Vector4D vector(double[] r) {
        return new Vector4D(r);
    }

    private static boolean inside(double[] r, double x, double y) {
        return x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
    }

    @Implementation
    protected Vector4D getCropRegionDP(boolean isLandscape) {
        return vector(crop());
    }

    @Implementation
    protected Vector4D getFrontRegionDP(boolean isLandscape) {
        return vector(front(isLandscape));
    }

    @Implementation
    protected Vector4D getBackRegionDP(boolean isLandscape) {
        return vector(back(isLandscape));
    }

    @Implementation
    protected Vector4D getFrontCameraFrameDP(boolean isLandscape) {
        return vector(front(isLandscape));
    }

    @Implementation
    protected Vector4D getBackCameraFrameDP(boolean isLandscape) {
        return vector(back(isLandscape));
    }

    @Implementation
    protected boolean isInsideCropRegionDP(double x, double y) {
        return inside(crop(), x, y);
    }

    @Implementation
    protected boolean isInsideFrontViewDP(double x, double y) {
        boolean landscape = orientation != VideoView.FRONTBACK_PORTRAIT;
        return inside(front(landscape), x, y) && !inside(back(landscape), x, y);
    }

    @Implementation
    protected int getFrontbackMode() {
        return frontbackMode;
    }

    @Implementation
    protected void setFrontbackMode(int frontbackMode) {
        this.frontbackMode = frontbackMode;
    }

    @Implementation
    protected double getAspectRatio() {
        return aspectRatio;
    }

    @Implementation
    protected void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }



    @Implementation
    protected void setEdgeInsetsDP(float left, float right, float top, float bottom) {
        insets = new float[] {left, right, top, bottom};
    }






    @Implementation
    protected boolean render(CameraRenderer cameraRenderer, ByteBuffer frustrum) {
        return width > 0 && height > 0;
    }

    @Implementation
    protected void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Implementation
    protected int getOrientation() {
        return orientation;
    }
}
