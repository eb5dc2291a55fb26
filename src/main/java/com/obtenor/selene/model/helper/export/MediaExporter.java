/*
 * Writes an edited photo or video to a new camera-roll file on a background thread, with every
 * callback reposted to the main thread. A photo is decoded, rendered once and compressed to JPEG.
 * A video goes through prepare (extractor, decoder, AVC encoder, muxer and an offscreen GL
 * surface), then a feed/drain loop that turns each decoded frame into a bitmap, renders it through
 * VideoTranscodingSurface, reads it back and writes it as YUV into the encoder. The clip's audio
 * samples are then copied into the same muxer, and release frees everything before the outcome is
 * reported. The shared volatile canceled flag stops the loops. Once the encoded video passes
 * MAX_OUTPUT_FILE_BYTES, the file is closed and the export reports onExportNeedsToSplit. An export
 * whose Options carry a split start time skips output before that time and stamps its times from
 * it.
 */
package com.obtenor.selene.model.helper.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.core.CameraTimeline;
import com.obtenor.selene.core.ColorAdjustments;
import com.obtenor.selene.core.ExportView;
import com.obtenor.selene.core.GLContext;
import com.obtenor.selene.core.GLSurface;
import com.obtenor.selene.core.GLTexture;
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.core.Vector2D;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetLoader;
import com.obtenor.selene.model.helper.MuxerWrapper;
import com.obtenor.selene.model.helper.RyloMediaExtractor;
import com.obtenor.selene.model.helper.export.threesixty.BaseThreeSixtyMetadataInjector;
import com.obtenor.selene.model.helper.export.threesixty.ThreeSixtyPhotoMetadataInjector;
import com.obtenor.selene.model.helper.export.threesixty.ThreeSixtyVideoMetadataInjector;
import com.obtenor.selene.model.mediaedits.MediaEdits;
import com.obtenor.selene.ui.editor.video.VideoExportDialog;
import com.obtenor.selene.util.Analytics;
import com.obtenor.selene.util.AssetFileData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Exports an edited asset to a new file in the camera roll, reporting through a
 * {@link MediaExporterCallback}.
 */
public class MediaExporter {
    private static final Logger logger = new Logger(MediaExporter.class);

    /**
     * AAC audio, in bits per second.
     */
    private static final int AUDIO_BITRATE = 128000;

    private final Asset asset;
    private final AssetLoader loader;
    private final CameraTimeline frontTimeline;
    private final CameraTimeline backTimeline;
    private final Vector2D outputDimensions;
    private final Options options;
    /**
     * Written by cancelExport on the caller's thread and polled by the export thread in each loop.
     * volatile makes the write visible there without locking.
     */
    private volatile boolean canceled;
    private Thread exportThread;

    public MediaExporter(Asset asset, AssetLoader loader, CameraTimeline frontTimeline,
            CameraTimeline backTimeline, Vector2D outputDimensions, Options options) {
        this.asset = asset;
        this.loader = loader;
        this.frontTimeline = frontTimeline;
        this.backTimeline = backTimeline;
        this.outputDimensions = outputDimensions;
        this.options = options;
    }

    /**
     * Runs the export on its own thread; the callback is called on the main thread. A photo is
     * rendered once to a JPEG, a video goes frame by frame from the clip's decoder through the
     * engine's ExportView into an AVC encoder and the muxer.
     */
    public void exportMedia(Context context, PlayerTimeline timeline,
            final MediaExporterCallback callback) {
        // Cleared first so that a cancel left over from an earlier export does not stop this one.
        canceled = false;
        // Each callback is posted to the main looper, so the caller never sees a call on the
        // export thread.
        final MediaExporterCallback mainThreadCallback = new MainThreadCallback(callback);
        // Any media type other than PHOTO takes the video path.
        exportThread = asset.getMediaType() == Asset.MediaType.PHOTO
                ? new PhotoExportThread(mainThreadCallback)
                : new VideoExportThread(context, timeline, mainThreadCallback);
        exportThread.start();
    }

    /**
     * The running export stops at its next frame, deletes its file and reports CANCELED_ERROR.
     */
    public void cancelExport() {
        logger.i("cancelExport");
        canceled = true;
    }

    /**
     * Video at the bitrate the engine recommends for the size, plus AAC audio, over the duration.
     * For example, 10 Mbps of video and audio over 8 s gives 10,128,000 B.
     */
    public static long getEstimatedOutputSizeBytes(AVTime duration, int width, int height,
            boolean hasAudio) {
        // Video and audio rates add up in bits per second, and audio counts only when hasAudio is
        // set.
        final long bitsPerSecond = ExportView.getRecommendedBitrate(width, height, false)
                + (hasAudio ? AUDIO_BITRATE : 0);
        // Multiplying before dividing by 8 keeps fractional seconds, and the cast drops any part
        // of a byte.
        return (long) (bitsPerSecond * duration.seconds() / 8);
    }

