/*
 * Provides the OnRyloLibraryPresenter, built from the context bound as "appContext". The provider
 * is unscoped, so each injection request builds a new presenter.
 */
package com.obtenor.selene.ui.library.onrylo.di

import android.content.Context
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryPresenter
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class OnRyloLibraryModule() {
    @Provides
    fun providesOnRyloLibraryPresenter(@Named("appContext") context: Context) = OnRyloLibraryPresenter(context)
}
