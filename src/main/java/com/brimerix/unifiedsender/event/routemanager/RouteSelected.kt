/*
 * Route manager event for a selected route; routeId defaults to null, which toString then prints
 * as null.
 */
package com.brimerix.unifiedsender.event.routemanager

import com.brimerix.unifiedsender.event.Event

class RouteSelected(val routeId: String? = null): Event(RouteManagerEvents.RouteSelected.toString()) {
    override fun toString(): String {
        return "RouteManager.RouteSelected { type='$type', routeId='$routeId' }"
    }
}
