/*
 * Tracks a seekable playhead against the session's linear ad breaks and turns each playhead update
 * into break and advert start and end events. handleHeartbeat is the single entry point: it first
 * settles any pending seek, then records the new playhead and works out whether play moved between
 * content, a break, or adverts within a break. A seek marks adverts inactive instead of emitting
 * events, so the following heartbeat starts them without an impression or timeline tracking. The
 * current break and current advert are held by the base session and change only through the
 * onAdvert* methods.
 */
package com.velnodex.admanagement;

import com.velnodex.admanagement.util.YoLog;

import java.util.Locale;

public abstract class SessionSeekable extends Session
{
	/**
	 * Tolerance in milliseconds: a forward move up to this size is not treated as a seek, and
	 * landing more than this far past an advert's start counts as joining it mid-way.
	 */
	private static final int ADVERT_START_THRESHOLD = 500;

	/**
	 * Set by subclasses on seek-like player events, then consumed and cleared by the next
	 * handleHeartbeat.
	 */
	protected boolean mDidSeek = false;

	private int mDuration;

	protected SessionSeekable(final SessionProperties properties)
	{
		super(properties);
	}

	void setDuration(int duration)
	{
		mDuration = duration;
	}

	public int getDuration()
	{
		return mDuration;
	}

	/**
	 * Runs the starting playhead through the heartbeat logic, so a playback that begins inside a
	 * break starts that break and its advert at once.
	 */
	@Override
	public synchronized void onPlaybackStart(long playhead)
	{
		super.onPlaybackStart();
		handleHeartbeat(playhead);
	}

	/**
	 * Example: last played 10000 and current 10300 gives an interval of 300, which is ignored as
	 * ordinary progress; a backward move (negative interval) or a jump to 12000 is handled as a
	 * seek.
	 */
	private synchronized void handlePostSeek(long current)
	{
		long old = getLastPlayed();

		YoLog.d(16, Constant.getLogTag(), "handlePostSeek: " + old + " -> " + current);

		long interval = current - old;
		if (interval >= 0 && interval <= ADVERT_START_THRESHOLD)
		{
			YoLog.d(16, Constant.getLogTag(), "handlePostSeek: ignoring interval " + interval + "ms");
			return;
		}

		if (getCurrentAdBreak() == null)
		{
			handlePostSeekForContent(current);
		}
		else
		{
			handlePostSeekForAdbreak(old, current);
		}
	}

	/**
	 * Landing inside a break from content only deactivates the advert when it is joined more than
	 * the threshold past its start, so the following heartbeat still starts it but fires no
	 * impression.
	 */
	private void handlePostSeekForContent(long current)
	{
		AdBreak breakAtNew = getAdBreakForPlayhead(current);
		if (breakAtNew != null)
		{
			YoLog.d(16, Constant.getLogTag(), "handlePostSeek: CONTENT -> BREAK");

			Advert atNew = breakAtNew.getAdvert(current);
			if ((atNew != null) && (current - atNew.getStart() > ADVERT_START_THRESHOLD))
			{
				atNew.setInactive();
			}
		}
		else
		{
			YoLog.d(16, Constant.getLogTag(), "handlePostSeek: within content");
		}
	}

	/**
	 * The advert left behind is deactivated so that the heartbeat's onAdvertEnd does not send
	 * end-offset tracking for an advert that was not watched to the end.
	 */
	private void handlePostSeekForAdbreak(long old, long current)
	{
		AdBreak breakAtNew = getAdBreakForPlayhead(current);
		if (breakAtNew == null)
		{
			YoLog.d(16, Constant.getLogTag(), "handlePostSeek: BREAK -> CONTENT");

			Advert atOld = getCurrentAdBreak().getAdvert(old);
			if (atOld != null)
			{
				atOld.setInactive();
			}
		}
		else if (breakAtNew == getCurrentAdBreak())
		{
			handlePostSeekForAvail(current);
		}
		else
		{
			YoLog.d(16, Constant.getLogTag(), "handlePostSeek: BREAK -> BREAK");

			Advert atOld = getCurrentAdBreak().getAdvert(old);
			if (atOld != null)
			{
				atOld.setInactive();
			}

			Advert atNew = breakAtNew.getAdvert(current);
			if ((atNew != null) && (current - atNew.getStart() > ADVERT_START_THRESHOLD))
			{
				atNew.setInactive();
			}
		}
	}

