/*
 * Route manager event for an unselected route; routeId defaults to null, which toString then
 * prints as null.
 */
package com.brimerix.unifiedsender.event.routemanager

import com.brimerix.unifiedsender.event.Event

class RouteUnselected(val routeId: String? = null): Event(RouteManagerEvents.RouteUnselected.toString()) {
    override fun toString(): String {
        return "RouteManager.RouteUnselected { type='$type', routeId='$routeId' }"
    }
}
