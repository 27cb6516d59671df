/*
 * Builds the SDK's object graph for one user and API key. Properties are created in declaration
 * order, so each collaborator can be handed the storages and managers built above it. The user id
 * comes from the offline user storage provider and the API key from the configuration provider,
 * and both go to most of the per-user storages. The init block runs after every property
 * initializer: it picks the user and device caches, sets the dispatch manager's starting
 * foreground state, and then wires everything into the event processor. Most components share the
 * single eventManager and userEventStorage instances.
 */
package com.braze.managers

import android.app.AlarmManager
import android.content.Context
import com.braze.communication.CommunicationConfig
import com.braze.communication.ConnectionStrategy
import com.braze.communication.RetryPolicy
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.configuration.OfflineUserStorageProvider
import com.braze.dispatch.BrazeManagerCallback
import com.braze.dispatch.DispatchHelper
import com.braze.dispatch.DispatchManager
import com.braze.events.EventManager
import com.braze.events.EventProcessor
import com.braze.events.ExternalEventPublisher
import com.braze.requests.RequestFactory
import com.braze.requests.SyncRequestManager
import com.braze.requests.framework.RequestDispatcher
import com.braze.requests.util.RequestUtils
import com.braze.storage.ApiKeyUserStorage
import com.braze.storage.DeviceCache
import com.braze.storage.DeviceStorage
import com.braze.storage.SdkConfigStorage
import com.braze.storage.SdkFlagStorage
import com.braze.storage.SdkMetadataStorage
import com.braze.storage.SdkVersionStorage
import com.braze.storage.SessionDataStorage
import com.braze.storage.UserCache
import com.braze.storage.UserCacheStorage
import com.braze.storage.UserDataStore
import com.braze.storage.UserDatabaseHelper
import com.braze.storage.UserEventStorage
import com.braze.triggers.managers.TriggerManager

/**
 * hasInternetConnectivity goes only to the request dispatcher, and isOfflineModeEnabled goes to
 * the dispatcher and is also kept as a property. isAppInForeground is used only in init, to choose
 * between starting and stopping dispatch, and registrationDataProvider is used only when building
 * the user cache.
 */
