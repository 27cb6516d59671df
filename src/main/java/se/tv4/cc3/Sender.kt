/*
 * Wraps the Cast framework's shared context in one facade that is observed through ISenderListener
 * callbacks. The constructor checks support, then builds route, device and session managers and
 * registers them with a lifecycle manager. Manager events pass through listener adapters into
 * emit, which converts each to the matching sender event for every listener. The adapters are
 * attached only in enteringForeground and detached in enteringBackground.
 */
package se.tv4.cc3

import androidx.core.util.Consumer

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import se.tv4.cc3.cast.CastOptionsProvider
import se.tv4.cc3.constants.ConnectionStates
import se.tv4.cc3.device.DeviceManager
import se.tv4.cc3.device.DeviceManagerListener
import se.tv4.cc3.dto.Device
import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.event.Listenable
import se.tv4.cc3.event.devicemanager.DeviceManagerEvents
import se.tv4.cc3.event.devicemanager.DevicesChanged
import se.tv4.cc3.event.sender.ConnectionStateChanged
import se.tv4.cc3.event.sender.Destroyed
import se.tv4.cc3.event.sender.EnterBackground
import se.tv4.cc3.event.sender.EnterForeground
import se.tv4.cc3.event.sender.SenderEvents
import se.tv4.cc3.event.sender.SessionEnded
import se.tv4.cc3.event.sender.SessionStarted
import se.tv4.cc3.event.sessionmanager.SessionManagerEvents
import se.tv4.cc3.lifecycle.ILifecycleAware
import se.tv4.cc3.lifecycle.LifecycleManager
import se.tv4.cc3.routing.RouteManager
import se.tv4.cc3.session.Session
import se.tv4.cc3.session.SessionManager
import se.tv4.cc3.session.SessionManagerListener
import se.tv4.nordicplayer.player.cast.CastProvider

import timber.log.Timber

class Sender @Throws(UnsupportedOperationException::class) constructor(options: Options, castProvider: CastProvider) : Listenable<ISenderListener>(), ILifecycleAware {

  companion object {
    /**
     * Stores the controls activity's class name, or null when none is given, in a static field of
     * CastOptionsProvider before CastContext is obtained.
     */
    private fun applyOptionsProviderOptions(options: Options) {
      CastOptionsProvider.controlsActivityClassName = options.controlsActivityClass?.name
    }

    /**
     * Returns true only when Play Services reports SUCCESS and the shared CastContext can be
     * obtained; any exception from that call, including the null assertion, is logged and makes
     * the result false instead of propagating.
     */
    fun isSupported(options: Options): Boolean {
      applyOptionsProviderOptions(options)

        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(options.appContext)
        var initialized: Boolean = status == ConnectionResult.SUCCESS

        try {
            CastContext.getSharedInstance(options.appContext)!!
        } catch (e: Exception) {
            Timber.w(e, "Failed to retrieve CastContext");
            initialized = false
        }

        if (!initialized)
            Timber.w("Google Play Services is not available on this device")

        return initialized
    }
  }

  private val routeManager: RouteManager
  private val castContext: CastContext
  private val deviceManager: DeviceManager
  private val deviceManagerListener: DeviceManagerListener
  private val lifecycleManager: LifecycleManager
  private val sessionManager: SessionManager
  private val sessionManagerListener: SessionManagerListener

  init {
    // Construction fails with UnsupportedOperationException when the check fails.
    if (!isSupported(options)) {
      throw UnsupportedOperationException("Sender is not supported on this device")
    }

    castContext = CastContext.getSharedInstance(options.appContext)
    // The route manager needs the merged selector from CastContext, so castContext must be
    // assigned first.
    routeManager = RouteManager(options.appContext, castContext.mergedSelector)
    deviceManager = DeviceManager(routeManager)
    deviceManagerListener = DeviceManagerListener(Consumer { emit(it) })
    lifecycleManager = LifecycleManager()
    sessionManager = SessionManager(
      castContext.sessionManager,
      lifecycleManager,
      castProvider,
      CoroutineScope(Dispatchers.Main)
    )
    sessionManagerListener = SessionManagerListener(Consumer { emit(it) })

    lifecycleManager.registerComponent(deviceManager)
    lifecycleManager.registerComponent(routeManager)
    lifecycleManager.registerComponent(sessionManager)
  }

