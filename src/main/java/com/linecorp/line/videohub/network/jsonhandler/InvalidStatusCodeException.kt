/*
 * Status-code exception with mutable fields whose message defaults to empty.
 */
package com.linecorp.line.videohub.network.jsonhandler

data class InvalidStatusCodeException(private var code: Int, override var message: String = "", private var throwable: String? = null) : IllegalStateException()
