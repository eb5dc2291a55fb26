/*
 * Builds a keyframe from the pressed controller's current camera and records it at the snapshot
 * time, then resets a stabilized camera, notifies the view and persists the edits.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.selene.core.Animation
import com.obtenor.selene.core.CameraTimeline
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.Quaternion
import com.obtenor.selene.core.Vector3D

private class AddOrRemoveKeyframeAction(
        private val presenter: VideoEditorPresenter,
        private val lastControllerPressed: CameraTimelineController,
        private val timeSnapshot: AVTime) : Function0<Unit> {

    override fun invoke() {
        val camera = lastControllerPressed.camera
        val orientation = camera.orientation
        val fov = lastControllerPressed.cameraFOV
        // Rotating the unit Z and Y axes by the orientation gives the camera's forward and up
        // directions.
        val looking = orientation.mul(Vector3D.UNIT_Z)
        val up = orientation.mul(Vector3D.UNIT_Y)
        var intent = looking
        // Up vector points downward: nudge the look direction toward the pole
        if (up.y <= 0) {
            intent = CameraTimeline.nudgeCameraToPole(up, looking)
        }

        val animation = Animation(0.15)

        animation.perform { lastControllerPressed.registerAnimation() }

        lastControllerPressed.timeline.addKeyframe(Quaternion.lookAt(intent),
                                                   timeSnapshot,
                                                   1,
                                                   fov)
        // The reset comes after addKeyframe, so the keyframe keeps the orientation read above
        // rather than the reset one.
        if (presenter.isStabilized) {
            lastControllerPressed.resetCamera()
        }

        // With no view attached the notification is skipped, but the edits are still persisted.
        presenter.view?.notifyLookHereKeyframeAdded()
        presenter.persistEdits()
    }
}
