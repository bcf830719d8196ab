/*
 * Exception carrying a status code, message and optional throwable text as fields.
 */
package com.linecorp.line.videohub.network.exception

data class InvalidStatusCodeException(private val code: Int, override val message: String, private val throwable: String? = null) :
    IllegalStateException()
