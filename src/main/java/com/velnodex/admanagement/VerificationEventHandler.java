package com.velnodex.admanagement;

/**
 * Events that an ad verification script reports.
 */
public interface VerificationEventHandler
{
    void onVerificationEvent(String eventType, int viewabilityPercentage);
}
