package com.linecorp.lich.component

/**
 * Signals that an error occurred while delegating to another factory.
 */
class FactoryDelegationException : RuntimeException {

    /**
     * The cause may be null, leaving this exception without a cause.
     */
    constructor(message: String, cause: Throwable?) : super(message, cause)

    constructor(message: String) : this(message, null)

    /**
     * The message is the cause's toString(), its class name plus its message when present.
     */
    constructor(cause: Throwable) : this(cause.toString(), cause)
}