    /**
     * A new path in the camera roll named by type and local time, for example
     * DCIM/Selene/VID_20240131_235959_123.mp4. The folder is created if missing; the file is not.
     */
    public static String getFilename(Asset.MediaType type) {
        final File folder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Selene");
        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // tells them apart. Only a real failure is logged, and the path is still returned, so the
        // later write is what fails.
        if (!folder.mkdirs() && !folder.isDirectory()) {
            logger.e("Couldn't create " + folder);
        }
        // Milliseconds keep two exports in the same second apart. Locale.US keeps the digits ASCII
        // on any device locale.
        final String timestamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        final String name = type == Asset.MediaType.PHOTO
                ? "IMG_" + timestamp + ".jpg"
                : "VID_" + timestamp + ".mp4";
        return new File(folder, name).getPath();
    }

    private static final String OUTPUT_MIME_TYPE = "video/avc";
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so each output second starts with a key frame.
     */
    private static final int OUTPUT_I_FRAME_INTERVAL = 1;
    /**
     * Used only when the source track's format has no frame rate.
     */
    private static final int DEFAULT_FRAME_RATE = 30;
    /**
     * JPEG quality on Bitmap.compress's 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 95;
    /**
     * MediaCodec dequeue timeouts are in microseconds, so this is 10,000 µs. The short wait keeps
     * the loops returning often enough to see a cancel.
     */
    private static final long BUFFER_DEQUEUE_TIMEOUT = TimeUnit.MILLISECONDS.toMicros(10);
    /**
     * The outro fades over the last two seconds of the output.
     */
    private static final AVTime OUTRO_DURATION = AVTime.init(2, 1);
    /**
     * An output file is closed and the export goes on in a new file before it reaches 4 GB, the
     * largest file a FAT32 card holds.
     */
    private static final long MAX_OUTPUT_FILE_BYTES = 4_000_000_000L;

    /**
     * Each method captures its arguments and posts one Runnable to a main-looper Handler. Calls
     * therefore arrive on the main thread in the order the export made them, but only after the
     * export thread has moved on.
     */
    private class MainThreadCallback implements MediaExporterCallback {
        private final MediaExporterCallback callback;
        /**
         * The Handler is bound to the main looper whatever thread constructs it.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadCallback(MediaExporterCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onExportNeedsToSplit(@NonNull final AVTime lastFrameTimestamp,
                @NonNull final String exportedFilePath) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onExportNeedsToSplit(lastFrameTimestamp, exportedFilePath);
                }
            });
        }

        @Override
        public void onExportProgress(final long current, final long max) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onExportProgress(current, max);
                }
            });
        }

        @Override
        public void onExportError(@NonNull final ExportError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onExportError(error);
                }
            });
        }

        @Override
        public void onExportComplete(@NonNull final String exportedFilePath) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onExportComplete(exportedFilePath);
                }
            });
        }
    }

    /**
     * Renders the photo through PhotoExporterSurface (360: the whole sphere, otherwise the view)
     * and writes it as a JPEG; a 360 JPEG gets its XMP through ThreeSixtyPhotoMetadataInjector.
     */
    private class PhotoExportThread extends Thread {
        private final MediaExporterCallback callback;

        PhotoExportThread(MediaExporterCallback callback) {
            super("PhotoExportThread");
            this.callback = callback;
        }

        @Override
        public void run() {
            // The path is chosen before the try, so the catch can delete a partly written file.
            final String outputFilePath = getFilename(Asset.MediaType.PHOTO);
            try {
                final byte[] data = AssetFileData.dataContentsOfAsset(asset);
                final Bitmap input = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Fractional output dimensions are truncated to whole pixels.
                final int width = (int) outputDimensions.x();
                final int height = (int) outputDimensions.y();
                final PhotoExporterSurface surface = new PhotoExporterSurface(loader.getMotionTrack(),
                        input, width, height, options.frontbackMode, options.colorAdjustments,
                        options.displayRotation, frontTimeline, backTimeline);
                final Bitmap output = options.threeSixty ? surface.renderThreeSixty() : surface.render();
                // try-with-resources closes the stream before the metadata step, so the JPEG is
                // fully on disk when the injector receives its path.
                try (FileOutputStream out = new FileOutputStream(outputFilePath)) {
                    output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                }
                // Frees the rendered bitmap's pixel memory now instead of waiting for garbage
                // collection.
                output.recycle();
                if (options.threeSixty) {
                    new ThreeSixtyPhotoMetadataInjector(outputFilePath, width, height).injectMetadata();
                }
                // Reported only after the file and any 360 metadata are written.
                callback.onExportComplete(outputFilePath);
            } catch (IOException | RuntimeException e) {
                // Any IO or runtime failure removes the output file and reports ENCODE_ERROR.
                logger.e("photo export failed", e);
                new File(outputFilePath).delete();
                callback.onExportError(ExportError.ENCODE_ERROR);
            }
        }
    }

