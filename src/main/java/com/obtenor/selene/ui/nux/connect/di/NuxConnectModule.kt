/*
 * Dagger module that builds NuxConnectPresenter from the context bound as appContext; because the
 * provider is unscoped, each injection constructs a new presenter.
 */
package com.obtenor.selene.ui.nux.connect.di

import android.content.Context

import com.obtenor.selene.ui.nux.connect.NuxConnectPresenter

import dagger.Module
import dagger.Provides

import javax.inject.Named

@Module
class NuxConnectModule {
    @Provides
    fun providesNuxConnectPresenter(@Named("appContext") context: Context) : NuxConnectPresenter {
        return NuxConnectPresenter(context)
    }
}
