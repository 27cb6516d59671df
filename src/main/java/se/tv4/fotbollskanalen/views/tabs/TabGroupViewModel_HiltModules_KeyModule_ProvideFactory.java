/*
 * Supplies the value of TabGroupViewModel_HiltModules.KeyModule.provide(), which is always true,
 * and get() boxes it as a Boolean. create() returns one shared factory instance.
 */
package se.tv4.fotbollskanalen.views.tabs;

import dagger.internal.Factory;

public final class TabGroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TabGroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TabGroupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Built once, the first time create() loads this holder.
   */
  private static final class InstanceHolder {
    static final TabGroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TabGroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
