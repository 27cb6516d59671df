/*
 * Tests ad playback through the player against a local HTTP server. Each test adds its own /play
 * route to the shared routes, creates a player and starts the asset. It then polls the player's
 * ad, position and immunity state, and checks which tracking paths the server recorded. The init
 * block serves the ad media and the client-side ad server. The velnodex and prism tests get a
 * session document that points the player at a stitched manifest instead. Every beacon and click
 * URL built here is under base, so paths() shows which events fired.
 */
package se.tv4.nordicplayer.player

import android.net.Uri
import kotlin.time.Duration.Companion.seconds
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.freeWheelConfig
import se.tv4.nordicplayer.config.ads.AdsConfig

/** Client-side and server-side ads through Player.startAsset, against a local ad server. */
internal class AdsInPlayerTest : PlayerServerTestBase() {
    /**
     * The server root without its trailing slash, so "$base/track/x" has a single slash between
     * host and path.
     */
    private val base get() = url("").trimEnd('/')

    /**
     * These routes are shared by every test and are registered in the constructor, before any test
     * starts a player.
     */
    init {
        // The content manifest with PT600S replaced by PT10S, so each ad plays as long as the
        // 00:00:10 Duration that vast() declares.
        routes["/ad.mpd"] = { MockResponse().setBody(VOD_MPD.replace("PT600S", "PT10S")) }
        // One route answers both ad requests: a path containing ptgt=a gets the image-only pause
        // VAST, and any other path gets the three-break VMAP.
        routes["/fw"] = {
            MockResponse().setBody(if (it.path!!.contains("ptgt=a")) pauseVast() else vmap())
        }
    }

    /**
     * Builds one inline linear ad whose beacons are named by id. For example, "pre" gives
     * /track/pre-impression, /track/pre-q1, /track/pre-complete, /track/pre-click and the landing
     * page /landing/pre. The mime type defaults to video/mp4.
     */
    private fun vast(id: String, media: String, mime: String = "video/mp4") = """<VAST version="4.2"><Ad id="$id" sequence="1"><InLine><AdTitle>$id</AdTitle>
        <Impression>$base/track/$id-impression</Impression>
        <Creatives><Creative AdID="c-$id"><UniversalAdId>u-$id</UniversalAdId><Linear><Duration>00:00:10</Duration>
        <TrackingEvents><Tracking event="firstQuartile">$base/track/$id-q1</Tracking><Tracking event="complete">$base/track/$id-complete</Tracking></TrackingEvents>
        <VideoClicks><ClickThrough>$base/landing/$id</ClickThrough><ClickTracking>$base/track/$id-click</ClickTracking></VideoClicks>
        <MediaFiles><MediaFile type="$mime" bitrate="800" width="640" height="360">$media</MediaFile></MediaFiles>
        </Linear></Creative></Creatives></InLine></Ad></VAST>"""

    /**
     * The pause ad is the same template with a JPEG image as its media, which the player exposes
     * as pauseAd.imageUri.
     */
    private fun pauseVast() = vast("pause", "$base/pause.jpg", "image/jpeg")

    // ad media is a 10 s DASH stream (the player picks the source from the URL)
    private fun vmap() = """<vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" version="1.0">""" +
        listOf("start" to "pre", "00:05:00.000" to "mid", "00:08:00.000" to "late").joinToString("") { (offset, id) ->
            """<vmap:AdBreak timeOffset="$offset" breakType="linear" breakId="$id"><vmap:AdSource><vmap:VASTAdData>""" +
                vast(id, "$base/ad.mpd") +
                """</vmap:VASTAdData></vmap:AdSource><vmap:TrackingEvents>
                <vmap:Tracking event="breakStart">$base/track/$id-break</vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak>"""
        } + "</vmap:VMAP>"

    /**
     * Waits until at least one request for path has been recorded, using the path itself as the
     * wait's label. It is passed as a function reference to check beacons in turn.
     */
    private fun awaitRequest(path: String) = waitFor(path) { paths(path).isNotEmpty() }