	/**
	 * A seek within the same advert deactivates it, so its remaining timeline tracking and end
	 * signal are skipped by the heartbeat and onAdvertEnd.
	 */
	private void handlePostSeekForAvail(long current)
	{
		Advert advert = getCurrentAdBreak().getAdvert((int)current);
		if (advert != null)
		{
			if (getCurrentAdvert() != null)
			{
				if (advert == getCurrentAdvert())
				{
					YoLog.d(16, Constant.getLogTag(), "handlePostSeek: within advert");

					// within same ad
					getCurrentAdvert().setInactive();
				}
				else
				{
					YoLog.d(16, Constant.getLogTag(), "handlePostSeek: ADVERT -> ADVERT");

					// switching ad
					getCurrentAdvert().setInactive();

					if (current - advert.getStart() > ADVERT_START_THRESHOLD)
					{
						advert.setInactive();
					}
				}
			}
			else if (current - advert.getStart() > ADVERT_START_THRESHOLD)
			{
				advert.setInactive();
			}
		}
		else if (getCurrentAdvert() != null)
		{
			// only deactivate MULTIAVAIL
			if (getCurrentAdBreak().getCategory() == AdBreak.Category.MULTIAVAIL)
			{
				YoLog.d(16, Constant.getLogTag(), "handlePostSeek: ADVERT -> UNDERLYING");

				// switching from ad to content
				getCurrentAdvert().setInactive();
			}
		}
	}

	/**
	 * The seek is settled before setPlayhead(current), so handlePostSeek compares against the
	 * value getLastPlayed held before this update.
	 */
	protected synchronized void handleHeartbeat(long current)
	{
		YoLog.d(16, Constant.getLogTag(), "handleHeartbeat (playhead:" + current + ")");

		if (mDidSeek)
		{
			handlePostSeek(current);
			mDidSeek = false;
		}

		long old = getLastPlayed();
		setPlayhead(current);

		if (getCurrentAdBreak() == null)
		{
			handleHeartbeatForContent(old, current);
		}
		else
		{
			handleHeartbeatForAdbreak(current);
		}
	}

	/**
	 * Example: old 9000 and current 11000 with a zero-duration break starting at 10000 fires that
	 * break's breakStart and breakEnd beacons back to back and drops the break, so it cannot fire
	 * again.
	 */
	private void handleHeartbeatForContent(long old, long current)
	{
		AdBreak missedOpportunity = missedOpportunityBreak(old, current);
		if (missedOpportunity != null)
		{
			ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead());
			TrackingReport start = missedOpportunity.getTrackingReport("breakStart", true);
			getReportsManager().fireBeacon(start, reportingParams);
			TrackingReport end = missedOpportunity.getTrackingReport("breakEnd", true);
			getReportsManager().fireBeacon(end, reportingParams);
			mLinearAdBreaks.remove(missedOpportunity);
		}

