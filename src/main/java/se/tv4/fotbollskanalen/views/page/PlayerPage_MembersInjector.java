/*
 * Sets the Account field of a PlayerPage. create() keeps an Account provider, and each
 * injectMembers() call takes one value from it and stores that value through injectAccount().
 */
package se.tv4.fotbollskanalen.views.page;

import dagger.MembersInjector;
import dagger.internal.Provider;

import se.tv4.fotbollskanalen.account.Account;

public final class PlayerPage_MembersInjector implements MembersInjector<PlayerPage> {
  private final Provider<Account> accountProvider;

  private PlayerPage_MembersInjector(Provider<Account> accountProvider) {
    this.accountProvider = accountProvider;
  }

  @Override
  public void injectMembers(PlayerPage instance) {
    injectAccount(instance, accountProvider.get());
  }

  public static MembersInjector<PlayerPage> create(Provider<Account> accountProvider) {
    return new PlayerPage_MembersInjector(accountProvider);
  }

  /**
   * There is no null check, so whatever is passed in is stored.
   */
  public static void injectAccount(PlayerPage instance, Account account) {
    instance.account = account;
  }
}
