/*
 * Declares four methods, i, d, w and e, that take the same arguments: a required Message plus a
 * Tag and a Throwable that both default to null.
 */
package app.log

import app.model.Message
import app.model.Tag

interface Logger {
    fun i(
        tag: Tag? = null,
        message: Message,
        throwable: Throwable? = null
    )
    fun d(
        tag: Tag? = null,
        message: Message,
        throwable: Throwable? = null
    )
    fun w(
        tag: Tag? = null,
        message: Message,
        throwable: Throwable? = null
    )
    fun e(
        tag: Tag? = null,
        message: Message,
        throwable: Throwable? = null
    )
}
