/*
 * Observes LiveData events and runs the callback only for content not yet handled.
 */
package app.ui.events

import androidx.lifecycle.Observer

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<out T>> {
	override fun onChanged(event: Event<out T>) {
		event.getContentIfNotHandled()?.also {
			onEventUnhandledContent(it)
		}
	}
}
