// Stand-in for the native engine (libselene): a keyframe of a CameraTimeline, a run of samples
// (time, orientation, fov) in time order; one sample for a point keyframe, more for tracking.
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.CameraKeyframe;
import com.obtenor.selene.core.Quaternion;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.obtenor.selene.core.CameraKeyframe", isInAndroidSdk = false)
public class ShadowCameraKeyframe {
    private static final AtomicLong nextAddress = new AtomicLong(1);
    static final long NANOS = 1000000000L;

    static class Sample {
        final long nanos;
        final double[] orientation;
        final double fov;

        Sample(long nanos, double[] orientation, double fov) {
            this.nanos = nanos;
            this.orientation = orientation;
            this.fov = fov;
        }
    }

    int type;
    final List<Sample> samples = new ArrayList<>();
    ShadowCameraTimeline timeline;
    CameraKeyframe keyframe;

    static ShadowCameraKeyframe of(CameraKeyframe keyframe) {
        return Shadow.extract(keyframe);
    }

    static CameraKeyframe make(ShadowCameraTimeline timeline, int type) {
        CameraKeyframe keyframe = ReflectionHelpers.callConstructor(CameraKeyframe.class,
                ClassParameter.from(long.class, nextAddress.getAndIncrement()));
        ShadowCameraKeyframe shadow = of(keyframe);
        shadow.type = type;
        shadow.timeline = timeline;
        shadow.keyframe = keyframe;
        return keyframe;
    }

    static CameraKeyframe parse(ShadowCameraTimeline timeline, byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        CameraKeyframe keyframe = make(timeline, in.readInt());
        for (int n = in.readInt(); n > 0; n--) {
            long nanos = in.readLong();
            double[] q = {in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()};
            of(keyframe).samples.add(new Sample(nanos, q, in.readDouble()));
        }
        return keyframe;
    }

    long startNanos() {
        return samples.get(0).nanos;
    }

    long endNanos() {
        return samples.get(samples.size() - 1).nanos;
    }

    @Implementation
    protected int getType() {
        return type;
    }



    @Implementation
    protected void appendSample(Quaternion orientation, AVTime time, double wallTime) {
        int i = samples.size();
        while (i > 0 && samples.get(i - 1).nanos > time.nanos()) {
            i--;
        }
        samples.add(i, new Sample(time.nanos(), ShadowQuaternion.of(orientation), wallTime));
        timeline.keyframeChanged(keyframe);
    }

    @Implementation
    protected AVTime getRangeStart() {
        return new AVTime(startNanos(), NANOS);
    }

    @Implementation
    protected AVTime getRangeEnd() {
        return new AVTime(endNanos(), NANOS);
    }


    @Implementation
    protected void setRangeNative(long startNanos, long endNanos) {
        Sample first = samples.get(0);
        samples.removeIf(s -> s.nanos < startNanos || s.nanos > endNanos);
        if (samples.isEmpty()) {
            samples.add(new Sample(startNanos, first.orientation, first.fov));
        }
        timeline.keyframeChanged(keyframe);
    }

    @Implementation
    protected byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(type);
            out.writeInt(samples.size());
            for (Sample s : samples) {
                out.writeLong(s.nanos);
                for (double d : s.orientation) {
                    out.writeDouble(d);
                }
                out.writeDouble(s.fov);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