    @Test
    fun freeWheelPrerollPlaysBeforeContentMidrollOnSeekThenImmunityAndPauseAd() {
        // A non-stitched 600 s VOD whose capabilities allow pause, seek and pause ads but not
        // skipping ads.
        routes["/play/csai"] = {
            MockResponse().setBody(
                playResponse(
                    """"isLive":false,"isClip":false,"duration":600""",
                    """"manifestUrl":"${url("/vod.mpd")}","isStitched":false""",
                    ""","trackingData":{"videoplaza":{"tags":"sport","contentId":"a1"}},
                    "capabilities":{"pause":true,"seek":true,"skip_ads":false,"stream_switch":false,"pause_ads":true}""",
                ),
            )
        }
        // Client-side ads come from /fw with no bitrate cap, and each watched break gives 20 000
        // ms of ad immunity.
        val player = createPlayer {
            it.copy(
                adsConfig = AdsConfig(freeWheelAdsConfig = freeWheelConfig(url("/fw")), maxBitRateKbps = null),
                playerSettings = it.playerSettings.copy(adImmunityTimeMs = 20_000),
            )
        }
        // The start returns while the preroll is the current ad, so the assertions below run
        // during it.
        player.startAndWait("csai") { player.videoAd.value != null }

        val preroll = player.videoAd.value!!
        assertEquals(AdPosition.PREROLL, preroll.position)
        assertEquals(Uri.parse("$base/landing/pre"), preroll.clickThroughUri)
        assertTrue(player.exoPlayer.isPlayingAd)
        // The first recorded /fw request is the VMAP request, and it must carry nw=42.
        val vmapRequest = requests.first { it.path!!.startsWith("/fw") }.requestUrl!!
        assertEquals("42", vmapRequest.queryParameter("nw"))
        // The preroll's breakStart, impression and firstQuartile beacons must each reach the
        // server.
        listOf("/track/pre-break", "/track/pre-impression", "/track/pre-q1").forEach(::awaitRequest)
        player.handleAdClick(preroll.clickThroughUri!!)
        awaitRequest("/track/pre-click")

        // The preroll lasts 10 s, and content then resumes near its own start, between 0.5 s and 5
        // s.
        waitFor("content after the preroll") { player.videoAd.value == null && player.positionMs in 500..5_000 }
        awaitRequest("/track/pre-complete")
        // Immunity is counting down from the configured 20 000 ms and has not run out yet.
        assertTrue(player.adImmunityRemainingMs.value!! in 1..20_000)

        // the configured immunity after the preroll lets a seek past the midroll through without it
        player.seek(400.seconds)
        // A seek to 400 s crosses the break at 00:05:00 (300 s), but the immunity lets content
        // carry on from the target.
        waitFor("content past the midroll") { player.positionMs in 400_000..403_000 }
        assertNull(player.videoAd.value)
        waitFor("the end of the immunity") { player.adImmunityRemainingMs.value == null }
        // Even after the immunity ends, no beacon of the skipped mid break was requested.
        assertTrue(paths("/track/mid").isEmpty())

        // past the next break once the immunity is over: it plays first, then the content goes on from the seek
        player.seek(500.seconds)
        // A seek to 500 s crosses the break at 00:08:00 (480 s). The late break is reported with
        // position MIDROLL, because only the "start" offset is a preroll.
        waitFor("the late break") { player.videoAd.value?.position == AdPosition.MIDROLL }
        assertEquals(Uri.parse("$base/landing/late"), player.videoAd.value!!.clickThroughUri)
        // After the 10 s break, content resumes from the seek target, within 5 s of 500 s.
        waitFor("content after the break") { player.videoAd.value == null && player.positionMs in 500_000..505_000 }
        awaitRequest("/track/late-complete")

        player.pause()
        // The pause triggers a second /fw request with ptgt=a, which returns the pause VAST.
        waitFor("the pause ad") { player.pauseAd.value != null }
        assertEquals(Uri.parse("$base/pause.jpg"), player.pauseAd.value!!.imageUri)
        player.destroy()
    }

