/*
 * Wraps a native media player that decodes video frames into an OpenGL texture and maps between
 * source and target time. Construction hands the media and a start time to native init. Each
 * getNextFrame call decodes into one lazily created GLTexture and remembers the last valid frame
 * timestamp. Timelines are flattened into a time scale and a segment array before reaching native
 * code. Status changes arrive through StatusCallback as the integer codes declared here.
 */
package com.obtenor.selene.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.AVTimeRange;
import com.obtenor.androidcommons.util.Logger;

public class MediaPlayer extends RefCounted {

    private static final Logger logger = new Logger(MediaPlayer.class);

    public static final int STATUS_ERROR_OCCURED = 0;
    public static final int STATUS_DID_PLAY_TO_END_TIME = 1;

    /**
     * Created on the first getNextFrame call and reused for every later frame; released in
     * dealloc.
     */
    private GLTexture videoTexture;

    /**
     * Stays null until a decoded frame reports a non-negative pts, then holds the most recent such
     * pts.
     */
    private AVTime currentFramePts = null;

    public MediaPlayer(Media media) {
        // Starts playback from time zero.
        this(media, AVTime.Companion.zero());
    }

    public MediaPlayer(Media media, AVTime currentTime) {
        init(media, currentTime);
    }

    @Override
    protected void dealloc() {
        // Null when no frame was ever requested, so there is nothing to release.
        if (videoTexture != null) {
            videoTexture.release();
        }

        super.dealloc();
    }

    @Nullable
    public AVTime getCurrentFramePts() {
        return currentFramePts;
    }

    @NonNull
    public GLTexture getNextFrame() {
        if (videoTexture == null) {
            videoTexture = new GLTexture();
        }

        AVTime nextPts = getNextFrame(videoTexture);

        // A null or negative pts leaves currentFramePts at the previous frame's value, but the
        // texture is still returned to the caller.
        if (nextPts != null && nextPts.value() >= 0) {
            currentFramePts = nextPts;
        }

        return videoTexture;
    }

    public void setTimeline(PlayerTimeline timeline) {
        // Only the time scale and segments are passed on; the timeline's motionBlur flags do not
        // reach the player.
        setTimeline(timeline.timeScale, timeline.segments);
    }

    private native void init(Media media, AVTime pts);

    private native AVTime getNextFrame(GLTexture texture);
    public native AVTimeRange getPlaybackRange();
    public native void setPlaybackRange(AVTimeRange range);
    public native void setRate(double rate);
    public native double getRate();
    public native void setStatusCallback(StatusCallback statusCallback);
    public native boolean isAtLastFrame();
    public native void setCurrentTime(AVTime timestamp);
    public native AVTime getCurrentTime();
    public native double getDuration();
    public native void setTimeline(long timeScale, PlayerTimeline.Segment[] segments);
    public native AVTime fromSourceTimeToTargetTime(AVTime time);
    public native AVTime fromTargetTimeToSourceTime(AVTime time);

    public native void acquireCodecs();
    public native void releaseCodecs();

    public interface StatusCallback {
        void onStatusChanged(int status);
    }
}
