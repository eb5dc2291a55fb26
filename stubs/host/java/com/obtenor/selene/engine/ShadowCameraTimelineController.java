// Stand-in for the native engine (libselene): CameraTimelineController, a playhead time, a field
// of view and the controller's cameras, looking where its timeline says for that time.
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.Camera;
import com.obtenor.selene.core.CameraTimeline;
import com.obtenor.selene.core.Quaternion;
import com.obtenor.selene.core.Vector3D;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.obtenor.selene.core.CameraTimelineController", isInAndroidSdk = false)
public class ShadowCameraTimelineController extends ShadowRefCounted {
    static final double MAX_FOV = 10.0;
    static final double MIN_TINY_PLANET_FOV = 8.0;

    private ShadowCameraTimeline timeline;
    private long currentNanos;

    @Implementation
    protected static double getMaxCameraFOV() {
        return MAX_FOV;
    }

    @Implementation
    protected static double getMinTPCameraFOV() {
        return MIN_TINY_PLANET_FOV;
    }

    @Implementation
    protected void init(CameraTimeline timeline) {
        this.timeline = ShadowCameraTimeline.of(timeline);
    }

    private Camera camera(String field) {
        Camera camera = ReflectionHelpers.getField(realObject, field);
        ShadowCamera shadow = ShadowCamera.of(camera);
        shadow.orientation = timeline.orientation(currentNanos);
        shadow.fov = timeline.fov;
        return camera;
    }

    /** Turns the timeline's offset so that the view at the current time looks along the orientation. */
    @Implementation
    protected boolean setCameraOrientation(Quaternion deviceOrientation) {
        double[] keyframed = ShadowQuaternion.mul(timeline.keyframeOrientation(currentNanos),
                ShadowQuaternion.axisAngle(0, 0, 1, timeline.rollAngle));
        double[] offset = ShadowQuaternion.mul(ShadowQuaternion.of(deviceOrientation), ShadowQuaternion.inverse(keyframed));
        return timeline.setOrientationOffset(new Vector3D(ShadowQuaternion.toEuler(offset)));
    }

    @Implementation
    protected void resetCamera() {
        timeline.offset = new double[3];
    }

    @Implementation
    protected void resetCameraOffset() {
        timeline.offset = new double[3];
    }

    @Implementation
    protected double getCameraFOV() {
        return timeline.fov;
    }

    @Implementation
    protected void setCameraFOV(double fov) {
        timeline.fov = fov;
    }

    @Implementation
    protected Camera getPresentationCamera() {
        return camera("_presentationCamera");
    }

    @Implementation
    protected Camera getCamera() {
        return camera("_camera");
    }



    @Implementation
    protected long getCurrentTimeNanos() {
        return currentNanos;
    }

    @Implementation
    protected void setCurrentTime(AVTime time) {
        currentNanos = time.nanos();
    }



    @Implementation
    protected void lookAt(Vector3D lookAt) {
        setCameraOrientation(ShadowQuaternion.make(ShadowQuaternion.lookAt(new double[] {lookAt.getX(), lookAt.getY(), lookAt.getZ()})));
    }
}
