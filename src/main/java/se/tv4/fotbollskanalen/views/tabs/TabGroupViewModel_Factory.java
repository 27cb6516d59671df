/*
 * Makes TabGroupViewModel objects through the no-argument constructor. create() returns one shared
 * factory, and get() calls newInstance(), so every get() yields a new instance.
 */
package se.tv4.fotbollskanalen.views.tabs;

import dagger.internal.Factory;

public final class TabGroupViewModel_Factory implements Factory<TabGroupViewModel> {
  @Override
  public TabGroupViewModel get() {
    return newInstance();
  }

  public static TabGroupViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TabGroupViewModel newInstance() {
    return new TabGroupViewModel();
  }

  private static final class InstanceHolder {
    static final TabGroupViewModel_Factory INSTANCE = new TabGroupViewModel_Factory();
  }
}
