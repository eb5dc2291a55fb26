// Stand-in for the native engine (libselene): MediaPlayer. The playhead (target time) moves with
// the wall clock times the rate, stops at the end of the playback range and then reports
// STATUS_DID_PLAY_TO_END_TIME; frames are the clip's samples, each read from the clip's DataSource
// once as it comes up (a failed read gives no new frame), sized like the clip, never drawn.
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.AVTimeRange;
import com.obtenor.selene.core.GLTexture;
import com.obtenor.selene.core.Media;
import com.obtenor.selene.core.MediaPlayer;
import com.obtenor.selene.core.PlayerTimeline;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.MediaPlayer", isInAndroidSdk = false)
public class ShadowMediaPlayer extends ShadowRefCounted {
    private static final Timer clock = new Timer("MediaPlayer stand-in", true);
    private static final long NANOS = 1000000000L;

    private ShadowMedia media;
    private long timeScale = 1;
    private PlayerTimeline.Segment[] segments = new PlayerTimeline.Segment[0];
    private AVTimeRange range;
    private double rate;
    private long anchorNanos;
    private long anchorWallNanos;
    private boolean endReported;
    private MediaPlayer.StatusCallback statusCallback;
    private TimerTask endTask;
    private int decoded = -1;

    @Implementation
    protected void init(Media media, AVTime pts) {
        this.media = ShadowMedia.of(media);
        AVTime duration = media.duration();
        timeScale = duration.timeScale();
        segments = PlayerTimeline.defaultTimelineForAssetTime(duration).segments;
        range = new AVTimeRange(0, duration.value(), duration.timeScale());
        anchorNanos = pts.nanos();
        anchorWallNanos = System.nanoTime();
    }

    private synchronized long nowNanos() {
        long end = range.getEnd().nanos();
        long now = anchorNanos + (long) ((System.nanoTime() - anchorWallNanos) * rate);
        if (rate > 0 && now >= end) {
            anchorNanos = end;
            anchorWallNanos = System.nanoTime();
            rate = 0;
            if (!endReported && statusCallback != null) {
                endReported = true;
                statusCallback.onStatusChanged(MediaPlayer.STATUS_DID_PLAY_TO_END_TIME);
            }
        }
        return Math.max(range.start() * NANOS / range.timeScale(), Math.min(now, end));
    }

    private synchronized void anchor(long nanos) {
        anchorNanos = nanos;
        anchorWallNanos = System.nanoTime();
        if (endTask != null) {
            endTask.cancel();
            endTask = null;
        }
        long left = range.getEnd().nanos() - nanos;
        if (rate > 0) {
            endTask = new TimerTask() {
                @Override
                public void run() {
                    nowNanos();
                }
            };
            clock.schedule(endTask, Math.max(0, (long) (left / rate / 1000000)) + 1);
        }
    }

    @Implementation
    protected AVTime getNextFrame(GLTexture texture) {
        ShadowGLTexture.of(texture).setSize(media.width, media.height);
        AVTime source = fromTargetTimeToSourceTime(new AVTime(nowNanos(), NANOS));
        int sample = media.sampleFor(source);
        if (sample != decoded && sample < media.sampleOffsets.length) {
            try {
                media.source.read(media.sampleOffsets[sample], new byte[(int) media.sampleSizes[sample]]);
            } catch (IOException e) {
                return null;
            }
            decoded = sample;
        }
        return media.sampleTime(sample);
    }

    @Implementation
    protected synchronized AVTimeRange getPlaybackRange() {
        return range;
    }

    @Implementation
    protected void setPlaybackRange(AVTimeRange range) {
        long now = nowNanos();
        synchronized (this) {
            this.range = range;
            endReported = false;
        }
        anchor(Math.min(now, range.getEnd().nanos()));
    }

    @Implementation
    protected void setRate(double rate) {
        long now = nowNanos();
        synchronized (this) {
            this.rate = rate;
        }
        anchor(now);
    }

    @Implementation
    protected synchronized double getRate() {
        return rate;
    }

    @Implementation
    protected synchronized void setStatusCallback(MediaPlayer.StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Implementation
    protected boolean isAtLastFrame() {
        long frame = media.sampleStarts.length > 1 ? (media.sampleStarts[1] - media.sampleStarts[0]) * NANOS / media.timeScale : 0;
        return nowNanos() >= range.getEnd().nanos() - frame;
    }

    @Implementation
    protected void setCurrentTime(AVTime timestamp) {
        synchronized (this) {
            endReported = false;
        }
        anchor(timestamp.nanos());
    }

    @Implementation
    protected AVTime getCurrentTime() {
        return new AVTime(nowNanos(), NANOS);
    }

    @Implementation
    protected double getDuration() {
        return ShadowPlayerTimeline.duration(timeScale, segments).seconds();
    }

    @Implementation
    protected synchronized void setTimeline(long timeScale, PlayerTimeline.Segment[] segments) {
        this.timeScale = timeScale;
        this.segments = segments;
    }

    @Implementation
    protected synchronized AVTime fromSourceTimeToTargetTime(AVTime time) {
        return ShadowPlayerTimeline.fromSourceTimeToTargetTime(timeScale, segments, time);
    }

    @Implementation
    protected synchronized AVTime fromTargetTimeToSourceTime(AVTime time) {
        return ShadowPlayerTimeline.fromTargetTimeToSourceTime(timeScale, segments, time);
    }
}
