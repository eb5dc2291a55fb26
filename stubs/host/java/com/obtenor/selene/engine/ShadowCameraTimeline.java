// Stand-in for the native engine (libselene): CameraTimeline, keyframes kept in time order, the
// orientation for a time slerped between the keyframe samples around it, then turned by the
// user's orientation offset (pitch, yaw, roll) and the roll angle; level and stabilisation
// settings kept as set.
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.Camera;
import com.obtenor.selene.core.CameraKeyframe;
import com.obtenor.selene.core.MotionTrack;
import com.obtenor.selene.core.Quaternion;
import com.obtenor.selene.core.Vector3D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.obtenor.selene.core.CameraTimeline", isInAndroidSdk = false)
public class ShadowCameraTimeline extends ShadowRefCounted {
    private static final CameraKeyframe[] NONE = new CameraKeyframe[0];

    final List<CameraKeyframe> keyframes = new ArrayList<>();
    MotionTrack motionTrack;
    boolean stabilizationDisabled;
    double rollAngle;
    double[] offset = new double[3];
    boolean levelRoll;
    double fov = 1.0;

    static ShadowCameraTimeline of(Object timeline) {
        return Shadow.extract(timeline);
    }

    private void notifyObserver(CameraKeyframe added, CameraKeyframe[] updated, CameraKeyframe[] removed) {
        ReflectionHelpers.callInstanceMethod(realObject, "onUpdate",
                ClassParameter.from(CameraKeyframe.class, added),
                ClassParameter.from(CameraKeyframe[].class, updated),
                ClassParameter.from(CameraKeyframe[].class, removed));
    }

    void keyframeChanged(CameraKeyframe keyframe) {
        if (keyframes.remove(keyframe)) {
            insert(keyframe);
            notifyObserver(null, new CameraKeyframe[] {keyframe}, NONE);
        }
    }

    private void insert(CameraKeyframe keyframe) {
        long start = ShadowCameraKeyframe.of(keyframe).startNanos();
        int i = keyframes.size();
        while (i > 0 && ShadowCameraKeyframe.of(keyframes.get(i - 1)).startNanos() > start) {
            i--;
        }
        keyframes.add(i, keyframe);
    }

    private CameraKeyframe add(CameraKeyframe keyframe) {
        insert(keyframe);
        notifyObserver(keyframe, NONE, NONE);
        return keyframe;
    }

    private void remove(List<CameraKeyframe> removed) {
        keyframes.removeAll(removed);
        if (!removed.isEmpty()) {
            notifyObserver(null, NONE, removed.toArray(NONE));
        }
    }

    /** Keyframe samples around the time, slerped; identity without keyframes. */
    double[] keyframeOrientation(long nanos) {
        ShadowCameraKeyframe.Sample before = null;
        ShadowCameraKeyframe.Sample after = null;
        for (CameraKeyframe keyframe : keyframes) {
            for (ShadowCameraKeyframe.Sample s : ShadowCameraKeyframe.of(keyframe).samples) {
                if (s.nanos <= nanos && (before == null || s.nanos >= before.nanos)) {
                    before = s;
                }
                if (s.nanos >= nanos && (after == null || s.nanos < after.nanos)) {
                    after = s;
                }
            }
        }
        if (before == null && after == null) {
            return new double[] {1, 0, 0, 0};
        } else if (before == null || after == null || before.nanos == after.nanos) {
            return (before != null ? before : after).orientation;
        }
        double t = (double) (nanos - before.nanos) / (after.nanos - before.nanos);
        return ShadowQuaternion.slerp(before.orientation, after.orientation, t);
    }

    double[] orientation(long nanos) {
        double[] user = ShadowQuaternion.fromEuler(offset[0], offset[1], offset[2]);
        return ShadowQuaternion.mul(ShadowQuaternion.mul(user, keyframeOrientation(nanos)),
                ShadowQuaternion.axisAngle(0, 0, 1, rollAngle));
    }

    @Implementation
    protected void setMotionTrackNative(MotionTrack track) {
        motionTrack = track;
    }

