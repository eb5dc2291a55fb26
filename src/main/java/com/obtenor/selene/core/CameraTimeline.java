/*
 * Native timeline of camera keyframes that gives the orientation and camera for a time. It holds
 * stabilization, smoothness, roll, pitch, aspect and leveling settings. The private onUpdate
 * forwards keyframe changes to the observer, if one is set. The timeline keeps its own retained
 * reference to the motion track set on it and releases it in dealloc, so the track stays alive
 * after callers release theirs.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.AVTime;

public class CameraTimeline extends RefCounted{
    public interface CameraTimelineDelegate{
        void onUpdate(CameraKeyframe keyframe, CameraKeyframe[] keyframes, CameraKeyframe[] affectedKeyframes);
    }
    
    /**
     * Holds a single observer; a later setObserver replaces it, and null stops updates from being
     * forwarded.
     */
    private CameraTimelineDelegate _observer;
    public void setObserver(CameraTimelineDelegate observer){
        _observer = observer;
    }
    
    public CameraTimelineDelegate observer(){
        return _observer;
    }

    /**
     * Package-private constructor; in this package a timeline is built by
     * CameraTimelineController.
     */
    CameraTimeline(){
        init();
    }

    @Override
    protected void dealloc() {
        // Drops the reference taken in setMotionTrack before the base dealloc runs.
        if (motionTrack != null) {
            motionTrack.release();
        }

        super.dealloc();
    }

    // Called from native code when keyframes change
    private void onUpdate(CameraKeyframe keyframe, CameraKeyframe[] keyframes, CameraKeyframe[] affectedKeyframes) {
        // Without an observer the update is simply dropped.
        if (_observer != null) {
            _observer.onUpdate(keyframe, keyframes, affectedKeyframes);
        }
    }

    private native void init();

    private MotionTrack motionTrack;
    /**
     * track must be non-null, since retain is called on it. The reference is held until the next
     * setMotionTrack or dealloc.
     */
    public void setMotionTrack(MotionTrack track){
        // The new track is retained before the old one is released. Otherwise, setting the same
        // track again could drop its count to zero and free it in between.
        track.retain();
        if (motionTrack != null) {
            motionTrack.release();
        }
        this.motionTrack = track;
        
        // The native timeline is handed the track only after the Java reference has been updated.
        setMotionTrackNative(track);
    }
    private native void setMotionTrackNative(MotionTrack track);

    public native long getKeyframeCount();
    public native long getTrackingKeyframeCount();
    public native long getPointKeyframeCount();

    public native Quaternion deviceOrientationForTime(AVTime time);
    public native Quaternion orientationForTime(AVTime time);
    public native Camera cameraForTime(AVTime time);

    public native CameraKeyframe nearestKeyframeForTime(AVTime time);

    public native void setSmoothness(double smoothness);
    public native double getSmoothness();

    public native void setStabilizationDisabled(boolean stabilizationDisabled);
    public native boolean getStabilizationDisabled();

    public native void setRollAngle(double rollAngle);
    public native double getRollAngle();
    
    public native void setAspectRatio(double aspectRatio);
    public native double getAspectRatio();

    public native boolean setOrientationOffset(Vector3D cameraOffset);
    public native Vector3D getOrientationOffset();

    public native void setLevelRoll(boolean shouldLevelRoll);
    public native boolean getLevelRoll();

    public native void setLevelPitch(boolean shouldLevelPitch);
    public native boolean getLevelPitch();

    public native void setPitchAngle(double pitchAngle);

    public native void removeKeyframe(CameraKeyframe keyframe);
    public native void removeKeyframesIntersectingRange(AVTime start, AVTime end);
    public native void removeAllKeyframes();

    public native CameraKeyframe addKeyframeWithBytes(byte[] keyframeBytes);
    public native CameraKeyframe addKeyframe(Quaternion initialOrientation, AVTime startTime, int keyframeType, double wallTime);
    public native boolean anyKeyframeInTinyPlanet();

    public static native Vector3D nudgeCameraToPole(Vector3D cameraVector, Vector3D fovBasisVector);

}
