/*
 * Drives a camera over a timeline. It builds its own CameraTimeline, sets that timeline's
 * smoothness to the default, and hands it to native init. In dealloc it releases the timeline it
 * created. Orientation, field of view, animation and current time calls all go to native code.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.AVTime;

public class CameraTimelineController extends RefCounted {

    public static final double DEFAULT_SMOOTHNESS = 0.6;

    private Camera _camera = new Camera(Camera.TYPE_NORMAL);
    private Camera _presentationCamera = new Camera(Camera.TYPE_NORMAL);
    private CameraTimeline _timeline = new CameraTimeline();

    public static native double getMaxCameraFOV();
    public static native double getMinTPCameraFOV();

    public CameraTimelineController(){
        super();

        // The default smoothness is applied before init, so native code receives a timeline
        // already set to 0.6.
        _timeline.setSmoothness(DEFAULT_SMOOTHNESS);
        
        init(_timeline);
    }

    @Override
    protected void dealloc() {
        // Releases the timeline created by the field initializer. getTimeline returns it without a
        // retain, so callers must retain it to keep it past this controller.
        _timeline.release();

        super.dealloc();
    }

    public CameraTimeline getTimeline() {
        return _timeline;
    }

    private native void init(CameraTimeline timeline);

    public native boolean setCameraOrientation(Quaternion deviceOrientation);
    public native Vector3D getCameraOrientation();

    public native void resetCamera();
    public native void resetCameraOffset();
    public native double getCameraFOV();
    public native void setCameraFOV(double fov);
    public native Camera getPresentationCamera();

    public native void registerAnimation();
    public native boolean isAnimating();

    private native long getCurrentTimeNanos();
    public native void setCurrentTime(AVTime time);

    public native Camera getCamera();

    public native boolean getUsesDeviceMotion();
    public native void setUsesDeviceMotion(boolean usesDeviceMotion);

    public native void lookAt(Vector3D lookAt);

    public AVTime getCurrentTime() {
        // Native time is in nanoseconds, so the timescale is 1e9; for example, 1,500,000,000
        // becomes 1.5 seconds.
        return AVTime.initWithNanos(getCurrentTimeNanos(), 1000000000L);
    }

    public interface CameraControllerDelegate{
        void animationFinished();
    }
}
