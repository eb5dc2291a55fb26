// Stand-in for the native engine (libselene): the edits file of Project, written to and read back
// from the DataSource: clip uuid, each controller's timeline (settings and keyframes), player
// timeline, colour adjustments, trim, the int pair and the int the caller hands over.
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.CameraKeyframe;
import com.obtenor.selene.core.CameraTimelineController;
import com.obtenor.selene.core.ColorAdjustments;
import com.obtenor.selene.core.DataSource;
import com.obtenor.selene.core.FileDataSource;
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.core.Project;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.Project", isInAndroidSdk = false)
public class ShadowProject {
    private static final int MAGIC = 0x534c4e45;

    @Implementation
    protected static boolean serializeEdits(DataSource file, byte[] uuid, CameraTimelineController[] timelineControllers, long playerTimelineTimescale, PlayerTimeline.Segment[] playerTimelineSegments, boolean[] playerTimelineMotionBlur, ColorAdjustments colorAdjustments, AVTime sourceDuration, AVTime offset, AVTime duration, int[] selectedRoomIndexes, int aspectRatio) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(MAGIC);
            out.write(uuid);
            out.writeInt(timelineControllers.length);
            for (CameraTimelineController controller : timelineControllers) {
                ShadowCameraTimeline t = ShadowCameraTimeline.of(controller.getTimeline());
                for (double d : new double[] {t.rollAngle, t.offset[0], t.offset[1], t.offset[2], t.fov}) {
                    out.writeDouble(d);
                }
                out.writeBoolean(t.stabilizationDisabled);
                out.writeBoolean(t.levelRoll);
                out.writeInt(t.keyframes.size());
                for (CameraKeyframe keyframe : t.keyframes) {
                    byte[] k = keyframe.serialize();
                    out.writeInt(k.length);
                    out.write(k);
                }
            }
            out.writeLong(playerTimelineTimescale);
            out.writeInt(playerTimelineSegments.length);
            for (int i = 0; i < playerTimelineSegments.length; i++) {
                out.writeLong(playerTimelineSegments[i].sourceStart);
                out.writeLong(playerTimelineSegments[i].sourceDuration);
                out.writeLong(playerTimelineSegments[i].targetEnd);
                out.writeBoolean(playerTimelineMotionBlur[i]);
            }
            ColorAdjustments c = colorAdjustments;
            for (float f : new float[] {c.getBrightness(), c.getContrast(), c.getSaturation(), c.getHighlights(), c.getShadows(), c.getTemperature(), c.getSharpening()}) {
                out.writeFloat(f);
            }
            for (AVTime time : new AVTime[] {sourceDuration, offset, duration}) {
                out.writeLong(time.value());
                out.writeLong(time.timeScale());
            }
            out.writeInt(selectedRoomIndexes.length);
            for (int i : selectedRoomIndexes) {
                out.writeInt(i);
            }
            out.writeInt(aspectRatio);
            return file.write(0, bytes.toByteArray()) == bytes.size();
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean deserializeEdits(FileDataSource file, byte[] uuid, CameraTimelineController[] timelineControllers, AVTime sourceDuration, ColorAdjustments outColorAdjustments, Project.DeserializeBundle outDeserializeBundle) {
        try {
            byte[] data = new byte[(int) file.length()];
            if (data.length == 0 || file.read(0, data) != data.length) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte[] storedUuid = new byte[uuid.length];
            if (in.readInt() != MAGIC) {
                return false;
            }
            in.readFully(storedUuid);
            if (!Arrays.equals(uuid, storedUuid)) {
                return false;
            }
            int controllers = in.readInt();
            for (int n = 0; n < controllers; n++) {
                double[] d = new double[5];
                for (int i = 0; i < d.length; i++) {
                    d[i] = in.readDouble();
                }
                boolean[] b = {in.readBoolean(), in.readBoolean()};
                byte[][] keyframes = new byte[in.readInt()][];
                for (int i = 0; i < keyframes.length; i++) {
                    keyframes[i] = new byte[in.readInt()];
                    in.readFully(keyframes[i]);
                }
                if (n >= timelineControllers.length) {
                    continue;
                }
                com.obtenor.selene.core.CameraTimeline timeline = timelineControllers[n].getTimeline();
                ShadowCameraTimeline t = ShadowCameraTimeline.of(timeline);
                t.rollAngle = d[0];
                t.offset = new double[] {d[1], d[2], d[3]};
                t.fov = d[4];
                t.stabilizationDisabled = b[0];
                t.levelRoll = b[1];
                timeline.removeAllKeyframes();
                for (byte[] k : keyframes) {
                    timeline.addKeyframeWithBytes(k);
                }
            }
            long timeScale = in.readLong();
            PlayerTimeline.Segment[] segments = new PlayerTimeline.Segment[in.readInt()];
            boolean[] motionBlur = new boolean[segments.length];
            for (int i = 0; i < segments.length; i++) {
                segments[i] = new PlayerTimeline.Segment(in.readLong(), in.readLong(), in.readLong());
                motionBlur[i] = in.readBoolean();
            }
            ColorAdjustments c = outColorAdjustments;
            c.setBrightness(in.readFloat());
            c.setContrast(in.readFloat());
            c.setSaturation(in.readFloat());
            c.setHighlights(in.readFloat());
            c.setShadows(in.readFloat());
            c.setTemperature(in.readFloat());
            c.setSharpening(in.readFloat());
            in.readLong();
            in.readLong();
            outDeserializeBundle.playerTimeline = new PlayerTimeline(timeScale, segments, motionBlur);
            outDeserializeBundle.startTime = new AVTime(in.readLong(), in.readLong());
            outDeserializeBundle.endTime = new AVTime(in.readLong(), in.readLong());
            int[] pair = new int[in.readInt()];
            for (int i = 0; i < pair.length; i++) {
                pair[i] = in.readInt();
            }
            outDeserializeBundle.aspectRatioWidth = pair.length > 0 ? pair[0] : 0;
            outDeserializeBundle.aspectRatioHeight = pair.length > 1 ? pair[1] : 0;
            outDeserializeBundle.frontbackMode = in.readInt();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
