/*
 * Sets the Prefs field of a SplashActivity from a Prefs provider. create() wraps the provider, and
 * each injectMembers() call asks it for a value and stores that value through injectPrefs().
 */
package se.tv4.fotbollskanalen.views;

import dagger.MembersInjector;
import dagger.internal.Provider;

import se.tv4.fotbollskanalen.utils.Prefs;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<Prefs> prefsProvider;

  private SplashActivity_MembersInjector(Provider<Prefs> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    injectPrefs(instance, prefsProvider.get());
  }

  public static MembersInjector<SplashActivity> create(Provider<Prefs> prefsProvider) {
    return new SplashActivity_MembersInjector(prefsProvider);
  }

  /**
   * Writes straight to the field, which therefore must be visible within this package.
   */
  public static void injectPrefs(SplashActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }
}
