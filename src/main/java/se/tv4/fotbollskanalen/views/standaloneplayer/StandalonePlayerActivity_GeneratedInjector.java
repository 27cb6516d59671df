/*
 * Declares the one hook through which a StandalonePlayerActivity receives its injected members.
 */
package se.tv4.fotbollskanalen.views.standaloneplayer;

public interface StandalonePlayerActivity_GeneratedInjector {
  void injectStandalonePlayerActivity(StandalonePlayerActivity standalonePlayerActivity);
}
