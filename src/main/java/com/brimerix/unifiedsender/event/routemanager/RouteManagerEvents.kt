/*
 * Maps the three route manager events to their strings; toString returns that string, not the
 * constant's name.
 */
package com.brimerix.unifiedsender.event.routemanager

enum class RouteManagerEvents(val event: String) {
    RouteSelected("routemanager:routeselected"),
    RouteUnselected("routemanager:routeunselected"),
    RoutesUpdated("routemanager:routesupdated");

    override fun toString(): String {
        return event
    }
}
