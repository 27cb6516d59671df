/*
 * Declares the one hook through which a PlayerPage receives its injected members.
 */
package se.tv4.fotbollskanalen.views.page;

public interface PlayerPage_GeneratedInjector {
  void injectPlayerPage(PlayerPage playerPage);
}
