/*
 * Fills three fields of a MainActivity (the work scheduler, Prefs and Account) from providers kept
 * since create(). Each injectMembers() call asks every provider once, in that fixed order, and
 * hands each value to a static setter that can also be called on its own.
 */
package se.tv4.fotbollskanalen.views.main;

import dagger.MembersInjector;
import dagger.internal.Provider;

import se.tv4.fotbollskanalen.account.Account;
import se.tv4.fotbollskanalen.jobservices.WorkScheduler;
import se.tv4.fotbollskanalen.utils.Prefs;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Feeds the field named workerScheduler, although the type it supplies is WorkScheduler.
   */
  private final Provider<WorkScheduler> workerSchedulerProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<Account> accountProvider;

  private MainActivity_MembersInjector(
      Provider<WorkScheduler> workerSchedulerProvider, Provider<Prefs> prefsProvider,
      Provider<Account> accountProvider) {
    this.workerSchedulerProvider = workerSchedulerProvider;
    this.prefsProvider = prefsProvider;
    this.accountProvider = accountProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The three get() calls run in this order, so a provider that throws leaves the later fields
    // unset.
    injectWorkerScheduler(instance, workerSchedulerProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectAccount(instance, accountProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<WorkScheduler> workerSchedulerProvider, Provider<Prefs> prefsProvider,
      Provider<Account> accountProvider) {
    return new MainActivity_MembersInjector(workerSchedulerProvider, prefsProvider, accountProvider);
  }

  /**
   * Assigns directly with no null check, so a null value is stored as it is.
   */
  public static void injectWorkerScheduler(MainActivity instance, WorkScheduler workerScheduler) {
    instance.workerScheduler = workerScheduler;
  }

  public static void injectPrefs(MainActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAccount(MainActivity instance, Account account) {
    instance.account = account;
  }
}
