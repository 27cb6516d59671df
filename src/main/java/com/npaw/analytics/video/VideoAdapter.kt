/*
 * Turns the player and ad adapters' events into NQS requests for one view at a time. Each adapter
 * event enters onEvent under this object's monitor and is routed by adapter identity to
 * onPlayerEvent or onAdEvent. These check and flip FlagsState, take durations from the stored
 * start times and hand the request to send. send drops the request unless startView has set a
 * current view, and it tags the request with that view's code and session. endView unregisters the
 * ping and resets the view, counters and flags, and destroy ends everything under the same
 * monitor.
 */
package com.npaw.analytics.video

import com.npaw.NpawPlugin
import com.npaw.analytics.app.utils.AppUtils
import com.npaw.analytics.core.data.RequestData
import com.npaw.analytics.core.nqs.Services
import com.npaw.analytics.core.params.ReqParams
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.analytics.video.base.BaseAdapter
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.sessions.CoreSession
import com.npaw.core.util.StringUtil
import com.npaw.diagnostics.VideoDiagnostics
import com.npaw.shared.core.NpawCore
import com.npaw.shared.core.sessions.Session
import com.npaw.shared.extensions.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks the views of one player: it keeps the state of the content view and of its ads, and turns the events of
 * its [playerAdapter] and [adAdapter] into NQS requests (start, joinTime, pause, resume, seek, bufferUnderrun,
 * error, stop, the periodic ping, and the ad* services) sent through the plugin's core.
 */
