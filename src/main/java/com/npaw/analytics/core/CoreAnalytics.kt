/*
 * Keeps the shared state of one analytics session and sends key-value data to a collection
 * service, either once or on repeating timers. Every send goes through sendDataToServer to the NQS
 * service, whose success callback refreshes lastNqsResponseTimestamp. A config reply from
 * FastDataService replaces fastDataConfig and refreshes the same timestamp, which isTokenExpired
 * compares against a two-minute limit. Periodic pushes live in pushDataTimers under a caller key,
 * and each access to that map holds its lock. Per-product common variables sit in a separate
 * locked map, and after destroy the timer ticks stop sending and all timers are dropped.
 */
package com.npaw.analytics.core

import android.content.Context
import com.npaw.analytics.core.data.persistance.CoreSharedPreferencesManager
import com.npaw.analytics.core.data.remote.OkHttpWrapper
import com.npaw.analytics.core.fastdata.FastDataCallback
import com.npaw.analytics.core.fastdata.FastDataConfig
import com.npaw.analytics.core.fastdata.FastDataService
import com.npaw.analytics.core.fastdata.repository.FastDataConfigRepositoryImpl
import com.npaw.analytics.core.nqs.NQSAnalyticsService
import com.npaw.analytics.core.options.AnalyticsOptions
import com.npaw.analytics.core.params.CoreParams
import com.npaw.analytics.core.params.Param
import com.npaw.analytics.core.util.Timer
import com.npaw.analytics.core.util.extensions.putAllIfAbsent
import com.npaw.extensions.Log
import okhttp3.OkHttpClient

