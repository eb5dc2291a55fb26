/*
 * Java side of a native layout and rendering object that places front and back camera views on a
 * GL frame buffer. The native methods work in density-independent units; the public wrappers here
 * convert pixel sizes, insets and touch points to dp with Metrics before the call, and convert
 * returned sizes and Vector4D regions back to pixels. Static helpers map Android display rotations
 * to its own orientation codes and back, and name the front/back layout modes.
 */
package com.obtenor.selene.core;

import android.view.Surface;

import com.obtenor.androidcommons.util.Metrics;

import java.nio.ByteBuffer;

public class VideoView extends RefCounted {

    /**
     * Front/back layout modes numbered 0 to 4, passed to setFrontbackMode; N_FRONTBACK_MODES is
     * their count.
     */
    public static final int FRONTBACK_OFF = 0;
    public static final int FRONTBACK_BUBBLE = 1;
    public static final int FRONTBACK_PILL = 2;
    public static final int FRONTBACK_SPLIT = 3;
    public static final int FRONTBACK_SPLIT_HIDDEN = 4;

    public static final int N_FRONTBACK_MODES = 5;

    /**
     * ROTATION_90 gives landscape right, ROTATION_270 landscape left, and ROTATION_0, ROTATION_180
     * or any other value give portrait. This static overload is separate from the native instance
     * getOrientation() further down.
     */
    public static int getOrientation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return FRONTBACK_LANDSCAPE_RIGHT;
            case Surface.ROTATION_270:
                return FRONTBACK_LANDSCAPE_LEFT;
            default:
                return FRONTBACK_PORTRAIT;
        }
    }

    /**
     * Inverse of getOrientation(int) except that portrait always maps to ROTATION_0, so
     * ROTATION_180 comes back as ROTATION_0; unknown codes also give ROTATION_0.
     */
    public static int getDisplayRotation(int orientation) {
        switch (orientation) {
            case FRONTBACK_LANDSCAPE_LEFT:
                return Surface.ROTATION_270;
            case FRONTBACK_LANDSCAPE_RIGHT:
                return Surface.ROTATION_90;
            case FRONTBACK_PORTRAIT:
            default:
                return Surface.ROTATION_0;
        }
    }

    /**
     * The bubble mode is named "circle", and any value outside 0 to 4 falls back to "off", the
     * same name as FRONTBACK_OFF.
     */
    public static String getFrontBackName(int frontbackMode) {
        switch (frontbackMode) {
            case FRONTBACK_OFF:
                return "off";
            case FRONTBACK_BUBBLE:
                return "circle";
            case FRONTBACK_PILL:
                return "pill";
            case FRONTBACK_SPLIT:
                return "split";
            case FRONTBACK_SPLIT_HIDDEN:
                return "split_hidden";
        }
        return "off";
    }

    // Portrait vs. landscape
    public static final int FRONTBACK_PORTRAIT = 0;
    /**
     * These orientation codes reuse the values 0 to 2 of the mode constants but form a separate
     * set, used with setOrientation and getDisplayRotation.
     */
    public static final int FRONTBACK_LANDSCAPE_LEFT = 1;
    public static final int FRONTBACK_LANDSCAPE_RIGHT = 2;

    /**
     * The native side is initialized with the frame buffer and its pixel width and height
     * converted to dp.
     */
    public VideoView(GLFrameBuffer frameBuffer) {
        initWithFrameBuffer(frameBuffer, Metrics.pxToDp(frameBuffer.getWidth()),
                Metrics.pxToDp(frameBuffer.getHeight()));
    }

    /**
     * Takes pixels and stores dp; getWidth and getHeight convert back, so a round trip may differ
     * from the input by rounding.
     */
    public void setSize(int width, int height) {
        setSizeDp(Metrics.pxToDp(width), Metrics.pxToDp(height));
    }

    /**
     * The native width is in dp and is rounded to whole pixels here; getHeight does the same with
     * the height.
     */
    public int getWidth() {
        return Metrics.dpToPxRounded(getWidthDp());
    }
    public int getHeight() {
        return Metrics.dpToPxRounded(getHeightDp());
    }

    /**
     * Each region getter asks native code for a dp rectangle for the given orientation and
     * converts all four components to pixels through vector4DToPx.
     */
    public Vector4D getCropRegion(boolean isLandscape) {
        Vector4D vector = getCropRegionDP(isLandscape);
        return vector4DToPx(vector);
    }

    public Vector4D getFrontRegion(boolean isLandscape) {
        Vector4D vector = getFrontRegionDP(isLandscape);
        return vector4DToPx(vector);
    }

    public Vector4D getBackRegion(boolean isLandscape) {
        Vector4D vector = getBackRegionDP(isLandscape);
        return vector4DToPx(vector);
    }

    public Vector4D getFrontCameraFrame(boolean isLandscape) {
        Vector4D vector = getFrontCameraFrameDP(isLandscape);
        return vector4DToPx(vector);
    }

    public Vector4D getBackCameraFrame(boolean isLandscape) {
        Vector4D vector = getBackCameraFrameDP(isLandscape);
        return vector4DToPx(vector);
    }

    /**
     * Each inset is converted from pixels to dp separately and passed in left, right, top, bottom
     * order.
     */
    public void setEdgeInsets(int left, int right, int top, int bottom) {
        setEdgeInsetsDP(Metrics.pxToDp(left), Metrics.pxToDp(right), Metrics.pxToDp(top), Metrics.pxToDp(bottom));
    }

    /**
     * Touch coordinates in pixels are converted to dp before the native hit test;
     * isInsideCropRegion works the same way.
     */
    public boolean isInsideFrontView(float x, float y) {
        return isInsideFrontViewDP(Metrics.pxToDp(x), Metrics.pxToDp(y));
    }

    public boolean isInsideCropRegion(float x, float y) {
        return isInsideCropRegionDP(Metrics.pxToDp(x), Metrics.pxToDp(y));
    }


    /**
     * Converts each component with dpToPx, not the rounded variant used by getWidth and getHeight.
     */
    private Vector4D vector4DToPx(Vector4D vector) {
        return new Vector4D(Metrics.dpToPx(vector.x()),
                Metrics.dpToPx(vector.y()),
                Metrics.dpToPx(vector.z()),
                Metrics.dpToPx(vector.w()));
    }

    /**
     * Called only from the constructor; width and height are already in dp.
     */
    private native void initWithFrameBuffer(GLFrameBuffer frameBuffer, double width, double height);

    public native void updateLayout();

    private native void setSizeDp(double width, double height);

    public native void setCropBorderEnabled(boolean enabled);

    private native Vector4D getCropRegionDP(boolean isLandscape);

    private native Vector4D getBackRegionDP(boolean isLandscape);

    private native Vector4D getFrontCameraFrameDP(boolean isLandscape);

    private native Vector4D getBackCameraFrameDP(boolean isLandscape);

    public native int getFrontbackMode();

    public native void setFrontbackMode(int frontbackMode);

    public native double getAspectRatio();

    public native void setAspectRatio(double aspectRatio);

    public native double getFovAlpha();

    public native void setFovAlpha(double amount);

    private native double getWidthDp();

    private native double getHeightDp();

    private native void setEdgeInsetsDP(float left, float right, float top, float bottom);

    /**
     * Returns dp values as they come from native code, with no pixel conversion, unlike
     * setEdgeInsets which takes pixels.
     */
    public native Vector4D getEdgeInsetsDP();

    public native void setBackCamera(Camera camera);

    public native Camera getBackCamera();

    public native void setFrontCamera(Camera camera);

    public native Camera getFrontCamera();

    public native boolean render(CameraRenderer cameraRenderer, ByteBuffer frustrum);

    public native void setBlurColor(double r, double g, double b, double a);

    public native double getPreviewScale();

    public native void setPreviewScale(double amount);

    public native void setFOVLens(MotionTrack lens);

    public native void setOrientation(int orientation);

    public native int getOrientation();

    private native Vector4D getFrontRegionDP(boolean isLandscape);

    private native boolean isInsideCropRegionDP(double x, double y);

    private native boolean isInsideFrontViewDP(double x, double y);

}
