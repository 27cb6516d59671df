package se.tv4.cc3.event.routemanager

import se.tv4.cc3.event.Event

class RouteSelected(val routeId: String? = null): Event(RouteManagerEvents.RouteSelected.toString()) {
    override fun toString(): String = "RouteManager.RouteSelected { type='${type}', routeId='${routeId}' }"
}