class CoreAnalytics internal constructor(
    accountCode: String,
    okHttpClient: OkHttpClient,
    userAgent: String,
    analyticsOptions: AnalyticsOptions,
    context: Context
) {

    @Param(key = "accountCode", priority = 10)
    val accountCode: String = accountCode

    val context: Context = context

    val httpClient = OkHttpWrapper(okHttpClient, userAgent)

    /**
     * Maps a product key to that product's variables. All reads and writes synchronize on this
     * map.
     */
    private val commonVariables: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()
    /**
     * One timer per caller key. Registering the same key again replaces the old entry through
     * updatePushDataTimer.
     */
    private val pushDataTimers: MutableMap<String, PushDataTimer> = mutableMapOf()

    private val nqsService = NQSAnalyticsService(
        FastDataConfigRepositoryImpl(this),
        httpClient
    )

    val coreSharedPreferencesManager = CoreSharedPreferencesManager(context)

    /**
     * Set at construction, so isTokenExpired reports false for the first two minutes even if no
     * reply has arrived yet.
     */
    private var lastNqsResponseTimestamp: Long = System.currentTimeMillis()

    private val fastDataService = FastDataService(
        core = this@CoreAnalytics,
        okHttpWrapper = httpClient,
        callbacks = object : FastDataCallback {
            override fun onResponse(fastDataConfig: FastDataConfig) {
                // Replaces the whole config, so pingTime and token read the new values from here
                // on.
                this@CoreAnalytics.fastDataConfig = fastDataConfig
                lastNqsResponseTimestamp = System.currentTimeMillis()
            }
        }
    )

    /**
     * Holds FastDataConfig.base() until the first reply. Because the setter is private, only the
     * callback above can change it.
     */
    var fastDataConfig = FastDataConfig.base()
        private set

    /**
     * Provides the core parameters for the analytics system.
     */
    val coreParams = CoreParams(
        analyticsOptions = analyticsOptions,
        context = context,
        coreSharedPreferencesManager = coreSharedPreferencesManager
    )

    @Volatile
    private var isDestroyed = false

    internal companion object {
        /**
         * 2 * 60 * 1000 = 120000 ms.
         */
        const val DEFAULT_SESSION_TIMEOUT_MS = 2 * 60 * 1000L
    }

    /**
     * The comparison is strict. With the last response at t=0, a call at t=120000 gives false and
     * a call at t=120001 gives true.
     */
    fun isTokenExpired(): Boolean = (System.currentTimeMillis() - lastNqsResponseTimestamp) > DEFAULT_SESSION_TIMEOUT_MS

    /**
     * A successful reply then reaches the callback above, which updates the config and the
     * timestamp.
     */
    fun refreshSessionToken() = fastDataService.requestConfig()

    /**
     * Calls each provider and keeps only the String-keyed, String-valued entries of results that
     * are Maps. Any other result adds nothing. Example: {"a" to "1", "b" to 2, 3 to "x"} yields
     * {"a": "1"}.
     */
    private fun combineRequestParamsData(requestParamsList: List<() -> Any?>): Map<String, String>? {
        val combinedData = mutableMapOf<String, String>()
        requestParamsList.forEach {
            // The providers run on every tick, so the data reflects state at send time, not at
            // registration.
            val myParams = it() as? Map<*, *>
            val mapWithStringKeys = myParams?.mapNotNull { (key, value) ->
                if (key is String) {
                    key to value
                } else {
                    null
                }
            }?.toMap()

            val myFinalParams = mapWithStringKeys?.mapNotNull { (key, value) ->
                if (value is String) {
                    key to value
                } else {
                    null
                }
            }?.toMap()

            // The filtered entries of each provider are merged into one map with putAllIfAbsent.
            myFinalParams?.let { combinedData.putAllIfAbsent(it) }
        }
        // Null rather than an empty map, so the tick skips the request when no provider produced a
        // usable entry.
        if (combinedData.isEmpty()) return null
        return combinedData
    }

    private fun createTimer(
        key: String,
        service: String,
        intervalMS: Long,
        requestParams: () -> Any?,
        onSuccessCallback: () -> Unit = {},
        onFailCallback: () -> Unit = {}
    ) {
        // Builds the timer, attaches the tick listener, registers the first provider and
        // callbacks, starts the timer and only then stores it under the key.
        val pushDataTimer = PushDataTimer(key, service, intervalMS)
        pushDataTimer.timer.addTimerCallback(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // Checked on every tick, so a tick that runs after destroy sends nothing.
                if (!isDestroyed) {
                    // Reads the timer's own list, so providers added later through
                    // registerPushDataRequestParams are included.
                    val givenParams = combineRequestParamsData(pushDataTimer.requestParams)

                    givenParams?.let {
                        sendDataToServer(
                            pushDataTimer.service,
                            it,
                            onSuccessCallback = {
                                pushDataTimer.onSuccessCallback.forEach { it.invoke() }
                            },
                            onFailCallback = {
                                pushDataTimer.onFailCallback.forEach { it.invoke() }
                            })
                    }
                }
            }
        })
        // Registered before start() so the provider and callbacks are in place before any tick.
        pushDataTimer.registerPushDataRequestParams(requestParams, onSuccessCallback, onFailCallback)
        pushDataTimer.timer.start()
        // Reentrant when reached from pushPeriodicDataFromCallback, which already holds this lock.
        synchronized(pushDataTimers) {
            pushDataTimers[pushDataTimer.key] = pushDataTimer
        }
    }

    private fun sendDataToServer(
        service: String,
        data: Map<String, String>,
        onSuccessCallback: () -> Unit = CoreAnalyticsSendDataToServerClosure,
        onFailCallback: () -> Unit = CoreAnalyticsSendDataToServerClosure2
    ) {
        // Success first refreshes the response timestamp and then runs the caller's callback.
        // Failure is passed through unchanged.
        nqsService.send(
            service = service,
            data = data,
            onSuccessCallback = {
                lastNqsResponseTimestamp = System.currentTimeMillis()
                onSuccessCallback()
            },
            onFailCallback = onFailCallback
        )
    }

    private fun updatePushDataTimer(
        key: String,
        service: String,
        intervalMS: Long,
        requestParams: () -> Any?,
        onSuccessCallback: () -> Unit = CoreAnalyticsUpdatePushDataTimerClosure,
        onFailCallback: () -> Unit = CoreAnalyticsUpdatePushDataTimerClosure2
    ) {
        // The old timer is destroyed and a new one is built, so earlier providers and callbacks
        // are discarded, not merged, and the interval starts over.
        unregisterPeriodicPush(key)
        createTimer(key, service, intervalMS, requestParams, onSuccessCallback, onFailCallback)
    }

    /**
     * Pairs a Timer with its providers and callbacks. The lists are exposed read-only and grow
     * only through registerPushDataRequestParams.
     */
    inner class PushDataTimer(val key: String, val service: String, interval: Long) {

        private val _requestParams = mutableListOf<() -> Any?>()
        val requestParams: List<() -> Any?> = _requestParams

        private val _onSuccessCallback = mutableListOf<() -> Unit>()
        val onSuccessCallback: List<() -> Unit> = _onSuccessCallback

        private val _onFailCallback = mutableListOf<() -> Unit>()
        val onFailCallback: List<() -> Unit> = _onFailCallback

        val timer = Timer(null, interval)

        fun registerPushDataRequestParams(
            requestParams: () -> Any?,
            onSuccessCallback: (() -> Unit)?,
            onFailCallback: (() -> Unit)?
        ) {
            _requestParams.add(requestParams)
            // Null callbacks are skipped, so the forEach calls in the tick never meet a null
            // entry.
            onSuccessCallback?.let { _onSuccessCallback.add(onSuccessCallback) }
            onFailCallback?.let { _onFailCallback.add(onFailCallback) }
        }
    }

    fun unregisterPeriodicPush(key: String) {
        synchronized(pushDataTimers) {
            // The timer is destroyed before removal so it stops ticking. An unknown key does
            // nothing.
            pushDataTimers[key]?.timer?.destroy()
            pushDataTimers.remove(key)
        }
    }

    fun registerCommonVariable(productKey: String?, variableKey: String?, value: Any?) {
        // A null product, variable key or value returns silently without storing anything.
        productKey ?: return
        variableKey ?: return
        value ?: return
        synchronized(commonVariables) {
            if (commonVariables.containsKey(productKey)) {
                commonVariables[productKey]?.put(variableKey, value)
            } else {
                // The inner map is created on the first variable of a product. Later puts with the
                // same variable key overwrite the value.
                commonVariables[productKey] = mutableMapOf()
                commonVariables[productKey]?.put(variableKey, value)
            }
        }
    }

    fun unregisterCommonVariable(productKey: String?, variableKey: String?) {
        productKey ?: return
        variableKey ?: return
        synchronized(commonVariables) {
            if (commonVariables.containsKey(productKey)) {
                // An unknown product or variable does nothing. A product map left empty stays in
                // place.
                commonVariables[productKey]?.remove(variableKey)
            }
        }
    }

    /**
     * Returns null for null inputs, for a missing entry and for a missing product alike, so the
     * caller cannot tell these cases apart.
     */
    fun getCommonVariable(productKey: String?, variableKey: String?): Any? {
        productKey ?: return null
        variableKey ?: return null
        synchronized(commonVariables) {
            return commonVariables[productKey]?.get(variableKey)
        }
    }

    @JvmOverloads
    fun pushPeriodicDataFromCallback(
        key: String?,
        service: String?,
        intervalMS: Long?,
        method: String?,
        requestParams: (() -> Any?)?,
        onSuccessCallback: (() -> Unit)? = CoreAnalyticsPushPeriodicDataFromCallbackClosure,
        onFailCallback: (() -> Unit)? = CoreAnalyticsPushPeriodicDataFromCallbackClosure2
    ) {
        // Any null argument aborts. The warning reports each argument only as null or set, never
        // its value.
        if (key == null || service == null || method == null || intervalMS == null || requestParams == null) {
            Log.core.warn(
                "Push Periodic Data called with null parameters: key=${if (key == null) "null" else "set"}, service=${if (service == null) "null" else "set"}, intervalMS=${if (intervalMS == null) "null" else "set"}, method=${if (method == null) "null" else "set"}, requestParams=${if (requestParams == null) "null" else "set"}. Ignoring request."
            )
            return
        }
        // Explicit null callbacks become no-op objects, because createTimer and
        // updatePushDataTimer take non-null functions.
        val actualOnSuccessCallback = onSuccessCallback ?: CoreAnalyticsPushPeriodicDataFromCallbackOnSuccessCallbackClosure
        val actualOnFailCallback = onFailCallback ?: CoreAnalyticsPushPeriodicDataFromCallbackOnFailCallbackClosure
        // Sets the minimum interval to 1000 ms: 500 becomes 1000, 1000 stays 1000 and 1500 stays
        // 1500.
        val finalInterval = if (intervalMS <= 1000) 1000L else intervalMS

        // The check and the create or replace share one lock, so two calls with the same key
        // cannot both create a timer.
        synchronized(pushDataTimers) {
            if (pushDataTimers.containsKey(key)) {
                updatePushDataTimer(key, service, finalInterval, requestParams, actualOnSuccessCallback, actualOnFailCallback)
            } else {
                createTimer(key, service, finalInterval, requestParams, actualOnSuccessCallback, actualOnFailCallback)
            }
        }
    }

    /**
     * Sends one request right away, with no timer.
     */
    fun pushData(
        service: String?,
        method: String?,
        data: Any?,
        body: Any? = null,
        onSuccessCallback: (() -> Unit)? = {},
        onFailCallback: (() -> Unit)? = {}
    ) {
        if (service == null || method == null || data == null) {
            Log.core.warn(
                "PushData called with null parameters: service=${if (service == null) "null" else "set"}, method=${if (method == null) "null" else "set"}, data=${if (data != null) "set" else "null"}. Ignoring request."
            )
            return
        }

        val actualOnSuccessCallback = onSuccessCallback ?: CoreAnalyticsPushDataOnSuccessCallbackClosure
        val actualOnFailCallback = onFailCallback ?: CoreAnalyticsPushDataOnFailCallbackClosure

        // Convert data to Map
        val finalDataMapKeys = (data as? Map<*, *>)?.mapNotNull { (key, value) ->
            if (key != null && value != null) key to value else null
        }?.toMap()

        // Keys are turned into strings. Keys with the same string form, such as 1 and "1",
        // collapse into one entry, and the later entry wins.
        val finalDataMapPrepare = finalDataMapKeys?.mapKeys { it.key.toString() }

        // Values are turned into strings too, so 5 is sent as "5".
        val finalDataMapValues = finalDataMapPrepare?.mapValues { it.value.toString() }

        // Only non-Map data gets here. The fail callback runs synchronously and nothing is sent,
        // while an empty map is still sent.
        if (finalDataMapValues == null) {
            actualOnFailCallback()
            return
        }
        sendDataToServer(service, finalDataMapValues, actualOnSuccessCallback, actualOnFailCallback)
    }

    fun destroy() {
        Log.analytics.warn("CoreAnalytics instance destroyed through destroy()")
        synchronized(pushDataTimers) {
            // The flag is set under the lock before the timers are destroyed, so a late tick sees
            // it and skips sending.
            isDestroyed = true
            pushDataTimers.keys.forEach {
                pushDataTimers[it]?.timer?.destroy()
            }
            pushDataTimers.clear()
        }
        // Called outside the timer lock, after every timer is gone.
        nqsService.destroy()
    }

    fun addListenerForFastDataReply(callback: (Boolean) -> Unit) {
        fastDataService.addFastDataListener(callback)
    }

    /**
     * Computed on every read, so each read returns the current time.
     */
    @Param(key = "timemark", priority = 10)
    val timemark: Long
        get() = System.currentTimeMillis()

    /**
     * Follows the latest fastDataConfig, so the value changes once a reply arrives.
     */
    @Param(key = "pingTime", priority = 10)
    val pingTime: Int
        get() = fastDataConfig.pingTime

    @Param(key = "sessionRoot", priority = 10)
    val token: String
        get() = fastDataConfig.token

    /**
     * A fixed string that does not depend on any config.
     */
    @Param(key = "pluginVersion", priority = 9)
    val pluginVersion: String
        get() = "7.1.14-android-sdk"
}
