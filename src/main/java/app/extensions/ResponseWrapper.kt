package app.extensions

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/**
 * Results of the suspend API requests: no answer is a connectionError failure, a bad input an
 * invalidParamError failure, and an answer is a success unless the call carried an exception.
 */
object ResponseWrapper {
    fun <T> empty(): Result<T> = Result.failure(connectionError)

    fun <T> failure(): Result<T> = Result.failure(invalidParamError)

    fun <T> success(value: T): Result<T> = Result.success(value)

    fun <T> success(value: T, response: OkHttpCommonManager.Result): Result<T> =
        response.toFailureResult() ?: Result.success(value)
}
