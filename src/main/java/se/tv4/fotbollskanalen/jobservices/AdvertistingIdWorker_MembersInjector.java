/*
 * Dagger members injector that sets the prefs field of an AdvertistingIdWorker: injectMembers
 * takes a Prefs from the provider on each call and passes it to the static injectPrefs, which can
 * also be called directly.
 */
package se.tv4.fotbollskanalen.jobservices;

import dagger.MembersInjector;

import javax.inject.Provider;

import se.tv4.fotbollskanalen.utils.Prefs;

public final class AdvertistingIdWorker_MembersInjector implements MembersInjector<AdvertistingIdWorker> {
  private final Provider<Prefs> prefsProvider;

  public AdvertistingIdWorker_MembersInjector(Provider<Prefs> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<AdvertistingIdWorker> create(Provider<Prefs> prefsProvider) {
    return new AdvertistingIdWorker_MembersInjector(prefsProvider);
  }

  @Override
  public void injectMembers(AdvertistingIdWorker instance) {
    injectPrefs(instance, prefsProvider.get());
  }

  public static void injectPrefs(AdvertistingIdWorker instance, Prefs prefs) {
    instance.prefs = prefs;
  }
}
