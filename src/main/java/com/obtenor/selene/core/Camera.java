/*
 * Java side of a native camera of one of three types. The constructor stores the type and keeps
 * the ByteBuffer returned by native init. Projection, orientation and lens queries are all native,
 * and cameraWithAspect is the only logic written in Java.
 */
package com.obtenor.selene.core;

import java.nio.ByteBuffer;

public class Camera {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ATLAS  = 1;
    public static final int TYPE_DUAL   = 2;

    private int type;
    private ByteBuffer camera;

    public Camera(int type) {
        this.type = type;
        camera = init(type);
    }

    public long getType() {
        return type;
    }

    public static Camera cameraWithAspect(Camera camera, int width, int height) {
        if (width > height) {
            // Applies only to landscape sizes, where zoom is height over width; 1920 by 1080 gives
            // 0.5625. Portrait and square sizes return the same camera unchanged.
            double zoom = (double)height / (double)width;
            return camera.cameraWithZoom(zoom);
        } else {
            return camera;
        }
    }

    private native ByteBuffer init(int initType);

    public native Camera cameraWithZoom(double zoom);

    public native boolean isDualLens();

    public native Vector3D unprojectPoint(Vector2D screenPoint, Vector2D resolution);
    public native Vector2D projectRay(Vector3D ray, Vector2D resolution);

    public native Quaternion getOrientation();
    public native void setOrientation(Quaternion orientation);
    public native Quaternion getOrientationForTouchDelta(double xDelta, double yDelta, double horizontalFov);

    public native float getOrientationAngle();

    public native double fovForLens();
}
