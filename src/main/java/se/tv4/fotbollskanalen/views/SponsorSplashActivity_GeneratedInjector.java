/*
 * Declares the one hook through which a SponsorSplashActivity receives its injected members.
 */
package se.tv4.fotbollskanalen.views;

public interface SponsorSplashActivity_GeneratedInjector {
  void injectSponsorSplashActivity(SponsorSplashActivity sponsorSplashActivity);
}
