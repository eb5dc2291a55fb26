/*
 * Declares the Dagger subcomponent that injects the presenter into OnRyloLibraryFragment, using
 * OnRyloLibraryModule's bindings.
 */
package com.obtenor.selene.ui.library.onrylo.di

import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryFragment
import dagger.Subcomponent

@OnRyloLibraryScope
@Subcomponent(modules = [OnRyloLibraryModule::class])
interface OnRyloLibraryComponent {
    fun inject(onRyloLibraryFragment: OnRyloLibraryFragment)
}
