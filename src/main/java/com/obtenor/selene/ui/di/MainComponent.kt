/*
 * Dagger subcomponent with MainScope that merges the MainModule and LearnMoreModule bindings to
 * inject MainActivity's fields.
 */
package com.obtenor.selene.ui.di

import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.learn_more.di.LearnMoreModule
import dagger.Subcomponent

@MainScope
@Subcomponent(
        modules = [
            MainModule::class,
            LearnMoreModule::class]
)
interface MainComponent {
    fun inject(mainActivity: MainActivity)
}