    /**
     * Decodes the clip's video track to frames, renders each kept frame through
     * VideoTranscodingSurface at its time on the edited timeline, and feeds the rendered frame to
     * an AVC encoder whose output goes to the muxer with the clip's audio.
     */
    private class VideoExportThread extends Thread {
        private final Context context;
        private final PlayerTimeline timeline;
        private final MediaExporterCallback callback;
        /**
         * Evaluated when the thread object is built, that is in exportMedia on the caller's
         * thread, which also creates the DCIM folder there.
         */
        private final String outputFilePath = getFilename(Asset.MediaType.VIDEO);

        private RyloMediaExtractor videoExtractor;
        private RyloMediaExtractor audioExtractor;
        private MediaCodec decoder;
        private MediaCodec encoder;
        private MediaMuxer muxer;
        private MuxerWrapper muxerWrapper;
        private GLContext glContext;
        private GLSurface glSurface;
        private GLTexture sourceTexture;
        private VideoTranscodingSurface transcodingSurface;

        /**
         * Size of the decoded source frames, read from the input track.
         */
        private int width;
        private int height;
        /**
         * Size of the encoded output and of the GL surface.
         */
        private int outputWidth;
        private int outputHeight;
        /**
         * Source-time bounds. Decoded frames and audio samples outside [trimStart, trimEnd) are
         * dropped.
         */
        private AVTime trimStart;
        private AVTime trimEnd;
        /**
         * The same bounds mapped onto the edited timeline. Progress and outro times are measured
         * from outputStart.
         */
        private AVTime outputStart;
        private AVTime outputEnd;
        /**
         * One frame at the source rate; the gap kept between output frames.
         */
        private AVTime frameInterval;
        /**
         * Target time the next frame has to reach before it is rendered and encoded.
         */
        private AVTime nextOutputTime;
        /**
         * Target time of the last frame sent to the encoder, relative to outputStart; null if none
         * was sent.
         */
        private AVTime lastOutputTime;
        /**
         * Encoded video bytes written to this file; audio bytes are not counted.
         */
        private long bytesWritten;
        private boolean needsToSplit;
        /**
         * The three stages finish in order: no more decoder input, decoder end of stream, encoder
         * end of stream.
         */
        private boolean inputDone;
        private boolean decoderDone;
        private boolean encoderDone;

        VideoExportThread(Context context, PlayerTimeline timeline, MediaExporterCallback callback) {
            super("VideoExportThread");
            this.context = context;
            this.timeline = timeline;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Stays null on success, and a non-null value decides the error reported.
            ExportError error = null;
            try {
                prepare();
                exportVideo();
                exportAudio();
            } catch (IOException | RuntimeException e) {
                logger.e("video export failed", e);
                // Failures are reported as LIVE_PREVIEW_DISCONNECTED_ERROR when the loader says
                // isOnRyloAsset, otherwise as ENCODE_ERROR.
                error = loader.isOnRyloAsset()
                        ? ExportError.LIVE_PREVIEW_DISCONNECTED_ERROR : ExportError.ENCODE_ERROR;
            } finally {
                // Runs on success and on failure, so codecs, GL and the muxer are freed before the
                // file is checked, deleted or reported.
                release();
            }
            // A cancel overrides any other outcome, because exportVideo and exportAudio simply
            // return once canceled is set.
            if (canceled) {
                error = ExportError.CANCELED_ERROR;
            }
            if (error != null) {
                new File(outputFilePath).delete();
                callback.onExportError(error);
                return;
            }
            // A metadata failure is only logged, and the file is still reported as exported.
            if (options.threeSixty) {
                final BaseThreeSixtyMetadataInjector.Error injectError =
                        new ThreeSixtyVideoMetadataInjector(outputFilePath).injectMetadata();
                if (injectError != BaseThreeSixtyMetadataInjector.Error.NONE) {
                    logger.e("no 360 metadata in " + outputFilePath + ": " + injectError);
                }
            }
            // After a split, the file holds output up to lastOutputTime, which is passed on so the
            // remainder can be exported from there.
            if (needsToSplit) {
                callback.onExportNeedsToSplit(lastOutputTime, outputFilePath);
            } else {
                callback.onExportComplete(outputFilePath);
            }
        }

