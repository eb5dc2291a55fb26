/*
 * Dagger subcomponent in EditorScope that builds its graph from VideoEditorModule and injects
 * dependencies into VideoEditorActivity.
 */
package com.obtenor.selene.ui.editor.video.di

import com.obtenor.selene.ui.editor.di.EditorScope
import com.obtenor.selene.ui.editor.video.VideoEditorActivity
import dagger.Subcomponent

@EditorScope
@Subcomponent(modules = [VideoEditorModule::class])
interface VideoEditorComponent {

    fun inject(videoEditorActivity: VideoEditorActivity)
}
