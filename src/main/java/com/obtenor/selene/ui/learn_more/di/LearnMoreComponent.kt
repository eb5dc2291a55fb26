/*
 * Declares the Dagger subcomponent, scoped by LearnMoreScope, that injects a LearnMoreListDialog
 * using LearnMoreModule.
 */
package com.obtenor.selene.ui.learn_more.di

import com.obtenor.selene.ui.learn_more.LearnMoreListDialog

import dagger.Subcomponent

@LearnMoreScope
@Subcomponent(modules = arrayOf(LearnMoreModule::class))
interface LearnMoreComponent {
    fun inject(learnMoreListDialog: LearnMoreListDialog)
}
