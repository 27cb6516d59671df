/*
 * Builds and owns one account's analytics stack, passing a single OkHttp client and user agent
 * through FastData, the core, the balancer, the session and product analytics. Kotlin runs
 * property initializers top to bottom, and each of these components is built from the ones above
 * it, so their declaration order matters. The plugin keeps a synchronized registry of the video
 * adapters its VideoBuilder makes, along with listeners that product analytics adds and removes
 * through the two lambdas it is given. A coroutine started at construction waits out the
 * diagnostics timeout, then reports the balancer's diagnostics and those of every adapter
 * registered at that moment. destroy tears all of this down once; later calls do nothing.
 */
package com.npaw

import android.app.Application
import android.os.Build
import com.npaw.analytics.core.data.remote.OkHttpWrapper
import com.npaw.analytics.core.fastdata.FastDataService
import com.npaw.analytics.product.ProductAnalytics
import com.npaw.analytics.session.Session
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.VideoAdapterLifecycleListener
import com.npaw.analytics.video.VideoOptions
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.analytics.video.player.PlayerAdapter
import android.os.SystemClock
import com.npaw.balancer.Balancer
import com.npaw.balancer.BalancerOptions
import com.npaw.core.CoreAnalytics
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.extensions.Log
import com.npaw.diagnostics.DiagnosticOptions
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import java.util.Collections
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The NPAW plugin of one account: its core (FastData, NQS, offline store), its CDN [balancer], its app
 * [session] and [productAnalytics], its options and the video adapters built with [videoBuilder]. An offline plugin ([AnalyticsOptions.isOffline]) stores its events for
 * [fireOfflineEvents] of a later, online plugin.
 */
