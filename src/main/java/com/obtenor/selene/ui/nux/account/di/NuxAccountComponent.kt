/*
 * Dagger subcomponent that injects NuxAccountFragment using bindings from NuxAccountModule.
 */
package com.obtenor.selene.ui.nux.account.di

import com.obtenor.selene.ui.nux.account.NuxAccountFragment

import dagger.Subcomponent

@NuxAccountScope
@Subcomponent(modules = [NuxAccountModule::class])
interface NuxAccountComponent {
    fun inject(nuxAccountFragment: NuxAccountFragment)
}
