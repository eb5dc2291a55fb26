/*
 * Runtime-retained javax.inject scope annotation for bindings shared within one editor scope.
 */
package com.obtenor.selene.ui.editor.di

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class EditorScope
