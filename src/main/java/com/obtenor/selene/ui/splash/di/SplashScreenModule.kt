/*
 * Dagger module that builds the splash screen presenter from the context bound under the
 * appContext name; the binding has no scope, so each injection gets a new presenter.
 */
package com.obtenor.selene.ui.splash.di

import android.content.Context
import com.obtenor.selene.ui.splash.SplashScreenPresenter
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class SplashScreenModule {

    @Provides
    fun providesSplashScreenPresenter(@Named("appContext")appContext: Context): SplashScreenPresenter
            = SplashScreenPresenter(appContext)
}