    /**
     * The velnodex session VMAP. Its Stream extension names this server and
     * /stitched.mpd?yo.p.si=SID1 as the stitched stream, 10 minutes long. It has one 20 s linear
     * break at 60 s whose beacons are under /b. 600 s of stream minus the 20 s break leaves the
     * 580 s of content that the play response states.
     */
    private fun velnodexSession() = """<vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" xmlns:velnodex="urn:x" version="1.0">
        <vmap:Extensions><vmap:Extension type="x"><velnodex:Stream urlDomain="${server.hostName}:${server.port}" urlSuffix="/stitched.mpd?yo.p.si=SID1" duration="00:10:00.000"/></vmap:Extension></vmap:Extensions>
        <vmap:AdBreak breakType="linear" breakId="mid" timeOffset="00:01:00.000"><vmap:AdSource><vmap:VASTAdData><VAST version="4.2">
        <Ad id="ad-mid_YO_media-mid" sequence="1"><InLine><AdSystem>x</AdSystem><AdTitle>Mid</AdTitle><Impression>$base/b/impression</Impression>
        <Creatives><Creative id="c-mid" adId="A-mid"><Linear><Duration>00:00:20.000</Duration><TrackingEvents>
        <Tracking event="start">$base/b/start</Tracking><Tracking event="complete">$base/b/complete</Tracking></TrackingEvents>
        <VideoClicks><ClickThrough>$base/landing/mid</ClickThrough></VideoClicks>
        <MediaFiles><MediaFile>$base/ad.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives>
        <Extensions><Extension type="x"><CreativeParameters><CreativeParameter name="adType">default</CreativeParameter></CreativeParameters></Extension></Extensions></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource>
        <vmap:TrackingEvents><vmap:Tracking event="breakStart">$base/b/breakStart</vmap:Tracking></vmap:TrackingEvents>
        <vmap:Extensions><vmap:Extension type="x"><velnodex:AdBreak duration="00:00:20.000"/></vmap:Extension></vmap:Extensions></vmap:AdBreak></vmap:VMAP>"""

    /**
     * A velnodex VOD asset whose stitched stream has a 20 s break at 60 s; [capabilities] go into the play response. The break
     * plays out in 200 steps of the main looper, which a slow machine takes more than 20 s for: waits over it take 60 s.
     */
    private fun velnodexAsset(capabilities: String = "") {
        // A stitched asset: accessUrl points at /session, and accessUrlType selects the velnodex
        // session format. The capabilities argument is appended after trackingData.
        routes["/play/ssai"] = {
            MockResponse().setBody(
                playResponse(
                    """"isLive":false,"isClip":false,"duration":580""",
                    """"manifestUrl":"${url("/vod.mpd")}","accessUrl":"${url("/session?x=1")}","accessUrlType":"velnodex","isStitched":true""",
                    ""","trackingData":{"videoplaza":{"tags":"sport","contentId":"a1"}}$capabilities""",
                ),
            )
        }
        // The session route returns the VMAP above.
        routes["/session"] = { MockResponse().setBody(velnodexSession()) }
        // The stitched manifest is served as plain VOD, so its 600 s hold 580 s of content plus
        // the 20 s break.
        routes["/stitched.mpd"] = { MockResponse().setBody(VOD_MPD) }
    }

    @Test
    fun velnodexSessionGivesTheStitchedStreamWhoseBreakSetsTheAdAndSendsBeacons() {
        velnodexAsset()
        val player = createPlayer()
        player.startAndWait("ssai") { player.positionMs > 500 }

        // The stitched manifest the player loads keeps the yo.p.si query parameter from urlSuffix.
        assertEquals("SID1", player.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.getQueryParameter("yo.p.si"))
        // the marker is in content time: the last content moment before the break
        assertEquals(listOf(59_999L), player.upcomingAdBreaks.value.map { it.startTime.value.inWholeMilliseconds })
        // The content duration excludes the break: 600 s of stream minus 20 s gives 580 s.
        assertEquals(580.seconds, player.contentDuration.value!!.value)

        // The seek lands 5 s before the break, so playback runs into it.
        player.seek(55.seconds)
        waitFor("the stitched break") { player.videoAd.value != null }
        assertEquals(Uri.parse("$base/landing/mid"), player.videoAd.value!!.clickThroughUri)
        listOf("/b/breakStart", "/b/impression", "/b/start").forEach(::awaitRequest)
        // During the break, positionMs stays in content time, at the break's content position
        // between 59 s and 60 s.
        assertTrue(player.positionMs in 59_000..60_000)
        // After the break, the content-time position continues just past 60 s.
        waitFor("content after the break", timeoutMs = 60_000) { player.videoAd.value == null && player.positionMs in 60_001..65_000 }
        // exoPlayer.contentPosition counts stream time including the break, so content at 60 s or
        // later is past 80 s of stream.
        assertTrue(player.exoPlayer.contentPosition > 80_000)
        awaitRequest("/b/complete")
        player.destroy()
    }

