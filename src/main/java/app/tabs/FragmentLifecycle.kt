/*
 * Tells whether a fragment's view lifecycle is active: true only when a view LifecycleOwner exists
 * and its state is neither INITIALIZED nor DESTROYED; a missing owner or an IllegalStateException
 * gives false.
 */
package app.tabs

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

fun Fragment.isSafeState():Boolean{
    return try {
        val viewLifeCycleOwner = getLifecycleOwner(this)
        if (viewLifeCycleOwner != null) {
            val lifecycleState = viewLifeCycleOwner.lifecycle.currentState
            return !listOf(
                Lifecycle.State.DESTROYED,
                Lifecycle.State.INITIALIZED
            ).contains(lifecycleState)
        } else {
            false
        }
    } catch (e: IllegalStateException) {
        false
    }
}

fun getLifecycleOwner(fragment: Fragment): LifecycleOwner? {
    return fragment.viewLifecycleOwnerLiveData.value
}
