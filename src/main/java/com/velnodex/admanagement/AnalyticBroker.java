/*
 * Declares the callbacks that model objects use: session properties, the parsing error list, pod
 * lookup by id, firing tracking reports on their own or tied to an icon or creative, and aligning
 * a break.
 */
package com.velnodex.admanagement;

/**
@publicApi
@hide
 */
public interface AnalyticBroker
{
	public Session.SessionProperties getSessionProperties();

	public ParsingErrors getParsingErrorsList();

	public Pod getPod(String podId);

	public void fireTrackingReport(TrackingReport trackingReport, IndustryIcon icon);

	public void fireTrackingReport(TrackingReport trackingReport, Creative creative);

	public void notifyTrackingEvent(String eventType, Creative creative);

	public void fireTrackingReport(TrackingReport trackingReport);

	public void alignAdBreak(AdBreak adBreak);
}
