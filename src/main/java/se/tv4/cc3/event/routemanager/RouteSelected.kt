/*
 * Route-selected event whose routeId defaults to null, so it can be created without naming a
 * route.
 */
package se.tv4.cc3.event.routemanager

import com.brimerix.unifiedsender.event.Event

class RouteSelected(val routeId: String? = null): Event(RouteManagerEvents.RouteSelected.toString()) {
    override fun toString(): String = "RouteManager.RouteSelected { type='${type}', routeId='${routeId}' }"
}
