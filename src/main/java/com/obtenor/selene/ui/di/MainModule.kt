/*
 * Dagger module that builds MainPresenter from the Context the graph binds under the name
 * "appContext".
 */
package com.obtenor.selene.ui.di

import android.content.Context
import com.obtenor.selene.ui.MainPresenter
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class MainModule {

    /**
     * Unscoped, so each request gets a new MainPresenter.
     */
    @Provides
    fun providesMainPresenter(@Named("appContext") appContext: Context): MainPresenter
            = MainPresenter(appContext)
}
