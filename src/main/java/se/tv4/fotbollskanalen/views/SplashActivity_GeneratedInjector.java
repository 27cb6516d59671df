/*
 * Declares the one hook through which a SplashActivity receives its injected members.
 */
package se.tv4.fotbollskanalen.views;

public interface SplashActivity_GeneratedInjector {
  void injectSplashActivity(SplashActivity splashActivity);
}
