/*
 * Declares the application-wide component, built from RyloModule and MagentaModule, together with
 * the factory methods for per-screen child components. Each plus method takes that screen's module
 * and returns the component used to inject that screen. DaggerRyloComponent implements all of
 * them, plus the USB receiver factory that reaches this interface through MagentaComponent.
 */
package com.obtenor.selene;

import com.obtenor.androidcommons.MagentaComponent;
import com.obtenor.androidcommons.MagentaModule;
import com.obtenor.selene.ui.di.MainComponent;
import com.obtenor.selene.ui.di.MainModule;
import com.obtenor.selene.ui.editor.photo.di.PhotoEditorComponent;
import com.obtenor.selene.ui.editor.photo.di.PhotoEditorModule;
import com.obtenor.selene.ui.editor.video.di.VideoEditorComponent;
import com.obtenor.selene.ui.editor.video.di.VideoEditorModule;
import com.obtenor.selene.ui.learn_more.di.LearnMoreComponent;
import com.obtenor.selene.ui.learn_more.di.LearnMoreModule;
import com.obtenor.selene.ui.library.onrylo.di.OnRyloLibraryComponent;
import com.obtenor.selene.ui.library.onrylo.di.OnRyloLibraryModule;
import com.obtenor.selene.ui.library.saved.di.SavedLibraryComponent;
import com.obtenor.selene.ui.library.saved.di.SavedLibraryModule;
import com.obtenor.selene.ui.nux.account.di.NuxAccountComponent;
import com.obtenor.selene.ui.nux.account.di.NuxAccountModule;
import com.obtenor.selene.ui.nux.connect.di.NuxConnectComponent;
import com.obtenor.selene.ui.nux.connect.di.NuxConnectModule;
import com.obtenor.selene.ui.splash.di.SplashScreenComponent;
import com.obtenor.selene.ui.splash.di.SplashScreenModule;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Both listed modules must be handed to the Builder before build(), since neither one is created
 * automatically.
 */
@Singleton
@Component(
  modules = {
    RyloModule.class, MagentaModule.class
  }) // Add other app data modules to this list
public interface RyloComponent extends MagentaComponent {

  // UI Presenters
  MainComponent plus(MainModule module);

  // The photo and video editor children are the only ones whose presenters also receive the
  // UI-thread Handler.
  PhotoEditorComponent plus(PhotoEditorModule module);

  VideoEditorComponent plus(VideoEditorModule module);

  LearnMoreComponent plus(LearnMoreModule module);

  OnRyloLibraryComponent plus(OnRyloLibraryModule module);

  SavedLibraryComponent plus(SavedLibraryModule module);

  NuxAccountComponent plus(NuxAccountModule module);

  NuxConnectComponent plus(NuxConnectModule module);

  SplashScreenComponent plus(SplashScreenModule module);
}
