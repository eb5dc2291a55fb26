/*
 * Dagger subcomponent, scoped to SavedLibraryScope, that injects SavedLibraryModule's bindings
 * into a SavedLibraryFragment.
 */
package com.obtenor.selene.ui.library.saved.di

import com.obtenor.selene.ui.library.saved.SavedLibraryFragment

import dagger.Subcomponent

@SavedLibraryScope
@Subcomponent(modules = arrayOf(SavedLibraryModule::class))
interface SavedLibraryComponent {
    fun inject(savedLibraryFragment: SavedLibraryFragment)
}
