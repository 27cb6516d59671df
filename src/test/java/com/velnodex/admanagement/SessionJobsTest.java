/*
 * Creates ad sessions through the public create entries of SessionVOD and SessionDVRLive against a
 * MockWebServer. Each test checks the state, breaks, observer callbacks and beacons that follow.
 * The dispatcher answers by path prefix: /session, /analytics and /tag return whatever response
 * the test last stored in the matching field, and every other path gets 200 unless it contains
 * missing. A test stores those answers, waits for creation through VelnodexTestSupport.create, and
 * attaches a RecordingObserver. It then feeds player events and playheads to the session, and most
 * tests shut the session down at the end.
 */
package com.velnodex.admanagement;

import static com.velnodex.admanagement.VelnodexTestSupport.adBreak;
import static com.velnodex.admanagement.VelnodexTestSupport.create;
import static com.velnodex.admanagement.VelnodexTestSupport.properties;
import static com.velnodex.admanagement.VelnodexTestSupport.vmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's jobs, from its public entries as VelnoDexAdsProvider calls them, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest
{
    private final MockWebServer server = new MockWebServer();
    /**
     * Written by the test thread and read by the server's dispatch thread, hence volatile.
     */
    private volatile MockResponse sessionResponse;
    private volatile MockResponse analyticsResponse;
    private volatile MockResponse tagResponse;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(final RecordedRequest request)
            {
                final String path = request.getPath();
                if (path.startsWith("/session"))
                {
                    return sessionResponse;
                }
                if (path.startsWith("/analytics"))
                {
                    return analyticsResponse;
                }
                if (path.startsWith("/tag"))
                {
                    return tagResponse;
                }
                // Beacons and any other path succeed, while a path holding missing answers 404,
                // which the tracking-error test relies on.
                return new MockResponse().setResponseCode(path.contains("missing") ? 404 : 200);
            }
        });
        server.start();
        // server.url("") ends in a slash; cutting it lets base + "/session" form a URL with a
        // single slash.
        base = server.url("").toString().replaceAll("/$", "");
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    /**
     * Answers /session with the given XML body and blocks until the VOD session's listener fires.
     */
    private Session createVod(final String body) throws Exception
    {
        sessionResponse = new MockResponse().setBody(body).setHeader("Content-Type", "application/xml");
        return create((url, listener) -> SessionVOD.create(url, properties(), listener), base + "/session?pid=1");
    }

    @Test
    public void vodSessionFromVmapIsInitialisedWithPlaybackUrlBreaksAndPositions() throws Exception
    {
        final SessionVOD session = (SessionVOD) createVod(vmap(
                adBreak("pre", "00:00:00.000", "00:00:10.000", "4.2", base)
                + adBreak("mid", "00:01:00.000", "00:00:20.000", "4.2", base)));

        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        assertEquals(0, session.getResultCode());
        // The playback URL is the VMAP Stream extension's urlDomain followed by its urlSuffix,
        // over http.
        assertEquals("http://cdn.test/vod/master.m3u8?yo.p.si=SID1", session.getPlaybackUrl());
        assertEquals("SID1", session.getIdentifier());
        // 600000 ms is the ten-minute duration from the Stream extension.
        assertEquals(600000, session.getDuration());
        final List<AdBreak> breaks = session.getAdBreaks(AdBreak.BreakType.LINEAR);
        assertEquals(2, breaks.size());
        // The second break's offset 00:01:00.000 becomes 60000 ms and its 00:00:20.000 duration
        // 20000 ms.
        assertEquals(60000, breaks.get(1).getStart());
        assertEquals(20000, breaks.get(1).getDuration());
        assertEquals(1, breaks.get(1).getAdverts().size());
        // 30 s of content lie between the breaks: playhead 40 s is content 30 s, and back again
        assertEquals(30000, session.getContentPositionForPlayhead(40000));
        assertEquals(40000, session.getPlayheadForContentPosition(30000));

        // The first recorded request is the session request, carrying the SDK version and the user
        // agent from properties().
        final RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("3.10.0", request.getHeader("Sdk-Version"));
        assertEquals("FotbollskanalenTest/1.0", request.getHeader("User-Agent"));
        session.shutdown();
    }

    @Test
    public void placeholderBreakIsResolvedFromItsAdTagOnStartOrReportedUnresolved() throws Exception
    {
        // A mid break that holds only an AdTagURI pointing at /tag, so its adverts must still be
        // fetched.
        final String placeholder = "<vmap:AdBreak breakType=\"linear\" breakId=\"mid\" timeOffset=\"00:01:00.000\">"
                + "<vmap:AdSource><vmap:AdTagURI>" + base + "/tag</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>";
        // Runs twice: once with /tag answering a VMAP with one 20 s advert, once answering 404.
        for (final boolean tagAnswers : new boolean[] { true, false })
        {
            tagResponse = tagAnswers
                    ? new MockResponse().setBody(vmap(adBreak("mid", "00:01:00.000", "00:00:20.000", "4.2", base)))
                    : new MockResponse().setResponseCode(404);
            final Session session = createVod(vmap(placeholder));
            assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
            // A VMAP with an unresolved break still initialises, with PARTIAL_VMAP as its result
            // code.
            assertEquals(Session.PARTIAL_VMAP, session.getResultCode());
            final VelnodexTestSupport.RecordingObserver observer = new VelnodexTestSupport.RecordingObserver();
            session.addAnalyticObserver(observer);

            session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);

            if (tagAnswers)
            {
                // A resolved tag raises onAnalyticUpdate, after which the break holds the fetched
                // advert and its 20 s duration.
                assertTrue(observer.analyticUpdate.await(5, TimeUnit.SECONDS));
                final AdBreak resolved = session.getAdBreaks(AdBreak.BreakType.LINEAR).get(0);
                assertEquals(20000, resolved.getDuration());
                assertEquals(1, resolved.getAdverts().size());
            }
            else
            {
                assertTrue(observer.sessionError.await(5, TimeUnit.SECONDS));
                // A failed tag yields exactly one callback, the UNRESOLVED_BREAK session error,
                // and no break events.
                assertEquals(Arrays.asList("sessionError UNRESOLVED_BREAK"), observer.events);
            }
            session.shutdown();
        }
    }

    @Test
    public void playheadThroughABreakRaisesCallbacksAndSendsBeacons() throws Exception
    {
        final Session session = createVod(vmap(adBreak("pre", "00:00:00.000", "00:00:10.000", "4.2", base)));
        // Consumes the session request so the loop below reads only beacons.
        server.takeRequest(5, TimeUnit.SECONDS);
        final VelnodexTestSupport.RecordingObserver observer = new VelnodexTestSupport.RecordingObserver();
        session.addAnalyticObserver(observer);

        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        // The break lasts 10000 ms. 1000 starts it; 2600, 5100 and 7600 pass 2500, 5000 and 7500,
        // its quarter, half and three-quarter marks; 10500 lies past its end.
        for (final long playhead : new long[] { 1000, 2600, 5100, 7600, 9900, 10500 })
        {
            session.onPlayheadUpdate(playhead);
        }

        assertEquals(Arrays.asList("breakStart pre", "advertStart Title pre", "loaded", "start", "firstQuartile", "midpoint",
                                   "thirdQuartile", "complete", "advertEnd", "breakEnd"), observer.events);
        final Set<String> beacons = new HashSet<>();
        // The seven beacons may arrive in any order, so they are compared as a set, with queries
        // cut off so the impression's substituted timestamp does not matter.
        for (int i = 0; i < 7; i++)
        {
            final RecordedRequest beacon = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("GET", beacon.getMethod());
            assertEquals("FotbollskanalenTest/1.0", beacon.getHeader("User-Agent"));
            beacons.add(beacon.getPath().replaceAll("\\?.*", ""));
        }
        assertEquals(new HashSet<>(Arrays.asList("/b/pre-breakStart", "/b/pre-impression", "/b/pre-start",
                "/b/pre-firstQuartile", "/b/pre-midpoint", "/b/pre-thirdQuartile", "/b/pre-complete")), beacons);
        // breakEnd arrives as the eighth request, after the seven.
        assertEquals("/b/pre-breakEnd", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        session.shutdown();
    }

    @Test
    public void failedBeaconsAndClickThroughsReachTheObserver() throws Exception
    {
        // Every beacon URL contains /missing, so each answers 404.
        final Session session = createVod(vmap(adBreak("pre", "00:00:00.000", "00:00:10.000", "4.2", base + "/missing")));
        final VelnodexTestSupport.RecordingObserver observer = new VelnodexTestSupport.RecordingObserver();
        session.addAnalyticObserver(observer);

        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        // Clicking the current advert's creative fires its ClickTracking URL, which also answers
        // 404.
        session.getCurrentAdvert().getLinearCreative().onClickThrough();

        // Waits for four tracking errors, the count the observer's latch holds.
        assertTrue(observer.trackingErrors.await(5, TimeUnit.SECONDS));
        assertTrue(observer.events.toString(), observer.events.contains("ClickTracking"));
        // A tracking error's text includes the event name and the HTTP status as JSON fields.
        assertTrue(observer.events.toString(), observer.events.stream().anyMatch(e -> e.startsWith("trackingError")
                && e.contains("\"event\":\"ClickTracking\"") && e.contains("\"status\":404")));
        session.shutdown();
    }

    @Test
    public void liveSessionFromHlsMasterPollsAnalyticsIntoBreaks() throws Exception
    {
        // An HLS master holding custom tags with the analytics and pause URLs and one variant
        // stream.
        sessionResponse = new MockResponse().setBody("#EXTM3U\n"
                + "#EXT-X-VELNODEX-ANALYTICS-URL:\"" + base + "/analytics?yo.js=SID2\"\n"
                + "#EXT-X-VELNODEX-PAUSE:\"" + base + "/pause?yo.js=SID2\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
                + base + "/live/chan/v1/index.m3u8?yo.js=SID2\n");
        analyticsResponse = new MockResponse().setHeader("Content-Type", "application/json").setBody(
                "{\"session\":{\"pdtstart\":\"2026-01-01T12:00:00.000\",\"pdtend\":\"2026-01-01T12:30:00.000\"},"
                + "\"breaks\":[{\"velnodexId\":\"b1\",\"timeOffset\":\"00:05:00.000\",\"duration\":\"00:00:30.000\",\"pods\":[]}]}");
        final Session session = create((url, listener) -> SessionDVRLive.create(url, properties(), listener),
                                       base + "/session/master.m3u8?yo.lpa=dur");

        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        // The variant path becomes the playback URL with its query kept: .../chan/v1/index.m3u8
        // becomes .../chan/v1.m3u8.
        assertEquals(base + "/live/chan/v1.m3u8?yo.js=SID2", session.getPlaybackUrl());
        assertEquals("SID2", session.getIdentifier());

        final VelnodexTestSupport.RecordingObserver observer = new VelnodexTestSupport.RecordingObserver();
        session.addAnalyticObserver(observer);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        // START begins the analytics polling, and the first answer raises onAnalyticUpdate.
        assertTrue(observer.analyticUpdate.await(5, TimeUnit.SECONDS));
        final AdBreak adBreak = session.getAdBreaks(AdBreak.BreakType.LINEAR).get(0);
        // The break's timeOffset of five minutes becomes a 300000 ms start, and its 30 s duration
        // becomes 30000.
        assertEquals(300000, adBreak.getStart());
        assertEquals(30000, adBreak.getDuration());
        // The duration is the span from pdtstart to pdtend, half an hour or 1800000 ms.
        assertEquals(1800000, ((SessionDVRLive) session).getDuration());
        session.shutdown();
        // a player that reports ready once the session is shut down is ignored
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.READY, 0);
        assertEquals(Session.SessionState.SHUTDOWN, session.getSessionState());
    }

    @Test
    public void liveAnalyticsPollAnswered400EndsTheSessionAsExpired() throws Exception
    {
        // A DASH manifest naming the analytics and pause URLs as attributes and the session URL in
        // Location.
        sessionResponse = new MockResponse().setBody("<MPD analytics=\"" + base + "/analytics\" livePause=\""
                + base + "/pause\"><Location>" + base + "/dash/x.mpd;jsessionid=SID3?q=1</Location></MPD>");
        analyticsResponse = new MockResponse().setResponseCode(400);
        final Session session = create((url, listener) -> SessionDVRLive.create(url, properties(), listener),
                                       base + "/session/x.mpd");
        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        final VelnodexTestSupport.RecordingObserver observer = new VelnodexTestSupport.RecordingObserver();
        session.addAnalyticObserver(observer);

        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);

        assertTrue(observer.sessionError.await(5, TimeUnit.SECONDS));
        // A poll answered 400 is reported only as a TIMEOUT session error, and the session is
        // already shut down before the test calls shutdown.
        assertEquals(Arrays.asList("sessionError TIMEOUT"), observer.events);
        assertEquals(Session.SessionState.SHUTDOWN, session.getSessionState());
        session.shutdown();
    }

    @Test
    public void emptyMalformedOrFailedSessionResponsesEndInAnErrorState() throws Exception
    {
        // An empty body is not a known format, so the session has no analytics.
        Session session = createVod("");
        assertEquals(Session.SessionState.NO_ANALYTICS, session.getSessionState());
        assertEquals(Session.UNKNOWN_FORMAT, session.getResultCode());

        // Truncated XML is also rejected, and the first parsing error says BAD_XML.
        session = createVod("<vmap:VMAP><vmap:AdBreak");
        assertEquals(Session.SessionState.NO_ANALYTICS, session.getSessionState());
        assertEquals(Session.UNKNOWN_FORMAT, session.getResultCode());
        assertEquals(ParsingErrors.BAD_XML, session.getParsingErrors().get(0).getMessage());

        // An HTTP error status is kept as the result code, 503 here, with state FAILED.
        sessionResponse = new MockResponse().setResponseCode(503);
        session = create((url, listener) -> SessionVOD.create(url, properties(), listener), base + "/session");
        assertEquals(Session.SessionState.FAILED, session.getSessionState());
        assertEquals(503, session.getResultCode());

        // The port is kept and the server stopped, so the next creation hits a closed port and
        // ends with CONNECTION_ERROR.
        final int port = server.getPort();
        server.shutdown();
        session = create((url, listener) -> SessionVOD.create(url, properties(), listener),
                         "http://127.0.0.1:" + port + "/session");
        assertEquals(Session.SessionState.FAILED, session.getSessionState());
        assertEquals(Session.CONNECTION_ERROR, session.getResultCode());
    }
}
