/*
 * Dagger factory for Account: each get call pulls a Context from the provider and builds a new
 * Account, so nothing is cached here.
 */
package se.tv4.fotbollskanalen.account;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Account_Factory implements Factory<Account> {
    private final Provider<Context> contextProvider;

    private Account_Factory(Provider<Context> contextProvider) {

        this.contextProvider = contextProvider;
    }

    @Override
    public Account get() {

        return newInstance(contextProvider.get());
    }

    public static Account_Factory create(Provider<Context> contextProvider) {
        return new Account_Factory(contextProvider);
    }

    /**
     * Static so callers can build an Account without a factory.
     */
    public static Account newInstance(Context context) {
        return new Account(context);
    }
}
