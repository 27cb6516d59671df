/*
 * Collects the analytics requests sent for one view and, when report is called, logs whether the
 * player and ad integrations sent the expected events. registerAsSent and report both run as
 * coroutines under one shared diagnostics mutex, so capturing and reporting never interleave. The
 * first request recorded while switching is allowed fixes activeViewId, and later requests for
 * other views are dropped. report filters the stored requests to that view and splits them into
 * player and ad events. It checks each group through testAnalytics, then frees the view and
 * discards what it reported.
 */
package com.npaw.diagnostics

import com.npaw.analytics.core.data.RequestData
import com.npaw.analytics.video.VideoAdapter
import com.npaw.balancer.Balancer
import com.npaw.diagnostics.dsl.DiagnosticsTestScope
import com.npaw.diagnostics.dsl.Fail
import com.npaw.diagnostics.dsl.Pass
import com.npaw.diagnostics.dsl.launchWithDiagnosticsLock
import com.npaw.diagnostics.dsl.runDiagnostics
import com.npaw.diagnostics.utils.prettyString
import java.util.Collections

/**
 * Every one of these must appear at least once among the player requests for the mandatory-events
 * check to pass; the missing ones are listed in a warning.
 */
internal val mandatoryPlayerEvents = setOf(
    "start",
    "joinTime",
    "ping",
    "stop"
)

internal val mandatoryAdEvents = setOf(
    "adStart",
    "adManifest",
    "adJoin",
    "adStop",
    "adBreakStart",
    "adQuartile",
    "adBreakStop"
)

/**
 * Only requests whose event is in this set go into the player section; requests with other events
 * are neither logged nor counted there.
 */
internal val consideredPlayerEvents = setOf(
    "start",
    "joinTime",
    "ping",
    "pause",
    "resume",
    "seek",
    "bufferUnderrun",
    "error",
    "stop"
)

internal val consideredAdEvents = setOf(
    "adStart",
    "adManifest",
    "adJoin",
    "adStop",
    "adBreakStart",
    "adQuartile",
    "adBreakStop",
    "adPause",
    "adResume",
    "adBufferUnderrun",
    "adError"
)

/**
 * Keys removed from each request's parameters before it is logged, so each line shows only the
 * event-specific values.
 */
internal val commonRequestParameters = setOf(
    "accountCode",
    "code",
    "sessionRoot",
    "pluginVersion",
    "pingTime",
    "timemark",
    "triggeredEvents"
)

class VideoDiagnostics internal constructor(
    private val videoAdapter: VideoAdapter,
    private val defaultDiagnosticOptions: DiagnosticOptions,
    private val balancer: Balancer,
) {
    @Volatile
    internal var activeViewId: Long? = null

    @Volatile
    private var hasReported: Boolean = false

    // When true, the next registered request whose view id differs from activeViewId becomes the
    // captured view; it is cleared on capture and set again after a report.
    @Volatile
    internal var switchActiveViewId = true
    internal val sentRequests = Collections.synchronizedList(mutableListOf<RequestData>())

    private suspend fun DiagnosticsTestScope.testAnalytics(
        requests: List<RequestData>,
        mandatoryEvents: Set<String>
    ) {
        // Counts requests per event name: start, ping, ping gives {start=1, ping=2}, which against
        // the player mandatory set leaves joinTime and stop missing and yields a warning.
        val eventsSent = requests.groupingBy { it.event }.eachCount()
        test("Any event sent to server") {
            if (requests.isNotEmpty()) {
                Pass("YES - Sent events: (${eventsSent.prettyString()})")
            } else {
                Fail("NO")
            }
        }

        test(
            name = "All mandatory events sent to server",
            block = VideoDiagnosticsTestAnalyticsClosure3(mandatoryEvents, eventsSent)
        )

        if (requests.isNotEmpty()) {
            logInfo("Sent Events:")
            // Width for aligning names: with start and joinTime the longest is 8, so start is
            // padded to eight characters.
            val maxEventNameLength = requests.maxOf { it.event.length }
            for (request in requests) {
                val paddedEventName = request.event.padEnd(maxEventNameLength)
                val eventParams = request.params.filterKeys { it !in commonRequestParameters }
                val eventMessage = "  $paddedEventName\t\t${eventParams.prettyString(" | ")}"
                logInfo(eventMessage)
            }
        }
    }

    internal fun registerAsSent(requestData: RequestData) {
        launchWithDiagnosticsLock {
            val requestViewId = requestData.getViewId()
            if (switchActiveViewId && activeViewId != requestViewId) {
                switchActiveViewId = false
                activeViewId = requestViewId
            }

            if (activeViewId == requestViewId) sentRequests.add(requestData)
        }
    }

    public fun report() {
        runDiagnostics {
            val sentRequestsByResourceUsed = sentRequests.filter { it.getViewId() == activeViewId }
            // A non-null diagnosticTool from the balancer's current settings replaces the
            // constructor defaults.
            val overridenDiagnosticOptions = balancer.currentSettings.diagnosticTool
            val diagnosticOptions = overridenDiagnosticOptions ?: defaultDiagnosticOptions

            // Set before any check, so each instance logs at most one report even if it returns
            // early below.
            if (hasReported) return@runDiagnostics
            hasReported = true

            if (activeViewId != null && switchActiveViewId) return@runDiagnostics

            val playerVersionName = videoAdapter.playerAdapter.run {
                getPlayerVersion() ?: getPlayerName() ?: "Unknown Player"
            }

            val adVersionName = videoAdapter.adAdapter.run {
                getPlayerVersion() ?: getPlayerName() ?: "Unknown Player"
            }

            if (diagnosticOptions.videoAnalyticsEnabled) {
                if (videoAdapter.playerAdapter.ignoreInDiagnostics) {
                    logInfo("--------------------")
                    logWarning("Ignoring Player Analytics because it was not integrated")
                } else {
                    val sentPlayerEvents = sentRequestsByResourceUsed.filter {
                        it.event in consideredPlayerEvents
                    }

                    diagnose("$playerVersionName | Video Player Analytics") {
                        testAnalytics(sentPlayerEvents, mandatoryPlayerEvents)
                    }
                }
            }

            if (diagnosticOptions.adAnalyticsEnabled) {
                if (videoAdapter.adAdapter.ignoreInDiagnostics) {
                    logInfo("--------------------")
                    logWarning("Ignoring Ad Analytics because it was not integrated")
                } else {
                    val sentAdAdapterEvents = sentRequestsByResourceUsed.filter {
                        it.event in consideredAdEvents
                    }

                    diagnose("$adVersionName | Ad Analytics") {
                        testAnalytics(sentAdAdapterEvents, mandatoryAdEvents)
                    }
                }
            }

            switchActiveViewId = true
            // Removes every request of the reported view, including those whose events were in
            // neither set.
            sentRequests.removeAll(sentRequestsByResourceUsed)
        }
    }
}
