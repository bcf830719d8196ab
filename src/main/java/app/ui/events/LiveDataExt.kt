package app.ui.events

import androidx.lifecycle.s_2

fun <T> s_2<Event<Resource<T>>>.postLoading() {
	postValue(Resource.loading())
}

fun <T> s_2<Event<Resource<T>>>.postSuccess(data: T) {
	postValue(Resource.success(data))
}

fun <T> s_2<Event<Resource<T>>>.postError(e: Throwable) {
	postValue(Resource.failure(e))
}

/**
 * Each post wraps the data in a new Event, so each value is delivered once.
 */
fun <T> s_2<Event<T>>.postValue(data: T) {
	l(Event(data))
}
