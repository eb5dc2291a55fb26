/*
 * Describes how a source asset is retimed onto a target timeline, as ordered segments that share
 * one timeScale, plus a parallel per-segment motion blur flag. Each segment maps a source span
 * onto a target span that ends at targetEnd and starts at the previous segment's targetEnd, or at
 * 0 for the first. Time conversion, duration and trimming run in native code. The Java side
 * handles speed and blur lookups, validation, equality and parceling. Parcels carry timeScale,
 * then segments, then motionBlur, and the Creator reads them back in that order.
 */
package com.obtenor.selene.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.AssertUtils;
import com.obtenor.androidcommons.util.Logger;

import java.util.Arrays;
import java.util.Objects;

public class PlayerTimeline implements Parcelable {
    final Logger logger = new Logger(PlayerTimeline.class);

    /**
     * One contiguous source range and where its retimed copy ends on the target timeline; equality
     * and hashing use all three fields.
     */
    public static class Segment implements Parcelable {
        public final long sourceStart,     // pts on the original asset
                           sourceDuration; // duration/timescale = duration in seconds
        public final long targetEnd;       // pts on target timeline

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Segment segment = (Segment)o;
            return sourceStart == segment.sourceStart &&
                    sourceDuration == segment.sourceDuration &&
                    targetEnd == segment.targetEnd;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceStart, sourceDuration, targetEnd);
        }

        public Segment(long sourceStart, long sourceDuration, long targetEnd) {
            this.sourceStart = sourceStart;
            this.sourceDuration = sourceDuration;
            this.targetEnd = targetEnd;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(sourceStart);
            out.writeLong(sourceDuration);
            out.writeLong(targetEnd);
        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public Segment createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the three reads match the write order
                // sourceStart, sourceDuration, targetEnd.
                return new Segment(in.readLong(), in.readLong(), in.readLong());
            }

            @Override
            public Segment[] newArray(int size) {
                return new Segment[size];
            }
        };

        /**
         * Lets PlayerTimeline.deepCopy build segment arrays that share no Segment objects with the
         * original.
         */
        Segment deepCopy() {
            return new Segment(sourceStart, sourceDuration, targetEnd);
        }
    }

    public final long timeScale;
    /**
     * Index i of segments and of motionBlur describe the same segment; the constructor asserts
     * both arrays have the same length.
     */
    public final Segment[] segments;

    // Did any frames in this timeline come from motion blur?
    public final boolean[] motionBlur;

    public PlayerTimeline(long timeScale, Segment[] segments, boolean[] motionBlur) {
        this.timeScale = timeScale;
        this.segments = segments;
        this.motionBlur = motionBlur;
        AssertUtils.assertTrue(segments.length == motionBlur.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(timeScale);
        // writeTypedArray writes the array length followed by each segment's own parcel data.
        out.writeTypedArray(segments, 0);
        out.writeBooleanArray(motionBlur);
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public PlayerTimeline createFromParcel(Parcel in) {
            long timeScale = in.readLong();
            Segment[] segments = (Segment[]) in.createTypedArray(Segment.CREATOR);
            // readBooleanArray fills an existing array, so it is sized to the segment count that
            // was read back first.
            boolean[] motionBlur = new boolean[segments.length];
            in.readBooleanArray(motionBlur);
            return new PlayerTimeline(timeScale, segments, motionBlur);
        }

        @Override
        public PlayerTimeline[] newArray(int size) {
            return new PlayerTimeline[size];
        }
    };

    /**
     * One second expressed at a time scale of 1000.
     */
    public static AVTime MIN_SPEED_DURATION = AVTime.Companion.initWithSeconds(1.0d, 1000L);

    public static PlayerTimeline defaultTimelineForAssetTime(AVTime time) {
        // A zero-length asset gets time scale 0 and no segments, which isValid rejects because
        // timeScale is not positive.
        if (time.value() == 0) {
            return new PlayerTimeline(0, new Segment[0], new boolean[0]);
        }
        // An identity mapping at speed 1: a 30 s asset at time scale 600 becomes one segment (0,
        // 18000, 18000).
        Segment[] result = {new Segment(0L, time.value(), time.value())};
        boolean[] motionBlur = {false};

        return new PlayerTimeline(time.timeScale(), result, motionBlur);
    }

    private native static PlayerTimeline trim(long timeScale, Segment[] segments, AVTime start, AVTime end);
     /**
      * Scans forward with both ends inclusive, so a time on a boundary shared by two adjacent
      * segments takes the earlier segment's flag. Times in gaps or outside every segment return
      * false. The time must already be in this timeline's scale.
      */
     public boolean doesSourceTimeHaveMotionBlur(AVTime sourceTime) {
        AssertUtils.assertTrue(sourceTime.timeScale() == timeScale);

         for (int i = 0; i < segments.length; i++) {
             if (sourceTime.value() >= segments[i].sourceStart && sourceTime.value() <= segments[i].sourceStart + segments[i].sourceDuration) {
                 return motionBlur[i];
             }
         }

         return false;
     }

    /**
     * Converts sourceTime to this scale and returns the integer ratio of source span to target
     * span for the first segment that contains it, or 1 if none does. Long division truncates: a
     * source span of 4000 over a target span of 1000 gives 4, and 1500 over 1000 gives 1.
     */
    public long getSpeedForSourceTime(AVTime sourceTime) {
        long lastSegmentEndtime = 0;
        for (int i = 0; i < segments.length; i++) {
            if (sourceTime.valueForTimeScale(timeScale) >= segments[i].sourceStart && sourceTime.valueForTimeScale(timeScale) <= segments[i].sourceStart +
                                                                                                                            segments[i].sourceDuration) {
                return segments[i].sourceDuration / (segments[i].targetEnd - lastSegmentEndtime);
            }
            // Tracks the target start of the next segment.
            lastSegmentEndtime = segments[i].targetEnd;
        }
         return 1;
    }

    /**
     * Gives native trim freshly built arrays instead of this timeline's own.
     */
    private PlayerTimeline deepCopy() {
        PlayerTimeline.Segment[] newSegments = new PlayerTimeline.Segment[segments.length];

        for (int i = 0; i < segments.length; i++) {
            newSegments[i] = segments[i].deepCopy();
        }

        boolean[] newMotionBlur = new boolean[motionBlur.length];
        for (int i = 0; i < motionBlur.length; i++) {
            newMotionBlur[i] = motionBlur[i];
        }
        return new PlayerTimeline(timeScale, newSegments, newMotionBlur);
    }

    public PlayerTimeline trim(AVTime start, AVTime end) {
        PlayerTimeline deepCopy = deepCopy();
        PlayerTimeline
                trimmed = trim(deepCopy.timeScale, deepCopy.segments, start, end);

        AssertUtils.assertTrue(trimmed.motionBlur.length == trimmed.segments.length);
        for (int i = 0; i < trimmed.motionBlur.length; i++ ) {
            // Flags are recomputed by looking up each trimmed segment's sourceStart in this
            // untrimmed timeline, with the later-segment boundary rule.
            trimmed.motionBlur[i] = doesSegmentStartHaveMotionBlur(AVTime.init(trimmed.segments[i].sourceStart, trimmed.timeScale));
        }
        return trimmed;
    }

    /**
     * Like doesSourceTimeHaveMotionBlur, but a time on a shared boundary matches the later segment.
     */
    public boolean doesSegmentStartHaveMotionBlur(AVTime sourceTime) {
        AssertUtils.assertTrue(sourceTime.timeScale() == timeScale);

        // Scanning backward makes a boundary time match the later of two adjacent segments, the
        // segment it begins.
        for (int i = segments.length - 1; i >= 0; i--) {
            if (sourceTime.value() >= segments[i].sourceStart && sourceTime.value() <= segments[i].sourceStart + segments[i].sourceDuration) {
                return motionBlur[i];
            }
        }

        return false;
    }

    private native static AVTime fromSourceTimeToTargetTime(long timeScale, PlayerTimeline.Segment[] segments, AVTime source);
    private native static AVTime fromTargetTimeToSourceTime(long timeScale, PlayerTimeline.Segment[] segments, AVTime target);
    private native static AVTime duration(long timeScale, PlayerTimeline.Segment[] segments);

    /**
     * Each public wrapper passes this timeline's scale and segments to the static native version.
     */
    public AVTime fromSourceTimeToTargetTime(AVTime source) {
        return fromSourceTimeToTargetTime(timeScale, segments, source);
    }
    public AVTime fromTargetTimeToSourceTime(AVTime target) {
        return fromTargetTimeToSourceTime(timeScale, segments, target);
    }
    public AVTime duration() {
        return duration(timeScale, segments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayerTimeline)) return false;
        PlayerTimeline that = (PlayerTimeline)o;
        return timeScale == that.timeScale &&
                Arrays.equals(segments, that.segments) &&
                Arrays.equals(motionBlur, that.motionBlur);
    }

    @Override
    public int hashCode() {

        int result = Objects.hash(timeScale);
        // Uses content-based array hashes, which keeps hashCode consistent with equals.
        result = 31 * result + Arrays.hashCode(segments);
        result = 31 * result + Arrays.hashCode(motionBlur);
        return result;
    }

    /**
     * Requires a positive timeScale, a strictly increasing targetEnd starting above 0, and a
     * sourceStart that is never below the previous segment's source end. Gaps between source
     * ranges pass. Segments (0,100,50) then (80,100,120) fail because 80 < 100. Each failure is
     * logged and reported as a non-fatal exception carrying toString.
     */
    public boolean isValid() {
        if (timeScale <= 0) {
            logger.e("Invalid timescale: " + timeScale);
            Logger.logNonFatalException(new Exception(this.toString()));
            return false;
        }
        long lastSourceEnd = 0,
             lastTargetEnd = 0;

        for (PlayerTimeline.Segment segment: segments) {
            long targetDuration = segment.targetEnd - lastTargetEnd;
            if (targetDuration <= 0) {
                logger.e("Invalid targetDuration: " + targetDuration);
                Logger.logNonFatalException(new Exception(this.toString()));
                return false;
            }
            if (segment.sourceStart < lastSourceEnd) {
                logger.e("Overlapping sourceStart: " + segment.sourceStart + " < " + lastSourceEnd);
                Logger.logNonFatalException(new Exception(this.toString()));
                return false;
            }
            // The end of this source range becomes the lower bound for the next segment's start.
            lastSourceEnd = segment.sourceStart + segment.sourceDuration ;
            lastTargetEnd = segment.targetEnd;
        }
        return true;
    }

    /**
     * A single segment with zero source duration or zero targetEnd reports 0. Otherwise it returns
     * the largest truncated source-to-target ratio, never below 1. Target spans of 600/600 and
     * 2400/600 give 4, and an empty timeline gives 1.
     */
    public int getMaximumSpeed() {
        if (segments.length == 1
                && (segments[0].sourceDuration == 0 || segments[0].targetEnd == 0)) {
            return 0;
        }
        long lastTargetEnd = 0;
        long maxSpeed = 1;
        for (int i = 0; i < segments.length; i++) {
            long segmentTargetDuration = segments[i].targetEnd - lastTargetEnd;
            maxSpeed = Math.max(maxSpeed, (segments[i].sourceDuration / segmentTargetDuration));
            lastTargetEnd = segments[i].targetEnd;
        }
        return (int) maxSpeed;
    }

    /**
     * An empty timeline returns false.
     */
    public boolean anySegmentsBlurred() {
        for (boolean b : motionBlur) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Timescale: " + timeScale + "\n");
        builder.append("Segments: \n");
        for (int i = 0; i < segments.length; i++) {
            // Prints each segment's source end rather than its duration; motion blur flags are not
            // included.
            builder.append("Segment[" + i +"] source from " + segments[i].sourceStart + " to " + (segments[i].sourceStart + segments[i].sourceDuration) + "\n");
            builder.append("Segment[" + i +"] targetEnd: " + segments[i].targetEnd +"\n");
        }
        return builder.toString();
    }
}
