/*
 * Dagger module supplying SavedLibraryPresenter, built from the Context bound under the name
 * "appContext".
 */
package com.obtenor.selene.ui.library.saved.di

import android.content.Context

import com.obtenor.selene.ui.library.saved.SavedLibraryPresenter

import dagger.Module
import dagger.Provides

import javax.inject.Named

@Module
class SavedLibraryModule {

    /**
     * Carries no scope annotation, so each injection creates a new presenter.
     */
    @Provides
    fun providesSavedLibraryPresenter(@Named("appContext") appContext: Context): SavedLibraryPresenter
            = SavedLibraryPresenter(appContext)
}