class BrazeManager(
    applicationContext: Context,
    offlineUserStorageProvider: OfflineUserStorageProvider,
    configurationProvider: BrazeConfigurationProvider,
    externalEventPublisher: ExternalEventPublisher,
    deviceIdProvider: DeviceIdProvider,
    registrationDataProvider: RegistrationDataProvider,
    pushDeliveryManager: PushDeliveryManager,
    hasInternetConnectivity: Boolean,
    isAppInForeground: Boolean,
    deviceDataProvider: DeviceDataProvider,
    isOfflineModeEnabled: Boolean,
) : BrazeComponent {

    val context: Context = applicationContext
    val configurationProvider: BrazeConfigurationProvider = configurationProvider
    val deviceIdProvider: DeviceIdProvider = deviceIdProvider
    val pushDeliveryManager: PushDeliveryManager = pushDeliveryManager
    val deviceDataProvider: DeviceDataProvider = deviceDataProvider

    val isOfflineModeEnabled: Boolean = isOfflineModeEnabled

    /**
     * Read once at construction; when it is an empty string, init builds both caches with null for
     * both the user id and the API key.
     */
    val userId: String = offlineUserStorageProvider.getUserId()
    val apiKey: String = configurationProvider.brazeApiKey.value
    val userStorage = UserCacheStorage(applicationContext)
    val deviceStorage = DeviceStorage(applicationContext)

    private val requestUtils = RequestUtils(applicationContext)
    /**
     * This is the one EventManager shared by almost every component below, and it is built from
     * the same userStorage and deviceStorage instances that init later passes to the user cache.
     */
    val eventManager = EventManager(
        userStorage = userStorage,
        deviceStorage = deviceStorage,
        devMode = true,
    )
    val userEventStorage = UserEventStorage(applicationContext, apiKey, eventManager)
    val dustMessageManager = DustMessageManager(
        userEventStorage = userEventStorage,
        eventManager = eventManager,
        applicationContext = applicationContext,
        userId = userId,
        apiKey = apiKey,
    )
    private val sessionEventHelper = SessionEventHelper(
        userEventStorage = userEventStorage,
        eventManager = eventManager,
        applicationContext = applicationContext,
    )
    private val apiKeyUserStorage = ApiKeyUserStorage(
        context = applicationContext,
        userId = userId,
        apiKey = apiKey,
    )
    private val sessionDataStorage = SessionDataStorage(
        apiKeyUserStorage = apiKeyUserStorage,
        eventManager = eventManager,
    )
    val dispatchManager = DispatchManager(
        context = applicationContext,
        eventManager = eventManager,
        dispatchHelper = DispatchHelper(applicationContext),
    )

    /**
     * Passed to the session manager together with the configured session timeout and the
     * session-start based timeout flag.
     */
    private val alarmManager: AlarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val sessionManager = SessionManager2(
        context = applicationContext,
        sessionDataStorage = sessionDataStorage,
        eventManager = eventManager,
        externalEventPublisher = externalEventPublisher,
        alarmManager = alarmManager,
        sessionTimeoutSeconds = configurationProvider.sessionTimeoutSeconds,
        startTrackingOnSessionStart = configurationProvider.isSessionStartBasedTimeoutEnabled
    )
    private val userDatabaseHelper = UserDatabaseHelper(
        context = applicationContext,
        userId = userId,
        apiKey = apiKey,
    )
    private val userDataStore = UserDataStore(
        userDatabaseHelper,
        eventManager
    )
    val sessionStorage = SessionStorage(
        dataStore = userDataStore,
    )
    val messageManager = MessageManager(
        applicationContext = applicationContext,
        apiKey = apiKey,
        userId = userId,
        eventManager = eventManager,
        userEventStorage = userEventStorage,
    )
    val sdkMetadataStorage = SdkMetadataStorage(
        context = applicationContext,
        userId = userId,
        apiKey = apiKey,
    )
    private val pushHandler = PushHandler(
        applicationContext = applicationContext,
        eventManager = eventManager,
        userEventStorage = userEventStorage,
    )

    val sdkFlagStorage = SdkFlagStorage(
        context = applicationContext,
        apiKey = apiKey,
        userId = userId,
    )

    val sdkConfigStorage = SdkConfigStorage(
        context = applicationContext,
        userId = userId,
        apiKey = apiKey,
    )

    /**
     * Declared after every storage and manager it takes, so all of them are initialized when it is
     * passed. The geofence, device-event, in-app message, content card, version storage, request
     * factory, sync request and trigger components below take it as a dependency, so it must stay
     * above them.
     */
    val brazeUserManager: BrazeUserManager = BrazeUserManager(
        applicationContext = applicationContext,
        userId = userId,
        apiKey = apiKey,
        sessionManager = sessionManager,
        eventManager = eventManager,
        configurationProvider = configurationProvider,
        userEventStorage = userEventStorage,
        sessionStorage = sessionStorage,
        pushHandler = pushHandler,
        inAppMessageUserCache = userStorage,
        messageManager = messageManager,
        pushDeliveryManager = pushDeliveryManager,
        sdkFlagStorage = sdkFlagStorage,
        deviceStorage = deviceStorage,
    )
    val geofenceManager = BrazeGeofenceManager(
        applicationContext = applicationContext,
        apiKey = apiKey,
        brazeUserManager = brazeUserManager,
        configurationProvider = configurationProvider,
        userEventStorage = userEventStorage,
        eventManager = eventManager,
    )
    val deviceEventManager = DeviceEventManager(
        applicationContext = applicationContext,
        brazeUserManager = brazeUserManager,
        configurationProvider = configurationProvider,
    )
    val inAppMessageManager = InAppMessageManager(
        context = applicationContext,
        apiKey = apiKey,
        userId = userId,
        eventManager = eventManager,
        externalEventPublisher = externalEventPublisher,
        userEventStorage = userEventStorage,
        brazeUserManager = brazeUserManager,
    )
    val contentCardsManager = ContentCardsManager(
        context = applicationContext,
        apiKey = apiKey,
        userId = userId,
        eventManager = eventManager,
        externalEventPublisher = externalEventPublisher,
        userEventStorage = userEventStorage,
        brazeUserManager = brazeUserManager,
    )
    val sdkVersionStorage = SdkVersionStorage(
        context = applicationContext,
        userId = userId,
        apiKey = apiKey,
        brazeUserManager = brazeUserManager,
        currentVersion = "39.0.0",
    )
    val requestFactory = RequestFactory(
        eventManager = eventManager,
        brazeUserManager = brazeUserManager,
    )

    /**
     * The number of retries comes from CommunicationConfig.DEFAULT_MAX_RETRIES through the
     * connection strategy's retry policy, and requestUtils is the private instance built from the
     * application context.
     */
    private val syncRequestManager = SyncRequestManager(
        connectionStrategy = ConnectionStrategy(
            retryPolicy = RetryPolicy(
                maxRetries = CommunicationConfig.DEFAULT_MAX_RETRIES
            )
        ),
        eventManager = eventManager,
        externalEventPublisher = externalEventPublisher,
        userEventStorage = userEventStorage,
        sdkVersionStorage = sdkVersionStorage,
        brazeUserManager = brazeUserManager,
        requestUtils = requestUtils,
    )

    /**
     * BrazeManagerCallback receives this manager while construction is still running. At this
     * point triggerManager, userCache, deviceCache and eventProcessor have not yet been assigned,
     * so they cannot be reached through the callback during construction.
     */
    val requestDispatcher = RequestDispatcher(
        requestDispatch = BrazeManagerCallback(this),
        syncRequestManager = syncRequestManager,
        hasInternetConnectivity = hasInternetConnectivity,
        isOfflineModeEnabled = isOfflineModeEnabled
    )

    /**
     * Placed after requestDispatcher because it takes the dispatcher as a dependency.
     */
    val triggerManager = TriggerManager(
        applicationContext = applicationContext,
        brazeUserManager = brazeUserManager,
        eventManager = eventManager,
        externalEventPublisher = externalEventPublisher,
        configurationProvider = configurationProvider,
        userId = userId,
        apiKey = apiKey,
        requestDispatcher = requestDispatcher,
    )

    /**
     * Declared without an initializer, so Kotlin requires the init block to assign it exactly once
     * before construction ends.
     */
    val eventProcessor: EventProcessor

    /**
     * lateinit lets init choose the constructor arguments; reading either cache before init
     * assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var userCache: UserCache
    lateinit var deviceCache: DeviceCache

    init {
        // With an empty user id, the cache gets null for both the user id and the API key, never
        // an empty id paired with the real key. Otherwise it gets both values, and the device
        // cache below follows the same rule.
        userCache = if (userId.isEmpty()) {
            UserCache(applicationContext, registrationDataProvider, userStorage, deviceStorage, null, null)
        } else {
            UserCache(applicationContext, registrationDataProvider, userStorage, deviceStorage, userId, apiKey)
        }
        deviceCache = if (userId.isEmpty()) {
            DeviceCache(applicationContext, null, null)
        } else {
            DeviceCache(applicationContext, userId, apiKey)
        }

        // Holding the dispatch manager's lock makes the flag assignment, initialize and the start
        // or stop call run as one unit relative to any other code that synchronizes on it. The
        // flag is set before initialize runs.
        synchronized(dispatchManager) {
            dispatchManager.isAppInForeground = isAppInForeground
            dispatchManager.initialize()
            // For example, true leads to startDispatch and false to stopDispatch, so the initial
            // dispatch state always matches the constructor flag.
            if (isAppInForeground) {
                dispatchManager.startDispatch()
            } else {
                dispatchManager.stopDispatch()
            }
        }

        // Read from triggerManager, which already exists because its property initializer comes
        // before this init block.
        val triggerActionManager = triggerManager.triggerActionManager

        // Built last so that it receives the caches just assigned and every manager above. This is
        // the only place in this class where userCache and deviceCache are handed to another
        // component.
        eventProcessor = EventProcessor(
            context = applicationContext,
            deviceEventManager = deviceEventManager,
            eventManager = eventManager,
            brazeUserManager = brazeUserManager,
            userCache = userCache,
            deviceCache = deviceCache,
            triggerManager = triggerManager,
            triggerActionManager = triggerActionManager,
            sessionStorage = sessionStorage,
            brazeGeofenceManager = geofenceManager,
            externalEventPublisher = externalEventPublisher,
            configurationProvider = configurationProvider,
            sdkVersionStorage = sdkVersionStorage,
            sdkConfigStorage = sdkConfigStorage,
            userEventStorage = userEventStorage,
            inAppMessageManager = inAppMessageManager,
            pushDeliveryManager = pushDeliveryManager,
            contentCardsManager = contentCardsManager
        )
    }
}
