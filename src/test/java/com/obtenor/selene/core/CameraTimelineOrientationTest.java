/*
 * Checks that a camera timeline interpolates the view between two keyframes and holds the last
 * keyframe's orientation past it.
 */
package com.obtenor.selene.core;

import static org.junit.Assert.assertEquals;

import com.obtenor.androidcommons.util.AVTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTimelineOrientationTest {

    @Test
    public void orientationBetweenTwoKeyframesIsInterpolated() {
        CameraTimelineController controller = new CameraTimelineController();
        CameraTimeline timeline = controller.getTimeline();
        // Keyframes go in out of time order, 3 s first and then 1 s; the count and results below
        // show the timeline orders them by time.
        timeline.addKeyframe(Quaternion.RotY(Math.PI / 2), AVTime.init(3, 1), CameraKeyframe.TYPE_WAYPOINT, 1.0);
        timeline.addKeyframe(Quaternion.RotY(0), AVTime.init(1, 1), CameraKeyframe.TYPE_WAYPOINT, 1.0);

        assertEquals(2, timeline.getPointKeyframeCount());
        // A quarter of the way from 1 s to 3 s: a quarter of the 90 degree turn.
        Vector3D forward = timeline.orientationForTime(AVTime.init(1500, 1000)).mul(Vector3D.UNIT_Z);
        // atan2(x, z) of the rotated forward axis is the yaw; (1.5 − 1) / (3 − 1) = 0.25 of π/2
        // gives π/8.
        assertEquals(Math.PI / 8, Math.atan2(forward.getX(), forward.getZ()), 1e-9);
        // Past the last keyframe the view holds it.
        forward = timeline.orientationForTime(AVTime.init(5, 1)).mul(Vector3D.UNIT_Z);
        assertEquals(Math.PI / 2, Math.atan2(forward.getX(), forward.getZ()), 1e-9);
        controller.release();
    }
}
