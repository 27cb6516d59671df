/*
 * Holds four values taken from a manifest parser's string map (session identifier, location,
 * analytics URL and pause URL) plus the intersegment timeout. Other keys such as SCHEME or HOST
 * are ignored, and absent keys become null fields.
 */
package com.velnodex.admanagement.internal;

import java.util.Map;

/**
 * @exclude
 *
 *  Represents all fields parsed from the main M3U8 / MPD.
 */
public final class PlaylistPayload
{
	private final String mAnalyticUrl;
	private final String mPauseUrl;
	private final String mSessionIdentifier;
	private final String mLocation;
	private final int mIntersegmentTimeout;

	public PlaylistPayload(Map<String, String> manifestData, int intersegmentTimeout)
	{
		this.mSessionIdentifier = manifestData.get("SESSIONIDENTIFIER");
		this.mLocation = manifestData.get("LOCATION");
		this.mAnalyticUrl = manifestData.get("ANALYTICURL");
		this.mPauseUrl = manifestData.get("PAUSEURL");
		this.mIntersegmentTimeout = intersegmentTimeout;
	}

	public String getAnalyticUrl()
	{
		return mAnalyticUrl;
	}

	public String getPauseUrl()
	{
		return mPauseUrl;
	}

	public String getLocation()
	{
		return mLocation;
	}

	public String getSessionIdentifier()
	{
		return mSessionIdentifier;
	}

	public int getIntersegmentTimeout()
	{
		return mIntersegmentTimeout;
	}
}
