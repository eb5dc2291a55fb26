/*
 * Wraps a MediaPlayer built from the loader's media in play, pause, seek and buffering controls,
 * and relays its status callbacks to the listener through the main-thread queue. Playback state
 * lives in isPlaying, isBuffering and justPlayedUntilEnd, and play uses the end flag to restart
 * from playbackStartTime. Seeks take source times and map them through the player's timeline.
 */
package com.obtenor.selene.ui.editor.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.AVTimeRange;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.Time;
import com.obtenor.selene.core.GLTexture;
import com.obtenor.selene.core.MediaPlayer;
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.model.AssetLoader;

/**
 * Provide a wrapper API around the MediaPlayer for simpler playback APIs
 *
 * Also -- implement MediaPlayer.StatusCallback so that we can send events to the UI
 */
public class VideoPlayer implements MediaPlayer.StatusCallback {

    private static final Logger logger = new Logger(VideoPlayer.class);

    /**
     * Listen for playback events.
     */
    public interface VideoPlayerListener {
        /**
         * Playback reached the end of the playback range
         */
        void onPlayedUntilEnd();

        void onPlayAgainFromStart();
    }

    @NonNull private final VideoPlayerListener listener;
    @NonNull private final MediaPlayer player;
    /**
     * Where play restarts after the end; never below zero when set through setPlaybackStartTime.
     */
    private AVTime playbackStartTime;

    /**
     * Set when the player reports the end and cleared by any seek, so play knows to start over.
     */
    private boolean justPlayedUntilEnd = false;
    private boolean areCodecsReleased = false;
    private int playbackRate = 1;
    private boolean isPlaying = false;
    private boolean isBuffering = false;

    /**
     * Pairs the texture from one getNextFrame call with the presentation time read right after it;
     * either may be null.
     */
    public static class CurrentVideoFrame {
        @Nullable public final GLTexture texture;
        @Nullable public final AVTime currentFramePTS;

        CurrentVideoFrame(@Nullable GLTexture texture, @Nullable AVTime currentFramePTS) {
            this.texture = texture;
            this.currentFramePTS = currentFramePTS;
        }
    }

    public VideoPlayer(
            @NonNull AssetLoader loader,
            @NonNull AVTime startingSeekTime,
            @NonNull AVTime videoPlaybackStartTime,
            @NonNull AVTime endTime,
            @NonNull VideoPlayerListener listener) {

        this.listener = listener;

        // Must run before init, which clamps the first seek against playbackStartTime.
        setPlaybackStartTime(videoPlaybackStartTime);

        this.player = init(loader, startingSeekTime);
        this.player.setStatusCallback(this);

        // Set after init, so the seek clamp in init used the new player's own range end, not
        // endTime.
        player.setPlaybackRange(new AVTimeRange(0L, endTime));
    }

    /**
     * Provide a single place to perform initialization of MediaPlayer
     * and set up its following state:
     *
     *   - instance
     *   - timeline
     *   - seek time
     */
    @NonNull
    private MediaPlayer init(@NonNull AssetLoader loader, @NonNull AVTime startingSeekTime) {
        final MediaPlayer player = new MediaPlayer(loader.getMedia());

        final AVTime playbackEndTime = player.getPlaybackRange().getEnd();
        final AVTime seekTime;
        // The end check compares seconds(); a time under the start is raised to it. With an end of
        // 10 s and a start of 2 s, a request of 12 s lands on 10 s and 1 s lands on 2 s.
        if (startingSeekTime.seconds() > playbackEndTime.seconds()) {
            seekTime = playbackEndTime;
        } else if (startingSeekTime.compareTo(playbackStartTime) < 0) {
            seekTime = playbackStartTime;
        } else {
            seekTime = startingSeekTime;
        }

        PlayerTimeline playerTimeline = PlayerTimeline.defaultTimelineForAssetTime(
                loader.getMedia().duration());
        player.setTimeline(playerTimeline);
        // The clamped value is a source time, so it is mapped through the new timeline before
        // being set.
        player.setCurrentTime(player.fromSourceTimeToTargetTime(seekTime));
        return player;
    }

    @NonNull
    public CurrentVideoFrame getNextFrame() {
        final GLTexture texture = player.getNextFrame();
        return new CurrentVideoFrame(texture, player.getCurrentFramePts());
    }

    public boolean isAtLastFrame() {
        // Media player doesn't really know..
        // Keep track of this state here so that we can know
        // when to do something like jump back to the start

        return justPlayedUntilEnd
                || player.isAtLastFrame();
    }

