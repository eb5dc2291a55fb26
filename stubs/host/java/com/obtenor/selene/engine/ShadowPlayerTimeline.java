// Stand-in for the native engine (libselene): PlayerTimeline's time mapping. Each segment plays
// source [sourceStart, sourceStart + sourceDuration] over target (previous targetEnd, targetEnd].
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.PlayerTimeline;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.PlayerTimeline", isInAndroidSdk = false)
public class ShadowPlayerTimeline {

    @Implementation
    protected static PlayerTimeline trim(long timeScale, PlayerTimeline.Segment[] segments, AVTime start, AVTime end) {
        long from = start.valueForTimeScale(timeScale);
        long to = end.valueForTimeScale(timeScale);
        List<PlayerTimeline.Segment> kept = new ArrayList<>();
        long previousEnd = 0;
        long targetEnd = 0;
        for (PlayerTimeline.Segment s : segments) {
            long a = Math.max(s.sourceStart, from);
            long b = Math.min(s.sourceStart + s.sourceDuration, to);
            long segmentTarget = s.targetEnd - previousEnd;
            previousEnd = s.targetEnd;
            if (b > a) {
                targetEnd += Math.max(1, (b - a) * segmentTarget / Math.max(1, s.sourceDuration));
                kept.add(new PlayerTimeline.Segment(a, b - a, targetEnd));
            }
        }
        return new PlayerTimeline(timeScale, kept.toArray(new PlayerTimeline.Segment[0]), new boolean[kept.size()]);
    }

    @Implementation
    protected static AVTime fromSourceTimeToTargetTime(long timeScale, PlayerTimeline.Segment[] segments, AVTime source) {
        if (segments.length == 0) {
            return source;
        }
        long s = source.valueForTimeScale(timeScale);
        long previousEnd = 0;
        for (PlayerTimeline.Segment segment : segments) {
            if (s < segment.sourceStart) {
                return new AVTime(previousEnd, timeScale);
            }
            if (s <= segment.sourceStart + segment.sourceDuration && segment.sourceDuration > 0) {
                return new AVTime(previousEnd + (s - segment.sourceStart) * (segment.targetEnd - previousEnd) / segment.sourceDuration, timeScale);
            }
            previousEnd = segment.targetEnd;
        }
        return new AVTime(previousEnd, timeScale);
    }

    @Implementation
    protected static AVTime fromTargetTimeToSourceTime(long timeScale, PlayerTimeline.Segment[] segments, AVTime target) {
        if (segments.length == 0) {
            return target;
        }
        long t = target.valueForTimeScale(timeScale);
        long previousEnd = 0;
        PlayerTimeline.Segment last = segments[segments.length - 1];
        for (PlayerTimeline.Segment segment : segments) {
            if (t <= segment.targetEnd) {
                long into = Math.max(0, t - previousEnd);
                return new AVTime(segment.sourceStart + into * segment.sourceDuration / Math.max(1, segment.targetEnd - previousEnd), timeScale);
            }
            previousEnd = segment.targetEnd;
        }
        return new AVTime(last.sourceStart + last.sourceDuration, timeScale);
    }

    @Implementation
    protected static AVTime duration(long timeScale, PlayerTimeline.Segment[] segments) {
        return new AVTime(segments.length == 0 ? 0 : segments[segments.length - 1].targetEnd, timeScale);
    }
}
