/*
 * Fills FBKApplication's workerFactory and prefs fields from two Dagger providers: injectMembers
 * fetches each value and assigns it through the static helpers, worker factory first.
 */
package se.tv4.fotbollskanalen;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;
import dagger.internal.Provider;

import se.tv4.fotbollskanalen.utils.Prefs;

public final class FBKApplication_MembersInjector implements MembersInjector<FBKApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<Prefs> prefsProvider;

  /**
   * The constructor is private, so instances come only from create.
   */
  private FBKApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<Prefs> prefsProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(FBKApplication instance) {
    // If the first get() throws, neither field is assigned, because prefs is fetched only
    // afterwards.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectPrefs(instance, prefsProvider.get());
  }

  public static MembersInjector<FBKApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider, Provider<Prefs> prefsProvider) {
    return new FBKApplication_MembersInjector(workerFactoryProvider, prefsProvider);
  }

  /**
   * This is a direct field write, so workerFactory must be reachable from this package and cannot
   * be private.
   */
  public static void injectWorkerFactory(FBKApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectPrefs(FBKApplication instance, Prefs prefs) {
    instance.prefs = prefs;
  }
}
