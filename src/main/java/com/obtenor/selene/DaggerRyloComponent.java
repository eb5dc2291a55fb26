/*
 * Implements RyloComponent. A Builder collects a RyloModule and a MagentaModule, and build()
 * creates two root providers, an application Context and a UI-thread Handler. Each plus(...) call
 * returns a new child component for one screen or receiver. Children are inner classes, so the
 * ones that need the root providers read them through DaggerRyloComponent.this instead of copying
 * them. Each child's initialize() combines those providers with its own module's presenter factory
 * into a MembersInjector. The caller must build the root, call plus with a module, then call
 * inject on the target object.
 */
package com.obtenor.selene;

import android.content.Context;
import android.os.Handler;

import com.obtenor.androidcommons.MagentaModule;
import com.obtenor.androidcommons.MagentaModule_ProvidesUiThreadHandlerFactory;
import com.obtenor.androidcommons.receiver.UsbReceiver;
import com.obtenor.androidcommons.receiver.UsbReceiverActivity;
import com.obtenor.androidcommons.receiver.UsbReceiverComponent;
import com.obtenor.androidcommons.receiver.UsbReceiverModule;
import com.obtenor.selene.ui.MainActivity;
import com.obtenor.selene.ui.MainActivity_MembersInjector;
import com.obtenor.selene.ui.MainPresenter;
import com.obtenor.selene.ui.di.MainComponent;
import com.obtenor.selene.ui.di.MainModule;
import com.obtenor.selene.ui.di.MainModule_ProvidesMainPresenterFactory;
import com.obtenor.selene.ui.editor.photo.PhotoEditorActivity;
import com.obtenor.selene.ui.editor.photo.PhotoEditorActivity_MembersInjector;
import com.obtenor.selene.ui.editor.photo.PhotoEditorPresenter;
import com.obtenor.selene.ui.editor.photo.di.PhotoEditorComponent;
import com.obtenor.selene.ui.editor.photo.di.PhotoEditorModule;
import com.obtenor.selene.ui.editor.photo.di.PhotoEditorModule_ProvidesPhotoEditorPresenterFactory;
import com.obtenor.selene.ui.editor.video.VideoEditorActivity;
import com.obtenor.selene.ui.editor.video.VideoEditorActivity_MembersInjector;
import com.obtenor.selene.ui.editor.video.VideoEditorPresenter;
import com.obtenor.selene.ui.editor.video.di.VideoEditorComponent;
import com.obtenor.selene.ui.editor.video.di.VideoEditorModule;
import com.obtenor.selene.ui.editor.video.di.VideoEditorModule_ProvidesVideoEditorPresenterFactory;
import com.obtenor.selene.ui.learn_more.LearnMoreListDialog;
import com.obtenor.selene.ui.learn_more.di.LearnMoreComponent;
import com.obtenor.selene.ui.learn_more.di.LearnMoreModule;
import com.obtenor.selene.ui.learn_more.di.LearnMoreModule_ProvidesLearnMorePresenterFactory;
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryFragment;
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryFragment_MembersInjector;
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryPresenter;
import com.obtenor.selene.ui.library.onrylo.di.OnRyloLibraryComponent;
import com.obtenor.selene.ui.library.onrylo.di.OnRyloLibraryModule;
import com.obtenor.selene.ui.library.onrylo.di.OnRyloLibraryModule_ProvidesOnRyloLibraryPresenterFactory;
import com.obtenor.selene.ui.library.saved.SavedLibraryFragment;
import com.obtenor.selene.ui.library.saved.SavedLibraryFragment_MembersInjector;
import com.obtenor.selene.ui.library.saved.SavedLibraryPresenter;
import com.obtenor.selene.ui.library.saved.di.SavedLibraryComponent;
import com.obtenor.selene.ui.library.saved.di.SavedLibraryModule;
import com.obtenor.selene.ui.library.saved.di.SavedLibraryModule_ProvidesSavedLibraryPresenterFactory;
import com.obtenor.selene.ui.nux.account.NuxAccountFragment;
import com.obtenor.selene.ui.nux.account.NuxAccountFragment_MembersInjector;
import com.obtenor.selene.ui.nux.account.NuxAccountPresenter;
import com.obtenor.selene.ui.nux.account.di.NuxAccountComponent;
import com.obtenor.selene.ui.nux.account.di.NuxAccountModule;
import com.obtenor.selene.ui.nux.account.di.NuxAccountModule_ProvidesNuxAccountPresenterFactory;
import com.obtenor.selene.ui.nux.connect.NuxConnectFragment;
import com.obtenor.selene.ui.nux.connect.NuxConnectFragment_MembersInjector;
import com.obtenor.selene.ui.nux.connect.NuxConnectPresenter;
import com.obtenor.selene.ui.nux.connect.di.NuxConnectComponent;
import com.obtenor.selene.ui.nux.connect.di.NuxConnectModule;
import com.obtenor.selene.ui.nux.connect.di.NuxConnectModule_ProvidesNuxConnectPresenterFactory;
import com.obtenor.selene.ui.playground.LearnMoreListPresenter;
import com.obtenor.selene.ui.splash.SplashScreenActivity;
import com.obtenor.selene.ui.splash.SplashScreenActivity_MembersInjector;
import com.obtenor.selene.ui.splash.SplashScreenPresenter;
import com.obtenor.selene.ui.splash.di.SplashScreenComponent;
import com.obtenor.selene.ui.splash.di.SplashScreenModule;
import com.obtenor.selene.ui.splash.di.SplashScreenModule_ProvidesSplashScreenPresenterFactory;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerRyloComponent implements RyloComponent {
  /**
   * Read by the splash, main, saved library, on-Rylo library, video editor, photo editor and NUX
   * connect children. The USB receiver, learn-more and NUX account children never touch it.
   */
  private Provider<Context> providesContextProvider;

  /**
   * Read only by the video and photo editor children, whose presenter factories take this Handler
   * ahead of the Context.
   */
  private Provider<Handler> providesUiThreadHandlerProvider;

  /**
   * Private, so the only way in is Builder.build(), which has already checked that both modules
   * are set.
   */
  private DaggerRyloComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Runs inside the constructor, before any plus call is possible. This matters because each child
   * reads these two fields while it is being constructed; if they were assigned later, the
   * children would capture null.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.providesContextProvider =
        RyloModule_ProvidesContextFactory.create(builder.ryloModule);

    this.providesUiThreadHandlerProvider =
        MagentaModule_ProvidesUiThreadHandlerFactory.create(builder.magentaModule);
  }

  /**
   * Every plus call builds a separate child with its own providers and injector. Two calls with
   * equal modules give two independent components.
   */
  @Override
  public UsbReceiverComponent plus(UsbReceiverModule usbReceiverModule) {
    return new UsbReceiverComponentImpl(usbReceiverModule);
  }

  @Override
  public SplashScreenComponent plus(SplashScreenModule splashScreenModule) {
    return new SplashScreenComponentImpl(splashScreenModule);
  }

  /**
   * Only MainModule comes from the caller. The LearnMoreModule the main screen also needs is
   * created inside MainComponentImpl.
   */
  @Override
  public MainComponent plus(MainModule mainModule) {
    return new MainComponentImpl(mainModule);
  }

  @Override
  public SavedLibraryComponent plus(SavedLibraryModule savedLibraryModule) {
    return new SavedLibraryComponentImpl(savedLibraryModule);
  }

  @Override
  public OnRyloLibraryComponent plus(OnRyloLibraryModule onRyloLibraryModule) {
    return new OnRyloLibraryComponentImpl(onRyloLibraryModule);
  }

  @Override
  public VideoEditorComponent plus(VideoEditorModule videoEditorModule) {
    return new VideoEditorComponentImpl(videoEditorModule);
  }

  @Override
  public PhotoEditorComponent plus(PhotoEditorModule photoEditorModule) {
    return new PhotoEditorComponentImpl(photoEditorModule);
  }

  @Override
  public NuxConnectComponent plus(NuxConnectModule nuxConnectModule) {
    return new NuxConnectComponentImpl(nuxConnectModule);
  }

  @Override
  public NuxAccountComponent plus(NuxAccountModule nuxAccountModule) {
    return new NuxAccountComponentImpl(nuxAccountModule);
  }

  /**
   * The returned child leaves LearnMoreListDialog untouched. The learn-more list presenter that
   * MainActivity receives comes from MainComponentImpl's own module, not from this call.
   */
  @Override
  public LearnMoreComponent plus(LearnMoreModule learnMoreModule) {
    return new LearnMoreComponentImpl(learnMoreModule);
  }

  /**
   * Setters may be called in any order, or again to replace a module, and each returns the same
   * Builder for chaining.
   */
  public static final class Builder {
    private RyloModule ryloModule;

    private MagentaModule magentaModule;

    private Builder() {}

    /**
     * RyloModule is checked first, so if both modules are missing only its name is reported.
     * Example: builder().ryloModule(m).build() throws IllegalStateException with MagentaModule's
     * canonical name followed by " must be set".
     */
    public RyloComponent build() {
      if (ryloModule == null) {
        throw new IllegalStateException(RyloModule.class.getCanonicalName() + " must be set");
      }
      if (magentaModule == null) {
        throw new IllegalStateException(MagentaModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerRyloComponent(this);
    }

    /**
     * A null argument fails right here with checkNotNull. As a result, build() only ever finds
     * modules that are unset, never ones set to null.
     */
    public Builder ryloModule(RyloModule ryloModule) {
      this.ryloModule = Preconditions.checkNotNull(ryloModule);
      return this;
    }

    public Builder magentaModule(MagentaModule magentaModule) {
      this.magentaModule = Preconditions.checkNotNull(magentaModule);
      return this;
    }
  }

  /**
   * Both inject methods run a no-op MembersInjector, so the activity and the receiver come back
   * unchanged. The module is only null-checked and stored.
   */
  private final class UsbReceiverComponentImpl implements UsbReceiverComponent {
    private final UsbReceiverModule usbReceiverModule;

    private UsbReceiverComponentImpl(UsbReceiverModule usbReceiverModule) {
      this.usbReceiverModule = Preconditions.checkNotNull(usbReceiverModule);
    }

    @Override
    public void inject(UsbReceiverActivity usbReceiverActivity) {
      MembersInjectors.<UsbReceiverActivity>noOp().injectMembers(usbReceiverActivity);
    }

    @Override
    public void inject(UsbReceiver usbReceiver) {
      MembersInjectors.<UsbReceiver>noOp().injectMembers(usbReceiver);
    }
  }

  /**
   * One presenter provider, built from SplashScreenModule and the root's Context provider, feeds
   * the only MembersInjector this child owns.
   */
  private final class SplashScreenComponentImpl implements SplashScreenComponent {
    private final SplashScreenModule splashScreenModule;

    private Provider<SplashScreenPresenter> providesSplashScreenPresenterProvider;

    private MembersInjector<SplashScreenActivity> splashScreenActivityMembersInjector;

    /**
     * The module is null-checked before initialize(), because initialize() builds the presenter
     * factory from it.
     */
    private SplashScreenComponentImpl(SplashScreenModule splashScreenModule) {
      this.splashScreenModule = Preconditions.checkNotNull(splashScreenModule);
      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {

      this.providesSplashScreenPresenterProvider =
          SplashScreenModule_ProvidesSplashScreenPresenterFactory.create(
              splashScreenModule, DaggerRyloComponent.this.providesContextProvider);

      // Must come after the provider assignment above. The injector is built from
      // providesSplashScreenPresenterProvider, which is still null until that line has run.
      this.splashScreenActivityMembersInjector =
          SplashScreenActivity_MembersInjector.create(providesSplashScreenPresenterProvider);
    }

    @Override
    public void inject(SplashScreenActivity splashScreenActivity) {
      // Calling this again on the same activity repeats the injection through the same provider
      // and injector.
      splashScreenActivityMembersInjector.injectMembers(splashScreenActivity);
    }
  }

  /**
   * The only child with two modules and two presenter providers. Both providers use the root's
   * Context provider and are merged into one MainActivity injector.
   */
  private final class MainComponentImpl implements MainComponent {
    private final MainModule mainModule;

    private final LearnMoreModule learnMoreModule;

    private Provider<MainPresenter> providesMainPresenterProvider;

    private Provider<LearnMoreListPresenter> providesLearnMorePresenterProvider;

    private MembersInjector<MainActivity> mainActivityMembersInjector;

    private MainComponentImpl(MainModule mainModule) {
      this.mainModule = Preconditions.checkNotNull(mainModule);
      // Made here with the no-argument constructor rather than supplied by the caller.
      // MainActivity's learn-more presenter therefore never depends on a plus(LearnMoreModule)
      // call.
      this.learnMoreModule = new LearnMoreModule();
      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {

      this.providesMainPresenterProvider =
          MainModule_ProvidesMainPresenterFactory.create(
              mainModule, DaggerRyloComponent.this.providesContextProvider);

      this.providesLearnMorePresenterProvider =
          LearnMoreModule_ProvidesLearnMorePresenterFactory.create(
              learnMoreModule, DaggerRyloComponent.this.providesContextProvider);

      // Both providers must already be assigned above, since the injector captures whatever the
      // fields hold at this point.
      this.mainActivityMembersInjector =
          MainActivity_MembersInjector.create(
              providesMainPresenterProvider, providesLearnMorePresenterProvider);
    }

    @Override
    public void inject(MainActivity mainActivity) {
      mainActivityMembersInjector.injectMembers(mainActivity);
    }
  }

  /**
   * Same shape as the splash child: one presenter from its module and the root's Context, injected
   * into SavedLibraryFragment.
   */
  private final class SavedLibraryComponentImpl implements SavedLibraryComponent {
    private final SavedLibraryModule savedLibraryModule;

    private Provider<SavedLibraryPresenter> providesSavedLibraryPresenterProvider;

    private MembersInjector<SavedLibraryFragment> savedLibraryFragmentMembersInjector;

    private SavedLibraryComponentImpl(SavedLibraryModule savedLibraryModule) {
      this.savedLibraryModule = Preconditions.checkNotNull(savedLibraryModule);
      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {

      this.providesSavedLibraryPresenterProvider =
          SavedLibraryModule_ProvidesSavedLibraryPresenterFactory.create(
              savedLibraryModule, DaggerRyloComponent.this.providesContextProvider);

      // Same ordering rule as in the splash child: the presenter provider must be assigned first.
      this.savedLibraryFragmentMembersInjector =
          SavedLibraryFragment_MembersInjector.create(providesSavedLibraryPresenterProvider);
    }

    @Override
    public void inject(SavedLibraryFragment savedLibraryFragment) {
      savedLibraryFragmentMembersInjector.injectMembers(savedLibraryFragment);
    }
  }

  /**
   * Same shape as the saved library child, but its target is OnRyloLibraryFragment.
   */
  private final class OnRyloLibraryComponentImpl implements OnRyloLibraryComponent {
    private final OnRyloLibraryModule onRyloLibraryModule;

    private Provider<OnRyloLibraryPresenter> providesOnRyloLibraryPresenterProvider;

    private MembersInjector<OnRyloLibraryFragment> onRyloLibraryFragmentMembersInjector;

    private OnRyloLibraryComponentImpl(OnRyloLibraryModule onRyloLibraryModule) {
      this.onRyloLibraryModule = Preconditions.checkNotNull(onRyloLibraryModule);
      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {

      this.providesOnRyloLibraryPresenterProvider =
          OnRyloLibraryModule_ProvidesOnRyloLibraryPresenterFactory.create(
              onRyloLibraryModule, DaggerRyloComponent.this.providesContextProvider);

      this.onRyloLibraryFragmentMembersInjector =
          OnRyloLibraryFragment_MembersInjector.create(providesOnRyloLibraryPresenterProvider);
    }

    @Override
    public void inject(OnRyloLibraryFragment onRyloLibraryFragment) {
      onRyloLibraryFragmentMembersInjector.injectMembers(onRyloLibraryFragment);
    }
  }

  /**
   * Unlike most children, its presenter factory also takes the root's UI-thread Handler provider.
   */
  private final class VideoEditorComponentImpl implements VideoEditorComponent {
    private final VideoEditorModule videoEditorModule;

    private Provider<VideoEditorPresenter> providesVideoEditorPresenterProvider;

    private MembersInjector<VideoEditorActivity> videoEditorActivityMembersInjector;

    private VideoEditorComponentImpl(VideoEditorModule videoEditorModule) {
      this.videoEditorModule = Preconditions.checkNotNull(videoEditorModule);
      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {

      // Argument order to the factory is module, Handler provider, then Context provider. Keep it
      // in step with the factory's create signature.
      this.providesVideoEditorPresenterProvider =
          VideoEditorModule_ProvidesVideoEditorPresenterFactory.create(
              videoEditorModule,
              DaggerRyloComponent.this.providesUiThreadHandlerProvider,
              DaggerRyloComponent.this.providesContextProvider);

      this.videoEditorActivityMembersInjector =
          VideoEditorActivity_MembersInjector.create(providesVideoEditorPresenterProvider);
    }

    @Override
    public void inject(VideoEditorActivity videoEditorActivity) {
      videoEditorActivityMembersInjector.injectMembers(videoEditorActivity);
    }
  }

  /**
   * Mirrors the video editor child, including the Handler-then-Context order passed to its
   * presenter factory.
   */
  private final class PhotoEditorComponentImpl implements PhotoEditorComponent {
    private final PhotoEditorModule photoEditorModule;

    private Provider<PhotoEditorPresenter> providesPhotoEditorPresenterProvider;

    private MembersInjector<PhotoEditorActivity> photoEditorActivityMembersInjector;

    private PhotoEditorComponentImpl(PhotoEditorModule photoEditorModule) {
      this.photoEditorModule = Preconditions.checkNotNull(photoEditorModule);
      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {

      // Reads both root providers, so it relies on the root's initialize() having assigned both
      // before any plus call.
      this.providesPhotoEditorPresenterProvider =
          PhotoEditorModule_ProvidesPhotoEditorPresenterFactory.create(
              photoEditorModule,
              DaggerRyloComponent.this.providesUiThreadHandlerProvider,
              DaggerRyloComponent.this.providesContextProvider);

      this.photoEditorActivityMembersInjector =
          PhotoEditorActivity_MembersInjector.create(providesPhotoEditorPresenterProvider);
    }

    @Override
    public void inject(PhotoEditorActivity photoEditorActivity) {
      photoEditorActivityMembersInjector.injectMembers(photoEditorActivity);
    }
  }

  /**
   * Uses the Context provider like the splash child, unlike its NUX account sibling.
   */
  private final class NuxConnectComponentImpl implements NuxConnectComponent {
    private final NuxConnectModule nuxConnectModule;

    private Provider<NuxConnectPresenter> providesNuxConnectPresenterProvider;

    private MembersInjector<NuxConnectFragment> nuxConnectFragmentMembersInjector;

    private NuxConnectComponentImpl(NuxConnectModule nuxConnectModule) {
      this.nuxConnectModule = Preconditions.checkNotNull(nuxConnectModule);
      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {

      this.providesNuxConnectPresenterProvider =
          NuxConnectModule_ProvidesNuxConnectPresenterFactory.create(
              nuxConnectModule, DaggerRyloComponent.this.providesContextProvider);

      this.nuxConnectFragmentMembersInjector =
          NuxConnectFragment_MembersInjector.create(providesNuxConnectPresenterProvider);
    }

    @Override
    public void inject(NuxConnectFragment nuxConnectFragment) {
      nuxConnectFragmentMembersInjector.injectMembers(nuxConnectFragment);
    }
  }

  /**
   * Its presenter factory receives only the module, so this child reads neither of the root's
   * providers.
   */
  private final class NuxAccountComponentImpl implements NuxAccountComponent {
    private final NuxAccountModule nuxAccountModule;

    private Provider<NuxAccountPresenter> providesNuxAccountPresenterProvider;

    private MembersInjector<NuxAccountFragment> nuxAccountFragmentMembersInjector;

    private NuxAccountComponentImpl(NuxAccountModule nuxAccountModule) {
      this.nuxAccountModule = Preconditions.checkNotNull(nuxAccountModule);
      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {

      // No Context or Handler is passed. Anything the NUX account presenter needs must come from
      // NuxAccountModule itself.
      this.providesNuxAccountPresenterProvider =
          NuxAccountModule_ProvidesNuxAccountPresenterFactory.create(nuxAccountModule);

      this.nuxAccountFragmentMembersInjector =
          NuxAccountFragment_MembersInjector.create(providesNuxAccountPresenterProvider);
    }

    @Override
    public void inject(NuxAccountFragment nuxAccountFragment) {
      nuxAccountFragmentMembersInjector.injectMembers(nuxAccountFragment);
    }
  }

  /**
   * Like the USB receiver child, injection is a no-op and only the module is null-checked and
   * stored.
   */
  private final class LearnMoreComponentImpl implements LearnMoreComponent {
    private final LearnMoreModule learnMoreModule;

    private LearnMoreComponentImpl(LearnMoreModule learnMoreModule) {
      this.learnMoreModule = Preconditions.checkNotNull(learnMoreModule);
    }

    @Override
    public void inject(LearnMoreListDialog learnMoreListDialog) {
      // The dialog keeps whatever state it already had; no presenter is set on it here.
      MembersInjectors.<LearnMoreListDialog>noOp().injectMembers(learnMoreListDialog);
    }
  }
}
