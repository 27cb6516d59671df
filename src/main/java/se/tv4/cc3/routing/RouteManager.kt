/*
 * Wraps the MediaRouter for one selector and turns router callbacks into typed events for
 * RouteManagerListener subscribers. Router callbacks are attached only between enteringForeground
 * and enteringBackground, so no router events arrive before the first foreground signal. Route
 * lookups filter the router's routes by the selector. Selection goes through the router, and its
 * outcome arrives later as a RouteSelected event.
 */
package se.tv4.cc3.routing

import android.content.Context
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.event.Listenable
import se.tv4.cc3.event.routemanager.RouteManagerEvents
import se.tv4.cc3.event.routemanager.RouteSelected
import se.tv4.cc3.event.routemanager.RouteUnselected
import se.tv4.cc3.event.routemanager.RoutesUpdated
import se.tv4.cc3.lifecycle.ILifecycleAware
import timber.log.Timber

class RouteManager(appContext: Context, private val mediaRouteSelector: MediaRouteSelector?) :
    Listenable<RouteManagerListener>(), ILifecycleAware {

    private val mediaRouter: MediaRouter = MediaRouter.getInstance(appContext)

    /**
     * Add, change and remove all collapse to RoutesUpdated, so listeners re-read getDeviceRoutes
     * rather than receive a diff.
     */
    private val mediaRouterCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
            emit(RoutesUpdated())
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            emit(RoutesUpdated())
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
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
            emit(RouteUnselected(route.id))
        }
    }

    override fun <E : Event> emit(event: E) {
        listeners.forEach {
            try {
                // Dispatch compares the event's type string with the enum names, and an event
                // matching none is dropped. A listener that throws is logged without stopping
                // delivery to the others.
                when (event.type) {
                    RouteManagerEvents.RouteSelected.toString() -> {
                        it.onRouteSelected(event as RouteSelected)
                    }

                    RouteManagerEvents.RouteUnselected.toString() -> {
                        it.onRouteUnselected(event as RouteUnselected)
                    }

                    RouteManagerEvents.RoutesUpdated.toString() -> {
                        it.onRoutesUpdated(event as RoutesUpdated)
                    }
                }
            } catch (e: Exception) {
                Timber.w(e, "Failed to emit event: $event")
            }
        }
    }

    override fun enteringBackground() {
        mediaRouter.removeCallback(mediaRouterCallback)
    }

    override fun enteringForeground() {
        // With a null selector no callback is added and the manager stays silent. Active scanning
        // asks the router to look for devices while in foreground.
        mediaRouteSelector?.apply {
            mediaRouter.addCallback(this, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        }
    }

    fun getDeviceRoutes(): List<MediaRouter.RouteInfo> {
        // A null selector yields an empty list rather than every route.
        val items = mediaRouteSelector?.let {
            mediaRouter.routes.filter {
                it.matchesSelector(mediaRouteSelector)
            }
        }

        return items.orEmpty()
    }

    fun getDeviceRouteById(routeId: String): MediaRouter.RouteInfo? {
        return getDeviceRoutes().firstOrNull { it.id == routeId }
    }

    fun selectRouteById(routeId: String) {
        // An already selected route gets RouteSelected emitted directly instead of another
        // selectRoute. An unknown or filtered-out id does nothing.
        getDeviceRouteById(routeId)?.apply {
            if (this.isSelected) {
                emit(RouteSelected(this.id))
            } else {
                mediaRouter.selectRoute(this)
            }
        }
    }

    fun unselectActiveRoute(reason: Int) {
        // The reason goes straight to the router. The resulting unselect reaches listeners only
        // while callbacks are attached.
        mediaRouter.unselect(reason)
    }
}
