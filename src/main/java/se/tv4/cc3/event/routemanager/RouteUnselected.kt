/*
 * Route-unselected event whose routeId defaults to null, so it can be created without naming a
 * route.
 */
package se.tv4.cc3.event.routemanager

import com.brimerix.unifiedsender.event.Event

class RouteUnselected(val routeId: String? = null): Event(RouteManagerEvents.RouteUnselected.toString()) {
    override fun toString(): String = "RouteManager.RouteUnselected { type='${type}', routeId='${routeId}' }"
}
