/*
 * Java wrapper for a native camera keyframe, identified by the address the private constructor
 * takes. Equality and hashing use only that address, so two wrappers holding one address compare
 * equal. setRange clamps the requested range into the current one before passing nanoseconds to
 * native code.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.AssertUtils;

public class CameraKeyframe {
    public static final int TYPE_TRACKING = 0;
    public static final int TYPE_WAYPOINT = 1;

    private long _address;

    private CameraKeyframe(long address) {
        _address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CameraKeyframe that = (CameraKeyframe) o;
        return _address == that._address;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit address into an int, in the same way Long.hashCode does.
        return (int) (_address ^ (_address >>> 32));
    }

    public native int getType();

    public native Quaternion getStartOrientation();
    public native Quaternion getEndOrientation();

    public native void appendSample(Quaternion orientation, AVTime time, double wallTime);

    public native AVTime getRangeStart();
    public native AVTime getRangeEnd();
    public native boolean isSingleFrame();
    private native void setRangeNative(long startNanos, long endNanos);

    public void setRange(AVTime startTime, AVTime endTime) {
        // Only tracking keyframes may have their range changed.
        AssertUtils.assertTrue(getType() == TYPE_TRACKING);

        // Both ends are clamped to the current range, so a range can only shrink. With a current
        // range of 2s to 5s, a request for 1s to 4s gives 2s to 4s.
        AVTime newStartTime = AVTime.Companion.clamp(startTime, getRangeStart(), getRangeEnd());
        AVTime newEndTime = AVTime.Companion.clamp(endTime, getRangeStart(), getRangeEnd());

        setRangeNative(newStartTime.nanos(), newEndTime.nanos());
    }

    public native byte[] serialize();
}
