/*
 * Holds motion data for a media item in native code, built either from a Media or from JPEG bytes,
 * and answers orientation, warp and camera queries by timestamp. The Java side keeps one dual
 * camera and forwards timelines as a time scale plus a segment array.
 */
package com.obtenor.selene.core;

import android.util.Size;

import com.obtenor.androidcommons.util.AVTime;

import java.nio.ByteBuffer;

public class MotionTrack extends RefCounted {

    private Quaternion gravity;

    /**
     * Built once with TYPE_DUAL, so getCamera returns the same instance on every call.
     */
    private final Camera camera = new Camera(Camera.TYPE_DUAL);

    public MotionTrack(Media media) {
        initWithMedia(media);
    }

    public MotionTrack(byte[] bytes) { initWithJpegData(bytes); }


    public Camera getCamera() {
        return camera;
    }

    public Camera getThumbnailCamera(Size size) {
        // The double casts keep the ratio fractional: 1920 by 1080 gives about 1.778 rather than
        // 1. A zero height yields infinity.
        return getThumbnailCamera((double)size.getWidth() / (double)size.getHeight()); }

    public void setTimeline(PlayerTimeline timeline) {
        setTimeline(timeline.timeScale, timeline.segments);
    }

    private native void initWithMedia(Media media);
    public native byte[] getUUID();

    /** Converts a pts in the media to its corresponding quaternion */
    public native Quaternion orientationForPts(double ts);
    public native Quaternion orientationForPts(double ts, double startTime);

    public native boolean isValid();

    public native ByteBuffer warpForPts(AVTime pts);

    public native Camera getThumbnailCamera(double aspectRatio);

    private native void initWithJpegData(byte[] bytes);

    private native void setTimeline(long timeScale, PlayerTimeline.Segment[] segments);
}
