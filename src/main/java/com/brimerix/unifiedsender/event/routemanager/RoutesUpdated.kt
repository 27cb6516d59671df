/*
 * Route manager event with no payload, marking that the routes were updated.
 */
package com.brimerix.unifiedsender.event.routemanager

import com.brimerix.unifiedsender.event.Event

class RoutesUpdated: Event(RouteManagerEvents.RoutesUpdated.toString()) {

    override fun toString(): String {
        return "RouteManager.RoutesUpdated { type='$type'' }"
    }
}
