package com.velnodex.admanagement;

import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.util.YoLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

/**
 * Fires the tracking beacons of a {@link Session} and raises the callbacks of its
 * {@link AnalyticEventObserver}s.
 * <p>
 * Beacons are HTTP GET requests sent in the background with the session's user agent, custom
 * headers and resource timeout, after the VAST macros in their URLs are replaced. A beacon that
 * fails is handed to the tracking error consumer. While reports are suppressed, beacons are not
 * fired unless their event category is excluded from suppression.
 * </p>
 */
final class ReportsManager
{
    /**
     * The values that a beacon's macros are replaced with.
     */
    static final class ReportingParams
    {
        final long mPlayhead;
        final long mAdvertStart;
        final String mAssetUri;
        final Map<String, String> mMacros;

        ReportingParams(final long playhead)
        {
            this(playhead, -1, null, null);
        }

        /**
         * @param playhead    the playhead when the beacon fires, in milliseconds.
         * @param advertStart the playhead at which the advert started, or -1 outside an advert.
         * @param assetUri    the URI of the advert's media, if any.
         * @param macros      the advert's own macro substitutions, if any.
         */
        ReportingParams(final long playhead, final long advertStart, final String assetUri, final Map<String, String> macros)
        {
            mPlayhead = playhead;
            mAdvertStart = advertStart;
            mAssetUri = assetUri;
            mMacros = macros;
        }
    }

    private final Session.SessionProperties mProperties;
    private final Consumer<TrackingErrors.Error> mTrackingErrorConsumer;
    private final List<AnalyticEventObserver> mObservers = new CopyOnWriteArrayList<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean mSuppressed = false;

    ReportsManager(final Session.SessionProperties properties, final Consumer<TrackingErrors.Error> trackingErrorConsumer)
    {
        mProperties = properties;
        mTrackingErrorConsumer = trackingErrorConsumer;
    }

    void addAnalyticObserver(final AnalyticEventObserver observer)
    {
        mObservers.add(observer);
    }

    void removeAnalyticObserver(final AnalyticEventObserver observer)
    {
        mObservers.remove(observer);
    }

    void suppressReports(final boolean suppress)
    {
        mSuppressed = suppress;
    }

    boolean reportsSuppressed()
    {
        return mSuppressed;
    }

    /**
     * @return true if reports are suppressed and the event's category is not excluded from
     * suppression ({@link Session#BREAK_EVENTS}, {@link Session#TIMELINE_EVENTS}).
     */
    boolean shouldSuppress(final String eventName)
    {
        return mSuppressed && (mProperties.getExcludedCategories() & TrackingReport.categoryForEvent(eventName)) == 0;
    }

    void fireBeacons(final List<TrackingReport> reports, final ReportingParams params)
    {
        for (final TrackingReport report : reports)
        {
            fireBeacon(report, params);
        }
    }

    /**
     * Sends a GET request to each tracking URL of the report, in the background.
     *
     * @param report the report, may be null.
     * @param params the values for the macros of the URLs.
     */
    void fireBeacon(final TrackingReport report, final ReportingParams params)
    {
        if (report == null || shouldSuppress(report.getEventType()))
        {
            return;
        }
        for (final String url : report.getTrackingUrls())
        {
            final String beaconUrl = substituteMacros(url, params);
            YoLog.d(8, Constant.getLogTag(), "Firing " + report.getEventType() + " beacon: " + beaconUrl);
            try
            {
                mExecutor.execute(() -> HttpConnection.get(
                        new HttpRequest(beaconUrl, mProperties.getCustomHttpHeaders(), mProperties.getUserAgent(),
                                        mProperties.getResourceTimeout()),
                        event -> {
                            if (event.getPayload().isFailed())
                            {
                                YoLog.w(Constant.getLogTag(), "Beacon failed: " + beaconUrl);
                                mTrackingErrorConsumer.accept(new TrackingErrors.Error(report.getEventType(), beaconUrl,
                                        event.getPayload().getStatus(), event.getPayload().getErrorCode()));
                            }
                        }));
            }
            catch (final RejectedExecutionException e)
            {
                YoLog.w(Constant.getLogTag(), "Beacon not fired after shutdown: " + beaconUrl);
            }
        }
    }

