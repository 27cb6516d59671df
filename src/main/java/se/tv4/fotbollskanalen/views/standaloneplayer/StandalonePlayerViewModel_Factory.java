/*
 * Makes StandalonePlayerViewModel objects through the no-argument constructor. create() hands back
 * one shared factory, and get() calls newInstance(), so every get() returns a new view model.
 */
package se.tv4.fotbollskanalen.views.standaloneplayer;

import dagger.internal.Factory;

public final class StandalonePlayerViewModel_Factory implements Factory<StandalonePlayerViewModel> {
  @Override
  public StandalonePlayerViewModel get() {
    return newInstance();
  }

  public static StandalonePlayerViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StandalonePlayerViewModel newInstance() {
    return new StandalonePlayerViewModel();
  }

  /**
   * Created once, on the first call to create().
   */
  private static final class InstanceHolder {
    static final StandalonePlayerViewModel_Factory INSTANCE = new StandalonePlayerViewModel_Factory();
  }
}
