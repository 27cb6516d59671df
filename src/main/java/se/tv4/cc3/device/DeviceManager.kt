/*
 * Keeps a sorted list of Cast devices built from the RouteManager's routes and sends
 * DevicesChanged to listeners when a route update changes that list. The route listener is
 * registered only in enteringForeground and removed in enteringBackground, which also empties the
 * list. Updates therefore arrive only between those two calls. connect and disconnect pass the
 * route id or the reason on to RouteManager.
 */
package se.tv4.cc3.device

import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import se.tv4.cc3.dto.Device
import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.event.Listenable
import se.tv4.cc3.event.devicemanager.DeviceManagerEvents
import se.tv4.cc3.event.devicemanager.DevicesChanged
import se.tv4.cc3.event.routemanager.RoutesUpdated
import se.tv4.cc3.lifecycle.ILifecycleAware
import se.tv4.cc3.routing.RouteManager
import se.tv4.cc3.routing.RouteManagerListener
import timber.log.Timber

internal class DeviceManager(
    private val routeManager: RouteManager
) : Listenable<DeviceManagerListener>(), ILifecycleAware {
    internal var device: Device? = null

    /**
     * The list is filled from the current routes at construction. After that it is only replaced
     * inside the route listener or emptied on entering background.
     */
    private val knownDevices = getDevicesFromRoutes()

    private val routeManagerListener = object : RouteManagerListener() {
        override fun onRoutesUpdated(event: RoutesUpdated) {
            val devices = getDevicesFromRoutes()

            // Only a list that differs element by element from the current one replaces it and is
            // emitted.
            if (knownDevices != devices) {
                Timber.d("RouteManagerListener::Event::RoutesUpdated", "Devices changed: $devices")

                knownDevices.clear()
                knownDevices.addAll(devices)

                emit(DevicesChanged(knownDevices))
            }
        }
    }

    override fun <E : Event> emit(event: E) {
        for (listener in listeners) {
            // Each listener is guarded on its own, so one that throws is logged and the rest still
            // get the event. Event types other than DevicesChanged are ignored.
            try {
                if (event.type == DeviceManagerEvents.DevicesChanged.toString()) {
                    listener.onDevicesChanged(event as DevicesChanged)
                }
            } catch (e: Exception) {
                Timber.w(e, "Failed to emit event: $event")
            }
        }
    }

    override fun enteringBackground() {
        Timber.d("Chromecast entering background")
        routeManager.removeListener(routeManagerListener)
        knownDevices.clear()
    }

    override fun enteringForeground() {
        Timber.d("Chromecast entering foreground")
        routeManager.addListener(routeManagerListener)
    }

    private fun getDevicesFromRoutes(): MutableList<Device> {
        return routeManager.getDeviceRoutes()
            .asSequence()
            .map { Pair(it, getCastDevice(it)) }
            .filter { it.second != null }
            .map {
                Device(it.second!!.deviceId, it.second!!.friendlyName, it.first.description, it.first.id)
            }
            .sortedBy { it.name }
            .toMutableList()
    }

    private fun getCastDevice(route: MediaRouter.RouteInfo): CastDevice? {
        return CastDevice.getFromBundle(route.extras)
    }

    internal fun getDevices(): List<Device> {
        return knownDevices
    }

    fun connect(connectedDevice: Device) {
        this.device = connectedDevice
        routeManager.selectRouteById(connectedDevice.routeId)
    }

    fun disconnect(reason: Int = MediaRouter.UNSELECT_REASON_DISCONNECTED) {
        routeManager.unselectActiveRoute(reason)
    }

    /**
     * Get device from ID
     */
    fun getDeviceById(deviceId: String?) = knownDevices.firstOrNull { it.id == deviceId }
}
