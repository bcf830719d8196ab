package app.routing

import im.f0_2

import java.util.LinkedHashSet

/**
 * Every method locks this instance, so calls from different threads never interleave on the set.
 */
class FailedRouteStore {
    private val failedRoutes: MutableSet<f0_2> = LinkedHashSet<f0_2>()

    @Synchronized
    fun removeFailedRoute(route: f0_2) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: f0_2) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailedRoute(route: f0_2): Boolean {
        return failedRoutes.contains(route)
    }
}
