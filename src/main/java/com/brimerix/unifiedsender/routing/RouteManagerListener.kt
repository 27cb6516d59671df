package com.brimerix.unifiedsender.routing

import com.brimerix.unifiedsender.event.routemanager.RouteSelected
import com.brimerix.unifiedsender.event.routemanager.RouteUnselected
import com.brimerix.unifiedsender.event.routemanager.RoutesUpdated

/**
 * Abstract base class for
 * route manager listeners
 */
abstract class RouteManagerListener {

    /**
     * Route unselected event
     *
     * @param event with data about the route being unselected
     */
    open fun onRouteUnselected(event: RouteUnselected) {
    }

    /**
     * Route selected event
     *
     * @param event with data about the route being selected
     */
    open fun onRouteSelected(event: RouteSelected) {
    }

    /**
     * Routes updated event
     *
     * @param event an event with no data
     */
    open fun onRoutesUpdated(event: RoutesUpdated) {
    }
}
