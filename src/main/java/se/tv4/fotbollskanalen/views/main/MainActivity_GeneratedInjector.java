/*
 * Declares the one hook through which a MainActivity receives its injected members.
 */
package se.tv4.fotbollskanalen.views.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
