package com.obtenor.selene.ui.editor.timeline

import com.obtenor.selene.core.CameraRenderer

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

// Bound, mutable reference to the view's cellCameraRenderer property.
internal class CellCameraRendererReference(private val timelineView: TimelineView) : MutablePropertyReference0(timelineView) {
    override fun get(): CameraRenderer? {
        return timelineView.cellCameraRenderer
    }

    override fun set(value: Any?) {
        // Unchecked cast: null or a value of another type throws.
        timelineView.cellCameraRenderer = value as CameraRenderer
    }

    override val name: String
        get() = "cellCameraRenderer"

    override fun getOwner(): KDeclarationContainer = TimelineView::class

    /**
     * JVM getter signature that identifies this property to reflection.
     */
    override fun getSignature(): String = "getCellCameraRenderer()Lcom/obtenor/selene/core/CameraRenderer;"
}