class NpawPlugin private constructor(
    val application: Application,
    val accountCode: String,
    val analyticsOptions: AnalyticsOptions,
    val balancerOptions: BalancerOptions,
    val diagnosticOptions: DiagnosticOptions,
    analyticsUserAgent: String,
    val httpClient: OkHttpClient
) {
    companion object {
        const val PLUGIN_VERSION = "7.3.13-android-sdk"
    }

    /**
     * Collects the plugin's settings. A null passed to any setter except setOkHttpClient keeps the
     * current value, while a null client makes build create a new default OkHttpClient.
     */
    class Builder(private val application: Application, private val accountCode: String) {
        private var analyticsOptions = AnalyticsOptions()
        private var balancerOptions = BalancerOptions()
        private var diagnosticOptions = DiagnosticOptions()
        /**
         * The default user agent is filled in from the device's Android release, model and build
         * id when the builder is created.
         */
        private var analyticsUserAgent =
            "okhttp/4.12.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})"
        private var httpClient: OkHttpClient? = null

        /**
         * Applies the level through Log right away; nothing is kept in the builder, so build does
         * not apply it again.
         */
        fun setLogLevel(value: Log.Level?) = apply { value?.let { Log.setLevel(it) } }

        fun setAnalyticsOptions(value: AnalyticsOptions?) = apply { value?.let { analyticsOptions = it } }

        fun setBalancerOptions(value: BalancerOptions?) = apply { value?.let { balancerOptions = it } }

        fun setDiagnosticOptions(value: DiagnosticOptions?) = apply { value?.let { diagnosticOptions = it } }

        fun setAnalyticsUserAgent(value: String?) = apply { value?.let { analyticsUserAgent = it } }

        fun setOkHttpClient(value: OkHttpClient?) = apply { httpClient = value }

        fun build() = NpawPlugin(
            application,
            accountCode,
            analyticsOptions,
            balancerOptions,
            diagnosticOptions,
            analyticsUserAgent,
            httpClient ?: OkHttpClient()
        )
    }

    /**
     * Declared above core, which takes it as a constructor argument; moved below, core would
     * receive an uninitialized value.
     */
    private val fastDataService = FastDataService(
        accountCode,
        OkHttpWrapper(httpClient, analyticsUserAgent),
        pluginVersion = PLUGIN_VERSION,
        host = analyticsOptions.host,
        isHttps = analyticsOptions.isHttps
    )

    val core = CoreAnalytics(
        accountCode,
        analyticsUserAgent,
        httpClient,
        analyticsOptions,
        application,
        fastDataService
    )

    /**
     * Every walk of this list first copies it under its own lock, so an adapter can be removed
     * through onVideoAdapterPreDestroyed while the copy is being handled.
     */
    private val videoAdapters = Collections.synchronizedList(mutableListOf<VideoAdapter>())

    /**
     * Volatile, so a destroy seen on one thread is visible to readers on others.
     */
    @Volatile
    var isDestroyed = false
        private set

    /** Where the events go: the offline store while [AnalyticsOptions.isOffline] is set, else the collector. */
    val eventConsumer: EventConsumer
        get() = if (analyticsOptions.isOffline) EventConsumer.OFFLINE else EventConsumer.NQS

    /**
     * Must stay above balancer and session, which read it while they are constructed.
     */
    internal val httpMethod = HttpMethod.GET

    /**
     * Receives the consumer chosen at construction. A later change to analyticsOptions.isOffline
     * shows up in the eventConsumer getter but not in this balancer or in the session.
     */
    val balancer = Balancer(
        accountCode = accountCode,
        options = balancerOptions,
        context = application,
        defaultDiagnosticOptions = diagnosticOptions,
        okHttpClient = httpClient,
        userAgent = analyticsUserAgent,
        coreAnalytics = core,
        eventConsumer = eventConsumer,
        httpMethod = httpMethod
    )

    /**
     * Filled by productAnalytics through the add and remove lambdas below. It is declared before
     * productAnalytics so the list already exists if those lambdas run while ProductAnalytics is
     * being built.
     */
    private val videoAdapterLifecycleListeners = Collections.synchronizedList(mutableListOf<VideoAdapterLifecycleListener>())

    /** The app's Infinity session. */
    val session = Session(core, analyticsOptions, application, eventConsumer, httpMethod)

    val productAnalytics = ProductAnalytics(
        session,
        analyticsOptions,
        core.coreParams,
        { videoAdapterLifecycleListeners += it },
        { videoAdapterLifecycleListeners -= it }
    )

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; destroy cancels it. It
     * must be declared above the init block that launches into it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // The diagnostics are reported once their timeout has passed since the balancer's (re)started
        scope.launch {
            // Taken once, while its start time is read again on every pass.
            val diagnostics = balancer.diagnostics
            while (true) {
                // Recomputed each pass, because the balancer's current settings may carry their
                // own diagnostic tool options, which take precedence over the builder's.
                val timeout = (balancer.currentSettings.diagnosticTool ?: diagnosticOptions).reportTriggerTimeoutMilliseconds
                // Example: a start of 10_000 ms, a timeout of 30_000 ms and a clock at 25_000 ms
                // give left = 15_000, so the loop sleeps 1_000 ms and checks again.
                val left = diagnostics.startTimeMilliseconds + timeout - SystemClock.elapsedRealtime()
                if (left <= 0) break
                // Sleeping at most a second means a changed timeout or restart is picked up
                // quickly, and delay ends the loop when destroy cancels the scope.
                delay(minOf(left, 1000L))
            }
            diagnostics.report()
            // Only adapters registered at this moment report; adapters created later are not
            // reported by this coroutine.
            synchronized(videoAdapters) { videoAdapters.toList() }.forEach { it.diagnostics.report() }
        }
    }

    /**
     * Read from FastData's default config on every access.
     */
    internal val pingIntervalMs: Long
        get() = fastDataService.defaultFastDataConfig.pingTimeMS

    fun videoBuilder() = VideoBuilder()

    /**
     * Sends the events stored by offline plugins; gives how many were sent. An offline plugin sends none.
     */
    fun fireOfflineEvents(): Future<Int> =
        if (analyticsOptions.isOffline) core.sendNoOfflineEvents() else core.sendAllOfflineEvents()

    internal fun onVideoAdapterPreDestroyed(videoAdapter: VideoAdapter) {
        // Listeners are told before the adapter leaves the list. Iterating a copy lets a listener
        // unregister itself during the call.
        synchronized(videoAdapterLifecycleListeners) { videoAdapterLifecycleListeners.toList() }
            .forEach { it.onVideoAdapterPreDestroyed(videoAdapter) }
        videoAdapters.remove(videoAdapter)
    }

    fun destroy() {
        // A repeated call returns here.
        if (isDestroyed) return
        isDestroyed = true
        Log.analytics.warn("NpawPlugin instance destroyed through destroy()")
        // Adapters are destroyed first and the diagnostics coroutine is cancelled next. The
        // components built on the core follow, and the core goes last.
        synchronized(videoAdapters) { videoAdapters.toList() }.forEach { it.destroy() }
        scope.cancel()
        productAnalytics.destroy()
        session.destroy()
        balancer.destroy()
        core.destroy()
    }

    /** Builds the [VideoAdapter] of one player; a player or ad adapter left out gets an empty one. */
    inner class VideoBuilder {
        /**
         * Builders that set no identifier all share "default", so each new build replaces the
         * previous one.
         */
        private var identifier: String = "default"
        private var options = VideoOptions()
        private var playerAdapter: PlayerAdapter<*>? = null
        private var adAdapter: AdAdapter<*>? = null

        fun setIdentifier(value: String?) = apply { value?.let { identifier = it } }

        fun setOptions(value: VideoOptions?) = apply { value?.let { options = it } }

        fun setPlayerAdapter(value: PlayerAdapter<*>?) = apply { playerAdapter = value }

        fun setAdAdapter(value: AdAdapter<*>?) = apply { adAdapter = value }

        fun build(): VideoAdapter {
            // One live video adapter per identifier and per adapter
            synchronized(videoAdapters) {
                // Matches an equal identifier, or the very same player or ad adapter instance. For
                // example, building "main" again, or reusing an adapter already held by "other",
                // destroys that earlier VideoAdapter. Matches are copied under the lock and
                // destroyed after it is released.
                videoAdapters.filter {
                    it.identifier == identifier || it.playerAdapter === playerAdapter || it.adAdapter === adAdapter
                }
            }.forEach {
                Log.analytics.warn("Replacing VideoAdapter ${it.identifier}: destroying the previous one")
                it.destroy()
            }
            return VideoAdapter(
                this@NpawPlugin,
                options,
                identifier,
                playerAdapter ?: PlayerAdapter<Any?>(null).apply { ignoreInDiagnostics = true },
                adAdapter ?: AdAdapter<Any?>(null).apply { ignoreInDiagnostics = true }
            ).also { videoAdapter ->
                videoAdapters += videoAdapter
                // Listeners hear of the adapter only after it has been added to the list.
                synchronized(videoAdapterLifecycleListeners) { videoAdapterLifecycleListeners.toList() }
                    .forEach { it.onVideoAdapterCreated(videoAdapter) }
            }
        }
    }
}
