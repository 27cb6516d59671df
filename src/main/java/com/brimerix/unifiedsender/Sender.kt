package com.brimerix.unifiedsender

import android.view.KeyEvent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.brimerix.unifiedsender.cast.OptionsProvider
import com.brimerix.unifiedsender.constants.ConnectionStates
import com.brimerix.unifiedsender.device.DeviceManager
import com.brimerix.unifiedsender.device.DeviceManagerListener
import com.brimerix.unifiedsender.dto.Device
import com.brimerix.unifiedsender.dto.SessionState
import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.event.Listenable
import com.brimerix.unifiedsender.event.devicemanager.DeviceManagerEvents
import com.brimerix.unifiedsender.event.sender.ConnectionStateChanged
import com.brimerix.unifiedsender.event.sender.Destroyed
import com.brimerix.unifiedsender.event.sender.DevicesChanged
import com.brimerix.unifiedsender.event.sender.EnterBackground
import com.brimerix.unifiedsender.event.sender.EnterForeground
import com.brimerix.unifiedsender.event.sender.SenderEvents
import com.brimerix.unifiedsender.event.sender.SessionEnded
import com.brimerix.unifiedsender.event.sender.SessionStarted
import com.brimerix.unifiedsender.event.sessionmanager.SessionManagerEvents
import com.brimerix.unifiedsender.lifecycle.ILifecycleAware
import com.brimerix.unifiedsender.lifecycle.LifecycleManager
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.routing.RouteManager
import com.brimerix.unifiedsender.session.Session
import com.brimerix.unifiedsender.session.SessionManager
import com.brimerix.unifiedsender.session.SessionManagerListener
import com.brimerix.unifiedsender.track.TrackManager
import com.brimerix.unifiedsender.utils.Utils

class Sender(options: Options) : Listenable<ISenderListener>(), ILifecycleAware {

    private val logger = Logger(this::class.java.simpleName)

    private val castContext: CastContext
    private val routeManager: RouteManager
    private val deviceManager: DeviceManager
    private val deviceManagerListener: DeviceManagerListener
    private val lifecycleManager: LifecycleManager
    private val trackManager: TrackManager
    private val sessionManager: SessionManager
    private val sessionManagerListener: SessionManagerListener

    init {
        if (options.logLevel != null) {
            Logger.logLevel = options.logLevel
        }

        // isSupported() also copies receiverId and the controls activity name into OptionsProvider
        // before it first fetches the shared CastContext. That is why this check comes before
        // castContext is assigned.
        if (!isSupported(options)) {
            throw UnsupportedOperationException("Unified Sender is not supported on this device")
        }

        castContext = CastContext.getSharedInstance(options.appContext)
        castContext.receiverApplicationId = options.receiverId

        routeManager = RouteManager(options.appContext, castContext.mergedSelector)

        deviceManager = DeviceManager(options.appContext, routeManager)

        // This only forwards into emit(). It is not attached to deviceManager until
        // enteringForeground(), so no device events reach listeners before then.
        deviceManagerListener = DeviceManagerListener({ event ->
            emit(event)
        })

        // REGISTER ALL LIfECYCLE AWARE COMPONENTS
        lifecycleManager = LifecycleManager()

        trackManager = TrackManager(options)

        sessionManager = SessionManager(
            options = options,
            googleSessionManager = castContext.sessionManager,
            lifecycleManager = lifecycleManager,
            trackManager = trackManager
        )

        sessionManagerListener = SessionManagerListener({ event ->
            emit(event)
        })

        // Components are registered only after all of them are built, so LifecycleManager never
        // calls a partly built component.
        lifecycleManager.registerComponent(deviceManager)
        lifecycleManager.registerComponent(routeManager)
        lifecycleManager.registerComponent(sessionManager)
    }

    /**
     * Each listener gets its own try/catch. A failing callback or cast is logged, and the
     * remaining listeners still receive the event. Types are matched by their enum's string form,
     * and unknown types are ignored.
     */
    override fun <T : Event> emit(event: T) {
        listeners.forEach { listener ->

            try {
                logger.debug(
                    "emit",
                    "Handle event: ${event?.type} == ${SenderEvents.EnterForeground}"
                )

                when (event.type) {

                    //  EVENTS FROM THE DEVICE MANAGER
                    DeviceManagerEvents.DevicesChanged.toString() -> {
                        listener.onDevicesChanged(DevicesChanged(devices = (event as com.brimerix.unifiedsender.event.devicemanager.DevicesChanged).devices))
                    }

                    // EVENTS FROM THE SENDER
                    SenderEvents.Destroyed.toString() -> {
                        listener.onDestroyed(
                            event as Destroyed
                        )
                    }
                    SenderEvents.EnterForeground.toString() -> {
                        listener.onEnterForeground()
                    }
                    SenderEvents.EnterBackground.toString() -> {
                        listener.onEnterBackground()
                    }

                    // EVENTS FROM THE SESSION MANAGER
                    SessionManagerEvents.ConnectionStateChanged.toString() -> {
                        // The track manager is connected to the current remote media client before
                        // listeners hear of the state change, so they can query tracks at once.
                        session?.let {
                            trackManager.connect(it.castRemoteMediaClient)
                        }
                        listener.onConnectionStateChanged(
                            ConnectionStateChanged(
                                connectionState = (event as com.brimerix.unifiedsender.event.sessionmanager.ConnectionStateChanged).connectionState
                            )
                        )
                    }
                    SessionManagerEvents.SessionEnded.toString() -> {
                        listener.onSessionEnded(
                            SessionEnded(
                                sessionState = (event as com.brimerix.unifiedsender.event.sessionmanager.SessionEnded).sessionState
                            )
                        )
                    }
                    SessionManagerEvents.SessionStarted.toString() -> {
                        listener.onSessionStarted(
                            SessionStarted(
                                session = (event as com.brimerix.unifiedsender.event.sessionmanager.SessionStarted).session
                            )
                        )
                    }
                    else -> {

                    }
                }
            } catch (e: Exception) {
                logger.warn("emit", "Failed to emit event: $event, Exception: $e")
            }
        }
    }

