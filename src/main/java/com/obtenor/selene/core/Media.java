/*
 * Native media opened from a DataSource, giving its duration, sample count and the sample for a
 * time. It builds a single MotionTrack on demand for valid media and releases it in dealloc.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.AVTime;

public class Media extends RefCounted {

    private MotionTrack motionTrack = null;

    public Media(DataSource dataSource){
        super();

        init(dataSource);
    }

    @Override
    protected void dealloc() {
        if (motionTrack != null) {
            motionTrack.release();
            motionTrack = null;
        }

        super.dealloc();
    }

    private native void init(DataSource dataSource);
    public native boolean isValid();
    public native AVTime duration();
    public native long videoSampleCount();
    public native int sampleForTime(AVTime time);
    public native boolean is6KVideo();

    public synchronized MotionTrack getMotionTrack() {
        // Synchronized so concurrent callers share one track. Invalid media returns null, and a
        // later call checks validity again.
        if (motionTrack == null && isValid()) {
            motionTrack = new MotionTrack(this);
        }

        return motionTrack;
    }
}
