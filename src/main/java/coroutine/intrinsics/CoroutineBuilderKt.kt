/*
 * Wraps the receiver block and a completion into an object that calls the block's o with the given
 * receiver on its first q call. The completion first goes through bj.h_2.a. A block that is a
 * bj.a_2 builds the result with its own b. Any other block gets an anonymous two-step state
 * machine, based on bj.j_2 when the context is zi.h_2.a and on bj.d_2 with that context otherwise.
 */
package coroutine.intrinsics

internal fun <R, T> hj.p_2<R, zi.d_2<T>, Any?>.createCoroutineUnintercepted(
    receiver: R,
    completion: zi.d_2<T>
): zi.d_2<ui.v_2> {
    val probeCompletion = bj.h_2.a(completion)
    if (this is bj.a_2) {
        return this.b(receiver, probeCompletion)
    }
    val context = probeCompletion.context
    val continuation: zi.d_2<*> = if (context === zi.h_2.a) {
        object : bj.j_2(probeCompletion as zi.d_2<Any?>) {
            /**
             * Label 0 sets 1 and calls the block's o with the receiver and this object. Label 1
             * sets 2 and returns the result passed in. Any later q call throws, so o is reached at
             * most once per instance.
             */
            private var label = 0

            override fun q(result: Any?): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        ui.p_2.b(result) // rethrows if started with an exception
                        (this@createCoroutineUnintercepted as hj.p_2<R, zi.d_2<Any?>, Any?>).o(receiver, this)
                    }

                    1 -> {
                        label = 2
                        ui.p_2.b(result)
                        result // the result of the block
                    }

                    else -> error("This coroutine had already completed")
                }
        }
    } else {
        object : bj.d_2(probeCompletion as zi.d_2<Any?>, context) {
            private var label = 0

            override fun q(result: Any?): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        ui.p_2.b(result) // rethrows if started with an exception
                        (this@createCoroutineUnintercepted as hj.p_2<R, zi.d_2<Any?>, Any?>).o(receiver, this)
                    }

                    1 -> {
                        label = 2
                        ui.p_2.b(result)
                        result // the result of the block
                    }

                    else -> error("This coroutine had already completed")
                }
        }
    }
    return continuation as zi.d_2<ui.v_2>
}

// Returns what s() gives for a bj.d_2, falling back to the continuation itself.
internal fun <T> zi.d_2<T>.resolveContinuation(): zi.d_2<T> =
    ((this as? bj.d_2)?.s() ?: this) as zi.d_2<T>
