/*
 * Shared error instances, plus a mapper that wraps a manager result's exception in a failed
 * Result, or gives null when there is no exception.
 */
package app.extensions

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

val connectionError: Throwable = Throwable("connectionError")

val parsingError: Throwable = Throwable("parsingError")

val invalidParamError: Throwable = Throwable("invalidParamError")

fun <T> OkHttpCommonManager.Result.toFailureResult(): Result<T>? {
    return exception?.let { Result.failure(it) }
}
