package com.npaw.diagnostics

import com.npaw.analytics.core.data.RequestData
import com.npaw.balancer.Balancer
import com.npaw.balancer.models.api.CdnInfo
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.providers.CdnProvider
import com.npaw.balancer.providers.ProviderFactory
import com.npaw.diagnostics.balancer.ApiResponseStatus
import com.npaw.diagnostics.dsl.DiagnosticsScope
import com.npaw.diagnostics.dsl.Pass
import com.npaw.diagnostics.dsl.Result
import com.npaw.diagnostics.dsl.Warn
import com.npaw.diagnostics.dsl.launchWithDiagnosticsLock
import com.npaw.diagnostics.dsl.runDiagnostics
import com.npaw.shared.core.EventConsumer

/**
 * Event names that the "All mandatory events sent to server" check looks for among sent requests.
 */
internal val mandatoryCDNEvents = setOf("cdn")

class BalancerDiagnostics(
    /**
     * The instance of Balancer that we are
     * going to be attaching the diagnostics module to.
     */
    val balancer: Balancer,
    /**
     * The diagnostic options used when the balancer's
     * current settings carry none.
     */
    private val defaultDiagnosticOptions: DiagnosticOptions,
    /**
     * Where the balancer's events go.
     */
    private val eventConsumer: EventConsumer,
    /**
     * The provider factories registered to the balancer.
     */
    internal val providerFactories: List<ProviderFactory>,
    /**
     * A provider of OkHttp clients.
     */
    private val okHttpClientProvider: Balancer.OkHttpClientProvider? = null
) {
    /**
     * When the diagnostics started counting (elapsed realtime, ms); the API's diagnostic settings restart it.
     */
    @Volatile
    internal var startTimeMilliseconds: Long = android.os.SystemClock.elapsedRealtime()
        private set

    // Restarts the clock from now. Earlier counters and sent requests are kept.
    fun updateStartTime() {
        startTimeMilliseconds = android.os.SystemClock.elapsedRealtime()
    }

    /**
     * The status of the API call towards the manifest parsing API.
     */
    internal var manifestApiResponseStatus: ApiResponseStatus = ApiResponseStatus.None

    /**
     * The number of requests intercepted by the Balancer.
     */
    internal var interceptedRequestsCount: Int = 0

    /**
     * The number of requests intercepted by the Balancer that had CDN info in them.
     */
    internal var requestsWithCdnListCount: Int = 0

    /**
     * A list of the requests sent through Balancer's interceptor.
     */
    internal val sentRequests = ArrayList<RequestData>()

    /**
     * Whether the results of the diagnostics module have already been reported.
     */
    @Volatile
    private var hasReported = false

    // Every register call changes state only through the diagnostics lock, so updates are
    // serialized. The latest call wins: a throwable here replaces an earlier Success, and the
    // reverse.
    fun registerApiThrowable(throwable: Throwable) {
        launchWithDiagnosticsLock {
            manifestApiResponseStatus = ApiResponseStatus.from(throwable)
        }
    }

    fun registerActiveCdnList(activeCdnList: List<CdnInfo>) {
        launchWithDiagnosticsLock {
            // An empty list does not count as a decision based on the CDN selector API.
            if (activeCdnList.isNotEmpty()) {
                requestsWithCdnListCount += 1
            }
        }
    }

    internal fun registerRequestIntercept() {
        launchWithDiagnosticsLock {
            interceptedRequestsCount += 1
        }
    }

    internal fun registerAsSent(requestData: RequestData) {
        launchWithDiagnosticsLock {
            sentRequests.add(requestData)
        }
    }

    internal fun registerManifestApiSettings(settings: Settings) {
        launchWithDiagnosticsLock {
            manifestApiResponseStatus = ApiResponseStatus.Success(settings)
        }
    }

    internal fun DiagnosticsScope.logCdnList(cdnList: List<CdnProvider>): Result {
        val headers = listOf(
            "CDN",
            "Provider",
            "# of total requests",
            "% of failed requests",
            "Traffic served (MB)"
        )

        val rows = cdnList.map { cdn ->
            val totalRequests = cdn.responseCount + cdn.errors
            // Truncated: 1 error in 3 requests gives 33. With no requests the division is NaN,
            // which toInt() turns into 0.
            val errorPercentage = (((cdn.errors.toDouble() / totalRequests) * 100).toInt()).coerceAtLeast(0)
            // 1,048,576 bytes shows as "1.00". The default locale is used, so the separator may be
            // a comma.
            val trafficServed = String.format("%.2f", cdn.responseBodyBytes.toDouble() / 1024.0 / 1024.0)

            listOf(
                cdn.name,
                cdn.info.provider,
                "$totalRequests",
                "$errorPercentage",
                trafficServed
            )
        }

        // Each column is as wide as its longest cell, header included.
        val columnWidths = headers.indices.map { index ->
            (rows.map { it[index] } + headers[index]).maxOf(String::length)
        }

        logInfo("CDN List:")
        logInfo("  ${headers.paddedRow(columnWidths)}")
        // Reads the percentage back from column 3. Above 70 is an error and above 30 a warning,
        // and both count as failing. Exactly 30 is info. An empty list counts 0 of 0, which leads
        // to Warn.
        val failingCdnCount = rows.count { returnValue ->
            val errorPercentageCount = returnValue[3].toInt()
            when {
                errorPercentageCount > 70 -> {
                    logError("  ${returnValue.paddedRow(columnWidths)}")
                    true
                }
                errorPercentageCount > 30 -> {
                    logWarning("  ${returnValue.paddedRow(columnWidths)}")
                    true
                }
                else -> {
                    logInfo("  ${returnValue.paddedRow(columnWidths)}")
                    false
                }
            }
        }
        // Warn only when no CDN stays below the failure threshold
        return if (failingCdnCount == rows.size) Warn() else Pass()
    }

    private fun List<String>.paddedRow(columns: List<Int>): String {
        return mapIndexed { index, string ->
            when (index) {
                // Name and provider are left-aligned, and the numeric columns are right-aligned.
                0, 1 -> string.padEnd(columns[index])
                else -> string.padStart(columns[index])
            }
        }.joinToString("\t\t")
    }

    @Synchronized
    fun report() {
        // The settings' own flag overrides the default. When disabled, hasReported stays false, so
        // a later call can still report.
        if (balancer.currentSettings.diagnosticTool?.proBalancerEnabled ?: defaultDiagnosticOptions.proBalancerEnabled) {
            // Together with @Synchronized, this runs the diagnosis at most once per instance.
            if (!hasReported) {
                hasReported = true
                runDiagnostics {
                    diagnose(
                        title = "CDN ProBalancer",
                        BalancerDiagnosticsReportClosure1x1x1(this@BalancerDiagnostics)
                    )
                }
            }
        }
    }
}