		AdBreak breakAtCurrent = getAdBreakForPlayhead(current);
		if (breakAtCurrent != null)
		{
			YoLog.d(16, Constant.getLogTag(), "CONTENT -> BREAK (playhead:" + current + ")");
			onAdvertBreakStart(breakAtCurrent);
			onAdvertStart(breakAtCurrent.getAdvert(current));
		}
	}

	/**
	 * The advert is ended before its break, and the old break is ended before the new one starts,
	 * because onAdvertBreakStart does nothing while a break is still current.
	 */
	private void handleHeartbeatForAdbreak(long current)
	{
		AdBreak breakAtCurrent = getAdBreakForPlayhead(current);
		if (breakAtCurrent == null)
		{
			YoLog.d(16, Constant.getLogTag(), "BREAK -> CONTENT");
			onAdvertEnd();
			onAdvertBreakEnd();
		}
		else if (breakAtCurrent != getCurrentAdBreak())
		{
			YoLog.d(16, Constant.getLogTag(), "BREAK -> BREAK");
			onAdvertEnd();
			onAdvertBreakEnd();
			onAdvertBreakStart(breakAtCurrent);
			onAdvertStart(breakAtCurrent.getAdvert(current));
		}
		else
		{
			handleHeartbeatForAvail(current);
		}
	}

	private void handleHeartbeatForAvail(long current)
	{
		Advert advert = getCurrentAdBreak().getAdvert((int)current);
		if (advert != null)
		{
			if (getCurrentAdvert() == null)
			{
				YoLog.d(16, Constant.getLogTag(), "UNDERLYING -> ADVERT");
				onAdvertStart(advert);
			}
			else if (advert != getCurrentAdvert())
			{
				YoLog.d(16, Constant.getLogTag(), "ADVERT -> ADVERT");
				onAdvertEnd();
				onAdvertStart(advert);
			}
			else
			{
				// Example: an advert starting at 30000 with the playhead at 29990 gives -10, which
				// is clamped to 0.
				long p = current - getCurrentAdvert().getStart();
				p = Math.max(p, 0); // Avoid potentially fluctuating ahead of 0s in case of small start time offset.
				signalTimelineTrackingEvents(p);
			}
		}
		else if (getCurrentAdvert() != null)
		{
			// only deactivate MULTIAVAIL
			if (getCurrentAdBreak().getCategory() == AdBreak.Category.MULTIAVAIL)
			{
				YoLog.d(16, Constant.getLogTag(), "ADVERT -> UNDERLYING");
				// switching from ad to content
				onAdvertEnd();
			}
		}
	}

	/**
	 * Only one break can be current; a second start is ignored until onAdvertBreakEnd clears it.
	 */
	protected synchronized void onAdvertBreakStart(final AdBreak adBreak)
	{
		if (getCurrentAdBreak() != null)
		{
			return;
		}

		setCurrentAdBreak(adBreak);

		YoLog.trace("adbreakStart");

		getReportsManager().raiseAdBreakCallback("start", getCurrentAdBreak(), this);

		if (adBreak != null && !getReportsManager().shouldSuppress("breakStart"))
		{
			TrackingReport report = adBreak.getTrackingReport("breakStart", true);
			ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead());
			getReportsManager().fireBeacon(report, reportingParams);
		}
	}

	protected synchronized void onAdvertBreakEnd()
	{
		final AdBreak adbreak = getCurrentAdBreak();


		// The beacon is fired while the break is still current; the break is cleared only after
		// expired pods are removed and the end callback is raised.
		if (adbreak != null && !getReportsManager().shouldSuppress("breakEnd"))
		{
			TrackingReport report = adbreak.getTrackingReport("breakEnd", true);
			ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead());
			getReportsManager().fireBeacon(report, reportingParams);
		}

		removeExpiredPods(adbreak);

		YoLog.trace("adbreakEnd");

		getReportsManager().raiseAdBreakCallback("end", null, this);

		setCurrentAdBreak(null);
	}

	/**
	 * A new advert is ignored while one is current, so callers end the previous advert first; an
	 * inactive advert gets its start callback but no impression or timeline tracking.
	 */
	protected synchronized void onAdvertStart(final Advert advert)
	{
		if (advert == null || getCurrentAdvert() != null)
		{
			return;
		}

		setCurrentAdvert(advert);

		YoLog.d(8,
				Constant.getLogTag(),
				String.format(Locale.ROOT,
							  "%s %s, duration:%d, trackingSchedule:%s",
							  getCurrentAdvert().isActive() ? "active" : "inactive",
							  getCurrentAdvert().isFiller() ? "filler" : "advert",
							  getCurrentAdvert().getDuration(),
							  getCurrentAdvert().getTrackingSchedule()
							  )
				 );

		if (getReportsManager().reportsSuppressed())
		{
			advert.removeTrackingSchedule();
		}

		YoLog.trace("advertStart");

		getReportsManager().raiseAdvertCallback("start", advert, this);

		if (advert.isActive())
		{
			fireImpressionReport();
			signalTimelineTrackingEvents(5);
		}
	}

	protected synchronized void onAdvertEnd()
	{
		final Advert advert = getCurrentAdvert();

		if (advert == null)
		{
			return;
		}

		// Marking the advert inactive after its end signal stops a later onAdvertStart of the same
		// advert from firing a second impression.
		if (advert.isActive())
		{
			long offset = advert.getStart() + advert.getDuration();
			signalTimelineTrackingEvents(offset);
		}

		advert.setInactive();

		YoLog.trace("advertEnd");

		getReportsManager().raiseAdvertCallback("end", null, this);

		setCurrentAdvert(null);
	}

	protected void setAdBreaksInactivePriorTo(long time)
	{
		// Walks the breaks in list order and stops at the first one whose
		// setAdvertsInactivePriorTo returns false.
		for (AdBreak adBreak : mLinearAdBreaks)
		{
			if (!adBreak.setAdvertsInactivePriorTo(time))
			{
				break;
			}
		}
	}

	/**
	 * Returns the first zero-duration break whose start lies in the inclusive range from..to; a
	 * backward range, where from is greater than to, matches nothing.
	 */
	AdBreak missedOpportunityBreak(long from, long to)
	{
		for (AdBreak adBreak : mLinearAdBreaks)
		{
			if (adBreak.getDuration() == 0)
			{
				long start = adBreak.getStart();
				if ((from <= start) && (to >= start))
				{
					return adBreak;
				}
			}
		}
		return null;
	}
}
