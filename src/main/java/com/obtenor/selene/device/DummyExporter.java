/*
 * Re-encodes the first video track of an asset into an H.264 MP4 file on a background thread.
 * exportVideo starts a VideoExporterThread, which prepares an extractor, an encoder with an input
 * surface, a decoder that renders into a DummyTranscodingSurface built on that surface, and a
 * muxer, in that order. Its loop then drains the encoder into the muxer, releases decoded frames
 * for rendering and feeds extractor samples to the decoder, until end of stream has passed through
 * every stage. Output frames get new, evenly spaced timestamps, and results reach the caller
 * through MediaExporterCallback on the exporter thread.
 */
package com.obtenor.selene.device;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.Time;
import com.obtenor.selene.core.Vector2D;
import com.obtenor.selene.model.helper.MuxerWrapper;
import com.obtenor.selene.ui.media.MediaCodecHelpers;
import com.obtenor.selene.ui.media.MediaCodecWithType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class DummyExporter {
    private static final Logger logger = new Logger(DummyExporter.class);

    /**
     * Passed as KEY_I_FRAME_INTERVAL, which MediaFormat reads in seconds, so a key frame is
     * requested about once per second.
     */
    private static final int OUTPUT_I_FRAME_INTERVAL = 1;
    /**
     * Bits per second per output pixel; see getExportBitRate.
     */
    private static final int BITRATE_MULTIPLIER = 11;
    private static final int INVALID_TRACK = -1;
    private static final int MAX_360_WIDTH = 3840;
    /**
     * 3840 / 16 * 9 = 240 * 9 = 2160, so input wider than the cap is encoded at 3840 x 2160.
     */
    private static final int MAX_360_HEIGHT = MAX_360_WIDTH / 16 * 9;   // 16:9 aspect ratio

    private final Context context;

    public DummyExporter(Context context) {
        this.context = context;
    }

    /**
     * Returns right after starting the thread; success or failure is reported later through
     * callback from that thread.
     */
    public void exportVideo(AssetFileDescriptor inputFilePath, String outputFilePath,
            MediaExporterCallback callback) {

        logger.v("starting export of file " + outputFilePath);

        VideoExporterThread videoExporterThread = new VideoExporterThread(context,
                inputFilePath, outputFilePath, callback);
        videoExporterThread.start();
    }

    /**
     * Deletes the partial output file before reporting the error; a failed delete, for example
     * when nothing was written yet, is only logged and onExportError is still called.
     */
    static void handleError(@NonNull MediaExporterCallback callback,
            @NonNull String outputFilePath) {

        if (!(new File(outputFilePath)).delete()) {
            logger.e("handleError, could not delete output file");
        }

        callback.onExportError();
    }

    /**
     * Bit rate grows with pixel count: 1920 x 1080 gives 2,073,600 x 11 = 22,809,600 bits per
     * second, and the 3840 x 2160 cap gives 91,238,400, which still fits in an int.
     */
    static int getExportBitRate(int maxWidth, int maxHeight) {
        return maxWidth * maxHeight * BITRATE_MULTIPLIER;
    }

    /**
     * All three methods are called on the exporter thread, not on the thread that called
     * exportVideo.
     */
    public interface MediaExporterCallback {
        void onExportComplete(@NonNull String filePath);
        void onExportError();
        void onMaxTextureEncoderDimens(@NonNull Vector2D textureEncoderDimens);
    }

    /**
     * Owns the extractor, codecs, surfaces and muxer of one export; after construction its mutable
     * fields are used only from its own run().
     */
    private static class VideoExporterThread extends Thread {
        private static final Logger logger = new Logger(VideoExporterThread.class);
        private static final String OUTPUT_MIME_TYPE = "video/avc";

        /**
         * 10 ms expressed as 10,000 microseconds, the unit MediaCodec dequeue calls take; each
         * dequeue waits at most this long.
         */
        private static final long BUFFER_DEQUEUE_TIMEOUT = TimeUnit.MILLISECONDS.toMicros(10);

        /**
         * Shared by all exporter threads to number their names; it is bumped in the constructor,
         * which runs on the caller's thread.
         */
        private static int currentThreadId = 1;

        private final Context context;
        private final AssetFileDescriptor inputFilePath;
        private final String outputFilePath;
        private final MediaExporterCallback callback;
        private MediaExtractor mediaExtractor;
        private MediaCodecWithType decoder;
        private MediaCodecWithType encoder;
        private Surface encoderInputSurface;
        private MuxerWrapper muxerWrapper;
        private DummyTranscodingSurface dummyTranscodingSurface;

        // Video
        private int videoInputTrackIndex = INVALID_TRACK;
        /**
         * Set by any init step that fails; run() checks it after prepareExporter to choose between
         * the error path and export().
         */
        private boolean initError = false;
        /**
         * One output timestamp per frame the decoder rendered, in render order; drainVideoEncoder
         * takes the head for each encoded frame it writes, so it relies on the encoder emitting
         * one frame per rendered frame in the same order.
         */
        private Queue<Time> pendingTimestamps = new LinkedList<>();
        /**
         * Next timestamp to hand out; starts at zero and grows by fixedTimestampOffset for each
         * rendered frame.
         */
        private Time nextTimestamp = Time.Companion.zero();
        /**
         * Set from the input frame rate in initEncoder; it stays zero until then.
         */
        private Time fixedTimestampOffset = Time.Companion.zero();    // we assume all frames are equally spaced
        /**
         * The three end-of-stream flags follow the chain: extractor out of samples, end-of-stream
         * buffer queued to the decoder, and the encoder's end-of-stream buffer seen, which ends
         * exportLoop.
         */
        private boolean hasReachedEndOfInputVideo = false;
        private boolean hasReachedEndOfOutputVideo = false;
        private boolean hasQueuedEndOfInputVideo = false;

        private VideoExporterThread(Context context,
                AssetFileDescriptor inputFilePath,
                String outputFilePath,
                MediaExporterCallback callback) {
            // The name joins the class name and the counter, for example VideoExporterThread-1 for
            // the first export.
            super(VideoExporterThread.class.getSimpleName() + "-" + currentThreadId);

            this.context = context;
            this.inputFilePath = inputFilePath;
            this.outputFilePath = outputFilePath;
            this.callback = callback;

            currentThreadId++;
        }

        /**
         * Any exception from prepareExporter counts as an init failure; on that path whatever was
         * created is released and the error is reported, and only a clean preparation goes on to
         * export().
         */
        @Override
        public void run() {
            try {
                prepareExporter();
            } catch (Exception e) {
                logger.e("failed to prepare exporter: ", e);
                initError = true;
            }

            if (initError) {
                handleError(callback, outputFilePath);
                try {
                    release();
                } catch (IllegalStateException e) {
                    logger.e("Error releasing exporter", e);
                }
            } else {
                export();
                (new File(outputFilePath)).delete();
            }
        }

        /**
         * The encoder must exist before the decoder because the decoder renders into a surface
         * built on the encoder's input surface, and both codecs read the track chosen by
         * initExtractor.
         */
        private void prepareExporter() throws IOException {
            initExtractor();
            initEncoder();
            initDecoder();
            initMuxer();
        }

        /**
         * Only one track is ever selected, so audio and any other video tracks are never read; a
         * failed setDataSource leaves mediaExtractor null and sets initError.
         */
        private void initExtractor() {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(inputFilePath.getFileDescriptor(),
                        inputFilePath.getStartOffset(),
                        inputFilePath.getLength());

                for (int trackIndex = 0, trackCount = extractor.getTrackCount();
                     trackIndex < trackCount; trackIndex++) {
                    MediaFormat format = extractor.getTrackFormat(trackIndex);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        // The INVALID_TRACK check keeps the first track whose MIME type starts
                        // with "video/" and skips later matches.
                        if (videoInputTrackIndex == INVALID_TRACK) {
                            videoInputTrackIndex = trackIndex;
                            extractor.selectTrack(videoInputTrackIndex);
                        }
                    }
                }
            } catch (IOException e) {
                logger.e("error while retrieving MediaExtractor", e);
                extractor = null;
                initError = true;
            }
            mediaExtractor = extractor;
        }

        /**
         * Sizes the encoder from the input track, caps the size, sets bit rate and frame rate, and
         * tries a hardware encoder before a software one.
         */
        private void initEncoder() {
            MediaCodecWithType encoder = null;

            // Get the input video format
            MediaFormat inputMediaFormat = mediaExtractor.getTrackFormat(videoInputTrackIndex);

            int inputVideoWidth = inputMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int inputVideoHeight = inputMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

            int maxWidth = inputVideoWidth;
            int maxHeight = inputVideoHeight;

            // Only width triggers the cap, and then the output becomes exactly 3840 x 2160
            // whatever the input aspect: 5760 x 2880 is encoded at 3840 x 2160, while 3840 x 1920
            // keeps its size.
            if (maxWidth > MAX_360_WIDTH) {
                maxWidth = MAX_360_WIDTH;
                maxHeight = MAX_360_HEIGHT;
            }

            MediaFormat outputMediaFormat = MediaFormat.createVideoFormat(OUTPUT_MIME_TYPE,
                    maxWidth,
                    maxHeight);

            // set some encoder properties
            outputMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            int videoOutputBitrate = getExportBitRate(maxWidth, maxHeight);
            outputMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoOutputBitrate);

            // Keeping the same FPS as the input video so that we output the same number of frames.
            int frameRate = inputMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            // Frame spacing in whole microseconds: 30 fps gives 1,000,000 / 30 = 33,333 us. A
            // frame rate of zero would throw ArithmeticException, which run() catches as a
            // preparation failure.
            fixedTimestampOffset = new Time(1_000_000L / frameRate, TimeUnit.MICROSECONDS);
            outputMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

            outputMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                    OUTPUT_I_FRAME_INTERVAL);

            // attempt to create encoder
            encoder = MediaCodecHelpers.Companion.tryGetMediaCodec(
                    MediaCodecHelpers.Type.ENCODER_HARDWARE,
                    OUTPUT_MIME_TYPE,
                    null,
                    outputMediaFormat,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);

            // A null result means no hardware encoder could be set up with this format, so a
            // software encoder is tried with the same format.
            if (encoder == null) {
                encoder = MediaCodecHelpers.Companion.tryGetMediaCodec(
                        MediaCodecHelpers.Type.ENCODER_SOFTWARE,
                        OUTPUT_MIME_TYPE,
                        null,
                        outputMediaFormat,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
            }

            // The callback learns encoder.getMaxDimensions() before the encoder starts; with no
            // encoder, initError is set and this.encoder stays null, which release() tolerates.
            if (encoder != null) {
                // notify the max texture encoder dimensions
                callback.onMaxTextureEncoderDimens(encoder.getMaxDimensions());

                // obtain the input surface before calling start on the encoder
                encoderInputSurface = encoder.getMediaCodec().createInputSurface();

                encoder.getMediaCodec().start();
                logger.i("initEncoder: encoder output format starts as " + encoder.getMediaCodec().getOutputFormat());
            } else {
                logger.e("error while creating encoder");
                initError = true;
            }

            this.encoder = encoder;
        }

        /**
         * The decoder is configured with the input track's own format and given the dummy surface
         * as its output, trying hardware before software.
         */
        private void initDecoder() {
            MediaCodecWithType decoder = null;

            MediaFormat inputVideoFormat = mediaExtractor.getTrackFormat(videoInputTrackIndex);
            String mime = inputVideoFormat.getString(MediaFormat.KEY_MIME);

            // create dummy transcoding texture/surface, which the decoder renders onto
            dummyTranscodingSurface = new DummyTranscodingSurface(context, encoderInputSurface);

            // attempt to create decoder
            decoder = MediaCodecHelpers.Companion.tryGetMediaCodec(
                    MediaCodecHelpers.Type.DECODER_HARDWARE,
                    mime,
                    dummyTranscodingSurface.getCodecInputSurface(),
                    inputVideoFormat,
                    0);

            // Same fallback as for the encoder: a null hardware decoder leads to a software
            // attempt with the same format and surface.
            if (decoder == null) {
                decoder = MediaCodecHelpers.Companion.tryGetMediaCodec(
                        MediaCodecHelpers.Type.DECODER_SOFTWARE,
                        mime,
                        dummyTranscodingSurface.getCodecInputSurface(),
                        inputVideoFormat,
                        0);
            }

            if (decoder != null) {
                decoder.getMediaCodec().start();
            } else {
                logger.e("error while creating decoder");
                initError = true;
            }
            this.decoder = decoder;
        }

        /**
         * Unlike the other init steps this one both sets initError and rethrows, so run() also
         * sees the failure through its catch.
         */
        private void initMuxer() throws IOException {
            MuxerWrapper muxerWrapper;

            try {
                // MPEG-4 container at outputFilePath; the video track is added later, when the
                // encoder reports its output format.
                muxerWrapper = new MuxerWrapper(new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), false);
            } catch (IOException e) {
                logger.e("error while initializing MediaMuxer", e);
                initError = true;
                throw e;
            }
            this.muxerWrapper = muxerWrapper;
        }

        /**
         * release() runs in finally on both paths, so on success everything is released before
         * onExportComplete is called; on IllegalStateException the error callback runs instead and
         * the early return skips the completion call.
         */
        private void export() {
            try {
                exportLoop();
            } catch (IllegalStateException e) {
                logger.e(e);
                handleError(callback, outputFilePath);
                return;
            } finally {
                try {
                    release();
                } catch (IllegalStateException e) {
                    logger.e(e);
                }
            }

            callback.onExportComplete(outputFilePath);
        }

        /**
         * Each pass drains the encoder, pulls one decoder output and only then feeds the decoder,
         * so output is taken before more input is pushed; the only normal exit is
         * hasReachedEndOfOutputVideo.
         */
        private void exportLoop() {
            // Starts from the sync sample at or before time zero, so decoding begins on a key
            // frame.
            mediaExtractor.seekTo(TimeUnit.MILLISECONDS.toMicros(0), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            logger.i("export video, initial seek set to " + mediaExtractor.getSampleTime() + " microseconds");
            for (; ; ) {
                int sampleTrack = mediaExtractor.getSampleTrackIndex();

                drainVideoEncoder();
                transcodeVideo();

                if (hasReachedEndOfOutputVideo) {
                    // video exporting completed; break out of while
                    break;
                } else if (!hasReachedEndOfInputVideo) {
                    // if the input has not been signalled as done yet,
                    // see if the video decoder needs to be fed data

                    if (sampleTrack == videoInputTrackIndex) {
                        feedVideoDecoder();
                    }

                    // -1 means the extractor has no more samples; the flag is set before calling
                    // feedVideoDecoder so that call queues an end-of-stream buffer instead of
                    // reading a sample.
                    if (sampleTrack == -1) {
                        logger.i("no more samples available or required, call feedVideoDecoder so it signals end of stream");
                        hasReachedEndOfInputVideo = true;
                        feedVideoDecoder();
                    }
                } else if (!hasQueuedEndOfInputVideo) {
                    // If no decoder input buffer was free when the end was first reached, the
                    // end-of-stream buffer was not queued; later passes retry here until it is.
                    feedVideoDecoder();
                }
            }
        }

        /**
         * Keeps dequeuing until the encoder has nothing ready or returns an unknown status, so
         * every available output buffer is handled in one call.
         */
        private void drainVideoEncoder() {
            boolean done = false;
            while (!done) {
                MediaCodec.BufferInfo encoderBufferInfo = new MediaCodec.BufferInfo();

                int encoderOutputBufferIndex = encoder.getMediaCodec().dequeueOutputBuffer(
                        encoderBufferInfo, BUFFER_DEQUEUE_TIMEOUT);
                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no encoded data is ready and it might take a while to encode.
                    logger.v("drainVideoEncoder: encoder empty or not ready");
                    done = true;
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen once before encoding data
                    logger.i("drainVideoEncoder: encoder output format has changed to " + encoder.getMediaCodec().getOutputFormat());
                    // The format change arrives before any encoded data, and the muxer gets its
                    // video track from it at that point.
                    muxerWrapper.addVideoTrack(encoder.getMediaCodec().getOutputFormat());
                } else if (encoderOutputBufferIndex >= 0) {
                    // at this point, encoderOutputBuffer contains encoded data
                    ByteBuffer encoderOutputBuffer =
                            encoder.getMediaCodec().getOutputBuffer(encoderOutputBufferIndex);

                    // Codec config data is not written as a sample; zeroing size makes the check
                    // below skip it while the buffer is still released.
                    if (hasFlag(encoderBufferInfo.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                        logger.v("drainVideoEncoder: found BUFFER_FLAG_CODEC_CONFIG");
                        encoderBufferInfo.size = 0;
                    }

                    if (encoderBufferInfo.size > 0
                            && encoderOutputBuffer != null) {
                        // send the data to muxer
                        encoderOutputBuffer.position(encoderBufferInfo.offset);
                        encoderOutputBuffer.limit(encoderBufferInfo.offset + encoderBufferInfo.size);
                        // The encoder's own timestamp is replaced with the oldest pending one; at
                        // 30 fps the third frame written gets 0 + 33,333 + 33,333 = 66,666 us.
                        encoderBufferInfo.presentationTimeUs = pendingTimestamps.poll().micros();
                        muxerWrapper.addVideoBuffer(encoderOutputBuffer, encoderBufferInfo);
                        logger.v("drainVideoEncoder: sent " + encoderBufferInfo.size +
                                " bytes to muxer with timestamp=" + encoderBufferInfo.presentationTimeUs);
                    }

                    // Every dequeued buffer is returned to the encoder, including config and empty
                    // ones, whether or not it was written.
                    encoder.getMediaCodec().releaseOutputBuffer(encoderOutputBufferIndex, false);

                    // check if we've reached the end of the mediaEncoderOutputVideo
                    if (hasFlag(encoderBufferInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                        // End of stream only counts once the input has ended; an earlier flag is
                        // logged and the loop keeps going.
                        if (hasReachedEndOfInputVideo) {
                            hasReachedEndOfOutputVideo = true;
                        } else {
                            // no, this is premature!
                            logger.w("drainVideoEncoder: reached end of stream unexpectedly");
                        }
                    }
                } else {
                    logger.w("drainVideoEncoder: unexpected encoder info: " + encoderOutputBufferIndex);
                    done = true;
                }
            }
        }

        /**
         * Handles at most one decoder output per call; rendering a buffer sends the frame to the
         * decoder's output surface, which is how frames reach the encoder.
         */
        private void transcodeVideo() {
            MediaCodec.BufferInfo transcodeBufferInfo = new MediaCodec.BufferInfo();

            int transcodeStatus = decoder.getMediaCodec().dequeueOutputBuffer(
                    transcodeBufferInfo, BUFFER_DEQUEUE_TIMEOUT);

            if (transcodeStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                logger.v("transcodeVideo: decoder output not available");
            } else if (transcodeStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = decoder.getMediaCodec().getOutputFormat();
                logger.i("transcodeVideo: decoder output format changed: " + outputFormat);
            } else if (transcodeStatus >= 0) {
                // The decoder's timestamp is only logged; output timing comes from nextTimestamp
                // instead.
                Time timestamp = Time.Companion.initWithMicros(transcodeBufferInfo.presentationTimeUs);
                // Only non-empty buffers are rendered, and only rendered frames get a timestamp,
                // which keeps pendingTimestamps in step with the frames sent toward the encoder.
                boolean doRender = (transcodeBufferInfo.size > 0);

                logger.v("transcodeVideo: decoder output buffer id=" + transcodeStatus +
                        " given, with size=" + transcodeBufferInfo.size +
                        " and timestamp=" + timestamp);


                // release the output buffer
                decoder.getMediaCodec().releaseOutputBuffer(transcodeStatus, doRender);

                if (doRender) {
                    // the rendered frame will come out of the encoder later;
                    // queue the timestamp it should get in the output
                    pendingTimestamps.add(nextTimestamp);
                    nextTimestamp = nextTimestamp.plus(fixedTimestampOffset);
                }

                // An encoder fed through an input surface gets its end of stream from
                // signalEndOfInputStream rather than from a flagged input buffer, so the decoder's
                // end of stream is forwarded this way.
                if (hasFlag(transcodeBufferInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                    logger.v("transcodeVideo: signaling end of stream, Zentra source video is done");
                    this.encoder.getMediaCodec().signalEndOfInputStream();
                }
            } else {
                logger.w("transcodeVideo: unexpected decoder output buffer status: " + transcodeStatus);
            }
        }

        /**
         * Each call queues at most one input buffer: a sample while input remains, or a
         * zero-length end-of-stream buffer once hasReachedEndOfInputVideo is set; with no free
         * buffer it does nothing and a later pass retries.
         */
        private void feedVideoDecoder() {
            int decoderInputBufferIndex = decoder.getMediaCodec().dequeueInputBuffer(BUFFER_DEQUEUE_TIMEOUT);

            if (decoderInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                logger.v("feedVideoDecoder: decoder input not available");
            } else if (decoderInputBufferIndex >= 0) {
                if (!hasReachedEndOfInputVideo) {
                    // Size and time come from the extractor's current sample; the extractor is
                    // advanced afterwards.
                    ByteBuffer decoderInputBuffer = decoder.getMediaCodec().getInputBuffer(decoderInputBufferIndex);

                    if (decoderInputBuffer != null) {
                        decoderInputBuffer.clear();
                        // Read the sample data into the decoder input buffer.
                        int size = mediaExtractor.readSampleData(decoderInputBuffer, 0);
                        int flags = 0;
                        decoder.getMediaCodec().queueInputBuffer(decoderInputBufferIndex,
                                0, size, mediaExtractor.getSampleTime(), flags);

                        logger.v("feedVideoDecoder: submitted frame to decoder input, size=" +
                                size + "; flags=" + flags + "; mediaExtractor sample time=" + mediaExtractor.getSampleTime());
                    } else {
                        logger.w("feedVideoDecoder: decoderInputBuffer is null");
                    }
                    // Moves to the next sample so the next pass of exportLoop sees its track
                    // index, or -1 at the end.
                    mediaExtractor.advance();

                } else {
                    // finish flow for the decoder, as there are no more samples to feed
                    decoder.getMediaCodec().queueInputBuffer(
                            decoderInputBufferIndex, 0, 0,
                            0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    hasQueuedEndOfInputVideo = true;
                    logger.v("feedVideoDecoder: reached end of input video to decode");
                }
            }

        }


        /**
         * Releases each object that was created, in extractor, decoder, encoder, surface, muxer
         * order; the null checks let it run after a partial preparation.
         */
        private void release() throws IllegalStateException {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            if (decoder != null) {
                decoder.getMediaCodec().release();
            }
            if (encoder != null) {
                encoder.getMediaCodec().release();
            }
            if (encoderInputSurface != null) {
                encoderInputSurface.release();
            }
            if(muxerWrapper != null) {
                muxerWrapper.release();
            }
        }

        /**
         * True when any bit of flag is set in mediaCodecFlags: flags 5 tested with flag 4 gives 5
         * & 4 = 4, so true.
         */
        private boolean hasFlag(int mediaCodecFlags, int flag) {
            return (mediaCodecFlags & flag) != 0;
        }
    }

}
