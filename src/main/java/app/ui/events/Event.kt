package app.ui.events

open class Event<T>(private val content: T) {
	/**
	 * Never reset, so one Event gives out its content at most once.
	 */
	private var handled = false

	// Hands out the content only on the first call.
	fun getContentIfNotHandled(): T? {
		return if (handled) {
			null
		} else {
			handled = true
			content
		}
	}
}
