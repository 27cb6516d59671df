/*
 * Routes analytics events for one account code to one of three consumers: the NQS network service,
 * an offline store backed by a database, or a discard path that only logs. The init block builds
 * shared state in a fixed order: a coroutine scope, the NQS service on that scope, the first
 * session with its FastData config snapshot, the database-backed offline controller, and finally
 * the stored parameters. One-shot pushData calls and keyed periodic timers both build a DataEvent
 * and pass it through handleData. getSession keeps returning the cached session until it stops
 * being usable or the FastData token changes. destroy stops the timers under their lock, then
 * shuts down the network service, the database, the scope and the lifecycle listener, in that
 * order.
 */
package com.npaw.core

import android.app.Activity
import android.app.Application
import com.npaw.analytics.core.data.DataEventRepository
import com.npaw.core.consumers.nqs.NqsAnalyticsService
import com.npaw.analytics.core.fastdata.FastDataService
import com.npaw.core.consumers.persistance.CoreSharedPreferences
import com.npaw.core.consumers.persistance.OfflineEventsController
import com.npaw.core.consumers.persistance.db.DataEventDatabaseRepository
import com.npaw.core.consumers.persistance.db.DatabaseHelper
import com.npaw.core.data.DataEvent
import com.npaw.core.listeners.background.BackgroundDetectionLifecycleCallback
import com.npaw.core.listeners.background.BackgroundDetectionListener
import com.npaw.core.options.CoreOptions
import com.npaw.core.params.CoreParams
import com.npaw.core.sessions.CoreSession
import com.npaw.core.util.Timer
import com.npaw.core.util.extensions.putAllIfAbsent
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.NpawCore
import com.npaw.shared.core.nqs.Config
import com.npaw.shared.core.sessions.Session
import com.npaw.shared.extensions.Log
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.future
import okhttp3.OkHttpClient

/**
 * defaultDispatcher backs the single coroutine scope created in init, and that scope is shared
 * with the NQS service, the offline controller and the futures returned by the offline-send
 * methods.
 */
