/*
 * Registers TabGroupViewModel in two class-keyed maps. BindsModule maps it to the ViewModel
 * instance the container supplies, and KeyModule maps it to true to mark that a binding exists.
 */
package se.tv4.fotbollskanalen.views.tabs;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TabGroupViewModel_HiltModules {
  /**
   * The constructor is private, so this outer holder class is never instantiated.
   */
  private TabGroupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TabGroupViewModel.class)
    public abstract ViewModel binds(TabGroupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TabGroupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