    /**
     * The prism session JSON. Its relative manifestUrl is resolved against the session URL. It has
     * a 10 s preroll made of two 5 s ads and a 30 s break starting at stream time 100.
     */
    private fun prismSession(): String {
        // Builds one ad with impression, landing and completion URLs under /t, all named by id;
        // clickTracking is null.
        fun ad(id: String, start: Int, end: Int) = """{"adStart": $start, "adEnd": $end, "adType": "default", "title": "$id",
            "impressions": [{"url": "$base/t/$id-impression"}], "clickThrough": {"url": "$base/landing/$id"}, "clickTracking": null,
            "trackingEvents": [{"event": "complete", "url": "$base/t/$id-complete"}]}"""
        return """{"manifestUrl": "stitched.mpd", "sessionExpire": "2030-01-01T00:00:00Z", "trackingUrl": null, "pollingInterval": null,
            "trackingData": [{"breakStart": 0, "breakEnd": 10, "trackingEvents": [{"event": "breakStart", "url": "$base/t/break-start"}],
             "ads": [${ad("ad1", 0, 5)}, ${ad("ad2", 5, 10)}]},
            {"breakStart": 100, "breakEnd": 130, "trackingEvents": [], "ads": [${ad("ad3", 100, 130)}]}]}"""
    }

    @Test
    fun prismSessionGivesTheStitchedStreamWhosePrerollSetsTheAd() {
        // A stitched asset whose accessUrlType selects prism, with 560 s of content.
        routes["/play/prism"] = {
            MockResponse().setBody(
                playResponse(
                    """"isLive":false,"isClip":false,"duration":560""",
                    """"manifestUrl":"${url("/vod.mpd")}","accessUrl":"${url("/prism/session")}","accessUrlType":"prism","isStitched":true""",
                    ""","trackingData":{"videoplaza":{"tags":"sport","contentId":"a1"}}""",
                ),
            )
        }
        // The session route returns the JSON above.
        routes["/prism/session"] = { MockResponse().setBody(prismSession()) }
        // The relative "stitched.mpd" resolves beside /prism/session, so this route serves the
        // stream.
        routes["/prism/stitched.mpd"] = { MockResponse().setBody(VOD_MPD) }
        val player = createPlayer()
        // The start returns as soon as the preroll sets the current ad.
        player.startAndWait("prism") { player.videoAd.value != null }

        // The player loaded the manifest resolved from the session's relative URL.
        assertEquals("/prism/stitched.mpd", player.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.path)
        assertEquals(Uri.parse("$base/landing/ad1"), player.videoAd.value!!.clickThroughUri)
        listOf("/t/break-start", "/t/ad1-impression").forEach(::awaitRequest)
        // Stream time past 10 s means both preroll ads have played.
        waitFor("content after the preroll") { player.videoAd.value == null && player.exoPlayer.contentPosition > 10_000 }
        // positionMs is content time, so stream time 10 s maps to content time 0 and the position
        // is still under 3 s.
        assertTrue(player.positionMs < 3_000)
        assertEquals(560.seconds, player.contentDuration.value!!.value)
        // The second preroll ad's completion beacon proves the break played to its end.
        awaitRequest("/t/ad2-complete")
        player.destroy()
    }

    @Test
    fun seekOverAnUnskippableStitchedBreakPlaysItFirstThenItIsSeen() {
        // skip_ads is false, so the stitched break cannot be seeked over before it is seen.
        velnodexAsset(""","capabilities":{"pause":true,"seek":true,"skip_ads":false,"stream_switch":false,"pause_ads":false}""")
        val player = createPlayer()
        player.startAndWait("ssai") { player.positionMs > 500 }
        // Seeking is allowed while content plays.
        assertTrue(player.canSeek.value)

        // A seek to 100 s of content crosses the break at 60 s.
        player.seek(100.seconds)
        waitFor("the break before the seek target") { player.videoAd.value != null }
        // The break plays first: stream time is at the break, between 60 s and 62 s.
        assertTrue(player.exoPlayer.contentPosition in 60_000..62_000)
        // Seeking is blocked while the unskippable break plays.
        assertTrue(!player.canSeek.value)
        // After the break, playback jumps on to the original seek target of 100 s of content.
        waitFor("the seek target after the break", timeoutMs = 60_000) { player.videoAd.value == null && player.positionMs in 100_000..103_000 }

        // the break is seen now: seeking back over it goes straight to the target
        player.seek(50.seconds)
        // The first seek lands before the seen break.
        waitFor("back before the break") { player.positionMs in 50_000..52_000 }
        // This seek crosses the break at 60 s again.
        player.seek(70.seconds)
        waitFor("past the seen break") { player.positionMs in 70_000..72_000 }
        // No ad plays, because the break is already marked as seen.
        assertNull(player.videoAd.value)
        player.destroy()
    }
}
