// Stand-in for the native engine (libselene): Camera, a view orientation and a field of view
// (fov 1 = 90 degrees across, growing towards 180 as the fov setting grows), with projection.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.Camera;
import com.obtenor.selene.core.Quaternion;
import com.obtenor.selene.core.Vector2D;
import com.obtenor.selene.core.Vector3D;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "com.obtenor.selene.core.Camera", isInAndroidSdk = false)
public class ShadowCamera {
    int type;
    double[] orientation = {1, 0, 0, 0};
    double fov = 1.0;

    static ShadowCamera of(Camera camera) {
        return Shadow.extract(camera);
    }

    static Camera make(int type, double[] orientation, double fov) {
        Camera camera = new Camera(type);
        of(camera).orientation = orientation.clone();
        of(camera).fov = fov;
        return camera;
    }

    @Implementation
    protected ByteBuffer init(int initType) {
        type = initType;
        return ByteBuffer.allocateDirect(8 * Double.BYTES);
    }

    @Implementation
    protected Camera cameraWithZoom(double zoom) {
        return make(type, orientation, fov * zoom);
    }

    @Implementation
    protected boolean isDualLens() {
        return type == Camera.TYPE_DUAL;
    }

    @Implementation
    protected double fovForLens() {
        return 2 * Math.atan(fov);
    }

    @Implementation
    protected Vector3D unprojectPoint(Vector2D screenPoint, Vector2D resolution) {
        double h = Math.tan(fovForLens() / 2);
        double x = -(2 * screenPoint.x() / resolution.x() - 1) * h;
        double y = (1 - 2 * screenPoint.y() / resolution.y()) * h * resolution.y() / resolution.x();
        double n = Math.sqrt(x * x + y * y + 1);
        return new Vector3D(ShadowQuaternion.rotate(orientation, new double[] {x / n, y / n, 1 / n}));
    }


    @Implementation
    protected Quaternion getOrientation() {
        return ShadowQuaternion.make(orientation);
    }

    @Implementation
    protected void setOrientation(Quaternion orientation) {
        this.orientation = ShadowQuaternion.of(orientation);
    }

    @Implementation
    protected Quaternion getOrientationForTouchDelta(double xDelta, double yDelta, double horizontalFov) {
        double yaw = xDelta / horizontalFov * fovForLens();
        double pitch = yDelta / horizontalFov * fovForLens();
        return ShadowQuaternion.make(ShadowQuaternion.mul(ShadowQuaternion.mul(
                ShadowQuaternion.axisAngle(0, 1, 0, yaw), orientation), ShadowQuaternion.axisAngle(1, 0, 0, pitch)));
    }

    @Implementation
    protected float getOrientationAngle() {
        double[] forward = ShadowQuaternion.rotate(orientation, new double[] {0, 0, 1});
        return (float) Math.atan2(forward[0], forward[2]);
    }
}
