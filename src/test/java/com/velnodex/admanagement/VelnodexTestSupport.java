/*
 * Builds the VMAP and VAST strings that the session tests serve from MockWebServer or pass to
 * parseResponse, plus the session properties they share. create wraps the asynchronous session
 * factories in a blocking wait. adBreak strings are inserted inside vmap, whose Stream extension
 * gives every VOD session its playback URL and ten-minute duration. RecordingObserver turns each
 * observer callback into a short string in arrival order. It also counts down latches that tests
 * await for work done on other threads.
 */
package com.velnodex.admanagement;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/** VMAP documents in the format XMLParser reads, and a blocking wait for session creation. */
final class VelnodexTestSupport
{
    private VelnodexTestSupport()
    {
    }

    static String vmap(final String breaks)
    {
        // Breaks are inserted as raw XML after the extensions, so an empty string gives a VMAP
        // with no breaks.
        return "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" xmlns:velnodex=\"urn:x\" version=\"1.0\">"
                + "<vmap:Extensions><vmap:Extension type=\"x\"><velnodex:Stream urlDomain=\"cdn.test\""
                + " urlSuffix=\"/vod/master.m3u8?yo.p.si=SID1\" duration=\"00:10:00.000\"/></vmap:Extension></vmap:Extensions>"
                + breaks + "</vmap:VMAP>";
    }

    /** A linear break at offset with one advert of the given duration; beacons go to base + "/b/...". */
    static String adBreak(final String id, final String offset, final String duration, final String vastVersion,
                          final String base)
    {
        final StringBuilder tracking = new StringBuilder();
        // Five linear tracking events, each pointing at base/b/<id>-<event>, the paths the beacon
        // tests collect.
        for (final String event : new String[] { "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" })
        {
            tracking.append("<Tracking event=\"").append(event).append("\">").append(base).append("/b/").append(id)
                    .append('-').append(event).append("</Tracking>");
        }
        // The impression URL carries a [TIMESTAMP] macro and ClickTracking goes to /b/<id>-click.
        // breakStart and breakEnd tracking sit at the VMAP level, and the break extension repeats
        // the advert duration.
        return "<vmap:AdBreak breakType=\"linear\" breakId=\"" + id + "\" timeOffset=\"" + offset + "\">"
                + "<vmap:AdSource><vmap:VASTAdData><VAST version=\"" + vastVersion + "\">"
                + "<Ad id=\"ad-" + id + "_YO_media-" + id + "\" sequence=\"1\"><InLine><AdSystem>x</AdSystem>"
                + "<AdTitle>Title " + id + "</AdTitle>"
                + "<Impression>" + base + "/b/" + id + "-impression?t=[TIMESTAMP]</Impression>"
                + "<Creatives><Creative id=\"c-" + id + "\" adId=\"A-" + id + "\"><Linear>"
                + "<Duration>" + duration + "</Duration><TrackingEvents>" + tracking + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>" + base + "/landing</ClickThrough>"
                + "<ClickTracking>" + base + "/b/" + id + "-click</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile>" + base + "/ad.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource>"
                + "<vmap:TrackingEvents><vmap:Tracking event=\"breakStart\">" + base + "/b/" + id + "-breakStart</vmap:Tracking>"
                + "<vmap:Tracking event=\"breakEnd\">" + base + "/b/" + id + "-breakEnd</vmap:Tracking></vmap:TrackingEvents>"
                + "<vmap:Extensions><vmap:Extension type=\"x\"><velnodex:AdBreak duration=\"" + duration + "\"/>"
                + "</vmap:Extension></vmap:Extensions></vmap:AdBreak>";
    }

    static Session.SessionProperties properties()
    {
        final Session.SessionProperties properties = new Session.SessionProperties();
        // Request and resource timeouts of 5000 each; the user agent set here is the one the job
        // tests expect on session and beacon requests.
        properties.setRequestTimeout(5000);
        properties.setResourceTimeout(5000);
        properties.setUserAgent("FotbollskanalenTest/1.0");
        return properties;
    }

    /** Creates a session the way VelnoDexAdsProvider does and waits for the listener's event. */
    static Session create(final BiConsumer<String, EventListener<Session>> factory, final String url)
            throws InterruptedException
    {
        // The listener may run on another thread, so a latch signals it and an AtomicReference
        // carries the session back.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Session> session = new AtomicReference<>();
        factory.accept(url, event -> {
            session.set(event.getPayload());
            done.countDown();
        });
        // Fails the test if the listener has not fired within ten seconds. Otherwise returns its
        // payload, whether that session initialised or failed.
        assertTrue("session creation did not complete", done.await(10, TimeUnit.SECONDS));
        return session.get();
    }

    /** Records the observer callbacks as short strings. */
    static final class RecordingObserver implements AnalyticEventObserver
    {
        /**
         * Added to only inside the synchronized callbacks; tests read it after awaiting a latch.
         */
        final List<String> events = new ArrayList<>();
        final CountDownLatch sessionError = new CountDownLatch(1);
        final CountDownLatch analyticUpdate = new CountDownLatch(1);
        /**
         * Four, so the failed-beacon test waits until four tracking errors have arrived.
         */
        final CountDownLatch trackingErrors = new CountDownLatch(4);

        @Override
        public synchronized void onAdvertBreakStart(final AdBreak adBreak, final Session session)
        {
            events.add("breakStart " + adBreak.getIdentifier());
        }

        @Override
        public synchronized void onAdvertBreakEnd(final Session session)
        {
            events.add("breakEnd");
        }

        @Override
        public synchronized void onAdvertStart(final Advert advert, final Session session)
        {
            // Records the advert's AdTitle property value; get() throws if the advert has none.
            events.add("advertStart " + advert.getProperties().stream()
                    .filter(p -> "AdTitle".equals(p.getName())).findFirst().get().getValue());
        }

        @Override
        public synchronized void onAdvertEnd(final Session session)
        {
            events.add("advertEnd");
        }

        @Override
        public synchronized void onAnalyticUpdate(final Session session)
        {
            events.add("analyticUpdate");
            analyticUpdate.countDown();
        }

        @Override
        public synchronized void onEarlyReturn(final AdBreak adBreak, final Session session)
        {
            events.add("earlyReturn");
        }

        @Override
        public synchronized void onSessionError(final SessionError error, final Session session)
        {
            events.add("sessionError " + error);
            sessionError.countDown();
        }

        @Override
        public synchronized void onTrackingError(final TrackingErrors.Error error, final Session session)
        {
            // The error's text is recorded, and the failed-beacon test searches it for the event
            // name and status.
            events.add("trackingError " + error);
            trackingErrors.countDown();
        }

        @Override
        public synchronized void onTrackingEvent(final String type, final Session session)
        {
            // Tracking event types are recorded bare, such as start or ClickTracking.
            events.add(type);
        }
    }
}
