/*
 * Creates PageViewModel objects with its no-argument constructor. create() returns one shared
 * factory, and get() delegates to the static newInstance(), so each get() call builds a fresh view
 * model.
 */
package se.tv4.fotbollskanalen.views.page;

import dagger.internal.Factory;

public final class PageViewModel_Factory implements Factory<PageViewModel> {
  @Override
  public PageViewModel get() {
    return newInstance();
  }

  public static PageViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PageViewModel newInstance() {
    return new PageViewModel();
  }

  private static final class InstanceHolder {
    static final PageViewModel_Factory INSTANCE = new PageViewModel_Factory();
  }
}