  override fun <T : Event> emit(event: T) {
    // Each listener is called in its own try, so an exception in one is logged and the others
    // still receive the event.
    listeners.forEach { l ->
      try {
        // Dispatch compares the event's type string with each enum's toString, then rebuilds the
        // manager event as the corresponding sender event.
        when (event.type) {
          DeviceManagerEvents.DevicesChanged.toString() -> {
            Timber.d(
              "Devices changed to ${(event as DevicesChanged).devices.joinToString { 
                "${it.id} | ${it.name} " 
              }}"
            );
            l.onDevicesChanged(se.tv4.cc3.event.sender.DevicesChanged((event as DevicesChanged).devices)) }
          SenderEvents.EnterForeground.toString() -> l.onEnterForeground()
          SenderEvents.EnterBackground.toString() -> l.onEnterBackground()
          SessionManagerEvents.ConnectionStateChanged.toString() -> l.onConnectionStateChanged(ConnectionStateChanged((event as se.tv4.cc3.event.sessionmanager.ConnectionStateChanged).connectionState))
          SessionManagerEvents.SessionEnded.toString() -> l.onSessionEnded(SessionEnded())
          SessionManagerEvents.SessionStarted.toString() -> l.onSessionStarted(SessionStarted((event as se.tv4.cc3.event.sessionmanager.SessionStarted).session))
        }
      } catch (e: Exception) {
        Timber.w(e, "Failed to emit event: $event")
      }
    }
  }

  override fun enteringBackground() {
    // The background event is emitted first, then the adapters are detached, so no manager events
    // are forwarded while in background.
    EnterBackground().also {
      Timber.d("Emit event $it")
      emit(it)
    }

    deviceManager.removeListener(deviceManagerListener)
    sessionManager.removeListener(sessionManagerListener)
    lifecycleManager.enteringBackground()
  }

  override fun enteringForeground() {
    // Adapters are reattached before the components resume, so events raised during resumption are
    // forwarded; EnterForeground is emitted last.
    deviceManager.addListener(deviceManagerListener)
    sessionManager.addListener(sessionManagerListener)
    lifecycleManager.enteringForeground()
    EnterForeground().also {
      Timber.d("Emit event $it")
      emit(it)
    }
  }

  /*
   * Returns:
   * The connection state reported by the session manager.
   */
  fun getConnectionState(): ConnectionStates {
    return sessionManager.connectionState
  }

  val device: Device?
    get() {
      // Prefers the known device whose id matches the current session's device id; otherwise falls
      // back to the device manager's current device, which may be null.
      var device = deviceManager.getDeviceById(session?.deviceId)
      if (device != null) {
        Timber.d("Device.get ${device.id}")
      } else {
        Timber.d("Device.get is null using ${deviceManager.device?.id}")
        device = deviceManager.device
      }

      return device
    }

  val devices: List<Device>
    get() = deviceManager.getDevices()

  val session: Session?
    get() = sessionManager.session

  fun connect(device: Device): Boolean {
    Timber.d("Device: $device")

    // Always returns true; the outcome of the connection attempt is not reported here.
    deviceManager.connect(device)

    return true
  }

  public fun destroy(stopCasting: Boolean) {
    // With stopCasting, the session is stopped before disconnecting, and Destroyed is emitted only
    // after both managers are torn down.
    if (stopCasting) {
        session?.stop()
    }
    disconnect(stopCasting)

    emit(Destroyed())
  }

  fun disconnect(stopCasting: Boolean): Boolean {
    // Disconnects the device manager, then ends the session with stopCasting passed through;
    // always returns true.
    deviceManager.disconnect()
    sessionManager.endSession(stopCasting)

    return true
  }
}