    /**
     * Replaces the VAST macros [TIMESTAMP], [CACHEBUSTING], [CONTENTPLAYHEAD], [MEDIAPLAYHEAD],
     * [ADPLAYHEAD] and [ASSETURI], then the advert's own macros, each written [KEY], with their
     * URL-encoded values.
     */
    static String substituteMacros(final String url, final ReportingParams params)
    {
        final SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        String result = url
                .replace("[TIMESTAMP]", encode(timestamp.format(new Date())))
                .replace("[CACHEBUSTING]", String.valueOf(ThreadLocalRandom.current().nextInt(10000000, 100000000)))
                .replace("[CONTENTPLAYHEAD]", encode(formatTime(params.mPlayhead)))
                .replace("[MEDIAPLAYHEAD]", encode(formatTime(params.mPlayhead)));
        if (params.mAdvertStart >= 0)
        {
            result = result.replace("[ADPLAYHEAD]", encode(formatTime(Math.max(0, params.mPlayhead - params.mAdvertStart))));
        }
        if (params.mAssetUri != null)
        {
            result = result.replace("[ASSETURI]", encode(params.mAssetUri));
        }
        if (params.mMacros != null)
        {
            for (final Map.Entry<String, String> macro : params.mMacros.entrySet())
            {
                result = result.replace("[" + macro.getKey() + "]", encode(macro.getValue()));
            }
        }
        return result;
    }

    /** @return the time as VAST HH:MM:SS.mmm */
    private static String formatTime(final long millis)
    {
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d",
                             millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, millis % 1000);
    }

    private static String encode(final String value)
    {
        try
        {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            return "";
        }
    }

    void raiseAdBreakCallback(final String type, final AdBreak adBreak, final Session session)
    {
        for (final AnalyticEventObserver observer : mObservers)
        {
            if ("start".equals(type))
            {
                observer.onAdvertBreakStart(adBreak, session);
            }
            else if ("end".equals(type))
            {
                observer.onAdvertBreakEnd(session);
            }
        }
    }

    void raiseAdvertCallback(final String type, final Advert advert, final Session session)
    {
        for (final AnalyticEventObserver observer : mObservers)
        {
            if ("start".equals(type))
            {
                observer.onAdvertStart(advert, session);
            }
            else if ("end".equals(type))
            {
                observer.onAdvertEnd(session);
            }
        }
    }

    void raiseAnalyticUpdateCallback(final Session session)
    {
        for (final AnalyticEventObserver observer : mObservers)
        {
            observer.onAnalyticUpdate(session);
        }
    }

    void raiseEarlyReturnCallback(final AdBreak adBreak, final Session session)
    {
        for (final AnalyticEventObserver observer : mObservers)
        {
            observer.onEarlyReturn(adBreak, session);
        }
    }

    void raiseSessionErrorCallback(final AnalyticEventObserver.SessionError error, final Session session)
    {
        for (final AnalyticEventObserver observer : mObservers)
        {
            observer.onSessionError(error, session);
        }
    }

    void raiseTrackingCallback(final String event, final Session session)
    {
        for (final AnalyticEventObserver observer : mObservers)
        {
            observer.onTrackingEvent(event, session);
        }
    }

    void raiseTrackingErrorCallback(final TrackingErrors.Error error, final Session session)
    {
        for (final AnalyticEventObserver observer : mObservers)
        {
            observer.onTrackingError(error, session);
        }
    }

    /** Stops firing beacons; those already queued are still sent. */
    void shutdown()
    {
        mExecutor.shutdown();
    }
}