    /**
     * Listeners hear EnterBackground first. The manager listeners are detached before the
     * components are paused, so nothing they emit while backgrounded is forwarded.
     */
    override fun enteringBackground() {
        val enterBackground = EnterBackground()
        logger.debug("enteringBackground", "Emit event $enterBackground")
        emit(enterBackground)
        deviceManager.removeListener(deviceManagerListener)
        sessionManager.removeListener(sessionManagerListener)
        lifecycleManager.enteringBackground()
    }

    /**
     * The manager listeners are reattached before the components resume, so events raised during
     * resume are forwarded. EnterForeground is emitted last.
     */
    override fun enteringForeground() {
        deviceManager.addListener(deviceManagerListener)
        sessionManager.addListener(sessionManagerListener)
        lifecycleManager.enteringForeground()
        val enterForeground = EnterForeground()
        logger.debug("enteringForeground", "Emit event $enterForeground")
        emit(enterForeground)
    }

    /**
     * Returns true only when the device, its route and a cast intent are all found. The session
     * outcome is reported later by SessionManager.
     */
    private fun connectByIntent(name: String): Boolean {
        // Try to get the device by identifier and start a session, most likely by intent e.g. notification
        // Delegate to the SessionManger, since that is the one, who knows if connection successful
        deviceManager.getDeviceByName(name)?.let { device ->
            routeManager.getDeviceRouteById(device.routeId)?.run {
                Utils.createCastIntent(this)?.let { intent ->
                    sessionManager.startSession(intent)
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns the current connection state.
     * @return ConnectionState
     */
    fun getConnectionState(): ConnectionStates {
        return sessionManager.connectionState
    }

    /**
     * Gets the currently connected device, or if no device is connected the last connected device.
     * @return
     */
    fun getDevice(): Device? {
        // Falls back to deviceManager.device when there is no session or the session's device id
        // is not among the known devices.
        return deviceManager.getDeviceById(session?.getDeviceId()) ?: deviceManager.device
    }

    /**
     * Gets all the supported devices of this sender.
     * @return
     */
    fun getDevices(): List<Device> {
        return deviceManager.getDevices()
    }

    /**
     * Gets the device names of all the supported devices of this sender.
     * @return
     */
    fun getDeviceNames(): List<String> {
        return deviceManager.getDeviceNames()
    }

    /**
     * Gets the current session if there is one.
     * @return Session
     */
    val session: Session?
        get() = sessionManager.session

    /**
     * Connects to a receiver device with given name.
     * @param deviceName The device name to connect to
     */
    fun connect(deviceName: String): Boolean {
        // Always returns true. The result of connectByDeviceName is not inspected.
        deviceManager.connectByDeviceName(deviceName).run {
            return true
        }
    }

    /**
     * Connects to a [Device].
     * @param device
     */
    fun connect(device: Device): Boolean {
        logger.debug("connect(device)", "Device: $device")
        // Always returns true, whatever deviceManager.connect does.
        deviceManager.connect(device).run {
            return true
        }
    }

    /**
     * Destroys the sender and released all resources, must be called when the Activity that wants to use this lib gets destroyed.
     * Must be called when sender.dispatchKeyEvent() is delegated so its no longer used && when sender isn't used anymore.
     * @param stopCasting  If set to true then the media session will be terminated.
     */
    fun destroy(stopCasting: Boolean) {

        // The state is captured before stop() and disconnect() tear the session down, so Destroyed
        // carries the pre-destroy state. It is an empty SessionState when there is no session.
        val sessionState: SessionState = session?.sessionState ?: SessionState()

        if (stopCasting) {
            session?.let {
                it.stop()
            }
        }

        disconnect(stopCasting)

        emit(Destroyed(sessionState = sessionState))
    }

    /**
     * Disconnects the by the user requested [Device] and terminates the session.
     */
    fun disconnect(stopCasting: Boolean): Boolean {
        // Always returns true. The device is released before the session is ended.
        deviceManager.disconnect()
        sessionManager.endSession(stopCasting)
        return true
    }

    /**
     * Hands a KeyEvent to the senders dispatcher so the user can override volume keys.
     * @param event
     * @return
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return castContext.onDispatchVolumeKeyEventBeforeJellyBean(event)
    }

    /**
     * Gets the current UnifiedSender version this SenderLib is build for.
     * @return
     */
    val version: String
        get() = "1.3.4"

    companion object {
        private fun applyOptionsProviderOptions(options: Options) {
            OptionsProvider.controlsActivityClassName = options.controlsActivityClass?.name
            OptionsProvider.receiverId = options.receiverId
        }

        /**
         * Besides checking, this writes receiverId and the controls activity name into
         * OptionsProvider. It returns true only when Play services report SUCCESS and the shared
         * CastContext can be obtained. Any exception gives false.
         */
        @JvmStatic
        fun isSupported(options: Options): Boolean {
            applyOptionsProviderOptions(options)

            val playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(options.appContext) == ConnectionResult.SUCCESS

            // The cast context is requested even when play services are missing
            return try {
                CastContext.getSharedInstance(options.appContext)
                playServicesAvailable
            } catch (exception: Exception) {
                false
            }
        }
    }
}
