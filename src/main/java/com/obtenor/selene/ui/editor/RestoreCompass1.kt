/*
 * Deferred action that points the stored CameraTimelineController at newDirection multiplied by
 * the inverse of the stored orientation; the product is computed when the action is invoked.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.Quaternion
import com.obtenor.selene.core.Vector3D

internal class RestoreCompass1(private val lastControllerPressed: CameraTimelineController,
                               private val orientation: Quaternion,
                               private val newDirection: Vector3D) : Function0<Unit> {
    override operator fun invoke() {
        lastControllerPressed.lookAt(orientation.inverse().mul(newDirection))
    }
}
