package com.obtenor.selene.ui.editor.timeline

import com.obtenor.selene.core.GLContext

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

// Bound, mutable reference to the view's glContext property.
internal class GlContextReference(private val timelineView: TimelineView) : MutablePropertyReference0(timelineView) {
    override fun get(): GLContext? {
        return timelineView.glContext
    }

    override fun set(value: Any?) {
        // Unchecked cast: null or a value of another type throws.
        timelineView.glContext = value as GLContext
    }

    override val name: String
        get() = "glContext"

    override fun getOwner(): KDeclarationContainer = TimelineView::class

    /**
     * JVM getter signature that identifies this property to reflection.
     */
    override fun getSignature(): String = "getGlContext()Lcom/obtenor/selene/core/GLContext;"
}
