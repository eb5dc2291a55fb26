/*
 * Runtime-retained Dagger scope annotation that marks NuxConnectComponent.
 */
package com.obtenor.selene.ui.nux.connect.di

import javax.inject.Scope

import kotlin.annotation.AnnotationRetention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class NuxConnectScope
