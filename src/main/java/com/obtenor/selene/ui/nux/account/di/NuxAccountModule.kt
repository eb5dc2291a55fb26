/*
 * Returns a new NuxAccountPresenter on every request, since the provider method carries no scope
 * annotation.
 */
package com.obtenor.selene.ui.nux.account.di

import com.obtenor.selene.ui.nux.account.NuxAccountPresenter

import dagger.Module
import dagger.Provides

@Module
class NuxAccountModule {

    @Provides
    fun providesNuxAccountPresenter(): NuxAccountPresenter {
        return NuxAccountPresenter()
    }

}
