/*
 * Models a load state as Loading, Success with data, or Failure with an error; only Loading sets
 * the loading flag.
 */
package app.ui.events

open class Resource<T>(private val loading: Boolean) {
	companion object {
		fun <T> loading(): Resource<T> {
			return Loading()
		}

		fun <T> success(data: T): Resource<T> {
			return Success(data)
		}

		fun <T> failure(e: Throwable): Resource<T> {
			return Failure(e)
		}
	}

	class Success<T>(private var data: T) : Resource<T>(false) {
		fun getData(): T {
			return data
		}
	}

	class Failure<T>(private val error: Throwable) : Resource<T>(false) {
		fun getError(): Throwable {
			return error
		}
	}

	class Loading<T> : Resource<T>(true) {
		/**
		 * All Loading instances compare equal and share one hash, whatever their type argument,
		 * unlike Success and Failure.
		 */
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (Loading::class.java != other?.javaClass) return false
			return true
		}

		override fun hashCode(): Int {
			return Loading::class.java.hashCode()
		}
	}
}
