/*
 * Event with no data beyond the type string from RouteManagerEvents.RoutesUpdated.
 */
package se.tv4.cc3.event.routemanager

import com.brimerix.unifiedsender.event.Event

class RoutesUpdated : Event(RouteManagerEvents.RoutesUpdated.toString()) {
    override fun toString(): String = "RouteManager.RoutesUpdated { type='${type}'' }"
}
