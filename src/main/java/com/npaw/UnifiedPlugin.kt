/*
 * Wires one account code into a shared OkHttp client, a CoreAnalytics core, a Balancer and an
 * AppAnalytics, then tracks every VideoAdapter made through VideoBuilder. Creating the plugin also
 * starts a background coroutine that waits for the diagnostic trigger timeout and then calls
 * report(). VideoBuilder.build holds the plugin's lock, destroys any live adapter that clashes
 * with the new one, and adds the result to the shared videoAdapters list. destroy() stops the
 * balancer at once, then waits on the adapters and AppAnalytics off the main thread, with one
 * second allowed for each stage.
 */
package com.npaw

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.SystemClock

import com.npaw.analytics.app.AppAnalytics
import com.npaw.analytics.core.CoreAnalytics
import com.npaw.analytics.core.options.AnalyticsOptions
import com.npaw.analytics.core.params.Param
import com.npaw.analytics.core.util.extensions.createAnalyticsOkHttpClient
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.VideoOptions
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.analytics.video.base.BaseAdapter
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.balancer.Balancer
import com.npaw.balancer.BalancerOptions
import com.npaw.diagnostics.DiagnosticOptions
import com.npaw.extensions.Log

import java.util.Collections

import okhttp3.OkHttpClient

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Made only through Builder, because the constructor is private; the user agent and log level go
 * to the core and to Log while the object is built and are not kept as fields.
 */