        private void prepare() throws IOException {
            videoExtractor = loader.getRyloMediaExtractor();
            final MediaExtractor extractor = videoExtractor.getMediaExtractor();
            // The first track whose MIME type starts with "video/"; without one the export fails
            // with an IOException.
            final int videoTrack = findTrack(extractor, "video/");
            if (videoTrack < 0) {
                throw new IOException("no video track in " + asset.getUuidString());
            }
            extractor.selectTrack(videoTrack);
            final MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
            width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // For example, 30 fps gives a frameInterval of 1/30 s.
            final int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FRAME_RATE;
            frameInterval = AVTime.init(1, frameRate);

            // The trim is in source time; without one the whole clip is exported.
            final MediaEdits.TrimEdit trimEdit = options.trim;
            // A trim counts only if its end is after its start. A null, empty or reversed trim
            // exports the clip from zero to the asset's duration.
            final boolean trimmed = trimEdit != null
                    && trimEdit.getTrimEnd().compareTo(trimEdit.getTrimStart()) > 0;
            trimStart = trimmed ? trimEdit.getTrimStart() : AVTime.Companion.zero();
            trimEnd = trimmed ? trimEdit.getTrimEnd() : asset.getDuration();
            outputStart = timeline.fromSourceTimeToTargetTime(trimStart);
            outputEnd = timeline.fromSourceTimeToTargetTime(trimEnd);
            // In an export after a split, no frame is due before the split point, so earlier
            // output is skipped.
            nextOutputTime = options.startTimeForFileSplit != null
                    ? outputStart.plus(options.startTimeForFileSplit) : outputStart;
            // The outro spans the last OUTRO_DURATION of the output, clamped at zero. A 10 s
            // output gives 8 s to 10 s, and a 1.5 s output gives 0 s to 1.5 s. The result is
            // stored in options, which VideoTranscodingSurface receives below.
            final AVTime outputDuration = outputEnd.minus(outputStart);
            options.outroAnimationInformation = new OutroAnimationInformation(
                    AVTime.Companion.max(AVTime.Companion.zero(), outputDuration.minus(OUTRO_DURATION)),
                    outputDuration);

            outputWidth = (int) outputDimensions.x();
            outputHeight = (int) outputDimensions.y();
            // The output uses the same recommended bitrate as getEstimatedOutputSizeBytes and the
            // source's frame rate.
            final MediaFormat outputFormat =
                    MediaFormat.createVideoFormat(OUTPUT_MIME_TYPE, outputWidth, outputHeight);
            // Flexible YUV 4:2:0 lets writeYuv fill the encoder's input through an Image with
            // per-plane strides.
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE,
                    ExportView.getRecommendedBitrate(outputWidth, outputHeight, false));
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_I_FRAME_INTERVAL);
            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME_TYPE);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            // The decoder is asked for flexible YUV 4:2:0 as well, so frameBitmap can read its
            // output by plane.
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            // Constructing the muxer creates the output file, so every later failure path has to
            // delete it.
            muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat audioFormat = null;
            // Audio is included only when hasAudio is set and the clip has an audio track. The
            // wrapper is told at creation whether an audio track will be added.
            if (options.hasAudio) {
                audioExtractor = loader.getRyloMediaExtractor();
                final int audioTrack = findTrack(audioExtractor.getMediaExtractor(), "audio/");
                if (audioTrack >= 0) {
                    audioExtractor.getMediaExtractor().selectTrack(audioTrack);
                    audioFormat = audioExtractor.getMediaExtractor().getTrackFormat(audioTrack);
                }
            }
            muxerWrapper = new MuxerWrapper(muxer, audioFormat != null);
            if (audioFormat != null) {
                muxerWrapper.addAudioTrack(audioFormat);
            }

