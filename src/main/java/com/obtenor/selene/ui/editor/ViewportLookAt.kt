/*
 * A callable that points the camera timeline controller at the stored Vector3D each time it is
 * invoked.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.Vector3D

internal class ViewportLookAt(private val targetController: CameraTimelineController, private val vector3D: Vector3D) : () -> Unit{
    override fun invoke() {
            targetController.lookAt(vector3D)
    }
}
