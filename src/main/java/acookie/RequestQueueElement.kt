/*
 * Carries one request's context, type number and the priority that enqueue compares.
 */
package acookie

import android.content.Context

data class RequestQueueElement(
    val context: Context,
    val type: Int,
    val priority: Int,
)