class VideoAdapter internal constructor(
    private val plugin: NpawPlugin,
    val options: VideoOptions,
    val identifier: String,
    val playerAdapter: PlayerAdapter<*>,
    val adAdapter: AdAdapter<*>
) {
    /**
     * Both adapters use the same values: START, JOIN, PAUSE, RESUME, BUFFER_*, STOP and ERROR mean
     * content or ad events depending on which adapter sends them. AD_* from the player adapter,
     * and SEEK_* from the ad adapter, only log a warning.
     */
    enum class Event {
        START, JOIN, PAUSE, RESUME, BUFFER_BEGIN, BUFFER_END, SEEK_BEGIN, SEEK_END, STOP, ERROR,
        AD_INIT, AD_BREAK_START, AD_BREAK_STOP, AD_QUARTILE, AD_CLICK, AD_MANIFEST
    }

    /** One content view: its `code` and the session it was started in. */
    class View(val code: String, val session: Session)

    class FlagsState {
        @Volatile var isStarted = false
        @Volatile var isJoined = false
        @Volatile var isPaused = false
        @Volatile var isBuffering = false
        @Volatile var isSeeking = false
        @Volatile var isAdBreakStarted = false
        @Volatile var isAdStarted = false
        @Volatile var isAdJoined = false
        @Volatile var isAdPaused = false
        @Volatile var isAdBuffering = false
    }

    val flagsState = FlagsState()

    /** Checks which events of the view were sent; reported with the plugin's diagnostics. */
    val diagnostics = VideoDiagnostics(this, plugin.diagnosticOptions, plugin.balancer)

    /**
     * Set only by destroy, under the monitor. onEvent checks it, so events that arrive after
     * destroy are ignored.
     */
    @Volatile
    var isDestroyed = false
        private set

    /**
     * Read through the plugin on each use rather than kept.
     */
    private val core: NpawCore get() = plugin.core
    /**
     * The key of this adapter's periodic ping, so endView unregisters exactly the push that
     * startView registered.
     */
    private val pingKey = "ping_$identifier"
    /**
     * Copy-on-write, so send can iterate while listeners are added or removed; addIfAbsent keeps a
     * listener from being called twice.
     */
    private val willSendRequestListeners = CopyOnWriteArrayList<WillSendRequestListener>()
    /**
     * newView adds views here, endView removes them and destroy clears it.
     */
    private val stillAliveViews = VideoAdapterStillAliveViewsClosure2()

    /**
     * Null when no view is open; send drops every request while it is null.
     */
    @Volatile
    private var view: View? = null

    // Start times (ms) of what is measured
    private var startTime = 0L
    /**
     * Each is stamped when its measurement begins, and the duration is now minus the stamp. For
     * example, PAUSE at 10000 and RESUME at 13500 give a pause duration of 3500.
     */
    private var pauseTime = 0L
    private var bufferTime = 0L
    private var seekTime = 0L
    private var adStartTime = 0L
    private var adPauseTime = 0L
    private var adBufferTime = 0L
    /**
     * Counted per view and reset to 0 by endView, so the first break of a view is 1.
     */
    private var breakNumber = 0
    /**
     * Counts the ads of the whole view, not per break: two breaks of two ads each number their ads
     * 1 to 4.
     */
    private var adNumber = 0

    /**
     * The back references let the adapters' fire* calls reach onEvent.
     */
    init {
        playerAdapter.videoAdapter = this
        adAdapter.videoAdapter = this
    }

    fun addOnWillSendRequestListener(listener: WillSendRequestListener) {
        willSendRequestListeners.addIfAbsent(listener)
    }

    fun removeOnWillSendRequestListener(listener: WillSendRequestListener) {
        willSendRequestListeners.remove(listener)
    }

    /**
     * Sends a custom video event [name]; [params] go as its dimensions and [nodeParams] as its values, [topParams]
     * as params of the request itself.
     */
    fun fireEvent(
        name: String?,
        params: Map<String, String>?,
        topParams: Map<String, String>?,
        nodeParams: Map<String, Double>?
    ) {
        // topParams go in first, so an explicit name replaces any "name" among them. Like every
        // request, this one is dropped when no view is open.
        val request = mutableMapOf<String, String>()
        topParams?.let { request.putAll(it) }
        name?.let { request["name"] = it }
        params?.let { AppUtils.populateDimensionsParams(it, request) }
        nodeParams?.let { AppUtils.populateMetricsParams(it, request) }
        send(Services.VIDEO_EVENT, request)
    }

    /**
     * Serialises all event handling with destroy's synchronized block. The monitor is reentrant,
     * so an adapter calling back into onEvent on this thread does not block.
     */
    @Synchronized
    internal fun onEvent(adapter: BaseAdapter<*>, event: Event, params: MutableMap<String, String>) {
        if (isDestroyed) return
        // Compared by reference: any adapter other than adAdapter counts as the player.
        if (adapter === adAdapter) onAdEvent(event, params) else onPlayerEvent(event, params)
    }

    private fun onPlayerEvent(event: Event, params: MutableMap<String, String>) {
        val flags = flagsState
        val now = System.currentTimeMillis()
        when (event) {
            Event.START -> {
                // A repeated START is ignored, so a view opens only once.
                if (flags.isStarted) return
                startView(params)
            }
            Event.JOIN -> {
                // A JOIN without a START first opens the view, so the START request precedes the
                // JOIN. During an ad break the JOIN is not sent and isJoined stays false, so a
                // later JOIN still goes out. Start at 1000 and join at 3500 give a join duration
                // of 2500.
                if (!flags.isStarted) startView(mutableMapOf())
                if (flags.isJoined || flags.isAdBreakStarted) return
                flags.isJoined = true
                params.putIfAbsent(ReqParams.JOIN_DURATION, (now - startTime).toString())
                send(Services.JOIN, params)
            }
            Event.PAUSE -> {
                // A pause is ignored before the join, when already paused, or while ads play.
                if (!flags.isJoined || flags.isPaused || flags.isAdBreakStarted) return
                flags.isPaused = true
                pauseTime = now
                send(Services.PAUSE, params)
            }
            Event.RESUME -> {
                // A RESUME during an ad break is ignored and leaves the pause open.
                if (!flags.isPaused || flags.isAdBreakStarted) return
                flags.isPaused = false
                params.putIfAbsent(ReqParams.PAUSE_DURATION, (now - pauseTime).toString())
                send(Services.RESUME, params)
            }
            Event.BUFFER_BEGIN -> {
                // Buffering is ignored while seeking, so a seek is not also reported as a buffer.
                if (!flags.isJoined || flags.isBuffering || flags.isSeeking || flags.isAdBreakStarted) return
                flags.isBuffering = true
                bufferTime = now
            }
            Event.BUFFER_END -> {
                if (!flags.isBuffering) return
                flags.isBuffering = false
                params.putIfAbsent(ReqParams.BUFFER_DURATION, (now - bufferTime).toString())
                send(Services.BUFFER, params)
            }
            Event.SEEK_BEGIN -> {
                if (!flags.isJoined || flags.isSeeking || flags.isAdBreakStarted) return
                // Starting a seek discards an open buffer without a BUFFER request; its BUFFER_END
                // then returns early.
                flags.isBuffering = false
                flags.isSeeking = true
                seekTime = now
            }
            Event.SEEK_END -> {
                if (!flags.isSeeking) return
                flags.isSeeking = false
                params.putIfAbsent(ReqParams.SEEK_DURATION, (now - seekTime).toString())
                send(Services.SEEK, params)
            }
            Event.STOP -> {
                if (!flags.isStarted) return
                // An open ad break is closed through the ad adapter before the content STOP.
                if (flags.isAdBreakStarted) adAdapter.fireAdBreakStop()
                // When the view stops while paused, the time paused so far goes with the STOP.
                if (flags.isPaused) params.putIfAbsent(ReqParams.PAUSE_DURATION, (now - pauseTime).toString())
                send(Services.STOP, params)
                // endView comes after send because send needs the view that endView clears.
                endView()
            }
            Event.ERROR -> {
                // An error before the start opens its view, so that the error has a view to belong to
                if (!flags.isStarted) {
                    // An error before START gets its own view with the start params, but without a
                    // START request or a ping. isStarted stays false, so that view is ended right
                    // after the ERROR. Subtracting params.keys lets the event's own values win.
                    newView()
                    params.putAll(startParams() - params.keys)
                }
                send(Services.ERROR, params)
                if (!flags.isStarted) endView()
            }
            else -> Log.analytics.warn("Player adapter event $event is not a player event")
        }
    }

    private fun onAdEvent(event: Event, params: MutableMap<String, String>) {
        val flags = flagsState
        val now = System.currentTimeMillis()
        when (event) {
            Event.AD_BREAK_START -> {
                // A second break start is ignored until AD_BREAK_STOP.
                if (flags.isAdBreakStarted) return
                // Ads before the content belong to its view
                if (!flags.isStarted) startView(mutableMapOf())
                flags.isAdBreakStarted = true
                // The break number also goes with AD_BREAK_STOP and in adParams.
                breakNumber++
                params.putIfAbsent(ReqParams.AD_POSITION, adAdapter.getPosition().value)
                params.putIfAbsent(ReqParams.AD_BREAK_NUMBER, breakNumber.toString())
                adAdapter.getInsertionType()?.let { params.putIfAbsent(ReqParams.AD_INSERTION_TYPE, it.value) }
                adAdapter.getGivenAds()?.let { params.putIfAbsent(ReqParams.GIVEN_ADS, it.toString()) }
                send(Services.AD_BREAK_START, params)
            }
            Event.AD_BREAK_STOP -> {
                if (!flags.isAdBreakStarted) return
                // An ad still playing is stopped before its break closes.
                if (flags.isAdStarted) adAdapter.fireStop()
                flags.isAdBreakStarted = false
                params.putIfAbsent(ReqParams.AD_BREAK_NUMBER, breakNumber.toString())
                send(Services.AD_BREAK_STOP, params)
            }
            Event.AD_INIT -> {
                if (flags.isAdStarted) return
                // AD_INIT opens a break if none is open but does not mark the ad as started.
                if (!flags.isAdBreakStarted) adAdapter.fireAdBreakStart()
                send(Services.AD_INIT, adParams(params))
            }
            Event.START -> {
                if (flags.isAdStarted) return
                // An ad START without a break opens one first, so AD_BREAK_START precedes
                // AD_START.
                if (!flags.isAdBreakStarted) adAdapter.fireAdBreakStart()
                flags.isAdStarted = true
                adNumber++
                adStartTime = now
                send(Services.AD_START, adParams(params))
            }
            Event.JOIN -> {
                // Join is counted once per ad, from the ad's START.
                if (!flags.isAdStarted || flags.isAdJoined) return
                flags.isAdJoined = true
                params.putIfAbsent(ReqParams.AD_JOIN_DURATION, (now - adStartTime).toString())
                send(Services.AD_JOIN, adParams(params))
            }
            Event.PAUSE -> {
                if (!flags.isAdJoined || flags.isAdPaused) return
                flags.isAdPaused = true
                adPauseTime = now
                send(Services.AD_PAUSE, adParams(params))
            }
            Event.RESUME -> {
                if (!flags.isAdPaused) return
                flags.isAdPaused = false
                params.putIfAbsent(ReqParams.AD_PAUSE_DURATION, (now - adPauseTime).toString())
                send(Services.AD_RESUME, adParams(params))
            }
            Event.BUFFER_BEGIN -> {
                if (!flags.isAdJoined || flags.isAdBuffering) return
                flags.isAdBuffering = true
                adBufferTime = now
            }
            Event.BUFFER_END -> {
                if (!flags.isAdBuffering) return
                flags.isAdBuffering = false
                params.putIfAbsent(ReqParams.AD_BUFFER_DURATION, (now - adBufferTime).toString())
                send(Services.AD_BUFFER, adParams(params))
            }
            Event.AD_QUARTILE -> {
                if (!flags.isAdStarted) return
                send(Services.AD_QUARTILE, adParams(params))
            }
            Event.AD_CLICK -> {
                if (!flags.isAdStarted) return
                send(Services.AD_CLICK, adParams(params))
            }
            Event.STOP -> {
                if (!flags.isAdStarted) return
                // Measured from the ad's START, pauses and buffering included: START at 0 and STOP
                // at 15000 give 15000.
                params.putIfAbsent(ReqParams.AD_VIEWED_DURATION, (now - adStartTime).toString())
                send(Services.AD_STOP, adParams(params))
                // Only the ad flags are reset; the break stays open for the next ad.
                flags.isAdStarted = false
                flags.isAdJoined = false
                flags.isAdPaused = false
                flags.isAdBuffering = false
            }
            // Sent whatever the flags are, though still only while a view is open.
            Event.ERROR -> send(Services.AD_ERROR, adParams(params))
            // The manifest goes without the ad params.
            Event.AD_MANIFEST -> send(Services.AD_MANIFEST, params)
            else -> Log.analytics.warn("Ad adapter event $event is not an ad event")
        }
    }

    private fun newView(): View {
        val session = core.getSession()
        // Without a CoreSession, the code is the session root plus the current time in ms.
        val code = (session as? CoreSession)?.newViewCode() ?: "${session.root}_${System.currentTimeMillis()}"
        return View(code, session).also {
            view = it
            stillAliveViews.add(it)
        }
    }

    private fun startView(params: MutableMap<String, String>) {
        // The view must exist before send, or the START request would be dropped.
        newView()
        flagsState.isStarted = true
        startTime = System.currentTimeMillis()
        // Values already in params win over the start params.
        params.putAll(startParams() - params.keys)
        send(Services.START, params)
        val session = view?.session ?: return
        // pingParams runs at each tick, so once the view is gone the ping's params are null.
        core.pushPeriodicDataFromCallback(
            pingKey,
            plugin.eventConsumer,
            Services.PING,
            plugin.pingIntervalMs,
            plugin.httpMethod,
            { pingParams() },
            session
        )
    }

    private fun endView() {
        // After this, requests are dropped until the next view starts.
        core.unregisterPeriodicPush(pingKey)
        view?.let { stillAliveViews.remove(it) }
        view = null
        breakNumber = 0
        adNumber = 0
        with(flagsState) {
            isStarted = false
            isJoined = false
            isPaused = false
            isBuffering = false
            isSeeking = false
            isAdBreakStarted = false
            isAdStarted = false
            isAdJoined = false
            isAdPaused = false
            isAdBuffering = false
        }
    }

    private fun startParams(): Map<String, String> = buildMap {
        // The view's options win over the player adapter's values. The resource falls back from
        // the view options to the analytics options and then to the player.
        val analyticsOptions = plugin.analyticsOptions
        put(ReqParams.SYSTEM, core.accountCode)
        put(ReqParams.PLUGIN_VERSION, NpawPlugin.PLUGIN_VERSION)
        put(ReqParams.DEVICE_ID, core.coreParams.deviceId)
        (options.contentTitle ?: playerAdapter.getTitle())?.let { put(ReqParams.TITLE, it) }
        (options.contentResource ?: analyticsOptions.contentResource ?: playerAdapter.getResource())
            ?.let { put(ReqParams.MEDIA_RESOURCE, it) }
        (options.isLive ?: playerAdapter.getIsLive())?.let { put(ReqParams.LIVE, it.toString()) }
        (options.contentDuration ?: playerAdapter.getDuration())?.let { put(ReqParams.MEDIA_DURATION, it.toString()) }
        options.contentId?.let { put(ReqParams.CONTENT_ID, it) }
        options.contentType?.let { put(ReqParams.CONTENT_TYPE, it) }
        options.contentPlaybackType?.let { put(ReqParams.PLAYBACK_TYPE, it) }
        options.contentStreamingProtocol?.let { put(ReqParams.STREAMING_PROTOCOL, it) }
        options.contentTransactionCode?.let { put(ReqParams.TRANSACTION_CODE, it) }
        options.contentMetadata?.let { put(ReqParams.PROPERTIES, StringUtil.toString(it)) }
        // Yields param1 to param5, skipping nulls: with only dimension 3 set, only "param3" is
        // added.
        listOf(
            options.contentCustomDimension1, options.contentCustomDimension2, options.contentCustomDimension3,
            options.contentCustomDimension4, options.contentCustomDimension5
        ).forEachIndexed { index, value -> value?.let { put("param${index + 1}", it) } }
        analyticsOptions.username?.let { put(ReqParams.USERNAME, it) }
        analyticsOptions.userType?.let { put(ReqParams.USER_TYPE, it) }
    }

    private fun pingParams(): Map<String, String>? {
        // Null when no view is open.
        val current = view ?: return null
        return buildMap {
            put(ReqParams.CODE, current.code)
            // Whole seconds by integer division: 5000 ms gives "5" and 1500 ms gives "1".
            put(ReqParams.PING_TIME, (plugin.pingIntervalMs / 1000).toString())
            playerAdapter.getBitrate()?.let { put(ReqParams.BITRATE, it.toString()) }
            playerAdapter.getPlayhead()?.let { put(ReqParams.PLAYHEAD, it.toString()) }
        }
    }

    /**
     * Fills the given map in place and returns it; putIfAbsent keeps the values the adapter
     * passed.
     */
    private fun adParams(params: MutableMap<String, String>): MutableMap<String, String> = params.apply {
        putIfAbsent(ReqParams.AD_POSITION, adAdapter.getPosition().value)
        putIfAbsent(ReqParams.AD_NUMBER, adNumber.toString())
        putIfAbsent(ReqParams.AD_BREAK_NUMBER, breakNumber.toString())
        adAdapter.getAdCreativeId()?.let { putIfAbsent(ReqParams.AD_CREATIVE_ID, it) }
        adAdapter.getTitle()?.let { putIfAbsent(ReqParams.AD_TITLE, it) }
        adAdapter.getDuration()?.let { putIfAbsent(ReqParams.AD_DURATION, it.toString()) }
        adAdapter.getPlayhead()?.let { putIfAbsent(ReqParams.AD_PLAYHEAD, it.toString()) }
        adAdapter.getResource()?.let { putIfAbsent(ReqParams.AD_RESOURCE, it) }
        adAdapter.getAdProvider()?.let { putIfAbsent(ReqParams.AD_PROVIDER, it) }
        adAdapter.getInsertionType()?.let { putIfAbsent(ReqParams.AD_INSERTION_TYPE, it.value) }
        adAdapter.getPlayerVersion()?.let { putIfAbsent(ReqParams.AD_PLAYER_VERSION, it) }
    }

    private fun send(service: String, params: Map<String, String>) {
        val current = view ?: run {
            Log.analytics.warn("Ignoring $service: no view was started")
            return
        }
        // A copy, so the caller's map is not changed by the additions below.
        val request = params.toMutableMap()
        request.putIfAbsent(ReqParams.CODE, current.code)
        playerAdapter.getPlayerName()?.let { request.putIfAbsent(ReqParams.PLAYER, it) }
        playerAdapter.getPlayerVersion()?.let { request.putIfAbsent(ReqParams.PLAYER_VERSION, it) }
        playerAdapter.getPlayhead()?.let { request.putIfAbsent(ReqParams.PLAYHEAD, it.toString()) }
        // Listeners are called in order with the finished request, before it is registered with
        // diagnostics and pushed.
        willSendRequestListeners.forEach { it.willSendRequest(service, this, request) }
        diagnostics.registerAsSent(RequestData(request, null, service))
        // Pushed with the session the view started in, not the core's current session.
        core.pushData(plugin.eventConsumer, service, plugin.httpMethod, request, current.session)
    }

    /** Stops the view, if any, and stops reporting. */
    fun destroy() {
        // The early return is outside the lock. fireStop runs before isDestroyed is set, so its
        // STOP can still reach onEvent.
        if (isDestroyed) return
        plugin.onVideoAdapterPreDestroyed(this)
        playerAdapter.fireStop()
        // Under the monitor, so no event is handled halfway through the teardown.
        synchronized(this) {
            isDestroyed = true
            endView()
            stillAliveViews.clear()
            willSendRequestListeners.clear()
        }
    }
}