    @Implementation
    protected long getKeyframeCount() {
        return keyframes.size();
    }

    private long count(int type) {
        return keyframes.stream().filter(k -> ShadowCameraKeyframe.of(k).type == type).count();
    }

    @Implementation
    protected long getTrackingKeyframeCount() {
        return count(CameraKeyframe.TYPE_TRACKING);
    }

    @Implementation
    protected long getPointKeyframeCount() {
        return count(CameraKeyframe.TYPE_WAYPOINT);
    }

    @Implementation
    protected Quaternion deviceOrientationForTime(AVTime time) {
        return motionTrack != null ? motionTrack.orientationForPts(time.seconds()) : new Quaternion();
    }

    @Implementation
    protected Quaternion orientationForTime(AVTime time) {
        return ShadowQuaternion.make(orientation(time.nanos()));
    }

    @Implementation
    protected Camera cameraForTime(AVTime time) {
        return ShadowCamera.make(Camera.TYPE_NORMAL, orientation(time.nanos()), fov);
    }




    @Implementation
    protected void setStabilizationDisabled(boolean stabilizationDisabled) {
        this.stabilizationDisabled = stabilizationDisabled;
    }

    @Implementation
    protected boolean getStabilizationDisabled() {
        return stabilizationDisabled;
    }

    @Implementation
    protected void setRollAngle(double rollAngle) {
        this.rollAngle = rollAngle;
    }

    @Implementation
    protected double getRollAngle() {
        return rollAngle;
    }



    @Implementation
    protected boolean setOrientationOffset(Vector3D cameraOffset) {
        double[] next = {cameraOffset.getX(), cameraOffset.getY(), cameraOffset.getZ()};
        boolean changed = !Arrays.equals(next, offset);
        offset = next;
        return changed;
    }

    @Implementation
    protected Vector3D getOrientationOffset() {
        return new Vector3D(offset);
    }

    @Implementation
    protected void setLevelRoll(boolean shouldLevelRoll) {
        levelRoll = shouldLevelRoll;
    }

    @Implementation
    protected boolean getLevelRoll() {
        return levelRoll;
    }




    @Implementation
    protected void removeKeyframe(CameraKeyframe keyframe) {
        remove(keyframes.contains(keyframe) ? Arrays.asList(keyframe) : new ArrayList<>());
    }


    @Implementation
    protected void removeAllKeyframes() {
        remove(new ArrayList<>(keyframes));
    }

    @Implementation
    protected CameraKeyframe addKeyframeWithBytes(byte[] keyframeBytes) {
        try {
            return add(ShadowCameraKeyframe.parse(this, keyframeBytes));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected CameraKeyframe addKeyframe(Quaternion initialOrientation, AVTime startTime, int keyframeType, double wallTime) {
        CameraKeyframe keyframe = ShadowCameraKeyframe.make(this, keyframeType);
        ShadowCameraKeyframe.of(keyframe).samples.add(new ShadowCameraKeyframe.Sample(
                startTime.nanos(), ShadowQuaternion.of(initialOrientation), wallTime));
        return add(keyframe);
    }

    @Implementation
    protected boolean anyKeyframeInTinyPlanet() {
        for (CameraKeyframe keyframe : keyframes) {
            for (ShadowCameraKeyframe.Sample s : ShadowCameraKeyframe.of(keyframe).samples) {
                if (s.fov >= ShadowCameraTimelineController.MIN_TINY_PLANET_FOV) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A look direction past a pole (camera upside down) is pulled onto that pole. */
    @Implementation
    protected static Vector3D nudgeCameraToPole(Vector3D cameraVector, Vector3D fovBasisVector) {
        double pole = Math.signum(fovBasisVector.getY()) != 0 ? Math.signum(fovBasisVector.getY()) : -Math.signum(cameraVector.getY());
        double[] v = {fovBasisVector.getX() * 0.01, pole, fovBasisVector.getZ() * 0.01};
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new Vector3D(v[0] / n, v[1] / n, v[2] / n);
    }
}
