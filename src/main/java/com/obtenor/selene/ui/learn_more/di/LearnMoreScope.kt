/*
 * Runtime-retained Dagger scope annotation used by LearnMoreComponent.
 */
package com.obtenor.selene.ui.learn_more.di

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class LearnMoreScope
