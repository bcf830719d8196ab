/*
 * Posts loading, success or error states; each wraps its value in a fresh Event through the last
 * extension, so observers get it once.
 */
package app.ui.events

import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<Event<Resource<T>>>.postLoading() {
	postValue(Resource.loading())
}

fun <T> MutableLiveData<Event<Resource<T>>>.postSuccess(data: T) {
	postValue(Resource.success(data))
}

fun <T> MutableLiveData<Event<Resource<T>>>.postError(e: Throwable) {
	postValue(Resource.failure(e))
}

fun <T> MutableLiveData<Event<T>>.postValue(data: T) {
	postValue(Event(data))
}
