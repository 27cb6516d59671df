package se.tv4.cc3.event.routemanager

import se.tv4.cc3.event.Event

class RoutesUpdated : Event(RouteManagerEvents.RoutesUpdated.toString()) {
    override fun toString(): String = "RouteManager.RoutesUpdated { type='${type}'' }"
}
