/*
 * getPosition always throws NullPointerException and never returns a RoomLayout.
 */
package app.speech

import app.endpoints.RoomLayout

class Location2 {
    fun getPosition(): RoomLayout { throw NullPointerException() }
}
