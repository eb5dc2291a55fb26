/*
 * Dagger subcomponent, scoped by NuxConnectScope, that injects NuxConnectModule's bindings into a
 * NuxConnectFragment.
 */
package com.obtenor.selene.ui.nux.connect.di

import com.obtenor.selene.ui.nux.connect.NuxConnectFragment

import dagger.Subcomponent

@NuxConnectScope
@Subcomponent(modules = [NuxConnectModule::class])
interface NuxConnectComponent {
    fun inject(nuxConnectFragment: NuxConnectFragment)
}
