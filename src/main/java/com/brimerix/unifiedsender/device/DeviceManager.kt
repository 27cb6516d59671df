package com.brimerix.unifiedsender.device

import android.content.Context
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.brimerix.unifiedsender.constants.ConnectionStates
import com.brimerix.unifiedsender.dto.Device
import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.event.Listenable
import com.brimerix.unifiedsender.event.devicemanager.DeviceManagerEvents
import com.brimerix.unifiedsender.event.devicemanager.DevicesChanged
import com.brimerix.unifiedsender.event.routemanager.RoutesUpdated
import com.brimerix.unifiedsender.lifecycle.ILifecycleAware
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.routing.RouteManager
import com.brimerix.unifiedsender.routing.RouteManagerListener

class DeviceManager(
  private val appContext: Context,
  private val routeManager: RouteManager
  )
  : Listenable<DeviceManagerListener>(), ILifecycleAware
{
  internal var device: Device? = null

  private val logger = Logger(javaClass.simpleName)
  private var connectionState = ConnectionStates.Disconnected
  private val castContext = CastContext.getSharedInstance(appContext)
  // CONNECTING while already Connected is treated as a teardown in progress, so it maps to
  // Disconnecting rather than Connecting. Any unlisted state counts as Disconnected.
  private val castStateListener = CastStateListener { state ->
    connectionState =
      when (state) {
        CastState.CONNECTING ->
          if (connectionState == ConnectionStates.Connected)
            ConnectionStates.Disconnecting
          else ConnectionStates.Connecting
        CastState.CONNECTED -> ConnectionStates.Connected
        CastState.NOT_CONNECTED -> ConnectionStates.Disconnected
        else -> ConnectionStates.Disconnected
      }
  }

  // Filled once at construction, then only mutated in place, so the list handed out by getDevices
  // reflects later updates.
  private val knownDevices = getDevicesFromRoutes()
  private val routeManagerListener = object : RouteManagerListener() { override fun onRoutesUpdated(event: RoutesUpdated) {
    val devices = getDevicesFromRoutes()
    // Compared against the old cache before it is replaced; an unchanged list emits nothing.
    val deviceChanged = !isSameDeviceList(devices)

    if (deviceChanged) {
      logger.verbose(
        "RouteManagerListener::Event::RoutesUpdated",
        "Devices changed: $devices"
      )

      knownDevices.clear()
      knownDevices.addAll(devices)

      // Listeners receive a copy, so later clears and refills of the cache do not alter an emitted
      // list.
      emit(DevicesChanged(knownDevices.toMutableList()))
    }
  } }

  /**
   * Emits the specified event to all device manager event listeners.
   *
   * @param event the event to emit.
   */
  override fun <E : Event> emit(event: E) {
    // A failing listener is logged and skipped so the rest still receive the event. Only
    // DevicesChanged is dispatched; other event types are dropped.
    listeners.forEach { listener ->
      try {
        when (event.type) {
          DeviceManagerEvents.DevicesChanged.toString() -> {
            listener.onDevicesChanged(event as DevicesChanged)
          }
        }
      } catch (e: Exception) {
        logger.warn("emit", "Failed to emit event: $event, Exception: $e")
      }
    }
  }

  /**
   * Stops listening for Cast state and route changes and clears the known devices
   * when the application enters the background.
   */
  override fun enteringBackground() {
    castContext.removeCastStateListener(castStateListener)
    routeManager.removeListener(routeManagerListener)

    // Clearing makes lookups return null while backgrounded, and the first non-empty route update
    // after returning to the foreground is reported as a change.
    knownDevices.clear()
  }

  /**
   * Starts listening for Cast state and route changes when the application enters
   * the foreground.
   */
  override fun enteringForeground() {
    // Listeners are not attached at construction, so no state or route updates arrive until this
    // runs.
    castContext.addCastStateListener(castStateListener)
    routeManager.addListener(routeManagerListener)
  }

  /**
   * Generates a list of known [Device]s, sorted by name. Iterates over all available
   * [MediaRouter] routes and attempts to extract a [CastDevice] from each.
   */
  private fun getDevicesFromRoutes(): MutableList<Device> {
    val devices: MutableList<Device> = mutableListOf()

    routeManager.getDeviceRoutes().forEach { route: MediaRouter.RouteInfo ->
      val castDevice = getCastDevice(route)

      if (castDevice != null) {
        val device = Device()
        device.id = castDevice.deviceId
        device.name = castDevice.friendlyName
        device.description = route.description
        device.routeId = route.id
        devices.add(device)
      }
    }

    // Devices are ordered by name; routes without a CastDevice were skipped above.
    if (devices.size > 1) {
      devices.sortBy { it.name }
    }

    return devices
  }

  /**
   * Extracts and returns the [CastDevice] instance associated with the specified [route].
   */
  private fun getCastDevice(route: MediaRouter.RouteInfo): CastDevice? {
    val extras = route.extras
    return CastDevice.getFromBundle(extras)
  }

  /**
   * Compares [availableDevices] with the currently maintained cache of discovered devices.
   * @param availableDevices The list of currently available discovered devices.
   */
  private fun isSameDeviceList(availableDevices: MutableList<Device>): Boolean {
    // Order is ignored, and ids and names are checked for membership separately rather than as
    // pairs.
    if (availableDevices.size != knownDevices.size) return false

    val ids = this.getDeviceIds()
    val names = this.getDeviceNames()

    availableDevices.forEach { device ->
      if (!ids.contains(device.id) || !names.contains(device.name)) {
        return false
      }
    }

    return true
  }

  /**
   * Generates a list of known [Device] ids.
   */
  internal fun getDeviceIds(): List<String> {
    val ids: MutableList<String> = mutableListOf()
    knownDevices.forEach { device -> ids.add(device.id) }
    return ids
  }

  /**
   * Generates a list of known [Device] names.
   */
  internal fun getDeviceNames(): List<String> {
    val names: MutableList<String> = mutableListOf()
    knownDevices.forEach { device -> names.add(device.name) }
    return names
  }

  /**
   * Returns the list of known devices.
   */
  internal fun getDevices(): List<Device> {
    return knownDevices
  }

  /**
   * Connects to the specified [Device].
   * @param device The device to connect.
   */
  fun connect(device: Device) {
    this.device = device
    routeManager.selectRouteById(device.routeId)
  }

  fun connectByDeviceName(deviceName: String) {
    val device = getDeviceByName(deviceName)

    // An unknown name is ignored; nothing is selected.
    if (device != null) {
      this.connect(device)
    }
  }

  /**
   * Disconnects from the currently connected [Device].
   * @param reason The reason for disconnection, see [MediaRouter].
   */
  fun disconnect(reason: Int = MediaRouter.UNSELECT_REASON_DISCONNECTED) {
    routeManager.unselectActiveRoute(reason)
  }

  /**
   * Attempts to retrieve a device by its active application name.
   */
  fun getDeviceByApplicationName(activeApplicationName: String): Device? {
    // Matches the route description; the first match in name order wins.
    knownDevices.forEach { device ->
      if (activeApplicationName == device.description) {
        return device
      }
    }

    return null
  }

  /**
   * Attempts to retrieve a device from known devices by its friendly name.
   * @param deviceName The friendly name of the device to match.
   */
  fun getDeviceByName(deviceName: String): Device? {
    knownDevices.forEach { device ->
      if (deviceName == device.name) {
        return device
      }
    }

    return null
  }

  /**
   * Attempts to retrieve a device from known devices by its id.
   * @param deviceId The unique id of the device to match.
   */
  fun getDeviceById(deviceId: String?): Device? {
    // A null id never matches, since known device ids are non-null. First match wins.
    knownDevices.forEach { device ->
      if (deviceId == device.id) {
        return device
      }
    }

    return null
  }
}
