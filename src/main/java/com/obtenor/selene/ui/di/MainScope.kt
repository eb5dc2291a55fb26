/*
 * Dagger scope annotation for bindings tied to MainComponent's lifetime, kept at runtime.
 */
package com.obtenor.selene.ui.di

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class MainScope
