/*
 * Reads and writes an asset's edit file through native serialize and deserialize calls.
 * getAssetEditInfo finds the edits file, downloading it for non-local assets. It deserializes the
 * file into two camera timeline controllers and a bundle, then reports whether any keyframes
 * exist. Cleanup then releases the controllers, closes the file and deletes the downloaded copy.
 * The public serializeEdits overload breaks a PlayerTimeline into its three fields for the native
 * call. DeserializeBundle carries the extra values that deserialization fills in.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetStore;
import com.obtenor.selene.model.mediaedits.EditsHandler;
import com.obtenor.selene.util.UUIDUtils;

import java.io.File;
import java.util.Objects;

public class Project {

    /**
     * Result of getAssetEditInfo; both flags are false when no edits file is found or it fails to
     * deserialize.
     */
    public static class AssetEditInfo {
        public boolean hasPoints;
        public boolean hasEdits;

        public AssetEditInfo(boolean hasPoints, boolean hasEdits) {
            this.hasPoints = hasPoints;
            this.hasEdits = hasEdits;
        }
    }

    public static AssetEditInfo getAssetEditInfo(Asset asset)
    {
        String path;
        // Non-local assets have their edits file fetched synchronously to a path; local assets use
        // a path derived from the asset UUID.
        if (!AssetStore.isAssetLocal(asset)) {
            path = EditsHandler.Companion.maybeGetEditsFileSynchronouslyFromRylo(asset);
        } else {
            path = AssetStore.localEditsPathForUUID(asset.getUuid());
        }

        // Returns before any file is opened, so the cleanup in the finally block is never reached.
        if (path == null) {
            return new AssetEditInfo(false, false);
        }

        // Opened in read mode "r".
        FileDataSource file = new FileDataSource(path, "r");

        // The controllers are filled by deserializeEdits, and the finally block releases them and
        // closes the file on every path, including exceptions.
        CameraTimelineController[] controllers = new CameraTimelineController[2];
        // Two controllers are filled, and hasPoints checks both of them.
        controllers[0] = new CameraTimelineController();
        controllers[1] = new CameraTimelineController();

        try {
            ColorAdjustments adjustments = new ColorAdjustments();
            // The bundle's end time starts at the asset duration and its start time at zero until
            // deserialization fills it in.
            DeserializeBundle deserialized = new DeserializeBundle(asset.getDuration());
            if (deserializeEdits(file, UUIDUtils.asBytes(asset.getUuid()), controllers, asset.getDuration(), adjustments, deserialized)) {
                boolean hasPoints = (controllers[0].getTimeline().getKeyframeCount() > 0) || (controllers[1].getTimeline().getKeyframeCount() > 0);
                // The file is checked before the finally block runs, so a downloaded copy still
                // exists at this point.
                boolean hasEdits = new File(path).exists();
                return new AssetEditInfo(hasPoints, hasEdits);
            }
            return new AssetEditInfo(false, false);
        } finally {
            for (CameraTimelineController c: controllers) {
                c.release();
            }
            file.close();
            // Only downloaded copies are deleted; a local edits file is kept.
            if (!AssetStore.isAssetLocal(asset)) {
                new File(path).delete();
            }
        }
    }

    private static native boolean serializeEdits(DataSource file, byte[] uuid, CameraTimelineController[] timelineControllers, long playerTimelineTimescale, PlayerTimeline.Segment[] playerTimelineSegments, boolean[] playerTimelineMotionBlur, ColorAdjustments colorAdjustments, AVTime sourceDuration, AVTime offset, AVTime duration, int[] selectedRoomIndexes, int aspectRatio);
    public native static boolean deserializeEdits(FileDataSource file, byte[] uuid, CameraTimelineController[] timelineControllers, AVTime sourceDuration, ColorAdjustments outColorAdjustments, DeserializeBundle outDeserializeBundle);

    /**
     * Breaks the timeline into the time scale, segments and motion blur arrays that the native
     * call takes.
     */
    public static boolean serializeEdits(DataSource file, byte[] uuid, CameraTimelineController[] timelineControllers, PlayerTimeline playerTimeline, ColorAdjustments colorAdjustments, AVTime sourceDuration, AVTime offset, AVTime duration, int[] selectedRoomIndexes, int aspectRatio) {
        return serializeEdits(file, uuid, timelineControllers, playerTimeline.timeScale, playerTimeline.segments, playerTimeline.motionBlur, colorAdjustments, sourceDuration, offset, duration, selectedRoomIndexes, aspectRatio);
    }

    // Filled in by the native deserializeEdits call.
    public static class DeserializeBundle {
        /**
         * Not set by the constructor, and left out of equals and hashCode.
         */
        public PlayerTimeline playerTimeline;
        public AVTime startTime;
        public AVTime endTime;
        public int aspectRatioWidth;
        public int aspectRatioHeight;
        public int frontbackMode;

        /**
         * Aspect width and height both start at 0, so toString before filling prints 0.0/0.0,
         * which is NaN.
         */
        public DeserializeBundle(AVTime endTime) {
            this.startTime = AVTime.Companion.zero();
            this.endTime = endTime;
            this.aspectRatioWidth = 0;
            this.aspectRatioHeight = 0;
            this.frontbackMode = 0;
        }

        @Override
        public String toString() {
            return "startTime: " + startTime + " end time: " + endTime + " aspectRatio: " + (double)(aspectRatioWidth)/(double)(aspectRatioHeight) + " frontbackmode: " + frontbackMode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DeserializeBundle)) return false;
            DeserializeBundle that = (DeserializeBundle)o;
            return aspectRatioWidth == that.aspectRatioWidth &&
                    aspectRatioHeight == that.aspectRatioHeight &&
                    frontbackMode == that.frontbackMode &&
                    Objects.equals(startTime, that.startTime) &&
                    Objects.equals(endTime, that.endTime);
        }

        @Override
        public int hashCode() {
            return Objects.hash(startTime, endTime, aspectRatioWidth, aspectRatioHeight, frontbackMode);
        }
    }
}