    public void play() {
        // After the end, restart from playbackStartTime; seekToStart pauses first, and the
        // listener is notified through DispatchQueue.onMain.
        if (isAtLastFrame()) {
            seekToStart();
            // Notify the listener on the main thread
            DispatchQueue.onMain(new Runnable() {
                @Override
                public void run() {
                    listener.onPlayAgainFromStart();
                }
            });
        }

        setPlaying(true);
    }

    public void pause() {
        setPlaying(false);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void togglePlayPause() {
        if (isPlaying) {
            pause();
        } else {
            play();
        }
    }

    private void setPlaying(boolean isPlaying) {
        // While buffering, a play request is dropped, leaving isPlaying and the player rate
        // unchanged; a pause still goes through.
        if (isBuffering && isPlaying) {
            return;
        }

        if (player == null) {
            // released
            return;
        }

        player.setRate(isPlaying ? playbackRate : 0);
        this.isPlaying = isPlaying;
    }

    public void startBuffering() {
        this.isBuffering = true;
        player.setRate(isPlaying ? playbackRate : 0);
    }

    public void stopBuffering() {
        // Clearing the flag does not resume a play request dropped while buffering; play must be
        // called again.
        this.isBuffering = false;
        player.setRate(isPlaying ? playbackRate : 0);
    }

    public Time getDuration() {
        return Time.Companion.initWithSeconds(player.getDuration());
    }

    public AVTime getCurrentPosition() {
        if (player != null) {
            AVTime time = player.getCurrentTime();
            // Converts the timeline position back to a source time, the inverse of the mapping
            // seekTo applies.
            return player.fromTargetTimeToSourceTime(time);
        } else {
            return AVTime.Companion.zero();
        }
    }

    public void seekTo(AVTime time) {

        if (player == null) {
            // released
            return;
        }

        // After any seek, even one to the end, isAtLastFrame relies only on the player's own
        // answer until the end is reported again.
        justPlayedUntilEnd = false;

        final AVTime playbackEndTime = player.getPlaybackRange().getEnd();
        logger.v("seekTo " + time + " , playbackEndTime = " + playbackEndTime);

        // Pause before seeking
        pause();
        // Because of the pause above, isPlaying is false after every seek; the given time is a
        // source time mapped through the timeline.
        player.setCurrentTime(player.fromSourceTimeToTargetTime(time));
    }

    public void setPlaybackStartTime(@NonNull AVTime playbackStartTime) {
        // A value below zero is replaced with zero; any other value is kept as given.
        if (playbackStartTime.value() < 0L) {
            this.playbackStartTime = AVTime.Companion.zero();
        } else {
            this.playbackStartTime = playbackStartTime;
        }
    }

    public void setPlaybackEndTime(@NonNull AVTime playbackEndTime) {
        // The range always starts at 0, so only its end moves; playbackStartTime is separate and
        // used only for restarts.
        player.setPlaybackRange(new AVTimeRange(0L, playbackEndTime));
    }

    private void seekToStart() {
        setPlaying(false);
        seekTo(playbackStartTime);
    }

    @Override
    public void onStatusChanged(final int status) {
        // Handle the status on the main thread
        DispatchQueue.onMain(new Runnable() {
            @Override
            public void run() {
                // 1: playback ended, 0: playback error
                if (status == 1) {
                    // For the end status, this marks the state stopped without touching the player
                    // rate and sets the end flag so the next play restarts; other statuses besides
                    // the error are ignored.
                    isPlaying = false;

                    justPlayedUntilEnd = true;

                    listener.onPlayedUntilEnd();
                } else if (status == 0) {
                    logger.e("Playback error has occurred");
                }
            }
        });
    }

    public void acquireCodecs() {
        // Acquires only when the codecs were released through releaseCodecs, so repeated calls do
        // nothing.
        if (player != null && areCodecsReleased) {
            logger.v("acquireCodecs");
            player.acquireCodecs();
            areCodecsReleased = false;
        }
    }

    public void releaseCodecs() {
        logger.v("releaseCodecs");
        if (player != null) {
            player.releaseCodecs();
            areCodecsReleased = true;
        }
    }

    public void release() {
        logger.v("release");
        if (player != null) {
            player.release();
        }
    }

    public void setTimeline(PlayerTimeline timeline) {
        if (player != null) {
            // Codecs are reacquired before the timeline is set, in case they were released.
            acquireCodecs();
            player.setTimeline(timeline);
        }
    }

    public AVTime fromSourceTimeToTargetTime(AVTime time) {
        return player.fromSourceTimeToTargetTime(time);
    }
}
