/*
 * Dagger scope annotation, kept at runtime, that marks SavedLibraryComponent's bindings.
 */
package com.obtenor.selene.ui.library.saved.di

import javax.inject.Scope

import kotlin.annotation.AnnotationRetention

@Scope
@kotlin.annotation.Retention(AnnotationRetention.RUNTIME)
annotation class SavedLibraryScope
