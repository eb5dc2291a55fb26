/*
 * Dagger subcomponent in the editor scope that builds its bindings from PhotoEditorModule and
 * injects them into PhotoEditorActivity.
 */
package com.obtenor.selene.ui.editor.photo.di

import com.obtenor.selene.ui.editor.di.EditorScope
import com.obtenor.selene.ui.editor.photo.PhotoEditorActivity
import dagger.Subcomponent

@EditorScope
@Subcomponent(modules = [(PhotoEditorModule::class)])
interface PhotoEditorComponent {
  fun inject(photoEditorActivity: PhotoEditorActivity)
}
