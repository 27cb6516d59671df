/*
 * Runs a video-on-demand ad session: it is built on the shared executor, its response is parsed
 * into a playback URL, a duration and lists of ad breaks, and player callbacks then drive the
 * seekable heartbeat logic. When the payload has placeholder breaks, initialisation completes with
 * a distinct status and the fulfilling ad tag is fetched once playback starts; the fetched breaks
 * are merged into the scheduled placeholders by matching start time. Seek-like player events set
 * the seek flag that the next playhead update consumes. It also converts between stream playhead
 * and content position by adding or removing break durations.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.YoLog;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionVOD extends SessionSeekable
{
	private static final Pattern PATTERN_SCHEME = Pattern.compile("(.+?://)");

	private boolean mResolveOnStart = false;

	/**
	 * Create a VOD session without associating it to a player or UI.
	 *
	 * @param url The session url.
	 * @param properties Initialisation properties {@link SessionProperties}.
	 * @param listener The initialisation listener, required.
	 * @see SessionProperties
	 */
	public static void create(final String url, final SessionProperties properties, final EventListener<Session> listener)
	{
		// Construction and initialisation run on EXECUTOR, so this returns at once and the result
		// reaches the caller only through the listener.
		EXECUTOR.submit(() -> {
			final SessionVOD session = new SessionVOD(properties);
			session.initialiseFromSession(url, listener);
		});
	}

	protected SessionVOD(final SessionProperties properties)
	{
		super(properties);
		setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(SessionMode.VOD));
	}

	@Override
	void initialiseFromSession(String url, EventListener<Session> listener)
	{
		// The URL is stored before the superclass initialisation, so parseResponse can take the
		// scheme from getPlaybackUrl.
		setPlaybackUrl(url);
		super.initialiseFromSession(url, listener);
	}

	@Override
	void parseResponse(final byte[] target, final String type)
	{
		getParsingErrorsList().clear();

		AnalyticPayload payload = XMLParser.parse(target, this);
		if ((payload != null) && payload.isValid())
		{
			String scheme = findScheme(getPlaybackUrl());
			initialiseFromAnalyticData(payload, scheme);

			// The placeholder breaks are resolved later, in onPlaybackStart, rather than during
			// initialisation.
			if (payload.hasPlaceholderAdBreak())
			{
				completeWithStatus(SessionState.INITIALISED, -22);

				mResolveOnStart = true;
			}
			else
			{
				completeWithStatus(SessionState.INITIALISED, 0);
			}
		}
		else
		{
			// A null payload and a payload that is present but invalid both end in NO_ANALYTICS,
			// with different status codes.
			logVmapParseWarning(payload);
			if (payload == null)
			{
				completeWithStatus(SessionState.NO_ANALYTICS, -20);
			}
			else
			{
				completeWithStatus(SessionState.NO_ANALYTICS, 0);
			}
		}
	}

	void fetchPlaceholderFulfilment()
	{
		YoLog.d(2, Constant.getLogTag(), "Found partial VMAP");

		// search backwards for the last ad break with an ad tag URI
		String adTagUri = null;
		// If no break has a non-empty ad tag URI, adTagUri keeps the value of the first break in
		// the list, and the URL check below then rejects it.
		for (int i = mLinearAdBreaks.size() - 1; i >= 0; i--)
		{
			adTagUri = mLinearAdBreaks.get(i).getAdTagURI();
			if (!TextUtils.isEmpty(adTagUri))
			{
				break;
			}
		}

		if (HttpConnection.getUrl(adTagUri) == null)
		{
			YoLog.e(Constant.getLogTag(), "adTagURI for partial ad break empty or malformed");
			getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.UNRESOLVED_BREAK,this);
			return;
		}

		// Treat adTagUri as a normal session url, eg add custom headers and SDK Version
		Map<String, String> headers = getSessionProperties().getCustomHttpHeaders();
		// The fetch is sent with the session's custom headers, user agent and timeout, plus an SDK
		// version header.
		headers.put("Sdk-Version", "3.10.0");
		HttpConnection.get(new HttpRequest(adTagUri,
										   headers,
										   getSessionProperties().getUserAgent(),
										   getSessionProperties().getRequestTimeout()),
						   event ->
						   {
							   HttpResponse response = event.getPayload();
							   if (response.isSuccess())
							   {
								   handlePlaceholderWithBreak(response.getContent());
							   }
							   else
							   {
								   getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.UNRESOLVED_BREAK,this);
							   }
						   });
	}

	void handlePlaceholderWithBreak(final byte[] target)
	{
		AnalyticPayload payload = XMLParser.parse(target, false, this);

		if (!mParsingErrors.isEmpty())
		{
			getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.PARSING_ERROR,this);
		}

		if ((payload != null)
			&& replacePlaceholderAdbreaks(payload.getLinearAdBreaks()))
		{
			getReportsManager().raiseAnalyticUpdateCallback(this);
		}
		else
		{
			YoLog.e(Constant.getLogTag(), "Merging into placeholder ad break(s) failed");
			getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.UNRESOLVED_BREAK,this);
		}
	}

	boolean replacePlaceholderAdbreaks(final List<AdBreak> adbreakList)
	{
		boolean replaceSuccess = true;

		// Example: placeholders at 0 and 600000 with fetched breaks only at 0 merge the first and
		// leave the second SCHEDULED, so the result is false while the first stays merged.
		for (int a = 0; a < mLinearAdBreaks.size(); a++)
		{
			AdBreak placeholder = mLinearAdBreaks.get(a);
			if (placeholder.getStatus() != AdBreak.AdBreakStatus.SCHEDULED)
			{
				continue;
			}
			for (AdBreak adbreak : adbreakList)
			{
				// Matching needs exactly equal start times; the first fetched break that matches
				// is merged and the rest are not examined.
				if (adbreak.getStart() == placeholder.getStart())
				{
					placeholder.merge(adbreak);
					placeholder.setStatus(AdBreak.AdBreakStatus.RESOLVED);
					break;
				}
			}
			{
				// failed to match fulfilled break
				if (mLinearAdBreaks.get(a).getStatus() == AdBreak.AdBreakStatus.SCHEDULED)
				{
					replaceSuccess = false;
				}
			}
		}

		if (!replaceSuccess)
		{
			YoLog.e(Constant.getLogTag(), "At least one placeholder ad break was not fulfilled");
		}

		return replaceSuccess;
	}

	static String findScheme(final String url)
	{
		Matcher m = PATTERN_SCHEME.matcher(url);
		if (m.find())
		{
			String scheme = m.group(1);
			return scheme;
		}
		YoLog.w(Constant.getLogTag(), "Unable to match scheme in primary Url, assuming: http://");
		return "http://";
	}

	static void logVmapParseWarning(final AnalyticPayload payload)
	{
		String message = String.format("Unable to parse VMAP data:%n" +
									   " - Stream duration:%s%n" +
									   " - Host node:%s%n" +
									   "Host suffix:%s",
									   (payload != null) ? payload.getStreamDuration() : "null",
									   (payload != null) ? payload.getHostNode() : "null",
									   (payload != null) ? payload.getHostSuffix() : "null");

		YoLog.d(2, Constant.getLogTag(), message);
	}

	/**
	 * Example with breaks at 0 (30000 long) and 600000 (60000 long): playhead 10000 lies in the
	 * first break and moves to 30000, then loses that 30000 to become 0; playhead 700000 loses
	 * both durations to become 610000.
	 */
	public long getContentPositionForPlayhead(long playhead)
	{
		// Session has no duration yet, or playhead is at the very start
		if (getDuration() == 0 || playhead == 0)
		{
			return 0;
		}

		if (mLinearAdBreaks.isEmpty())
		{
			return playhead;
		}

		// a playhead inside an ad break maps to the end of that break
		for (AdBreak linearAdBreak : mLinearAdBreaks)
		{
			if (linearAdBreak.getStart() <= playhead
				&& playhead < (linearAdBreak.getStart() + linearAdBreak.getDuration()))
			{
				playhead = linearAdBreak.getStart() + linearAdBreak.getDuration();

				break;
			}
		}

		long contentPosition = playhead;

		// The loop stops at the first break starting at or after the playhead, so breaks are
		// expected in ascending start order.
		for (int i = 0; i < mLinearAdBreaks.size(); i++)
		{
			if (mLinearAdBreaks.get(i).getStart() < playhead)
			{
				contentPosition -= mLinearAdBreaks.get(i).getDuration();
			}
			else
			{
				break;
			}
		}

		return contentPosition;
	}

	public long getPlayheadForContentPosition(long contentPosition)
	{
		if (mLinearAdBreaks.isEmpty())
		{
			return contentPosition;
		}

		long playhead = contentPosition;

		// Because the playhead grows as durations are added, later breaks are also counted: with
		// the breaks above, content 10000 maps to 40000, and content 570000 maps to 600000 and
		// then to 660000.
		for (int i = 0; i < mLinearAdBreaks.size() && mLinearAdBreaks.get(i).getStart() <= playhead; i++)
		{
			playhead += mLinearAdBreaks.get(i).getDuration();
		}

		return playhead;
	}

	@Override
	public void setAdBreaksInactivePriorTo(long time)
	{
		super.setAdBreaksInactivePriorTo(time);
	}

	@Override
	public PlaybackMode getPlaybackMode()
	{
		return PlaybackMode.VOD;
	}

	@Override
	public SessionMode getSessionMode()
	{
		return SessionMode.VOD;
	}

	@Override
	public void onPlayerEvent(final PlaybackEventHandler.PlayerEvent event,
				  final long playhead)
	{
		// Only the flag is set here; the seek itself is handled on the next heartbeat.
		switch (event)
		{
			case SEEK:
			case ADVERT_SKIP:
			case ADVERT_REWIND:
				mDidSeek = true;
				break;
			default:
				break;
		}
		super.onPlayerEvent(event, playhead);
	}

	@Override
	public void onPlayheadUpdate(final long playhead)
	{
		// The heartbeat runs before the superclass update, so break and advert events are raised
		// first.
		handleHeartbeat(playhead);
		super.onPlayheadUpdate(playhead);
	}

	@Override
	public synchronized void onPlaybackStart(final long playhead)
	{
		super.onPlaybackStart(playhead);

		// The flag is cleared so the fulfilment fetch is submitted at most once per session.
		if (mResolveOnStart)
		{
			EXECUTOR.submit(this::fetchPlaceholderFulfilment);
			mResolveOnStart = false;
		}
	}

	void initialiseFromAnalyticData(AnalyticPayload payload, final String scheme)
	{
		// The playback URL is rebuilt from the original scheme plus the payload's host node and
		// suffix, replacing the session URL.
		setPlaybackUrl(scheme + payload.getHostNode() + payload.getHostSuffix());
		setDuration(payload.getStreamDuration());
		setIdentifier(payload.getSessionIdentifier());

		// Breaks are appended, so they join whatever the lists already hold.
		mLinearAdBreaks.addAll(payload.getLinearAdBreaks());
		mNonLinearAdBreaks.addAll(payload.getNonLinearAdBreaks());
		mDisplayAdBreaks.addAll(payload.getDisplayAdBreaks());

		YoLog.d(64, Constant.getLogTag(), payload.toString(true));
	}
}
