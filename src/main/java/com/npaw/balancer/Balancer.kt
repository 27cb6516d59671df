/*
 * Routes an app's OkHttp traffic through a balancer that fetches per-manifest settings from a
 * remote API and hands media requests to CDN or P2P providers. When a request passes through the
 * interceptor, a manifest URL triggers a settings reload. Media requests are then either passed
 * straight to the network or given to the provider loader. The reloads run in a supervised
 * coroutine scope, or block the calling thread when manifests are signed through the API. Fetched
 * settings go into a state flow that every later interception reads, and also reach the
 * diagnostics, the stats collector, the provider loader and each provider factory. The destroyed
 * flag makes interception a plain pass-through, and destruction tears the components down in the
 * background.
 */
package com.npaw.balancer

import android.content.Context
import android.os.SystemClock
import com.npaw.balancer.analytics.BalancerAdapter
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.models.api.ApiInterface
import com.npaw.balancer.models.api.DynamicRules
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.balancer.providers.CdnProviderFactory
import com.npaw.balancer.providers.P2pProviderFactory
import com.npaw.balancer.providers.ProviderFactory
import com.npaw.balancer.providers.ProviderLoader
import com.npaw.balancer.stats.BalancerOkHttpEventListener
import com.npaw.balancer.stats.BalancerStatsProvider
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.CustomOptionsProcessor
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.balancer.utils.extensions.createBalancerApiOkHttpClient
import com.npaw.balancer.utils.extensions.isAudio
import com.npaw.balancer.utils.extensions.isManifest
import com.npaw.balancer.utils.extensions.isManifestSpecialDelimiters
import com.npaw.balancer.utils.extensions.isSubtitles
import com.npaw.balancer.utils.extensions.isVideo
import com.npaw.balancer.utils.network.CompositeEventListener
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.NpawCore
import com.npaw.shared.diagnostics.DiagnosticOptions
import com.npaw.shared.extensions.Log
import java.util.regex.PatternSyntaxException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Implements the stats-provider contract by exposing the collector's stats, the latest manifest
 * settings, the options and a version string. The constructor defaults derive the API endpoint,
 * the authenticated API client and the provider factory list from the options.
 */
