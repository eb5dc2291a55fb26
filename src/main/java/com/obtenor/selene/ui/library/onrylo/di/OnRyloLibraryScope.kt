/*
 * Runtime-retained scope annotation that marks the OnRyloLibraryComponent subcomponent.
 */
package com.obtenor.selene.ui.library.onrylo.di

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class OnRyloLibraryScope
