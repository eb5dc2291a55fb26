/*
 * Dagger module that builds a new LearnMoreListPresenter from the context bound under the name
 * appContext.
 */
package com.obtenor.selene.ui.learn_more.di

import android.content.Context

import com.obtenor.selene.ui.playground.LearnMoreListPresenter

import dagger.Module
import dagger.Provides

import javax.inject.Named

@Module
class LearnMoreModule {
    @Provides
    fun providesLearnMorePresenter(@Named("appContext") appContext: Context): LearnMoreListPresenter {
        return LearnMoreListPresenter(appContext)
    }
}
