package app.speech

import app.model.RoomLayout

/**
 * Only referenced as the optional location field of RecognizerConfig.
 */
class Location2 {
    fun getPosition(): RoomLayout { throw NullPointerException() }
}
