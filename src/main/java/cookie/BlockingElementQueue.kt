/*
 * Keeps pending request elements in first-in, first-out order in a thread-safe linked queue, and
 * none of its calls block.
 */
package cookie

import acookie.CookieQueue
import acookie.RequestQueueElement
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

internal class BlockingElementQueue : CookieQueue {
    private var queue: Queue<RequestQueueElement> = LinkedBlockingQueue()

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    override fun head(): RequestQueueElement? = queue.peek()

    /**
     * Removes and returns the head, or returns null when the queue is empty.
     */
    override fun pollNext(): RequestQueueElement? {
        return try {
            queue.poll()
        } catch (e: InterruptedException) {
            null
        }
    }

    override fun enqueue(element: RequestQueueElement): Boolean {
        return try {
            queue.offer(element)
        } catch (e: NullPointerException) {
            false
        }
    }
}
