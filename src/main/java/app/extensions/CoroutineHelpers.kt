/*
 * Shortcuts for running suspend work on the IO, Default or Main dispatcher. The with* functions
 * switch context and return the block's value. The launch* functions start a fire-and-forget Job.
 * The async* functions start a Deferred as a child of the receiver scope.
 */
package app.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun <T> withIoContext(block: suspend CoroutineScope.() -> T): T {
    return withContext(Dispatchers.IO) { block() }
}

suspend fun <T> withDefaultContext(block: suspend CoroutineScope.() -> T): T {
    return withContext(Dispatchers.Default) { block() }
}

/**
 * Each call builds a new standalone scope, so the Job is bound to no lifecycle; keep the Job if
 * the work must be cancelled.
 */
fun launchDefault(
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job = CoroutineScope(Dispatchers.Default).launch(start = start) {
    block()
}

fun launchIo(
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job = CoroutineScope(Dispatchers.IO).launch(start = start) {
    block()
}

fun launchMain(
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job = CoroutineScope(Dispatchers.Main).launch(start = start) {
    block()
}

/**
 * Because it is a child of the receiver, the Deferred is cancelled with that scope.
 */
fun <T> CoroutineScope.asyncIo(
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T
): Deferred<T> = async(context = Dispatchers.IO, start = start) {
    block()
}

fun <T> CoroutineScope.asyncDefault(
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T
): Deferred<T> = async(context = Dispatchers.Default, start = start) {
    block()
}
