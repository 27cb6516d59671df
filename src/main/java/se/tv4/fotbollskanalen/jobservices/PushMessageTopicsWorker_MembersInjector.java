/*
 * Dagger members injector for PushMessageTopicsWorker: injectMembers fetches an Account and a
 * Prefs from their providers and writes them into the worker's account and prefs fields through
 * the static injectAccount and injectPrefs helpers.
 */
package se.tv4.fotbollskanalen.jobservices;

import dagger.MembersInjector;

import javax.inject.Provider;

import se.tv4.fotbollskanalen.account.Account;
import se.tv4.fotbollskanalen.utils.Prefs;

public final class PushMessageTopicsWorker_MembersInjector implements MembersInjector<PushMessageTopicsWorker> {
  private final Provider<Account> accountProvider;

  private final Provider<Prefs> prefsProvider;

  public PushMessageTopicsWorker_MembersInjector(Provider<Account> accountProvider,
      Provider<Prefs> prefsProvider) {
    this.accountProvider = accountProvider;
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<PushMessageTopicsWorker> create(Provider<Account> accountProvider,
      Provider<Prefs> prefsProvider) {
    return new PushMessageTopicsWorker_MembersInjector(accountProvider, prefsProvider);
  }

  @Override
  public void injectMembers(PushMessageTopicsWorker instance) {
    // Each call asks the providers afresh, so whether workers share one Account or Prefs depends
    // on how those providers are scoped; account is set before prefs.
    injectAccount(instance, accountProvider.get());
    injectPrefs(instance, prefsProvider.get());
  }

  public static void injectAccount(PushMessageTopicsWorker instance, Account account) {
    instance.account = account;
  }

  public static void injectPrefs(PushMessageTopicsWorker instance, Prefs prefs) {
    instance.prefs = prefs;
  }
}