class CoreAnalytics(
    override val accountCode: String,
    userAgent: String,
    httpClient: OkHttpClient,
    coreOptions: CoreOptions,
    val application: Application,
    private val fastDataService: FastDataService,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : NpawCore {
    /**
     * Registered with the application in init and unregistered in destroy; getCurrentActivity and
     * the background-listener methods all delegate to it.
     */
    private val backgroundDetectionListener = BackgroundDetectionLifecycleCallback()

    internal val offlineEventsController: OfflineEventsController
    val coreSharedPreferences: CoreSharedPreferences

    override val coreParams: CoreParams

    /**
     * Volatile so that timer ticks on other threads see the write made in destroy without taking
     * the pushDataTimers lock; each tick checks it before sending.
     */
    @Volatile
    private var isDestroyed = false

    //region Private members
    private val coroutineScope: CoroutineScope
    private val nqsService: NqsAnalyticsService

    /**
     * Snapshot of the FastData config taken whenever lastSession is generated; getSession compares
     * its token with the current one to detect a config change.
     */
    private var defaultFastDataConfig: Config
    private var lastSession: CoreSession

    private val dbHelper: DatabaseHelper

    /**
     * Maps product key to variable key to value; every read and write synchronizes on this map.
     */
    private val commonVariables: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()

    /**
     * Holds at most one timer per key; every access synchronizes on this map.
     */
    private val pushDataTimers: MutableMap<String, PushDataTimer> = mutableMapOf()
    //endregion

    init {
        application.registerActivityLifecycleCallbacks(backgroundDetectionListener)
        // Uncaught coroutine exceptions are swallowed
        coroutineScope = CoroutineScope(defaultDispatcher + CoroutineExceptionHandler { _, _ -> })

        nqsService = NqsAnalyticsService(coroutineScope, fastDataService, httpClient, userAgent)
        defaultFastDataConfig = fastDataService.defaultFastDataConfig
        lastSession = nqsService.generateNewSession()

        // Kept as a field so that destroy can close it after the timers and the NQS service are
        // stopped.
        dbHelper = DatabaseHelper(application)
        val dataEventRepository: DataEventRepository = DataEventDatabaseRepository(dbHelper)
        // The controller's sendOfflineEvents result is what sendAllOfflineEvents returns.
        offlineEventsController =
            OfflineEventsController(
                accountCode,
                coroutineScope,
                dataEventRepository,
                nqsService,
                this
            )

        coreSharedPreferences = CoreSharedPreferences(application)
        // Built last; isEnabled reads its flag.
        coreParams = CoreParams(coreOptions, coreSharedPreferences)
    }

    /**
     * Bundles one Timer with the request params and callbacks for one key. As used by createTimer,
     * each list gets exactly one entry, because an update replaces the whole PushDataTimer rather
     * than appending to it.
     */
    inner class PushDataTimer(val key: String, val service: String, interval: Long) {
        val timer = Timer(interval = interval)

        private val _requestParams = mutableListOf<NpawCore.RequestParams>()
        /**
         * Read-only view over the same backing list, so it shows entries registered later.
         */
        val requestParams: List<NpawCore.RequestParams> = _requestParams

        private val _onSuccessCallback = mutableListOf<() -> Unit>()
        val onSuccessCallback: List<() -> Unit> = _onSuccessCallback

        private val _onFailCallback = mutableListOf<() -> Unit>()
        val onFailCallback: List<() -> Unit> = _onFailCallback

        fun registerPushDataRequestParams(
            requestParams: NpawCore.RequestParams,
            onSuccessCallback: (() -> Unit)?,
            onFailCallback: (() -> Unit)?
        ) {
            _requestParams.add(requestParams)
            onSuccessCallback?.let { _onSuccessCallback.add(it) }
            onFailCallback?.let { _onFailCallback.add(it) }
        }
    }

    //region Public methods
    override fun isEnabled() = coreParams.isEnabled

    /** Time between session beats, from FastData. */
    val beatTimeMilliseconds: Long
        get() = fastDataService.defaultFastDataConfig.beatTimeMS

    /** Time after which a session without beats expires, from FastData. */
    val sessionTimeMilliseconds: Long
        get() = fastDataService.defaultFastDataConfig.sessionTime * 1000L

    /**
     * Example: if lastSession is inactive and its state is not INIT, it is treated as absent and a
     * new one is generated. An INIT session is reused even when it is not active. It is still
     * replaced if the FastData token has changed since it was created.
     */
    override fun getSession(): Session {
        val session: CoreSession? =
            if (!lastSession.isActive && lastSession.state != Session.State.INIT) {
                null
            } else lastSession

        return if (defaultFastDataConfig.token == fastDataService.defaultFastDataConfig.token && session != null) {
            session
        } else {
            generateNewSession()
        }
    }

    /**
     * Refreshes the config snapshot together with the session, so later getSession calls compare
     * tokens against the config this session was created under.
     */
    fun generateNewSession(): CoreSession {
        defaultFastDataConfig = fastDataService.defaultFastDataConfig
        lastSession = nqsService.generateNewSession()

        return lastSession
    }

    //region PushData methods
    override fun pushData(
        eventConsumer: EventConsumer?,
        service: String?,
        method: HttpMethod?,
        data: Map<*, *>?,
        session: Session,
        onSuccessCallback: (() -> Unit)?,
        onFailCallback: (() -> Unit)?
    ) {
        // If any of the three is null, nothing is sent and only the fail callback runs.
        if (service == null || method == null || data == null) {
            Log.core.warn(
                "PushData called with null parameters: " +
                        "service=${if (service == null) "null" else "set"}, " +
                        "method=${if (method == null) "null" else "set"}, " +
                        "data=${if (data != null) "set" else "null"}. " +
                        "Ignoring request."
            )
            onFailCallback?.invoke()
            return
        }

        // A null consumer means NQS, and null callbacks become no-ops, so handleData always gets
        // non-null values.
        val consumer = eventConsumer ?: EventConsumer.NQS
        val successCallback = onSuccessCallback ?: {}
        val failCallback = onFailCallback ?: {}

        // Ensures no null values in maps
        // Converts all values of the map to String
        val filteredData: Map<String, String> = data.entries
            .filter { it.key != null && it.value != null }
            .associate { it.key.toString() to it.value.toString() }

        // Entries with a null key or value were dropped and the rest stringified. The event time
        // is the "timemark" entry when it parses as a Long; for example "1500" gives 1500, while
        // "abc" or a missing entry falls back to the current time.
        handleData(
            consumer,
            DataEvent(
                accountCode,
                service,
                filteredData,
                session,
                filteredData["timemark"]?.toLongOrNull()
                    ?: System.currentTimeMillis()
            ),
            method,
            successCallback,
            failCallback
        )
    }

    override fun pushPeriodicDataFromCallback(
        key: String?,
        eventConsumer: EventConsumer?,
        service: String?,
        intervalMS: Long?,
        method: HttpMethod?,
        requestParams: NpawCore.RequestParams?,
        session: Session,
        onSuccessCallback: (() -> Unit)?,
        onFailCallback: (() -> Unit)?
    ) {
        // Unlike pushData, a null argument here only logs; no callback is invoked.
        if (
            key == null ||
            service == null ||
            intervalMS == null ||
            method == null ||
            requestParams == null
        ) {
            Log.core.warn(
                "Push Periodic Data called with null parameters: " +
                        "key=${if (key == null) "null" else "set"}, " +
                        "service=${if (service == null) "null" else "set"}, " +
                        "intervalMS=${if (intervalMS == null) "null" else "set"}, " +
                        "method=${if (method == null) "null" else "set"}, " +
                        "requestParams=${if (requestParams == null) "null" else "set"}. " +
                        "Ignoring request."
            )
            return
        }

        val consumer = eventConsumer ?: EventConsumer.NQS
        val successCallback = onSuccessCallback ?: {}
        val failCallback = onFailCallback ?: {}
        // Intervals under one second are raised to it: 250 becomes 1000, and 5000 stays 5000.
        val interval = if (intervalMS < 1000) 1000L else intervalMS

        // The lock stays held while the timer is replaced or created. createTimer takes the same
        // monitor again, which is allowed because JVM monitors are reentrant.
        synchronized(pushDataTimers) {
            if (pushDataTimers.containsKey(key)) {
                updatePushDataTimer(
                    key,
                    consumer,
                    service,
                    method,
                    interval,
                    requestParams,
                    session,
                    successCallback,
                    failCallback
                )
            } else {
                createTimer(
                    key,
                    consumer,
                    service,
                    method,
                    interval,
                    requestParams,
                    session,
                    successCallback,
                    failCallback
                )
            }
        }
    }

    /**
     * A null or unknown key finds no timer, so the call does nothing. The timer is destroyed
     * before removal so that it stops ticking.
     */
    override fun unregisterPeriodicPush(key: String?) {
        synchronized(pushDataTimers) {
            pushDataTimers[key]?.timer?.destroy()
            pushDataTimers.remove(key)
        }
    }

    /**
     * Replacing the timer drops the old params and callbacks and restarts the interval count from
     * zero with the new values.
     */
    private fun updatePushDataTimer(
        key: String,
        eventConsumer: EventConsumer,
        service: String,
        method: HttpMethod,
        interval: Long,
        onCallbackTrigger: NpawCore.RequestParams,
        session: Session,
        onSuccessCallback: () -> Unit = {},
        onFailCallback: () -> Unit = {}
    ) {
        // Runs inside the caller's lock on pushDataTimers, so no other thread can insert this key
        // between the removal and the re-creation.
        this.unregisterPeriodicPush(key)

        this.createTimer(
            key,
            eventConsumer,
            service,
            method,
            interval,
            onCallbackTrigger,
            session,
            onSuccessCallback,
            onFailCallback
        )
    }

    /**
     * Each tick asks the registered params for fresh data and sends it through handleData with the
     * consumer, method and session captured here. The timer's callback lists are run on each
     * outcome.
     */
    private fun createTimer(
        key: String,
        eventConsumer: EventConsumer,
        service: String,
        method: HttpMethod,
        interval: Long,
        onCallbackTrigger: NpawCore.RequestParams,
        session: Session,
        onSuccessCallback: () -> Unit = {},
        onFailCallback: () -> Unit = {}
    ) {
        val pushDataTimer = PushDataTimer(key, service, interval)

        val timerEventListener = object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // A tick that fires during or after destroy sends nothing.
                if (isDestroyed) return

                // When the params produce no usable entries, the tick sends nothing and no
                // callback runs.
                combineRequestParamsData(pushDataTimer.requestParams)?.let {
                    handleData(
                        eventConsumer,
                        DataEvent(
                            accountCode,
                            pushDataTimer.service,
                            it,
                            session,
                            it["timemark"]?.toLongOrNull() ?: System.currentTimeMillis()
                        ),
                        method,
                        { pushDataTimer.onSuccessCallback.forEach { callback -> callback() } },
                        { pushDataTimer.onFailCallback.forEach { callback -> callback() } }
                    )
                }
            }
        }

        // The listener and params are attached before start, so even the first tick has a handler
        // and data.
        pushDataTimer.timer.addTimerCallback(timerEventListener)
        pushDataTimer.registerPushDataRequestParams(
            onCallbackTrigger,
            onSuccessCallback,
            onFailCallback
        )
        pushDataTimer.timer.start()

        // Published only after the timer is fully set up and started.
        synchronized(pushDataTimers) {
            pushDataTimers[pushDataTimer.key] = pushDataTimer
        }
    }

    /**
     * Each params entry is invoked. A result that is not a Map is skipped, and pairs whose key or
     * value is not a String are dropped. The survivors are merged with putAllIfAbsent, and an
     * empty merge yields null.
     */
    private fun combineRequestParamsData(requestParams: List<NpawCore.RequestParams>): Map<String, String>? =
        mutableMapOf<String, String>().apply {
            requestParams.forEach { params ->
                val data = (params.invoke() as? Map<*, *>)
                    ?.filterKeys { it is String }
                    ?.filterValues { it is String }
                    ?.mapKeys { it.key as String }
                    ?.mapValues { it.value as String }
                    ?: return@forEach
                putAllIfAbsent(data)
            }
        }.ifEmpty { return null }
    //endregion

    override fun sendNoOfflineEvents(): Future<Int> =
        coroutineScope.future { 0 }

    /**
     * The returned Future completes with the Int from the controller's sendOfflineEvents, which
     * runs on the shared scope.
     */
    override fun sendAllOfflineEvents(): Future<Int> =
        coroutineScope.future { offlineEventsController.sendOfflineEvents() }
    //endregion

    @Suppress("OPT_IN_USAGE")
    private fun handleData(
        eventConsumer: EventConsumer,
        dataEvent: DataEvent,
        method: HttpMethod,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        // The when covers every EventConsumer value, and each branch is given the same success and
        // failure callbacks.
        when (eventConsumer) {
            EventConsumer.NQS -> nqsService.send(dataEvent, method, onSuccess, onFailure)
            EventConsumer.OFFLINE -> offlineEventsController.store(
                dataEvent,
                onSuccess,
                onFailure
            )

            // Discarded events still report success, so callers treat them as handled.
            EventConsumer.BLACK_HOLE -> {
                Log.core.warn("Discarding event ${dataEvent.name} with data ${dataEvent.data}")
                onSuccess()
            }
        }
    }

    /**
     * A null key, an unknown product or an unknown variable all return null.
     */
    override fun getCommonVariable(productKey: String?, variableKey: String?): Any? {
        if (productKey == null) return null
        if (variableKey == null) return null

        synchronized(commonVariables) {
            return commonVariables[productKey]?.get(variableKey)
        }
    }

    /**
     * Null arguments are ignored, so stored values are never null. Registering an existing
     * variable key overwrites its value.
     */
    override fun registerCommonVariable(productKey: String?, variableKey: String?, value: Any?) {
        if (productKey == null) return
        if (variableKey == null) return
        if (value == null) return

        Log.core.verbose("RegisterCommonVariable productKey: $productKey variableKey: $variableKey value: $value")

        synchronized(commonVariables) {
            if (commonVariables.containsKey(productKey)) {
                commonVariables[productKey]?.put(variableKey, value)
            } else {
                // The inner map is created when the first variable of a product is registered.
                commonVariables[productKey] = mutableMapOf()
                commonVariables[productKey]?.put(variableKey, value)
            }
        }
    }

    /**
     * The product's inner map is kept even after its last variable is removed.
     */
    override fun unregisterCommonVariable(productKey: String?, variableKey: String?) {
        if (productKey == null) return
        if (variableKey == null) return

        Log.core.verbose("UnregisterCommonVariable productKey: $productKey variableKey: $variableKey")

        synchronized(commonVariables) {
            if (commonVariables.containsKey(productKey)) {
                commonVariables[productKey]?.remove(variableKey)
            }
        }
    }

    //region Background Detection listener
    fun getCurrentActivity(): Activity? = backgroundDetectionListener.currentActivity

    fun addBackgroundDetectionListener(listener: BackgroundDetectionListener) =
        backgroundDetectionListener.addBackgroundDetectionListener(listener)

    fun removeBackgroundDetectionListener(listener: BackgroundDetectionListener) =
        backgroundDetectionListener.removeBackgroundDetectionListener(listener)
    //endregion

    override fun destroy() {
        Log.core.warn("CoreAnalytics instance destroyed through destroy()")

        // isDestroyed is set before the timers are destroyed, so a tick already running returns
        // early instead of sending.
        synchronized(pushDataTimers) {
            isDestroyed = true
            pushDataTimers.keys.forEach {
                pushDataTimers[it]?.timer?.destroy()
            }
            pushDataTimers.clear()
        }

        // Runs after the timers are stopped, so no tick sends through the service once it is shut
        // down.
        nqsService.destroy()
        dbHelper.close()

        // A failure while cancelling is ignored, so the lifecycle listener below is still
        // unregistered and destroyed.
        try {
            coroutineScope.cancel()
        } catch (e: Exception) { /*no-op*/
        }

        application.unregisterActivityLifecycleCallbacks(backgroundDetectionListener)
        backgroundDetectionListener.destroy()
    }
}