class UnifiedPlugin private constructor(
    @get:Param(key = "accountCode", priority = 10)
    val accountCode: String,
    val analyticsOptions: AnalyticsOptions,
    val balancerOptions: BalancerOptions,
    val diagnosticOptions: DiagnosticOptions,
    val application: Application,
    analyticsUserAgent: String,
    logLevel: Log.Level = Log.Level.ERROR
) {

    /**
     * Each setter that takes a nullable value keeps the current value when given null, so passing
     * null never clears a setting that has a default.
     */
    class Builder(private val application: Application, private var accountCode: String) {

        private var diagnosticOptions = DiagnosticOptions(true, true, true, 300000L)
        private var analyticsOptions = AnalyticsOptions()
        private var balancerOptions = BalancerOptions()
        /**
         * Read from the Build fields when the Builder is created, so it names the device the app
         * runs on unless setAnalyticsUserAgent replaces it.
         */
        private var analyticsUserAgent =
            "okhttp/4.11.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})"
        private var logLevel: Log.Level = Log.Level.ERROR

        constructor(activity: Activity, accountCode: String) : this(activity.application, accountCode)

        fun setDiagnosticOptions(diagnosticOptions: DiagnosticOptions?) =
            apply { this.diagnosticOptions = diagnosticOptions ?: this.diagnosticOptions }

        fun setAnalyticsOptions(analyticsOptions: AnalyticsOptions?) =
            apply { this.analyticsOptions = analyticsOptions ?: this.analyticsOptions }

        fun setAnalyticsUserAgent(value: String?) =
            apply { this.analyticsUserAgent = value ?: this.analyticsUserAgent }

        fun setBalancerOptions(balancerOptions: BalancerOptions?) =
            apply { this.balancerOptions = balancerOptions ?: this.balancerOptions }

        fun setLogLevel(value: Log.Level?) =
            apply { this.logLevel = value ?: this.logLevel }

        fun build() = UnifiedPlugin(
            accountCode = accountCode,
            analyticsOptions = analyticsOptions,
            balancerOptions = balancerOptions,
            diagnosticOptions = diagnosticOptions,
            application = application,
            analyticsUserAgent = analyticsUserAgent,
            logLevel = logLevel
        )
    }

    /**
     * Each single call on this list is synchronized, but iterating it, as in firstNotNullOfOrNull,
     * firstOrNull and forEach below, is not locked by the list itself.
     */
    private val videoAdapters = Collections.synchronizedList(
        mutableListOf<VideoAdapter>()
    )

    /**
     * Okhttp client instance, shared with the balancer.
     */
    private val httpClient = OkHttpClient()

    /**
     * CoreAnalytics instance created from the builder;
     */
    val core = CoreAnalytics(
        accountCode,
        httpClient.createAnalyticsOkHttpClient(),
        analyticsUserAgent,
        analyticsOptions,
        application.applicationContext
    )

    /**
     * Balancer instance created from the builder;
     */
    val balancer = Balancer(
        accountCode = core.accountCode,
        options = balancerOptions,
        context = application.applicationContext,
        diagnosticOptions = diagnosticOptions,
        okHttpClient = httpClient,
        coreAnalytics = core
    )

    /**
     * AppAnalytics instance created from the builder.
     */
    val appAnalytics = AppAnalytics(core, analyticsOptions, application)

    /**
     * Read-only view of the volatile destroying flag; it turns true on the first destroy() call
     * and is never reset here.
     */
    val isDestroying get() = destroying

    @Volatile
    private var destroying = false

    @Volatile
    var destroyed = false
        internal set

    /**
     * Properties are initialized in declaration order, so balancer and diagnosticOptions already
     * exist when this block runs.
     */
    init {
        CoroutineScope(
            Job() + Dispatchers.Default +
                    UnifiedPluginSpecialInlinedCoroutineExceptionHandlerClosure(CoroutineExceptionHandler.Key)
        ).launch {
            // Holds the start time, not a deadline; the loop measures how much time has passed
            // since then.
            val timeout = SystemClock.elapsedRealtime()
            val diagnosticOptionsSupplier = { balancer.currentSettings.diagnosticTool ?: diagnosticOptions }
            // Loops while less than the trigger timeout has passed since the start. The supplier
            // is read again on every pass, so balancer settings that arrive later move the
            // deadline. With a timeout of 300000 ms, report() runs after about 300 s, to within
            // 100 ms.
            while (timeout > SystemClock.elapsedRealtime() - diagnosticOptionsSupplier().reportTriggerTimeoutMilliseconds) {
                delay(100)
            }

            report()
        }

        Log.level = logLevel
    }

    /**
     * Creates a [VideoAdapter] through a [VideoBuilder] instance. As a builder it yields more granularity on the
     * setup of the adapter, involving options, identifier and player or ad adapters.
     */
    fun videoBuilder() = VideoBuilder()

    /**
     * True for the same adapter, or when both wrap one non-null player. Two adapters that both
     * have a null player never match this way.
     */
    private fun BaseAdapter<*>.equalsOrPlayerEquals(oAdapter: BaseAdapter<*>) =
        this == oAdapter || player != null && player == oAdapter.player

    /**
     * Returns the first player or ad adapter, from any VideoAdapter not yet destroyed, that
     * matches the given adapter; returns null when there is none.
     */
    private fun verifyAdapterAlreadyExistsNotDestroyed(
        adapter: BaseAdapter<*>
    ): BaseAdapter<*>? = videoAdapters.firstNotNullOfOrNull {
        // Destroyed VideoAdapters are skipped, so an adapter or player can be used again once its
        // old VideoAdapter is gone.
        if (it.isDestroyed) return@firstNotNullOfOrNull null

        when {
            // The player adapter is checked before the ad adapter, so a VideoAdapter where both
            // match returns its player adapter.
            it.playerAdapter.equalsOrPlayerEquals(adapter) -> it.playerAdapter
            it.adAdapter.equalsOrPlayerEquals(adapter) -> it.adAdapter
            else -> null
        }
    }

    /**
     * This method can be called manually in order to remove already destroyed [VideoAdapter] from internal lists.
     */
    fun clearDestroyedVideos() {
        videoAdapters.removeAll {
            it.isDestroyed
        }
    }

    /**
     * Destroys the balancer and, asynchronously, every [VideoAdapter] and the [AppAnalytics] of this instance.
     */
    fun destroy(){
        // Checking the flag and setting it are two separate steps, so repeat calls return early;
        // destroyed is not set anywhere in this method.
        if (isDestroying || destroyed) return
        destroying = true
        Log.analytics.warn("UnifiedPlugin instance destroyed through destroy()")

        // The balancer is stopped at once on the calling thread, before any of the asynchronous
        // work starts.
        balancer.destroy()
        destroyScope.launch {
            // One async job is started for each adapter in the list at this moment.
            val videoAdaptersJob = videoAdapters.map {
                async(block = UnifiedPluginDestroyDestroyJobsClosure1x1x1(it))
            }

            try {
                // Bounds the wait on those jobs to 1000 ms; a timeout is logged, and the steps
                // below still run.
                withTimeout(1000L, UnifiedPluginDestroyClosure1x1(videoAdaptersJob))
            } catch (e: TimeoutCancellationException) {
                Log.analytics.warn("Timeout while waiting for VideoAdapters to be destroyed.")
            }

            // The list is cleared even when the wait timed out.
            videoAdapters.clear()

            // Runs only after the adapter stage has finished or timed out, with its own 1000 ms
            // limit.
            val destroyAppAnalyticsJob = async(block = UnifiedPluginDestroyDestroyAppAnalyticsClosure1x1(this@UnifiedPlugin))
            try {
                withTimeout(1000L, UnifiedPluginDestroyClosure1x2(destroyAppAnalyticsJob))
            } catch (e: TimeoutCancellationException) {
                Log.analytics.warn("Timeout while waiting for AppAnalytics to be destroyed.")
            }

            // The last step runs on the main thread.
            withContext(Dispatchers.Main, UnifiedPluginDestroyClosure1x3(this@UnifiedPlugin))
        }
    }

    /**
     * No Job is passed, so CoroutineScope adds one. Work runs on the IO dispatcher.
     */
    private val destroyScope = CoroutineScope(
        Dispatchers.IO + UnifiedPluginDestroyScopeLambdaInlinedCoroutineExceptionHandlerClosure1x1(CoroutineExceptionHandler.Key)
    )

    /**
     * Reports the diagnostics of the balancer and of every [VideoAdapter].
     */
    @Suppress("UNUSED")
    fun report() {
        // The balancer reports first, then each tracked VideoAdapter, including destroyed ones
        // that are still in the list.
        balancer.diagnostics.report()
        videoAdapters.forEach { it.diagnostics.report() }
    }

    /**
     * Builder pattern for creating the [VideoAdapter], allowing for granular settings.
     */
    inner class VideoBuilder {
        /**
         * Builders that keep this default identifier clash with each other, so a second default
         * build destroys the first live one.
         */
        private var identifier: String = "default"
        private var options: VideoOptions = VideoOptions()
        private var adAdapter: AdAdapter<*>? = null
        private var playerAdapter: PlayerAdapter<*>? = null

        fun setIdentifier(identifier: String?) = apply { this.identifier = identifier ?: this.identifier }

        fun setOptions(options: VideoOptions?) = apply { this.options = options ?: this.options }

        /**
         * Unlike the other setters, null here clears the adapter, and build then uses a
         * placeholder.
         */
        fun setAdAdapter(adAdapter: AdAdapter<*>?) = apply { this.adAdapter = adAdapter }

        fun setPlayerAdapter(playerAdapter: PlayerAdapter<*>?) = apply {
            this.playerAdapter = playerAdapter
        }

        /**
         * Locking on the plugin makes concurrent builds run one at a time, so the duplicate checks
         * and the add to the list see a consistent order.
         */
        fun build() = synchronized(this@UnifiedPlugin) {
            playerAdapter?.let {
                // A live VideoAdapter that already uses this player adapter, or the same player,
                // is destroyed before the new one is made.
                verifyAdapterAlreadyExistsNotDestroyed(it)?.let { duplicateAdapter ->
                    // Get the VideoAdapter in which the duplicate instance is found
                    val videoAdapter = duplicateAdapter.videoAdapter

                    // Check if the duplicate is the same PlayerAdapter instance or only shares its player
                    val message = if (duplicateAdapter == playerAdapter) {
                        "Duplicate PlayerAdapter instance detected. " +
                                "Instance already exists in an undestroyed VideoAdapter " +
                                "(${videoAdapter?.identifier})."
                    } else {
                        "Player instance in PlayerAdapter already exists in an undestroyed VideoAdapter " +
                                "(${videoAdapter?.identifier})."
                    }

                    Log.analytics.warn("$message Destroying previous VideoAdapter instance.")

                    // The safe call means nothing is destroyed when the duplicate has no
                    // VideoAdapter, though the warning has already been logged.
                    videoAdapter?.destroy()
                }
            }
            adAdapter?.let {
                // The same rule as for the player adapter, applied to the ad adapter.
                verifyAdapterAlreadyExistsNotDestroyed(it)?.let { duplicateAdapter ->
                    // Get the VideoAdapter in which the duplicate instance is found
                    val videoAdapter = duplicateAdapter.videoAdapter

                    // Check if the duplicate is the same AdAdapter instance or only shares its player
                    val message = if (duplicateAdapter == adAdapter) {
                        "Duplicate AdAdapter instance detected. " +
                                "Instance already exists in an undestroyed VideoAdapter " +
                                "(${videoAdapter?.identifier})."
                    } else {
                        "Player instance in AdAdapter already exists in an undestroyed VideoAdapter " +
                                "(${videoAdapter?.identifier})."
                    }

                    Log.analytics.warn("$message Destroying previous VideoAdapter instance.")

                    videoAdapter?.destroy()
                }
            }

            // Only the first live VideoAdapter with the same identifier is destroyed.
            videoAdapters.firstOrNull { it.identifier == identifier && !it.isDestroyed }?.let {
                Log.analytics.warn(
                    "Duplicate VideoAdapter identifier detected. " +
                            "Destroying previous VideoAdapter instance."
                )
                it.destroy()
            }

            VideoAdapter(
                this@UnifiedPlugin,
                options,
                identifier,
                playerAdapter = playerAdapter ?: PlayerAdapter<Any>(null, null).apply {
                    // The placeholder has a null player, so equalsOrPlayerEquals never matches it
                    // to another adapter by player; it is also left out of diagnostics.
                    ignoreInDiagnostics = true
                },
                adAdapter = adAdapter ?: AdAdapter<Any>(null).apply {
                    ignoreInDiagnostics = true
                }
            ).also {
                // Removes adapters already marked destroyed, including any destroyed above, before
                // the new adapter is added.
                clearDestroyedVideos()
                videoAdapters += it
            }
        }
    }
}
