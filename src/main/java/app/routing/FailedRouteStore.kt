/*
 * Keeps track of okhttp Routes marked as failed, in one insertion-ordered set. All three methods
 * lock the same instance, so adding a duplicate keeps a single entry and removing an absent route
 * does nothing.
 */
package app.routing

import okhttp3.Route

import java.util.LinkedHashSet

class FailedRouteStore {
    private val failedRoutes: MutableSet<Route> = LinkedHashSet<Route>()

    @Synchronized
    fun removeFailedRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailedRoute(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
