/*
 * Dagger subcomponent, scoped with SplashScreenScope and built from SplashScreenModule, that
 * injects a SplashScreenActivity.
 */
package com.obtenor.selene.ui.splash.di

import com.obtenor.selene.ui.splash.SplashScreenActivity
import dagger.Subcomponent

@SplashScreenScope
@Subcomponent(
        modules = [
            (SplashScreenModule::class)
        ]
)
interface SplashScreenComponent {

    fun inject(splashScreenActivity: SplashScreenActivity)
}
