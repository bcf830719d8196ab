/*
 * Queue of request elements: head peeks, pollNext takes, and enqueue reports whether it added.
 */
package acookie

interface CookieQueue {
    fun head(): RequestQueueElement?
    fun pollNext(): RequestQueueElement?
    fun enqueue(element: RequestQueueElement): Boolean
}
