/*
 * Fills the presenter fields of a MainActivity that already exists, taking one instance from each
 * Dagger provider every time injectMembers runs.
 */
package com.obtenor.selene.ui;

import com.obtenor.selene.ui.playground.LearnMoreListPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {

  private final Provider<MainPresenter> presenterProvider;
  private final Provider<LearnMoreListPresenter> learnMorePresenterProvider;

  public MainActivity_MembersInjector(Provider<MainPresenter> presenterProvider,
                                      Provider<LearnMoreListPresenter> learnMorePresenterProvider) {
    this.presenterProvider = presenterProvider;
    this.learnMorePresenterProvider = learnMorePresenterProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<MainPresenter> presenterProvider,
                                                     Provider<LearnMoreListPresenter>
                                                           learnMorePresenterProvider) {
    return new MainActivity_MembersInjector(presenterProvider, learnMorePresenterProvider);
  }

  /**
   * The null check comes before any provider is touched, so a null activity fails at once and no
   * presenters are built. Each call asks the providers again, so whether the activity gets a
   * shared or a new presenter depends on how those providers are scoped.
   */
  @Override public void injectMembers(final MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = this.presenterProvider.get();
    instance.learnMorePresenter = this.learnMorePresenterProvider.get();
  }
}
