/*
 * Holds encoded samples back from a MediaMuxer until every expected track has been added, since
 * the muxer is started only once all tracks exist. addVideoTrack and addAudioTrack register
 * formats and call startIfReady. Once the video track is present, and the audio track too when
 * audio was requested, startMuxer starts the muxer and drains both queues. Until then
 * addAudioBuffer and addVideoBuffer queue their samples, and afterwards they write straight
 * through. addBuffer and startMuxer share the isStarted flag and the queues under the object lock.
 */
package com.obtenor.selene.model.helper;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.obtenor.androidcommons.util.Logger;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * {@link MediaMuxer} failsafe in cases where either the video track or audio track has not
 * initialized yet.
 */
public class MuxerWrapper {
    private static final Logger logger = new Logger(MuxerWrapper.class);
    private static final int INVALID_TRACK = -1;
    private MediaMuxer mediaMuxer;
    private Queue<AudioCodecWrapper.BufferAndInfo> videoBuffersIn;
    private Queue<AudioCodecWrapper.BufferAndInfo> audioBuffersIn;

    private boolean hasAudio;
    private boolean isStarted = false;
    private int audioOutputTrackIndex = INVALID_TRACK;
    private int videoOutputTrackIndex = INVALID_TRACK;

    public MuxerWrapper(MediaMuxer mediaMuxer, boolean withAudio) {
        this.mediaMuxer = mediaMuxer;
        this.hasAudio = withAudio;
        audioBuffersIn = new LinkedList<>();
        videoBuffersIn = new LinkedList<>();
    }

    /**
     * Returns without starting while any required track index is still INVALID_TRACK. Without
     * audio, only the video track is required.
     */
    private void startIfReady() {
        if (videoOutputTrackIndex == INVALID_TRACK) { return; }
        if (hasAudio && audioOutputTrackIndex == INVALID_TRACK) { return; }

        startMuxer();
    }

    public void addVideoTrack(MediaFormat mediaFormat) {
        videoOutputTrackIndex = mediaMuxer.addTrack(mediaFormat);
        startIfReady();
    }

    public void addAudioTrack(MediaFormat mediaFormat) {
        if (!hasAudio) {
            throw new IllegalStateException("Adding an audio track though configured not to have " +
                    "one");
        }
        audioOutputTrackIndex = mediaMuxer.addTrack(mediaFormat);
        startIfReady();
    }

    /**
     * Samples with a negative presentation time are logged and dropped. Before start, trackIndex
     * is not used: queued samples are later written with the track index held when startMuxer
     * runs.
     */
    private synchronized void addBuffer(int trackIndex, ByteBuffer byteBuffer,
            MediaCodec.BufferInfo bufferInfo, Queue<AudioCodecWrapper.BufferAndInfo> buffersIn) {
        if (bufferInfo.presentationTimeUs < 0) {
            logger.e("Presentation time should be positive but was: " +
                    bufferInfo.presentationTimeUs);
            return;
        }
        if (isStarted) {
            mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
        } else {
            buffersIn.add(new AudioCodecWrapper.BufferAndInfo(byteBuffer, bufferInfo));
        }
    }

    public void addAudioBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo audioBufferInfo) {
        addBuffer(audioOutputTrackIndex, byteBuffer, audioBufferInfo, audioBuffersIn);
    }

    public void addVideoBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo videoBufferInfo) {
        addBuffer(videoOutputTrackIndex, byteBuffer, videoBufferInfo, videoBuffersIn);
    }

    /**
     * Audio samples queued before start are written ahead of queued video samples. isStarted is
     * set only after both queues drain, and this method shares the lock with addBuffer, so no
     * sample can be queued after draining or written ahead of them. Adding another track after
     * start comes back here and throws.
     */
    private synchronized void startMuxer() {
        if (isStarted) {
            throw new IllegalStateException("Trying to `muxer.start()` twice for some reason");
        }
        logger.v("Starting muxer");
        mediaMuxer.start();
        while (!audioBuffersIn.isEmpty()) {
            final AudioCodecWrapper.BufferAndInfo bufferAndInfo = audioBuffersIn.remove();
            mediaMuxer.writeSampleData(audioOutputTrackIndex,
                    bufferAndInfo.buffer, bufferAndInfo.info);
        }
        while (!videoBuffersIn.isEmpty()) {
            final AudioCodecWrapper.BufferAndInfo bufferAndInfo = videoBuffersIn.remove();
            mediaMuxer.writeSampleData(videoOutputTrackIndex,
                    bufferAndInfo.buffer, bufferAndInfo.info);
        }
        isStarted = true;
    }

    public void release() throws IllegalStateException {
        logger.i("releasing muxerWrapper isStarted=" + isStarted +
                " hasAudio=" + hasAudio + " " + videoBuffersIn.size() +
                ":" + audioBuffersIn.size());
        mediaMuxer.release();
    }
}