            // An offscreen surface the size of the output is made current on this thread, and all
            // later GL calls run on this same thread.
            glContext = new GLContext(GLContext.FLAG_RECORDABLE);
            glSurface = new GLSurface(glContext, outputWidth, outputHeight);
            glSurface.makeCurrent();
            // Receives each decoded frame at source resolution before it is rendered.
            sourceTexture = new GLTexture(GLTexture.TEXTURE_TYPE_2D, width, height);
            // Built last, once the GL surface is current and the options hold the outro times.
            transcodingSurface = new VideoTranscodingSurface(context, glSurface,
                    loader.getMotionTrack(), frontTimeline, backTimeline, outputDimensions, options);
        }

        /**
         * Returns the index of the first track whose MIME type starts with the prefix, or -1.
         * Tracks without a MIME type are skipped.
         */
        private int findTrack(MediaExtractor extractor, String mimePrefix) {
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(mimePrefix)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Each pass queues at most one sample, takes at most one decoded frame, then drains all
         * ready encoder output. Draining every pass frees encoder buffers, so queueEncoderInput
         * can find input slots. The loop ends at encoder end of stream or on cancel.
         */
        private void exportVideo() {
            while (!encoderDone && !canceled) {
                if (!inputDone) {
                    feedDecoder();
                }
                if (!decoderDone) {
                    drainDecoder();
                }
                drainEncoder();
            }
        }

        private void feedDecoder() {
            // No free input buffer within the timeout just means trying again on the next pass.
            final int index = decoder.dequeueInputBuffer(BUFFER_DEQUEUE_TIMEOUT);
            if (index < 0) {
                return;
            }
            final MediaExtractor extractor = videoExtractor.getMediaExtractor();
            final int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
            final long sampleTimeUs = extractor.getSampleTime();
            // Input ends when the track runs out (size < 0), once a split is flagged, or at the
            // first sample at or after trimEnd. With trimEnd at 5 s, a sample at exactly 5.0 s
            // ends it. Samples before trimStart are still decoded and are dropped in renderFrame.
            if (size < 0 || needsToSplit
                    || AVTime.Companion.initWithMicros(sampleTimeUs, 1_000_000L).compareTo(trimEnd) >= 0) {
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
            } else {
                // The extractor advances only after its sample is queued, so a failed dequeue
                // never skips a sample.
                decoder.queueInputBuffer(index, 0, size, sampleTimeUs, 0);
                extractor.advance();
            }
        }

        private void drainDecoder() {
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            final int index = decoder.dequeueOutputBuffer(info, BUFFER_DEQUEUE_TIMEOUT);
            if (index < 0) {
                return;
            }
            // Empty buffers, such as a bare end-of-stream marker, are released without rendering.
            if (info.size > 0) {
                // An index is read either as an Image or as a buffer: asking for one voids the other.
                final Image image = decoder.getOutputImage(index);
                // frameBitmap copies the pixels into a new bitmap, so the codec buffer can be
                // returned before the slower render.
                final Bitmap frame = frameBitmap(image,
                        image == null ? decoder.getOutputBuffer(index) : null, info, width, height);
                decoder.releaseOutputBuffer(index, false);
                renderFrame(frame, AVTime.Companion.initWithMicros(info.presentationTimeUs, 1_000_000L));
                frame.recycle();
            } else {
                decoder.releaseOutputBuffer(index, false);
            }
            // Decoder end of stream becomes encoder end of stream, stamped with the next due
            // output time.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                decoderDone = true;
                queueEncoderInput(null, nextOutputTime);
            }
        }

        /**
         * A frame outside the trim or cut from the timeline is dropped. In a sped-up section the
         * frames between two output frames are blended into the next one when motion blur is on
         * there, and dropped otherwise.
         */
        private void renderFrame(Bitmap frame, AVTime sourceTime) {
            // Frames outside the trim or outside every timeline segment never reach the GL
            // surface.
            if (sourceTime.compareTo(trimStart) < 0 || sourceTime.compareTo(trimEnd) >= 0
                    || !isInTimeline(sourceTime)) {
                return;
            }
            final AVTime targetTime = timeline.fromSourceTimeToTargetTime(sourceTime);
            final AVTime presentationTime = targetTime.minus(outputStart);
            // Motion blur is looked up by the source time converted to the timeline's own
            // timeScale.
            final boolean motionBlur = timeline.doesSegmentStartHaveMotionBlur(
                    AVTime.init(sourceTime.valueForTimeScale(timeline.timeScale), timeline.timeScale));
            // Made current again before the texture upload, since GL state belongs to the current
            // surface on this thread.
            glSurface.makeCurrent();
            sourceTexture.loadFromBitmap(frame);
            // At 30 fps with nextOutputTime at 0.0667 s, a frame landing at 0.040 s is not yet
            // due. It is only accumulated when blur is on, and otherwise dropped.
            if (targetTime.compareTo(nextOutputTime) < 0) {
                if (motionBlur) {
                    transcodingSurface.accumulate(sourceTexture, sourceTime, presentationTime);
                }
                return;
            }
            if (motionBlur) {
                transcodingSurface.accumulate(sourceTexture, sourceTime, presentationTime);
                transcodingSurface.flushAccumulator(presentationTime);
            } else {
                transcodingSurface.render(sourceTexture, sourceTime, presentationTime);
            }
            // The next slot is counted from this frame's own time rather than the previous slot. A
            // frame at 0.070 s gives a next slot of 0.1033 s, so a gap in the source does not
            // cause a burst of frames.
            nextOutputTime = targetTime.plus(frameInterval);
            // The rendered frame is read back from the GL framebuffer, converted to YUV by
            // queueEncoderInput, then freed.
            final Bitmap rendered = glSurface.getFrameBuffer().getBitmap();
            queueEncoderInput(rendered, targetTime);
            rendered.recycle();
            // Progress is in milliseconds of output, counted from outputStart, against the whole
            // output duration.
            callback.onExportProgress(presentationTime.millis(), outputEnd.minus(outputStart).millis());
        }

        private boolean isInTimeline(AVTime sourceTime) {
            // Segments are in timeline ticks, and each covers the half-open range [sourceStart,
            // sourceStart + sourceDuration).
            final long ticks = sourceTime.valueForTimeScale(timeline.timeScale);
            for (PlayerTimeline.Segment segment : timeline.segments) {
                if (ticks >= segment.sourceStart && ticks < segment.sourceStart + segment.sourceDuration) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A null frame ends the stream. Output times in a file after a split start again at 0.
         */
        private void queueEncoderInput(@Nullable Bitmap frame, AVTime targetTime) {
            // Keeps waiting for an encoder input slot and drains encoder output meanwhile so the
            // encoder can free one. On cancel it gives up, and the frame or end-of-stream marker
            // is not queued.
            int index;
            do {
                index = encoder.dequeueInputBuffer(BUFFER_DEQUEUE_TIMEOUT);
                if (index < 0) {
                    drainEncoder();
                }
            } while (index < 0 && !canceled);
            if (index < 0) {
                return;
            }
            // Times restart at each file's start. With a split at 600 s, a frame at output time
            // 600.5 s is stamped 500,000 µs. Anything before the file start is clamped to 0.
            final AVTime fileStart = options.startTimeForFileSplit != null
                    ? outputStart.plus(options.startTimeForFileSplit) : outputStart;
            final long presentationTimeUs = Math.max(0, targetTime.minus(fileStart).micros());
            // A null frame queues an empty end-of-stream buffer.
            if (frame == null) {
                encoder.queueInputBuffer(index, 0, 0, presentationTimeUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            // The encoder's Image is used when it offers one, and otherwise its raw input buffer
            // in I420 layout.
            final Image image = encoder.getInputImage(index);
            final int size = writeYuv(frame, image, image == null ? encoder.getInputBuffer(index) : null);
            encoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
            // Kept relative to outputStart, not the file start, so it can be reported on a split
            // as the next file's start time.
            lastOutputTime = targetTime.minus(outputStart);
        }

        /**
         * Loops until no output is ready. A format change registers the video track with the muxer
         * wrapper, and MediaCodec reports it before the first encoded buffer.
         */
        private void drainEncoder() {
            while (true) {
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                final int index = encoder.dequeueOutputBuffer(info, BUFFER_DEQUEUE_TIMEOUT);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxerWrapper.addVideoTrack(encoder.getOutputFormat());
                } else if (index >= 0) {
                    // Codec-config buffers hold setup data that MediaCodec also puts in the output
                    // format, so they are not written as samples.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size > 0) {
                        final ByteBuffer buffer = encoder.getOutputBuffer(index);
                        // Position and limit restrict the buffer to the valid encoded bytes.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxerWrapper.addVideoBuffer(buffer, info);
                        // Once this file's video bytes pass 4,000,000,000, needsToSplit makes
                        // feedDecoder end input on its next call. Frames already in the codecs
                        // still go into this file.
                        bytesWritten += info.size;
                        if (bytesWritten > MAX_OUTPUT_FILE_BYTES && !needsToSplit) {
                            needsToSplit = true;
                        }
                    }
                    // The buffer is returned before the end-of-stream check so none is left held
                    // when the loop stops.
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderDone = true;
                        return;
                    }
                } else {
                    // Any other negative index, such as no output within the timeout, returns
                    // control to exportVideo.
                    return;
                }
            }
        }

        /**
         * Audio is copied as it is, at its place on the edited timeline; samples cut from the
         * timeline, outside the trim, or crowded together in a sped-up section are left out.
         */
        private void exportAudio() {
            // Skipped when there is no audio track, or when audio was not requested or the export
            // was canceled.
            if (audioExtractor == null || canceled) {
                return;
            }
            final MediaExtractor extractor = audioExtractor.getMediaExtractor();
            final AVTime fileStart = options.startTimeForFileSplit != null
                    ? outputStart.plus(options.startTimeForFileSplit) : outputStart;
            // Audio stops at the last video frame's time, so it never runs past the video. With no
            // frames sent, fileEnd equals fileStart.
            final AVTime fileEnd = lastOutputTime == null ? fileStart : outputStart.plus(lastOutputTime);
            // One 64 KiB buffer is reused for every sample, and it is cleared after each write.
            final ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
            // Keeps audio times strictly increasing. In a sped-up section several source samples
            // map to the same or earlier output microsecond, and every one after the first is
            // skipped.
            long lastPresentationTimeUs = -1;
            // Stops at the end of the track, where readSampleData returns -1, or on cancel.
            for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0 && !canceled;
                    extractor.advance()) {
                final AVTime sourceTime =
                        AVTime.Companion.initWithMicros(extractor.getSampleTime(), 1_000_000L);
                if (sourceTime.compareTo(trimStart) < 0 || sourceTime.compareTo(trimEnd) >= 0
                        || !isInTimeline(sourceTime)) {
                    continue;
                }
                final AVTime targetTime = timeline.fromSourceTimeToTargetTime(sourceTime);
                // The range is inclusive at both ends: [fileStart, fileEnd].
                if (targetTime.compareTo(fileStart) < 0 || targetTime.compareTo(fileEnd) > 0) {
                    continue;
                }
                final long presentationTimeUs = targetTime.minus(fileStart).micros();
                if (presentationTimeUs <= lastPresentationTimeUs) {
                    continue;
                }
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // The sample is written from offset 0 at its size, with the extractor's own sample
                // flags.
                info.set(0, size, presentationTimeUs, extractor.getSampleFlags());
                buffer.position(0);
                buffer.limit(size);
                muxerWrapper.addAudioBuffer(buffer, info);
                buffer.clear();
                lastPresentationTimeUs = presentationTimeUs;
            }
        }

        /**
         * Every field is null-checked because prepare may fail partway. GL objects that depend on
         * the context are released before the context itself.
         */
        private void release() {
            if (transcodingSurface != null) {
                transcodingSurface.release();
            }
            if (sourceTexture != null) {
                sourceTexture.release();
            }
            if (glSurface != null) {
                glSurface.release();
            }
            if (glContext != null) {
                glContext.release();
            }
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            // A wrapper failure on release is logged rather than thrown, so the extractors below
            // are still released. The muxer is released directly only when the wrapper was never
            // built.
            if (muxerWrapper != null) {
                try {
                    muxerWrapper.release();
                } catch (IllegalStateException e) {
                    logger.e("muxer release", e);
                }
            } else if (muxer != null) {
                muxer.release();
            }
            // Each extractor is released together with its data source.
            if (videoExtractor != null) {
                videoExtractor.release();
                videoExtractor.safelyReleaseDataSource();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
                audioExtractor.safelyReleaseDataSource();
            }
        }
    }

    /**
     * A decoded YUV 4:2:0 frame as a bitmap: from the codec's Image, or, where the codec gives
     * none, from its buffer in planar (I420) layout.
     */
    private static Bitmap frameBitmap(@Nullable Image image, ByteBuffer buffer,
            MediaCodec.BufferInfo info, int width, int height) {
        // One ARGB value per pixel. Each chroma sample covers a 2×2 block through the y/2 and x/2
        // indexes.
        final int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int luma;
                final int u;
                final int v;
                if (image != null) {
                    final Image.Plane[] planes = image.getPlanes();
                    // Absolute get does not move the buffer position. & 0xFF turns the signed byte
                    // into 0 to 255.
                    luma = planes[0].getBuffer().get(y * planes[0].getRowStride() + x * planes[0].getPixelStride()) & 0xFF;
                    u = planes[1].getBuffer().get((y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride()) & 0xFF;
                    v = planes[2].getBuffer().get((y / 2) * planes[2].getRowStride() + (x / 2) * planes[2].getPixelStride()) & 0xFF;
                } else {
                    // In I420, U starts after the width × height luma plane and V a quarter plane
                    // later. For 1920×1080 that puts U at byte 2,073,600 and V at byte 2,592,000,
                    // each offset by info.offset.
                    luma = buffer.get(info.offset + y * width + x) & 0xFF;
                    u = buffer.get(info.offset + width * height + (y / 2) * (width / 2) + x / 2) & 0xFF;
                    v = buffer.get(info.offset + width * height * 5 / 4 + (y / 2) * (width / 2) + x / 2) & 0xFF;
                }
                argb[y * width + x] = yuvToArgb(luma, u, v);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * BT.601 limited range.
     */
    private static int yuvToArgb(int luma, int u, int v) {
        // Luma 16 with U = V = 128 gives c = 0 and opaque black. Luma 235 gives c ≈ 254.9, rounded
        // to 255, which is white.
        final double c = 1.164 * (luma - 16);
        final int r = clamp(c + 1.596 * (v - 128));
        final int g = clamp(c - 0.392 * (u - 128) - 0.813 * (v - 128));
        final int b = clamp(c + 2.017 * (u - 128));
        // Alpha is always opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(double value) {
        // Rounds to the nearest integer, then clamps to the byte range 0 to 255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Writes the frame read back from GL (bottom row first, so it is flipped here) as YUV 4:2:0
     * into the codec's Image, or, where the codec gives none, into its buffer in planar (I420)
     * layout. Returns the bytes written.
     */
    private static int writeYuv(Bitmap frame, @Nullable Image image, ByteBuffer buffer) {
        // Luma is written for every pixel. Chroma is taken from the top-left pixel of each 2×2
        // block, without averaging. White (255, 255, 255) gives luma 235 and U = V = 128.
        final int width = frame.getWidth();
        final int height = frame.getHeight();
        final int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        final Image.Plane[] planes = image != null ? image.getPlanes() : null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Output row y reads source row height − 1 − y, turning the bottom-first readback
                // upright.
                final int pixel = argb[(height - 1 - y) * width + x];
                final int r = (pixel >> 16) & 0xFF;
                final int g = (pixel >> 8) & 0xFF;
                final int b = pixel & 0xFF;
                final byte luma = (byte) clamp(16 + 0.257 * r + 0.504 * g + 0.098 * b);
                if (planes != null) {
                    planes[0].getBuffer().put(y * planes[0].getRowStride() + x * planes[0].getPixelStride(), luma);
                } else {
                    buffer.put(y * width + x, luma);
                }
                if (y % 2 == 0 && x % 2 == 0) {
                    final byte u = (byte) clamp(128 - 0.148 * r - 0.291 * g + 0.439 * b);
                    final byte v = (byte) clamp(128 + 0.439 * r - 0.368 * g - 0.071 * b);
                    if (planes != null) {
                        planes[1].getBuffer().put((y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride(), u);
                        planes[2].getBuffer().put((y / 2) * planes[2].getRowStride() + (x / 2) * planes[2].getPixelStride(), v);
                    } else {
                        buffer.put(width * height + (y / 2) * (width / 2) + x / 2, u);
                        buffer.put(width * height * 5 / 4 + (y / 2) * (width / 2) + x / 2, v);
                    }
                }
            }
        }
        // The full I420 size is returned even when the Image was written; 1920×1080 gives
        // 3,110,400 bytes.
        return width * height * 3 / 2;
    }

    /**
     * CANCELED_ERROR replaces any other result whenever canceled is set at the end of a video
     * export.
     */
    public enum ExportError {
        ENCODE_ERROR,
        CANCELED_ERROR,
        LIVE_PREVIEW_DISCONNECTED_ERROR
    }

    /**
     * Through MainThreadCallback, every call arrives on the main thread. Progress may arrive many
     * times, and each export then ends with exactly one of split, error or complete.
     */
    public interface MediaExporterCallback {
        void onExportNeedsToSplit(@NonNull AVTime lastFrameTimestamp,
                @NonNull String exportedFilePath);
        void onExportProgress(long current, long max);
        void onExportError(@NonNull ExportError error);
        void onExportComplete(@NonNull String exportedFilePath);
    }

    /**
     * What to export. Serializable, so it can travel to MediaExportService in an Intent.
     */
    public static class Options implements Serializable {
        /**
         * Read by the export code; trim and startTimeForFileSplit are private and reached only
         * from the enclosing exporter.
         */
        public final boolean threeSixty;
        public final boolean hasAudio;
        public final int frontbackMode;
        private final MediaEdits.TrimEdit trim;
        public final ColorAdjustments colorAdjustments;
        public final VideoExportDialog.OutroOptions outroOptions;
        public final int displayRotation;
        @Nullable private final LoggerExtraInfo loggerExtraInfo;
        /**
         * Where the outro plays in the output; set by the export once the output duration is
         * known.
         */
        public OutroAnimationInformation outroAnimationInformation;
        /**
         * After a split, the output time the next file starts at; null before any split.
         */
        @Nullable private AVTime startTimeForFileSplit;

        /**
         * startTimeForFileSplit starts as null, so a fresh Options exports from the start of the
         * output.
         */
        public Options(boolean threeSixty, boolean hasAudio, int frontbackMode,
                MediaEdits.TrimEdit trim, ColorAdjustments colorAdjustments,
                VideoExportDialog.OutroOptions outroOptions, int displayRotation,
                @Nullable LoggerExtraInfo loggerExtraInfo) {
            this.threeSixty = threeSixty;
            this.hasAudio = hasAudio;
            this.frontbackMode = frontbackMode;
            this.trim = trim;
            this.colorAdjustments = colorAdjustments;
            this.outroOptions = outroOptions;
            this.displayRotation = displayRotation;
            this.loggerExtraInfo = loggerExtraInfo;
        }

        /**
         * Takes a time relative to outputStart, such as the lastFrameTimestamp passed to
         * onExportNeedsToSplit. An export run with it set starts its file there, and setting null
         * goes back to a full export.
         */
        public void setNewStartTimeForFileSplit(AVTime startTime) {
            startTimeForFileSplit = startTime;
        }
    }

    /**
     * Times are measured from the start of the output: a 10 s output holds 8 s and 10 s.
     */
    public static class OutroAnimationInformation implements Serializable {
        public final AVTime outroStartTime;
        public final AVTime outroEndTime;

        public OutroAnimationInformation(AVTime outroStartTime, AVTime outroEndTime) {
            this.outroStartTime = outroStartTime;
            this.outroEndTime = outroEndTime;
        }
    }

    /**
     * Edit details reported with the export analytics event.
     */
    public static class LoggerExtraInfo implements Serializable {
        private final MediaEdits.CropEdit crop;
        private final boolean horizonLevelOn;
        private final boolean stabilized;
        private final int keyframeCount;
        private final boolean hasTinyPlanet;
        private final int frontbackMode;
        private final boolean levelAngleChanged;
        private final Analytics.MediaSource source;
        private final Analytics.MediaType mediaType;
        private final long durationMillis;

        /**
         * Java serialization needs every field's type to be Serializable too, or writing the
         * enclosing Options fails.
         */
        public LoggerExtraInfo(MediaEdits.CropEdit crop, boolean horizonLevelOn, boolean stabilized,
                int keyframeCount, boolean hasTinyPlanet, int frontbackMode,
                boolean levelAngleChanged, Analytics.MediaSource source,
                Analytics.MediaType mediaType, long durationMillis) {
            this.crop = crop;
            this.horizonLevelOn = horizonLevelOn;
            this.stabilized = stabilized;
            this.keyframeCount = keyframeCount;
            this.hasTinyPlanet = hasTinyPlanet;
            this.frontbackMode = frontbackMode;
            this.levelAngleChanged = levelAngleChanged;
            this.source = source;
            this.mediaType = mediaType;
            this.durationMillis = durationMillis;
        }
    }
}
