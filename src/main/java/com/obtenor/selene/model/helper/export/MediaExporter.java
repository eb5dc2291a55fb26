package com.obtenor.selene.model.helper.export;

import android.content.Context;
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
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.core.Vector2D;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetLoader;
import com.obtenor.selene.model.mediaedits.MediaEdits;
import com.obtenor.selene.ui.editor.video.VideoExportDialog;
import com.obtenor.selene.util.Analytics;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
     * There is no encoder pipeline yet, so every export ends in ENCODE_ERROR. The error is posted
     * to the main thread, as an export running on its own thread would report it.
     */
    public void exportMedia(Context context, PlayerTimeline timeline,
            final MediaExporterCallback callback) {
        logger.e("no encoder to export " + asset.getUuidString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onExportError(ExportError.ENCODE_ERROR);
            }
        });
    }

    /**
     * Nothing is ever running to cancel, since exportMedia ends at once.
     */
    public void cancelExport() {
        logger.i("cancelExport");
    }

    /**
     * Video at the bitrate the engine recommends for the size, plus AAC audio, over the duration.
     * For example, 10 Mbps of video and audio over 8 s gives 10,128,000 B.
     */
    public static long getEstimatedOutputSizeBytes(AVTime duration, int width, int height,
            boolean hasAudio) {
        final long bitsPerSecond = ExportView.getRecommendedBitrate(width, height, false)
                + (hasAudio ? AUDIO_BITRATE : 0);
        return (long) (bitsPerSecond * duration.seconds() / 8);
    }

    /**
     * A new path in the camera roll named by type and local time, for example
     * DCIM/Selene/VID_20240131_235959_123.mp4. The folder is created if missing; the file is not.
     */
    public static String getFilename(Asset.MediaType type) {
        final File folder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Selene");
        if (!folder.mkdirs() && !folder.isDirectory()) {
            logger.e("Couldn't create " + folder);
        }
        final String timestamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        final String name = type == Asset.MediaType.PHOTO
                ? "IMG_" + timestamp + ".jpg"
                : "VID_" + timestamp + ".mp4";
        return new File(folder, name).getPath();
    }

    public enum ExportError {
        ENCODE_ERROR,
        CANCELED_ERROR,
        LIVE_PREVIEW_DISCONNECTED_ERROR
    }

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

        public void setNewStartTimeForFileSplit(AVTime startTime) {
            startTimeForFileSplit = startTime;
        }
    }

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