class Balancer(
    val accountCode: String,
    override val options: BalancerOptions,
    val context: Context,
    defaultDiagnosticOptions: DiagnosticOptions,
    okHttpClient: OkHttpClient = OkHttpClient(),
    userAgent: String,
    coreAnalytics: NpawCore,
    eventConsumer: EventConsumer,
    httpMethod: HttpMethod,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val statsCollector: StatsCollector = StatsCollector(),
    private val npawEndpoint: String = options.apiUrl ?: if (options.isDev) "https://test-api.example/" else "https://api.example/",
    private val balancerApiOkHttpClient: OkHttpClient = createBalancerApiOkHttpClient(
        okHttpClient,
        options.jwtAuthType,
        options.jwtToken,
        userAgent
    ),
    private val providerFactories: List<ProviderFactory> = buildList {
        /**
         * The P2P factory is added only when the P2P add-on's marker class can be loaded. When
         * present, it precedes the CDN factory, so forEach calls over the list reach it first.
         */
        try {
            Class.forName("com.npaw.p2p.P2PPluginInfo")
            add(
                P2pProviderFactory(
                    accountCode,
                    options,
                    context,
                    statsCollector,
                    coreAnalytics
                )
            )
            Log.balancer.debug("Adding P2P provider factory")
        } catch (_: ClassNotFoundException) {
            Log.balancer.debug("Skipping P2P provider factory creation because of missing P2P addon dependency")
        }

        /**
         * The CDN factory is always added, whatever the P2P check found.
         */
        Log.balancer.debug("Adding CDN provider factory")
        add(
            CdnProviderFactory(
                accountCode,
                options,
                coreAnalytics,
                balancerApiOkHttpClient,
                npawEndpoint,
            )
        )
    },
) : BalancerStatsProvider {
    // Keys used to publish balancer state as common variables under the PRODUCT_KEY group of the
    // core analytics object.
    companion object {
        const val PRODUCT_KEY = "balancer"
        const val PROFILE_NAME = "profileName"
        const val BUCKET_NAME = "bucketName"
        const val AS_ENABLED = "activeSwitching"
        const val LAST_USED_CDN = "lastUsedCDN"
        const val DECISION_FINISHED = "decisionFinished"
    }

    override val version: String = "7.3.13"

    // Set once by destroy() and never cleared. intercept() checks it first, so a destroyed
    // instance forwards requests untouched.
    var destroyed: Boolean = false
        private set

    // Holds the caller's client and the derived client that carries this balancer's interceptor.
    private val okHttpClientProvider = OkHttpClientProvider(okHttpClient)

    // Read through the provider on every access, so the value changes after setCustomOkHttpClient
    // rebuilds the intercepting client.
    val client: OkHttpClient get() = okHttpClientProvider.balancerClient

    fun setCustomOkHttpClient(okHttpClient: OkHttpClient) {
        okHttpClientProvider.okHttpClient = okHttpClient
    }

    val diagnostics = BalancerDiagnostics(
        balancer = this,
        defaultDiagnosticOptions = defaultDiagnosticOptions,
        eventConsumer = eventConsumer,
        providerFactories = providerFactories
    )
    // Stays null until a settings response contains a diagnosticTool section.
    internal var diagnosticsFromApi: DiagnosticOptions? = null

    private val balancerAdapter = BalancerAdapter(
        balancer = this,
        developerEventConsumer = eventConsumer,
        httpMethod = httpMethod,
        coreAnalytics = coreAnalytics,
        diagnostics = diagnostics,
        collector = statsCollector
    )

    // The setter is private, so only this class can swap the core analytics reference that common
    // variables are written to.
    internal var core = coreAnalytics
        get() = field
        // Prevent modifications from outside the library
        private set

    // Because of the SupervisorJob, a failing reload or a failing periodic iteration does not
    // cancel its siblings or the scope. Uncaught errors are only logged.
    private val apiScope = CoroutineScope(
        SupervisorJob()
            .plus(defaultDispatcher)
            .plus(CoroutineExceptionHandler { _, throwable ->
                Log.balancer.error("Balancer API error: $throwable")
            })
    )

    //region Decision
    private var previousManifestUrlString: String? = null
    // The latest manifest URL seen. The periodic update loop reloads this URL, and the same-URL
    // guard compares against it.
    internal var currentManifestUrlString: String? = null
    // Maps a manifest URL to the elapsedRealtime of its last successful reload. It is used to
    // rate-limit decision calls per URL.
    private var manifestCallTimestamps = mutableMapOf<String, Long>()
    private val maxManifestsInMap = 10 // Keeps max 10 manifest URLs in memory

    // Retrofit client for the settings API: it uses the authenticated API OkHttp client, the
    // derived endpoint as base URL, and Moshi for JSON.
    internal val api: ApiInterface = Retrofit.Builder()
        .client(balancerApiOkHttpClient)
        .baseUrl(npawEndpoint)
        .addConverterFactory(MoshiConverterFactory.create(MOSHI))
        .build()
        .create(ApiInterface::class.java)
    //endregion

    //region Providers
    override val currentSettings: Settings
        get() = manifestSettingsState.value

    // This state only emits manifest api settings
    private val manifestSettingsState = MutableStateFlow(Settings())

    /**
     * Manages the lifecycle of providers such as CDN or P2P providers.
     */
    private val providerLoader = ProviderLoader(
        accountCode = accountCode,
        options = options,
        context = context,
        providerFactories = providerFactories,
        statsCollector = statsCollector,
        diagnostics = diagnostics,
        coreAnalytics = coreAnalytics,
        okhttpClientProvider = okHttpClientProvider,
        defaultDispatcher = defaultDispatcher,
        ioDispatcher = ioDispatcher
    )
    //endregion

    //region Stats
    override val stats: BalancerStats
        get() = statsCollector.stats
    //endregion

    init {
        // A forced decision call fetches settings for the root path "/" before any manifest has
        // been seen.
        if (options.forceDecisionCall) {
            reloadManifestApiSettings(
                "/",
                SystemClock.elapsedRealtime()
            )
        }
        // updateTime is in seconds. The first iteration reloads at once if a manifest URL is
        // already known, then waits. The loop ends when the scope is cancelled in destroy().
        if (options.updateTime > 0) {
            apiScope.launch {
                while (isActive) {
                    currentManifestUrlString?.let {
                        reloadManifestApiSettings(
                            it,
                            SystemClock.elapsedRealtime()
                        )
                    }
                    delay(options.updateTime.toDuration(DurationUnit.SECONDS))
                }
            }
        }
    }

    // Builds the query from the options. listOfNotNull drops absent optional values, so with a
    // null bucketName no originCode key is sent. dynamicRules and authData are sent as JSON
    // strings. The request runs on the IO dispatcher.
    private suspend fun fetchManifestApiSettings(manifestUrl: String): Settings = coroutineScope {
        Log.balancer.debug("Fetching API Settings (profile=${options.profileName}) for $manifestUrl")
        // Device info is taken from the core's common variables and sent only when present.
        val deviceString: String? =
            core.getCommonVariable("deviceAnalytics", "deviceString") as String?
        return@coroutineScope withContext(ioDispatcher) {
            requestSettings(
                balancer = this@Balancer,
                manifestUrl = manifestUrl,
                queryParameters = listOfNotNull(
                    options.bucketName?.let { "originCode" to it },
                    "live" to options.isLive.toString(),
                    options.userAgent?.let { "userAgent" to it },
                    options.protocol?.let { "protocol" to it },
                    options.token?.let { "token" to it },
                    options.nva?.let { "nva" to it.toString() },
                    options.nvb?.let { "nvb" to it.toString() },
                    options.dynamicRules?.let {
                        "dynamicRules" to MOSHI.adapter(DynamicRules::class.java).toJson(it)
                    },
                    options.authData?.let {
                        "authData" to MOSHI.adapter(Map::class.java).toJson(it)
                    },
                    "extraData" to true.toString(),
                    "npawPluginInfo" to true.toString(),
                    "v" to "7.3.13",
                    deviceString?.let { "deviceInfo" to it }
                ).toMap()
            )
        }.also { apiSettings ->
            Log.balancer.debug("Fetched API Settings (profile=${options.profileName}): $apiSettings")
        }
    }

    /**
     * Reloads API settings for a manifest URL in the background. The reload is skipped when the
     * same manifest URL is requested again within the decision call wait time and no periodic
     * update time is configured.
     */
    private fun reloadManifestApiSettings(manifestUrl: String, startTime: Long) {
        // The previous value is shifted before assignment, so the check below compares the
        // incoming URL with the last URL that was requested.
        previousManifestUrlString = currentManifestUrlString
        currentManifestUrlString = manifestUrl
        if (currentManifestUrlString == previousManifestUrlString) {
            // Reloading the same URL is suppressed only while the current settings are still
            // inside their decision wait time and no periodic update is configured. Otherwise the
            // periodic loop could never refresh the settings.
            if (currentSettings.withinDecisionCallWaitTime && options.updateTime == 0L) {
                Log.balancer.info {
                    val durationSinceInitSeconds =
                        (currentSettings.durationSinceInitMilliseconds / 1000.0)
                    val decisionCallWaitTimeSeconds =
                        (currentSettings.cdnTimeoutSettings.decisionCallWaitTime / 1000.0)
                    "Ignoring API Settings reload for $currentManifestUrlString due to same API Settings fetched $durationSinceInitSeconds seconds ago, with a wait time until next API Settings of $decisionCallWaitTimeSeconds seconds"
                }
                return
            }
        }
        apiScope.launch {
            onReloadManifestApiSettings(manifestUrl, startTime)
        }
    }

    // Same guard as reloadManifestApiSettings, but the fetch runs on the calling thread. The
    // intercepted request therefore waits until the new settings are stored.
    private fun reloadBlockingManifestApiSettings(manifestUrl: String, startTime: Long) {
        runBlocking {
            previousManifestUrlString = currentManifestUrlString
            currentManifestUrlString = manifestUrl
            if (currentManifestUrlString == previousManifestUrlString) {
                if (currentSettings.withinDecisionCallWaitTime && options.updateTime == 0L) {
                    Log.balancer.info {
                        val durationSinceInitSeconds =
                            (currentSettings.durationSinceInitMilliseconds / 1000.0)
                        val decisionCallWaitTimeSeconds =
                            (currentSettings.cdnTimeoutSettings.decisionCallWaitTime / 1000.0)
                        "Ignoring API Settings reload for $currentManifestUrlString due to same API Settings fetched $durationSinceInitSeconds seconds ago, with a wait time until next API Settings of $decisionCallWaitTimeSeconds seconds,"
                    }
                    return@runBlocking
                }
            }
            Log.balancer.debug("[SignedManifest] Processing decision on blocking scope.")
            onReloadManifestApiSettings(manifestUrl, startTime)
        }
    }

    private suspend fun onReloadManifestApiSettings(manifestUrl: String, startTime: Long) {
        // Per-URL rate limit. For example, with an interval of 5000 ms, a last call at 10000 and a
        // startTime of 13000, the 3000 ms gap is shorter than the interval, so the call is
        // skipped.
        val reloadIntervalMillis =
            currentSettings.getDecisionReloadIntervalPerManifestMilliseconds()

        // Check if this specific manifest was already called recently
        val lastCallTime = manifestCallTimestamps[manifestUrl]
        if (lastCallTime != null) {
            val timeSinceLastCall = startTime - lastCallTime
            if (timeSinceLastCall < reloadIntervalMillis) {
                Log.balancer.debug(
                    "[Decision] Skipping API call (decision) for $manifestUrl as it was " +
                            "successfully called ${timeSinceLastCall}ms ago (minimum reload interval: ${reloadIntervalMillis}ms)"
                )
                return
            }
        }

        // Marks the decision as unfinished and clears the previous profile, bucket and
        // active-switching values, so readers see no stale values while the fetch is in flight.
        core.registerCommonVariable(PRODUCT_KEY, DECISION_FINISHED, false)
        core.unregisterCommonVariable(PRODUCT_KEY, PROFILE_NAME)
        core.unregisterCommonVariable(PRODUCT_KEY, BUCKET_NAME)
        core.unregisterCommonVariable(PRODUCT_KEY, AS_ENABLED)

        // Fetch and emit new settings
        val settings = fetchManifestApiSettings(manifestUrl)
        // Runs before options.profileName and options.bucketName are read further down.
        CustomOptionsProcessor.applyCustomOptionsToBalancerOptions(
            options,
            settings.customData.options
        )
        // From here on, currentSettings, and so every later intercept(), uses these settings.
        manifestSettingsState.value = settings

        // Update diagnostic options based on API settings
        settings.diagnosticTool?.let {
            // The diagnostics start time is reset only when the response carries diagnostic
            // options.
            diagnostics.updateStartTime()
            diagnosticsFromApi = it
        }
        diagnostics.registerManifestApiSettings(settings)

        settings.debug?.let {
            // A true debug flag raises logging to verbose. A false or missing flag leaves the
            // level unchanged.
            if (it) com.npaw.core.util.extensions.Log.setLevel(com.npaw.core.util.extensions.Log.Level.VERBOSE)
        }

        // Register common variables for logging
        options.profileName?.let {
            core.registerCommonVariable(PRODUCT_KEY, PROFILE_NAME, it)
        }
        options.bucketName?.let {
            core.registerCommonVariable(PRODUCT_KEY, BUCKET_NAME, it)
        }
        // Active switching counts as enabled if a switching method other than NONE comes with at
        // least one CDN provider, or if P2P is enabled.
        core.registerCommonVariable(
            PRODUCT_KEY, AS_ENABLED, (settings.activeSwitching != SwitchingMethod.NONE &&
                    settings.providersCdnList.isNotEmpty()) ||
                    (settings.p2p?.enabled == true)
        )
        core.registerCommonVariable(PRODUCT_KEY, DECISION_FINISHED, true)

        // Update timestamp map
        val currentTime = SystemClock.elapsedRealtime()

        // Remove expired entries and enforce max size limit
        val oldUrls = manifestCallTimestamps.keys.toSet()
        // Entries older than the reload interval are dropped first. The loop then evicts the
        // oldest entries until fewer than maxManifestsInMap remain, so after the insert below the
        // map holds at most 10 URLs.
        manifestCallTimestamps = manifestCallTimestamps
            .filter { (_, timestamp) ->
                currentTime - timestamp < reloadIntervalMillis
            }
            .toMutableMap()
        // If map exceeds max size, remove the oldest entry
        while (manifestCallTimestamps.size >= maxManifestsInMap) {
            val oldestUrl = manifestCallTimestamps.minByOrNull { it.value }?.key
            oldestUrl?.let {
                manifestCallTimestamps.remove(it)
            }
        }
        // Add new entry
        manifestCallTimestamps[manifestUrl] = currentTime
        // Log removed URLs
        oldUrls.subtract(manifestCallTimestamps.keys.toSet()).forEach { removedUrl ->
            Log.balancer.verbose("[Decision] Removed $removedUrl from reload limit map due to expiration or size limit (decision)")
        }
        Log.balancer.verbose("[Decision] Added / updated $manifestUrl to reload limit map")

        // Register stats for API settings
        statsCollector.apply {
            // The priority CDN is the first entry of the providers list. requestTime covers
            // everything from the caller's startTime to this point, including the fetch.
            responseUUID = settings.UUID
            activeSwitching = settings.activeSwitching
            cdnPriority = settings.providersCdnList.firstOrNull()?.name
            announcedCdns = settings.providersCdnList.size
            val requestTime = SystemClock.elapsedRealtime() - startTime
            onSucessfullApiResponse(requestTime)
        }

        // Inform the providers about the API settings
        providerLoader.onManifestAPISettings(settings)

        providerFactories.forEach { it.onManifestApiSettings(settings, manifestUrl) }

        Log.balancer.debug("[Decision] Reloaded API Settings for $manifestUrl: $settings")
    }
    //endregion

    //region Playback
    internal fun intercept(chain: Interceptor.Chain): Response {
        // Flow: a destroyed instance passes everything through. Manifests trigger a reload. Then
        // switching mode, resource type and host decide whether the provider loader handles the
        // request.
        val request = chain.request()
        // Destroyed
        if (destroyed) {
            return chain.proceed(request)
        }
        val url = request.url

        // Reload manifest
        val manifestReloadReblocking =
            options.allowSpecialDelimitersInUrl && url.isManifestSpecialDelimiters || url.isManifest
        if (manifestReloadReblocking) {
            if (options.signManifestUsingApi) {
                // Any failure of the blocking reload is logged, and the request continues with
                // whatever settings are current.
                try {
                    reloadBlockingManifestApiSettings(url.toString(), SystemClock.elapsedRealtime())
                } catch (e: Throwable) {
                    Log.balancer.warn("Could not reload singed manifest.")
                }
            } else {
                if (options.balanceManifests) {
                    reloadManifestApiSettings(url.toString(), SystemClock.elapsedRealtime())
                } else {
                    // Here the manifest is fetched directly, and its body is handed to the stats
                    // collector.
                    reloadManifestApiSettings(url.toString(), SystemClock.elapsedRealtime())
                    return chain.proceed(request).also {
                        try {
                            // peekBody copies up to the whole body without consuming it, so the
                            // caller still receives the full manifest.
                            statsCollector.onNewManifest(it.peekBody(Long.MAX_VALUE).string())
                        } catch (e: Throwable) {
                            Log.balancer.warn("Could not parse manifest content : $e")
                        }
                    }
                }
            }
        }

        // Active switching disabled
        if (currentSettings.activeSwitching == SwitchingMethod.NONE) {
            Log.balancer.verbose("Bypassed $url because active switching is disabled")
            return chain.proceed(request)
        }

        // Balancing disabled for this resource
        val isVideo = url.isVideo
        // Audio and subtitles are balanced only when their options allow it. When balanceManifests
        // is set, every resource type goes on to the host check.
        val isAudio = url.isAudio && options.balanceAudio
        val isSubtitles = url.isSubtitles && options.balanceSubtitles
        if (!isVideo && !isAudio && !isSubtitles && !options.balanceManifests) {
            return chain.proceed(request)
        }

        // Resource not balanceable
        val apiSettings = currentSettings
        val whitelistDomains = options.domainWhitelist?.filterNotNull().orEmpty()
        // A host is accepted if it is one of the active CDN hosts or an explicit whitelist domain,
        // or if it fully matches a whitelist regex. For example, a host "a.cdn" in
        // activeCdnHostSet passes, and the regex list is not consulted.
        val allowedHosts = apiSettings.activeCdnHostSet + whitelistDomains
        val whitelistRegex = options.domainWhitelistRegex?.filterNotNull().orEmpty()
        val isUrlValid = (allowedHosts.isNotEmpty() && allowedHosts.contains(url.host)) || (
                whitelistRegex.any {
                    try {
                        // matches() requires the whole host to match. An invalid pattern counts as
                        // a non-match and is skipped.
                        it.toRegex().matches(url.host)
                    } catch (_: PatternSyntaxException) {
                        Log.balancer.verbose("Ignoring invalid regex pattern: $it")
                        false
                    }
                }
                )

        if (!isUrlValid) {
            Log.balancer.warn("Bypassed $url because its host is not one of the currently active CDN hosts: ${apiSettings.activeCdnHostSet}, nor one of the whitelisted domains $whitelistDomains, nor matches the whitelist regex patterns $whitelistRegex")
            return chain.proceed(request)
        }

        Log.balancer.debug("Intercepted - $url")
        // Only requests that reach the provider loader are counted as intercepted.
        diagnostics.registerRequestIntercept()

        // Request intercepted
        return providerLoader.intercept(chain, apiSettings)
    }

    fun destroy() {
        // The flag is set synchronously, so interception bypasses right away while teardown runs
        // in the background.
        if (destroyed) return // Double destruction

        Log.balancer.warn("CDN Balancer instance destroyed through destroy()")
        destroyed = true
        // The components are destroyed in order: adapter, loader, factories, stats. Only after
        // that completes is the scope cancelled, which also stops the periodic update loop.
        apiScope.launch {
            balancerAdapter.destroy()
            providerLoader.destroy()
            providerFactories.forEach { it.destroy() }
            statsCollector.shutdown()
        }.invokeOnCompletion {
            try {
                apiScope.cancel("CDN Balancer instance destroyed through destroy()")
            } catch (error: Exception) {
                Log.balancer.error("CDN Balancer instance error on destroy(): $error")
            }
        }

        // Runs right after the teardown is launched, without waiting for it to finish.
        diagnostics.report()
    }
    //endregion

    inner class OkHttpClientProvider(initialClient: OkHttpClient) {
        /**
         * Assigning a client first rebuilds the intercepting client from it and only then stores
         * it.
         */
        var okHttpClient: OkHttpClient = initialClient
            set(value) {
                balancerClient = buildBalancerClient(value)
                field = value
            }

        var balancerClient: OkHttpClient = buildBalancerClient(initialClient)
            private set

        private fun buildBalancerClient(client: OkHttpClient): OkHttpClient {
            // The builder copies the given client and adds this balancer's interceptor. It also
            // keeps the client's own event listener factory and adds the balancer's listener
            // through a composite.
            return client.newBuilder()
                .addInterceptor(Interceptor { chain -> this@Balancer.intercept(chain) })
                .eventListenerFactory(
                    CompositeEventListener.Factory(
                        listOf(
                            client.eventListenerFactory,
                            BalancerOkHttpEventListener.Factory(providerFactories = providerFactories)
                        )
                    )
                )
                .build()
        }
    }
}
