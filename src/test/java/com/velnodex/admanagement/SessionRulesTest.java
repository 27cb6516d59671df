/*
 * Checks the rules the session jobs rest on, without a server: time-string conversion, VAST
 * version checks, playhead-to-content mapping, beacon macro substitution and analytics
 * suppression. parsed builds a SessionVOD and hands it a VMAP body in memory, and its results are
 * asserted as soon as parseResponse returns.
 */
package com.velnodex.admanagement;

import static com.velnodex.admanagement.VelnodexTestSupport.adBreak;
import static com.velnodex.admanagement.VelnodexTestSupport.properties;
import static com.velnodex.admanagement.VelnodexTestSupport.vmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnodex.admanagement.util.ConversionUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing, position and reporting rules that the session jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest
{
    /**
     * Used only as the beacon base inside the VMAP; no test here sends a beacon.
     */
    private static final String BASE = "http://127.0.0.1:9";

    /**
     * Builds a VOD session from a VMAP string without any network request.
     */
    private static SessionVOD parsed(final String vmap, final Session.SessionProperties properties)
    {
        final SessionVOD session = new SessionVOD(properties);
        session.setPlaybackUrl("https://origin.test/session");
        session.parseResponse(vmap.getBytes(StandardCharsets.UTF_8), "https://origin.test/session");
        return session;
    }

    @Test
    public void vastTimesConvertToMillisecondsAndInvalidOnesToTheDefault()
    {
        // 01:02:03.5 is 3600000 + 120000 + 3000 + 500 = 3723500, because the fraction is read as
        // seconds.
        assertEquals(3723500, ConversionUtils.timeStringtoMillis("01:02:03.5"));
        assertEquals(10000, ConversionUtils.timeStringtoMillis("00:00:10"));
        // Surrounding spaces are trimmed, and .015 is 15 ms.
        assertEquals(15, ConversionUtils.timeStringtoMillis(" 00:00:00.015 "));
        assertEquals(-1, ConversionUtils.timeStringtoMillis("start"));
        // Minutes above 59 are invalid and give -1, as a word or null does; the two-argument form
        // returns its own default instead, 0 here.
        assertEquals(-1, ConversionUtils.timeStringtoMillis("00:61:00"));
        assertEquals(-1, ConversionUtils.timeStringtoMillis(null));
        assertEquals(0, ConversionUtils.timeStringtoMillis("10s", 0));
    }

    @Test
    public void vastBelowVersion42InvalidatesTheVmapAndHigherVersionsCompareNumerically()
    {
        // 4.1 is below 4.2, so the whole VMAP is rejected, not just that break.
        final SessionVOD old = parsed(vmap(adBreak("pre", "00:00:00.000", "00:00:10.000", "4.1", BASE)), properties());
        assertEquals(Session.SessionState.NO_ANALYTICS, old.getSessionState());
        assertEquals(Session.UNKNOWN_FORMAT, old.getResultCode());
        assertEquals(ParsingErrors.INCORRECT_VAST_VERSION, old.getParsingErrors().get(0).getMessage());

        final SessionVOD bad = parsed(vmap(adBreak("pre", "00:00:00.000", "00:00:10.000", "four", BASE)), properties());
        assertEquals(Session.SessionState.NO_ANALYTICS, bad.getSessionState());

        // 4.10 is accepted: compared part by part, 10 exceeds 2, though read as a decimal 4.10
        // would fall below 4.2.
        final SessionVOD newer = parsed(vmap(adBreak("pre", "00:00:00.000", "00:00:10.000", "4.10", BASE)), properties());
        assertEquals(Session.SessionState.INITIALISED, newer.getSessionState());
        assertEquals(1, newer.getAdBreaks(AdBreak.BreakType.LINEAR).size());
    }

    @Test
    public void playheadsInsideABreakMapToTheContentAfterIt()
    {
        // Layout: pre break at playhead 0 to 10 s, content 0 to 50 s at playhead 10 to 60 s, mid
        // break 60 to 80 s, then content again.
        final SessionVOD session = parsed(vmap(adBreak("pre", "00:00:00.000", "00:00:10.000", "4.2", BASE)
                + adBreak("mid", "00:01:00.000", "00:00:20.000", "4.2", BASE)), properties());

        // 5000 is inside the pre break, so it maps to content 0, where content resumes.
        assertEquals(0, session.getContentPositionForPlayhead(5000));
        // 65000 lies inside the mid break and 80000 at its end, so both map to 50000. 85000 is
        // past both breaks, and 85000 - 30000 = 55000.
        assertEquals(50000, session.getContentPositionForPlayhead(65000));
        assertEquals(50000, session.getContentPositionForPlayhead(80000));
        assertEquals(55000, session.getContentPositionForPlayhead(85000));
        // Content 0 maps to 10000, after the pre break rather than into it.
        assertEquals(10000, session.getPlayheadForContentPosition(0));
        assertEquals(85000, session.getPlayheadForContentPosition(55000));
    }

    @Test
    public void beaconMacrosAreReplacedWithEncodedValues()
    {
        final String url = ReportsManager.substituteMacros(
                "http://t/x?c=[CONTENTPLAYHEAD]&a=[ADPLAYHEAD]&u=[ASSETURI]&r=[REASON]&cb=[CACHEBUSTING]&o=[OTHER]",
                new ReportsManager.ReportingParams(3723004, 3720000, "http://cdn/ad.mp4",
                                                   Collections.singletonMap("REASON", "2")));

        // Playheads are written as HH:MM:SS.mmm and URL-encoded. 3723004 ms is 01:02:03.004, and
        // the ad playhead is 3723004 - 3720000 = 3004 ms, 00:00:03.004.
        assertTrue(url, url.startsWith("http://t/x?c=01%3A02%3A03.004&a=00%3A00%3A03.004&u=http%3A%2F%2Fcdn%2Fad.mp4&r=2&cb="));
        // CACHEBUSTING becomes eight digits, and an unknown macro such as [OTHER] stays as
        // written.
        assertTrue(url, url.matches(".*&cb=\\d{8}&o=\\[OTHER\\]"));
        // With a single value given, ADPLAYHEAD is left unreplaced.
        assertEquals("http://t/x?a=[ADPLAYHEAD]",
                     ReportsManager.substituteMacros("http://t/x?a=[ADPLAYHEAD]", new ReportsManager.ReportingParams(5)));
    }

    @Test
    public void suppressedAnalyticsKeepOnlyTheExcludedCategories()
    {
        final Session.SessionProperties properties = properties();
        // BREAK_EVENTS is kept reported even while analytics are suppressed.
        properties.excludeFromSuppression(Session.BREAK_EVENTS);
        final SessionVOD session = parsed(vmap(""), properties);
        final ReportsManager reports = session.getReportsManager();

        assertFalse(reports.shouldSuppress("start"));
        session.suppressAnalytics(true);
        assertTrue(session.analyticsSuppressed());
        assertTrue(reports.shouldSuppress("start"));
        // Suppression covers advert events such as start and impression but not breakStart, the
        // excluded category.
        assertTrue(reports.shouldSuppress("impression"));
        assertFalse(reports.shouldSuppress("breakStart"));
        session.suppressAnalytics(false);
        assertFalse(reports.shouldSuppress("start"));
    }
}
