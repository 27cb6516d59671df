/*
 * Wraps the androidx MediaRouter to find and select receiver routes, and relays its callbacks to
 * RouteManagerListener subscribers as events. One callback object turns route adds, removals and
 * changes into RoutesUpdated, and selection changes into RouteSelected or RouteUnselected carrying
 * the route id. The callback, with active scanning, is registered in enteringForeground and
 * removed in enteringBackground, so router events arrive only between these calls and only with a
 * non-null selector. Lookups filter the router's routes by the selector, and selection by id goes
 * through that lookup.
 */
package com.brimerix.unifiedsender.routing

import android.content.Context
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.event.Listenable
import com.brimerix.unifiedsender.event.routemanager.RouteManagerEvents
import com.brimerix.unifiedsender.event.routemanager.RouteSelected
import com.brimerix.unifiedsender.event.routemanager.RouteUnselected
import com.brimerix.unifiedsender.event.routemanager.RoutesUpdated
import com.brimerix.unifiedsender.lifecycle.ILifecycleAware
import com.brimerix.unifiedsender.logging.Logger

/**
 * Route manager for receiver devices
 */
class RouteManager(
    appContext: Context,
    private val mediaRouteSelector: MediaRouteSelector?
) : Listenable<RouteManagerListener>(),
    ILifecycleAware {

    private val logger = Logger(javaClass.simpleName)

    private val mediaRouter: MediaRouter = MediaRouter.getInstance(appContext)

    private val mediaRouterCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
            emit(RoutesUpdated())
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
            emit(RoutesUpdated())
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            emit(RoutesUpdated())
        }

        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
            emit(RouteSelected(route.id))
        }

        override fun onRouteUnselected(
            router: MediaRouter,
            route: MediaRouter.RouteInfo,
            reason: Int
        ) {
            // The unselect reason is dropped here; listeners receive only the route id.
            emit(RouteUnselected(route.id))
        }
    }

    /**
     * Matches event.type against the RouteManagerEvents names, so an event whose type matches none
     * is skipped; an exception from one listener, including a failed cast, is logged and the loop
     * goes on to the next listener.
     */
    override fun <E : Event> emit(event: E) {
        for (listener in listeners) {
            try {
                when (event!!.type) {
                    RouteManagerEvents.RouteSelected.toString()
                    -> listener.onRouteSelected(event as RouteSelected)
                    RouteManagerEvents.RouteUnselected.toString()
                    -> listener.onRouteUnselected(event as RouteUnselected)
                    RouteManagerEvents.RoutesUpdated.toString()
                    -> listener.onRoutesUpdated(event as RoutesUpdated)
                }
            } catch (e: Exception) {
                logger.warn("emit", "Failed to emit event: $event, Exception: $e")
            }
        }
    }

    override fun enteringBackground() {
        mediaRouter.removeCallback(mediaRouterCallback)
    }

    override fun enteringForeground() {
        // With a null selector no callback is registered, so the router never drives any events.
        if (mediaRouteSelector != null) {
            mediaRouter.addCallback(
                mediaRouteSelector,
                mediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
            )
        }
    }

    /**
     * Holds only when the route has an extras bundle and CastDevice can be read from it.
     */
    private fun isChromeCastRoute(route: MediaRouter.RouteInfo): Boolean {
        return route.extras != null &&
                CastDevice.getFromBundle(route.extras) != null
    }

    /**
     * Builds a new list, in router order, of routes matching the selector; it is empty when the
     * selector is null.
     */
    fun getDeviceRoutes(): List<MediaRouter.RouteInfo> {
        val routes = mutableListOf<MediaRouter.RouteInfo>()
        if (mediaRouteSelector != null) {
            for (route in mediaRouter.routes) {
                if (route.matchesSelector(mediaRouteSelector)) {
                    routes.add(route)
                }
            }
        }
        return routes
    }

    /**
     * Searches only the selector-matching routes, so an id the router knows but that fails the
     * selector yields null.
     */
    fun getDeviceRouteById(routeId: String): MediaRouter.RouteInfo? {
        for (route in this.getDeviceRoutes()) {
            if (routeId == route.id) {
                return route
            }
        }
        return null
    }

    /**
     * Select a route on the media router via
     * the device id
     *
     * @param routeId
     */
    fun selectRouteById(routeId: String) {
        // An unknown id does nothing and raises no event.
        val router = getDeviceRouteById(routeId)
        if (router != null) {
            // An already selected route gets RouteSelected emitted directly; otherwise the event
            // comes later through onRouteSelected.
            if (router.isSelected) {
                this.emit(RouteSelected(router.id))
            } else {
                mediaRouter.selectRoute(router)
            }
        }
    }

    /**
     * See [MediaRouter.unselect]
     */
    fun unselectActiveRoute(reason: Int) {
        mediaRouter.unselect(reason)
    }
}
