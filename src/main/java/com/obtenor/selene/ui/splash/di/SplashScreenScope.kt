/*
 * Dagger scope annotation that marks the splash screen subcomponent.
 */
package com.obtenor.selene.ui.splash.di

import kotlin.annotation.AnnotationRetention.RUNTIME

@Retention(RUNTIME)
annotation class SplashScreenScope
